package data;

import utils.Constant;

public class DownloadData {

    private String mUrl;
    private String mName;
    private Constant.DownloadType type;
    private String immoName;

    /**
     * The argument order is url, fName, mName, type. fName is stored as immoName and read through
     * getImmoName, not getmName.
     */
    public DownloadData(String mUrl, String fName, String mName, Constant.DownloadType type) {
        this.mUrl = mUrl;
        this.mName = mName;
        this.type = type;
        this.immoName = fName;
    }

    public String getmUrl() {
        return mUrl;
    }

    public String getmName() {
        return mName;
    }

    public Constant.DownloadType getType() {
        return type;
    }

    public String getImmoName() {
        return immoName;
    }
}
