/*
 * Copies files from the Smartbox folder on external storage to the device over the UART interface,
 * on a background thread. The constructor counts files in known subfolders to get the progress
 * total. run opens a download session, walks each top-level folder and sends each file whose name
 * is short enough, reporting progress after each one. It then closes the session and reports
 * either success or a single failure. The status, hasFail and progressCounter fields carry state
 * between these steps.
 */
package utils;

import adapters.TerminalAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import data.Terminal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class UpdateSDCard extends Thread {
    private FT311UARTInterface uartInterface;
    /**
     * Eight-byte buffer passed to both the start and the end download calls; nothing in this class
     * reads it back.
     */
    byte[] errorbuf = new byte[8];
    private String file, errorMessage;
    private boolean hasFail = false;
    /**
     * totalFiles is fixed in the constructor and used as the progress denominator; progressCounter
     * goes up by one per file sent and stops at totalFiles.
     */
    private int totalFiles = 0, progressCounter = 0;
    private double progressPercentage = 0;
    private UpdateListener listener;
    private static final String TAG = "UpdateSDCard";
    private ArrayList<Terminal> terminal;
    private TerminalAdapter tAdapter;
    private Context context;
    private View view;

    /**
     * Counts the direct entries of g_disp, g_code, pcf79xx_file and g_sdata under Smartbox, so
     * each of these must exist as a directory. When bmwFilesLength is given, it replaces the BMW
     * folder count in the total, though the folders are still walked and logged.
     */
    public UpdateSDCard(FT311UARTInterface uartInterface, Context context, View view, UpdateListener listener, ArrayList<Terminal> terminal, TerminalAdapter tAdapter, boolean shouldUpdateFirmware, List<String> BMWFolders, Integer bmwFilesLength) {
        this.uartInterface = uartInterface;
        this.context = context;
        this.view = view;
        this.listener = listener;
        this.terminal = terminal;
        this.tAdapter = tAdapter;
        int gFirmware = 0, bmwFiles = 0;
        Log.e("TAG", "UpdateSDCard: shouldUploadFirmwareFilesToSB: " + shouldUpdateFirmware);
        if (shouldUpdateFirmware) {
            // g_firmware is counted only when shouldUpdateFirmware is true.
            gFirmware = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_firmware").listFiles().length;
        }
        int gDisp = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_disp").listFiles().length;
        int gCode = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_code").listFiles().length;
        int pcf = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "pcf79xx_file").listFiles().length;

        // pcf79xx_file is left out here because it is already counted as pcf.
        if (BMWFolders != null && !BMWFolders.isEmpty()) {
            for (int i = 0; i < BMWFolders.size(); i++) {
                String bmwFolder = BMWFolders.get(i);
                Log.d(TAG, "UpdateSDCard: BMWFolder: " + bmwFolder);
                if (!bmwFolder.equals("pcf79xx_file")) {
                    int bmwFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + bmwFolder).listFiles().length;
                    Log.d(TAG, "UpdateSDCard: BMWFolder INCREASING: " + bmwFile);
                    bmwFiles += bmwFile;
                }
            }
            Log.d(TAG, "UpdateSDCard: BMW files: " + bmwFiles);
        }

        int gSData = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_sdata").listFiles().length;

        // Example: gFirmware 0, gDisp 3, gCode 2, gSData 4, pcf 1 and bmwFiles 5 give
        // 0+3+2+4+1+2+5 = 17.
        if (bmwFilesLength != null) {
            totalFiles = gFirmware + gDisp + gCode + gSData + pcf + 2 + bmwFilesLength;
        } else {
            totalFiles = gFirmware + gDisp + gCode + gSData + pcf + 2 + bmwFiles;
        }

        Log.d(TAG, "UpdateSDCard: total files: " + totalFiles);
    }

    public void run() {

        // status holds the result of the latest device call and is the value the failure callback
        // receives at the end.
        int status = 0;

        // Terminal lines are written only when a terminal list was given, and context must then be
        // an Activity.
        if (terminal != null) {
            Util.writeTerminal((Activity) context, "Before  SMB_Process_StartDownlaodSD", true, terminal, tAdapter);
        }
        if (uartInterface != null) {
            status = uartInterface.SMB_Process_StartDownlaodSD(errorbuf);
        }
        if (terminal != null) {
            Util.writeTerminal((Activity) context, "After  SMB_Process_StartDownlaodSD", true, terminal, tAdapter);
        }

        if (status != 0) {
            if (terminal != null) {
                Util.writeTerminal((Activity) context, "1111ErrorCode: " + status, true, terminal, tAdapter);
            }
            hasFail = true;

        }
        if (!hasFail) {
            // Folders come in File.list order, which has no guaranteed order, so the send order is
            // not fixed.
            String[] directoryList = getFolders();
            for (int k = 0; k < directoryList.length; k++) {
                // Training folders are never sent.
                if (directoryList[k].equals("training_pdf") || directoryList[k].equals("training_video"))
                    continue;
                File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + directoryList[k]);
                // list() returns null for anything but a directory: a regular file at the top
                // level is skipped.
                String[] files = folder.list();
                if (files == null)
                    continue;
                if (!hasFail) {
                    for (int l = 0; l < files.length; l++) {
                        // Names longer than 28 characters are skipped without an error and do not
                        // advance the progress.
                        if (files[l].length() <= 28) {
                            file = directoryList[k] + "/" + files[l];
                            Util.sleep(20);

                            // The cap keeps the counter from passing totalFiles, because every
                            // top-level folder is walked while only the counted folders make up
                            // the total.
                            if (progressCounter < totalFiles) {
                                progressCounter++;
                            }

                            // Example: 5 of 17 gives 5*100/17.0 = 29.41, reported as "(5/17)" and
                            // "29".
                            progressPercentage = progressCounter * 100 / (double) totalFiles;
                            if (totalFiles > 0) {
                                // Progress and result callbacks are made from this worker thread,
                                // not the UI thread.
                                listener.onUploadProgress("(" + progressCounter + "/" + totalFiles + ")", String.valueOf(Math.round(progressPercentage)));
                            } else {
                                listener.onUploadProgress("(" + progressCounter + "/1)", "100");
                            }

                            // A file a.bin in g_code is sent as "0:g_code/a.bin".
                            String path = "0:" + file;
                            try {
                                // The file's bytes and its size are taken separately: readfile
                                // returns the whole file or throws, while the size comes from
                                // File.length().
                                status = uartInterface.SMB_DownLoadSDFile(path.toCharArray(), readfile(file), getFileSize(file));
                            } catch (Exception e) {
                                hasFail = true;
                                FirebaseCrashlytics.getInstance().log("UpdateSDCard.java, readfile method,  SN:" + Util.getPreferences(context, "serial_number_sb", "noSNonFile"));
                                // As below, a failed file stops the transfer.
                                break;
                            }
                            if (status != 0) {
                                if (terminal != null) {
                                    Util.writeTerminal((Activity) context, "222ErrorCode: " + status, true, terminal, tAdapter);
                                }
                                hasFail = true;
                                break;
                            }
                        }
                    }
                } else {
                    // After a failure, the remaining folders are not visited.
                    break;
                }
            }

            // The end call runs whenever the start call succeeded, even after a failed file. Its
            // status replaces the file's, so onUploadFileFail then gets the end call's status.
            // After a caught exception, status still holds the previous call's value.
            status = uartInterface.SMB_Process_EndDownlaodSD(errorbuf);
            if (status != 0) {
                if (terminal != null) {
                    Util.writeTerminal((Activity) context, "3333Error: " + status, true, terminal, tAdapter);
                }
                hasFail = true;
            }
            if (!hasFail) {
                listener.onUploadFileSucceed();
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }

        // All three failure points reach the listener through this one call, so it is made at most
        // once per run.
        if (hasFail) {
            listener.onUploadFileFail(status);
        }
    }

    /**
     * Reads the whole file into memory in 16384-byte chunks. On an error it logs and throws, so
     * that no part of a file is sent as the whole.
     */
    private byte[] readfile(String filename) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        boolean isrFlag = false, inputFlag = false;
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + filename);
        try {
            fIn = new FileInputStream(file);
            int nRead;
            byte[] data = new byte[16384];
            while ((nRead = fIn.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("UpdateSDCard.java, readfile method,  SN:" + Util.getPreferences(context, "serial_number_sb", "noSNonFile") + " filename: " + filename);
            Log.e("TAG", "readfile: exception: " + e.toString());
            throw e;
        } finally {
            try {
                if (isrFlag)
                    isr.close();
                if (fIn != null)
                    fIn.close();
                if (inputFlag)
                    input.close();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("UpdateSDCard.java, readfile method,  SN:" + Util.getPreferences(context, "serial_number_sb", "noSNonFile") + " filename: " + filename);
            }
        }

        // Because the whole file is buffered, memory use grows with the largest file sent.
        return buffer.toByteArray();
    }

    private String[] getFolders() {
        File sdCard = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox");
        return sdCard.list();
    }

    private int getFileSize(String file) {
        File fd = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + file);
        // File.length() returns 0 for a missing path; the long is narrowed to int for the device
        // call.
        return (int) fd.length();
    }
}
