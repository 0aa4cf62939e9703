package utils;

/**
 * Progress of the update steps: downloads, the upload to the SmartBox's SD card, the firmware, the
 * database sync and the token write.
 */
public interface UpdateListener {

    void onDownloadComplete();

    void onDownloadProgress(String message);

    void onDownloadFail();

    void onUploadFileSucceed();

    void onUploadProgress(String fileName, String completePercentage);

    void onUploadFileFail(int failStatus);

    void onUpdateFirmwareSucceed();

    void onUpdateFirmwareFail(int failStatus);

    void onSyncComplete();

    void onWriteTokkenComplete();

    void onWriteTokkenFail(int failStatus);
}
