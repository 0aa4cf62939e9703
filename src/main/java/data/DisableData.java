package data;

/**
 * What the server says when it disables or locks the SmartBox: the message shown and the download
 * url it sends (stored, not read).
 */
public class DisableData {

    private String message, url;

    public DisableData(String message, String url) {
        this.message = message;
        this.url = url;
    }

    public String getMessage() {
        return message;
    }
}
