/*
 * Describes one download as a URL, a related name, a file name and a Constant.DownloadType
 * category, all fixed by the constructor.
 */
package data;

import utils.Constant;

public class DownloadData {

    private String mUrl;
    private String fileName;
    private Constant.DownloadType type;
    private String immoName;

    /**
     * The argument order differs from the field order: immoName is the second argument and
     * fileName the third, so callers must keep them in this order.
     */
    public DownloadData(String mUrl, String immoName, String fileName, Constant.DownloadType type) {
        this.mUrl = mUrl;
        this.fileName = fileName;
        this.type = type;
        this.immoName = immoName;
    }

    public String getmUrl() {
        return mUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public Constant.DownloadType getType() {
        return type;
    }

    public String getImmoName() {
        return immoName;
    }
}
