/*
 * Runs a token write with the device on a background thread. It opens the token-write step, reads
 * a 16-byte token request, sends it as hex through RequestManager.getGeneratedBuffer, and writes
 * the returned hex answer back to the device. A nonzero status at any step ends the sequence with
 * onWriteTokkenFail. Only a zero status from the answer step gives onWriteTokkenComplete. The
 * status field is shared between run and the response callback.
 */
package utils;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WriteTokkens extends Thread {
    byte[] errorBuf = new byte[8];
    private FT311UARTInterface uartInterface;
    private UpdateListener listener;
    private Context context;
    private int status;

    public WriteTokkens(FT311UARTInterface uartInterface, Context context, UpdateListener listener) {
        this.uartInterface = uartInterface;
        this.context = context;
        this.listener = listener;
    }

    public void run() {

        // If uartInterface is null, the thread ends without calling the listener, so the caller
        // gets no result.
        if (uartInterface != null && errorBuf != null) {
            status = uartInterface.SMB_Process_StartTOWriteToken(errorBuf);

            if (status != 0) {
                listener.onWriteTokkenFail(status);
            } else {
                // Its 16 bytes are read after SMB_WriteTokenReq and hex-encoded in order to form
                // the server request.
                byte[] tokenRequest = new byte[16];
                status = uartInterface.SMB_WriteTokenReq(tokenRequest);
                if (status != 0) {
                    listener.onWriteTokkenFail(status);
                } else {
                    StringBuilder writeHex = new StringBuilder();
                    for (int i = 0; i < tokenRequest.length; i++) {
                        writeHex.append(Util.byteToHex(tokenRequest[i]));
                    }

                    RequestManager.getGeneratedBuffer(context, writeHex.toString(), new ResponseListener() {
                        @Override
                        public void onResponse(String response, int responseCode, boolean success) {

                            try {
                                status = uartInterface.SMB_WriteTokenAns(Util.hexStringToByteArray(response));
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().log("WriteTokkens RM.getGeneratedBuffer, SN: " + Util.getPreferences(context, "serial_number_sb", "noSNonFile") + e.getMessage());
                                e.printStackTrace();
                                // A reply that is no token answer (e.g. the server's error text)
                                // fails the token-answer step.
                                listener.onWriteTokkenFail(FT311UARTInterface.STATUS_TOKEN_REFUSED);
                                return;
                            }

                            // status here is the answer step's result, written into the same field
                            // that run used for the earlier steps.
                            if (status != 0) {
                                listener.onWriteTokkenFail(status);
                            } else {
                                listener.onWriteTokkenComplete();
                            }

                        }
                    });

                }

            }

        }

    }
}
