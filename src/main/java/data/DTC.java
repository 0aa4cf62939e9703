/*
 * Pairs a code string with its message string; both are private, set only by the constructor and
 * read through getters.
 */
package data;

public class DTC {

    private String dtcCode, dtcCodeMessage;

    public DTC(String dtcCode, String dtcCodeMessage) {
        this.dtcCode = dtcCode;
        this.dtcCodeMessage = dtcCodeMessage;
    }

    public String getDtcCode() {
        return dtcCode;
    }

    public String getDtcCodeMessage() {
        return dtcCodeMessage;
    }
}
