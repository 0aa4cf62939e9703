package utils;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import java.io.File;

/**
 * Background thread that has the SmartBox apply the firmware image that UpdateSDCard copied from
 * Smartbox/g_firmware to its SD card, then reads the box's version back. The result goes to the listener.
 */
public class UpdateFirmware extends Thread {
    private FT311UARTInterface uartInterface;
    private UpdateListener listener;
    byte[] errorBuf = new byte[8];

    public UpdateFirmware(FT311UARTInterface uartInterface, Context context, View view, UpdateListener listener) {
        this.uartInterface = uartInterface;
        this.listener = listener;
    }

    public void run() {
        int status = FT311UARTInterface.STATUS_FILE_NOT_FOUND;
        // The image is the downloaded file beside version.txt.
        String[] files = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_firmware").list();
        if (files != null) {
            for (String name : files) {
                if (!name.equals("version.txt")) {
                    status = uartInterface.SMB_UpdateFirmware("0:g_firmware/" + name);
                    break;
                }
            }
        }
        // The box starts the new firmware; it is updated once it answers again.
        if (status == 0) {
            status = uartInterface.SMB_Process_Read_FM_VER(new char[2080], errorBuf);
        }
        if (status == 0) {
            listener.onUpdateFirmwareSucceed();
        } else {
            listener.onUpdateFirmwareFail(status);
        }
    }
}
