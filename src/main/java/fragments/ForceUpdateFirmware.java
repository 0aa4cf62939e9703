/*
 * Runs a forced firmware refresh in a chain of steps driven by UpdateListener callbacks. The
 * button asks RequestManager for a file list, empties the g_firmware directory, and parses the
 * JSON reply. It saves the version file into g_firmware/version.txt, starts the firmware download
 * with this fragment as listener, and empties any folders the reply names. Each step starts the
 * next: a finished download starts UpdateSDCard, a successful upload waits one second and starts
 * UpdateFirmware, and a successful update switches to LoginFragment. Each failure callback shows
 * the button again with a message. The inflated view is kept in a field so both helpers receive
 * it.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.smartboxtesting.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Constant;
import utils.FT311UARTInterface;
import utils.RequestManager;
import utils.ResponseListener;
import utils.UpdateFirmware;
import utils.UpdateListener;
import utils.UpdateSDCard;
import utils.Util;

public class ForceUpdateFirmware extends Fragment implements UpdateListener {

    private TextView mNoticeTv;
    private Button mUpdateFirmwareBtn;
    private ProgressBar mpProgressBar;
    private FT311UARTInterface uartInterface; 
    /**
     * Null when the no-argument constructor is used; onCreateView then falls back to the
     * fragment's own context.
     */
    private Context context;
    /**
     * Kept after inflation because the SD-card and firmware helpers are given this view.
     */
    private View view;
    private UpdateFirmware ufw;
    private UpdateSDCard usc;
    public ForceUpdateFirmware(){}

    public ForceUpdateFirmware(FT311UARTInterface uartInterface, Context context) {
        this.uartInterface = uartInterface;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_force_update_firmware, container, false);
        Util.showBackgroundAnimation(view);
        mNoticeTv = view.findViewById(R.id.force_update_firmware_tv);
        mUpdateFirmwareBtn = view.findViewById(R.id.download_update_firmware_btn);
        mpProgressBar = view.findViewById(R.id.progress_bar_force_update);
        if (context == null)
            context = getContext();


        mUpdateFirmwareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNoticeTv.setText(getString(R.string.smartbox_being_reconfigured_txt));
                mpProgressBar.setVisibility(View.VISIBLE);
                RequestManager.getFiles(context, new ResponseListener() {
                    @Override
                    public void onResponse(String response, int method, boolean success) {
                        // The button is hidden as soon as any response arrives. It reappears only
                        // when the reply is not valid JSON or lacks a required key; the success
                        // argument is not consulted.
                        mUpdateFirmwareBtn.setVisibility(View.GONE);
                        final File gFw = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_firmware");
                        try {
                            // A failure to empty the directory is only printed, and the flow
                            // continues with the download.
                            FileUtils.cleanDirectory(gFw);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (Util.isJSONValid(response)) {
                            try {
                                JSONObject j = new JSONObject(response);
                                File f = new File(Environment.getExternalStorageDirectory()+ File.separator + "Smartbox" + File.separator + "g_firmware" + File.separator +"version.txt");
                                // This download is started without waiting for it, so the firmware
                                // download below begins at once.
                                Ion.with(context)
                                        .load(j.getString("version"))
                                        .noCache()
                                        .write(f);
                                // Both "version" and "firmware" are read with getString, so a
                                // missing key throws JSONException and the button is shown again.
                                Util.download(getContext(),j.getString("firmware"),"","NewUpdateFile", Constant.DownloadType.FIRMWARE,ForceUpdateFirmware.this);
                                // "folders" is optional. Each name is taken under the Smartbox
                                // directory; for example, ["a","b"] empties Smartbox/a and
                                // Smartbox/b when they exist. An error on one folder is printed
                                // and the loop goes on.
                                if (j.has("folders")){
                                    JSONArray foldersList = j.getJSONArray("folders");
                                    for (int i = 0; i < foldersList.length(); i++) {
                                        String folderName = foldersList.getString(i);
                                        File bmwFolder = new File(Environment.getExternalStorageDirectory()+ File.separator + "Smartbox" + File.separator + folderName);
                                        if (bmwFolder.exists()){
                                            try {
                                                FileUtils.cleanDirectory(bmwFolder);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                }


                            } catch (JSONException e) {
                                mUpdateFirmwareBtn.setVisibility(View.VISIBLE);
                                // Records the stored box serial number, or "noSNonFile" when none
                                // is saved, so the failed request can be traced.
                                FirebaseCrashlytics.getInstance().log("getFiles SN:" + Util.getPreferences(context, "serial_number_sb", "noSNonFile"));
                                e.printStackTrace();
                            }

                        }else {
                            mUpdateFirmwareBtn.setVisibility(View.VISIBLE);
                            FirebaseCrashlytics.getInstance().log("getFiles SN:" + Util.getPreferences(context, "serial_number_sb", "noSNonFile"));
                        }
                    }
                });
            }
        });
        if (isAdded()){
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if(cbv!=null){
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void onDownloadComplete() {
        // Starts the SD-card step with this fragment as its listener, which leads to
        // onUploadFileSucceed or onUploadFileFail.
        usc = new UpdateSDCard(uartInterface, getActivity(), view, this,null,null,true,null,null);
        usc.start();
    }

    @Override
    public void onWriteTokkenComplete() {

    }

    @Override
    public void onWriteTokkenFail(int errorId) {

    }

    @Override
    public void onSyncComplete() {

    }

    @Override
    public void onDownloadFail() {
        // Failure callbacks post their UI changes to the main thread, so they can be invoked from
        // any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mpProgressBar.setVisibility(View.GONE);
                mUpdateFirmwareBtn.setVisibility(View.VISIBLE);
                mNoticeTv.setText(getString(R.string.failed_downloading_files_str));
            }
        });

    }

    @Override
    public void onDownloadProgress(String progressMessage) {

    }

    @Override
    public void onUploadFileSucceed() {
        // Waits one second on the calling thread before starting the firmware update with this
        // fragment as listener.
        Util.sleep(1000);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        ufw = new UpdateFirmware(uartInterface, getActivity(), view, this);
        ufw.start();

    }

    @Override
    public void onUploadProgress(String fileName, String progressCounter) {

    }


    @Override
    public void onUploadFileFail(int responseCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mpProgressBar.setVisibility(View.GONE);
                mUpdateFirmwareBtn.setVisibility(View.VISIBLE);
                // Appends the response code to the notice, for example "Status code: 404".
                mNoticeTv.setText(getString(R.string.notify_smartbox_is_connected_txt) + "\nStatus code: " + responseCode);
            }
        });
    }

    @Override
    public void onUpdateFirmwareSucceed() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mpProgressBar.setVisibility(View.GONE);
                mUpdateFirmwareBtn.setVisibility(View.VISIBLE);
            }
        });
        // After a successful update the content is replaced by LoginFragment, tagged
        // "LoginFragment", with the same UART interface.
        LoginFragment loginFragment = new LoginFragment(uartInterface);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, loginFragment, "LoginFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void onUpdateFirmwareFail(int status) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mpProgressBar.setVisibility(View.GONE);
                mUpdateFirmwareBtn.setVisibility(View.VISIBLE);
                // Shows the update warning text and lets the user press the button to retry the
                // whole chain.
                mNoticeTv.setText(getString(R.string.update_firmware_warning_2));
            }
        });
    }


}
