/*
 * Holds one log row as nine string fields: a chip code beside an entered chip code, a status, a
 * created date, and sync, updated and deleted values. Every value, including the date and the last
 * three, is kept as text and set only by the constructor.
 */
package data;

public class ChipLog {

    /**
     * All nine fields are private and have no setters, so the constructor is the only place that
     * assigns them.
     */
    private String id, serialNo, chipCode, chipCodeEntered, status, createdDate, sync, updated, deleted;

    public ChipLog(String id, String serialNo, String chipCode, String chipCodeEntered, String status,
                   String createdDate, String sync, String updated, String deleted) {
        this.id = id;
        this.serialNo = serialNo;
        this.chipCode = chipCode;
        this.chipCodeEntered = chipCodeEntered;
        this.status = status;
        this.createdDate = createdDate;
        this.sync = sync;
        this.updated = updated;
        this.deleted = deleted;
    }

    public String getId() {
        return id;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getChipCode() {
        return chipCode;
    }

    public String getChipCodeEntered() {
        return chipCodeEntered;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getSync() {
        return sync;
    }

    public String getUpdated() {
        return updated;
    }

    public String getDeleted() {
        return deleted;
    }

    @Override
    public String toString() {
        // Joins all nine values in constructor order with '-' between them. For example, an id of
        // "1" and a serial number of "S2" start the output as "1-S2-". A null field appears as the
        // text null.
        return getId() + "-" + getSerialNo() + "-" + getChipCode() + "-" + getChipCodeEntered() + "-" + getStatus()
                + "-" + getCreatedDate() + "-" + getSync() + "-" + getUpdated() + "-" + getDeleted();
    }
}
