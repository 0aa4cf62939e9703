package data;

/**
 * A code_scan row. Every column is kept as a String, and none has a getter.
 */
public class QrCode {

    private String id, code, serialNumber, createdDate, type, sync, updated, deleted;

    public QrCode(String id, String code, String serialNumber, String createdDate, String type, String sync,
                  String updated, String deleted) {
        this.id = id;
        this.code = code;
        this.serialNumber = serialNumber;
        this.createdDate = createdDate;
        this.type = type;
        this.sync = sync;
        this.updated = updated;
        this.deleted = deleted;
    }
}
