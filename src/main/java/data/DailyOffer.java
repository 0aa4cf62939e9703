/*
 * Holds one daily offer row. The no-argument constructor and the setters fill it column by column,
 * and only the start and end times can be read back.
 */
package data;

/**
 * An unlimited_daily row, filled through its setters. Start and end are Unix seconds.
 */
public class DailyOffer {

    private String id, serialNumber;
    /**
     * An offer that lasts one day has endTime minus startTime equal to 86400.
     */
    private long startTime, endTime;
    private int sync;

    public DailyOffer() { }

    public void setId(String id) {
        this.id = id;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
