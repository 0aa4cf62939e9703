package data;

/**
 * A use of the SmartBox as it is logged to the Firebase database, which stores it through its public
 * getters.
 */
public class FirebaseUsesLog {

    private String date, serialNr, info;
    private int type;

    public FirebaseUsesLog() { }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSerialNr() {
        return serialNr;
    }

    public void setSerialNr(String serialNr) {
        this.serialNr = serialNr;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
