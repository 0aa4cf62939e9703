package data;

/**
 * A chip_created row, filled through its setters. No getter is read yet.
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
}
