package data;

/**
 * A chip_created row, filled through its setters: the parameters that a chip conversion writes.
 */
public class ChipCreated {

    private int id;
    private String p1, p2, p3, p4, p5;

    public ChipCreated() { }

    public void setId(int id) {
        this.id = id;
    }

    public void setP1(String p1) {
        this.p1 = p1;
    }

    public void setP2(String p2) {
        this.p2 = p2;
    }

    public void setP3(String p3) {
        this.p3 = p3;
    }

    public void setP4(String p4) {
        this.p4 = p4;
    }

    public void setP5(String p5) {
        this.p5 = p5;
    }

    /** The parameter that a conversion of this mode (1-4) writes, as ConvertFragment picks p1-p4; else none. */
    public String getParameter(int mode) {
        String[] parameters = {p1, p2, p3, p4};
        return mode >= 1 && mode <= 4 ? parameters[mode - 1] : null;
    }
}
