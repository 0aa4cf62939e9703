/*
 * Shows a disable notice and lets the user download and install a replacement APK, or postpone.
 * The message is also stored in the arguments bundle. After the system recreates the fragment
 * through the empty constructor, onCreateView rebuilds DisableData from that message and takes the
 * UART interface from MainActivity. The preferences lock_sb and can_postpone_apk_download decide
 * which controls are shown. A download writes to apk/SmartBox.apk under the app's external files
 * directory and updates the progress view. It installs the file only when the signature check
 * passes, and sets the postpone preference before launching the installer.
 */
package fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;
import com.koushikdutta.ion.Ion;
import com.tsp.smartbox.MainActivity;

import data.DisableData;

import java.io.File;

import utils.FT311UARTInterface;
import utils.Util;

import views.SBProgressView;

public class DisableSBFragment extends Fragment {
    private FT311UARTInterface uartInterface;
    private TextView downloadTextview;
    private Button downloadButton;
    private TextView postponeNoticeTv;
    private Button postponeBtn;
    private SBProgressView progressView;
    /**
     * Null after recreation by the system, because only the arguments bundle survives;
     * onCreateView restores it.
     */
    private DisableData disableData;

    public DisableSBFragment() {
    }

    public DisableSBFragment(FT311UARTInterface uartInterface, DisableData disableData) {
        this.uartInterface = uartInterface;
        this.disableData = disableData;
        Bundle args = new Bundle();
        args.putString("message", disableData.getMessage());
        // Arguments survive fragment recreation while fields do not, so the message is kept here
        // for the fallback in onCreateView.
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_disable_sb, container, false);
        Util.showBackgroundAnimation(view);
        downloadTextview = view.findViewById(R.id.download_info_tv);
        downloadButton = view.findViewById(R.id.download_btn);
        progressView = view.findViewById(R.id.download_progress_bar);
        postponeNoticeTv = view.findViewById(R.id.postpone_notice_tv);
        postponeBtn = view.findViewById(R.id.postpone_btn);
        if (disableData == null) {
            // Only the message is recovered, and the interface comes from the hosting activity,
            // which must be a MainActivity here.
            disableData = new DisableData(getArguments().getString("message"), "");
            uartInterface = ((MainActivity) getActivity()).getUartInterface();
        }

        downloadTextview.setText(disableData.getMessage());
        // lock_sb takes precedence and hides the download and postpone controls, leaving only the
        // message. Otherwise the postpone preference decides whether the postpone controls appear.
        if (Util.getPreferences(getContext(), "lock_sb", false)) {
            downloadButton.setVisibility(View.GONE);
            postponeNoticeTv.setVisibility(View.GONE);
            postponeBtn.setVisibility(View.GONE);
        } else if (Util.getPreferences(getContext(), "can_postpone_apk_download", false)) {
            postponeNoticeTv.setVisibility(View.VISIBLE);
            postponeBtn.setVisibility(View.VISIBLE);
        } else {
            postponeNoticeTv.setVisibility(View.GONE);
            postponeBtn.setVisibility(View.GONE);
        }

        /**
         * When download button is clicked, start downloading apk file to app's file
         */
        downloadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadAndInstallApk();
                    }
                }
        );

        postponeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogToTurnOffWifi();
            }
        });
        // Hides two activity-level views, looked up by numeric id, when the first of them exists.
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

    /**
     * OK clears the postpone preference and moves to LoginFragment. The isAdded check covers a
     * dialog that outlives the fragment's attachment. Cancel only closes the dialog.
     */
    private void showDialogToTurnOffWifi() {
        AlertDialog.Builder turnOffWifiDialog = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);
        turnOffWifiDialog.setTitle(getString(R.string.app_name));
        turnOffWifiDialog.setMessage(getString(R.string.after_wifi_off_click_ok_str));
        turnOffWifiDialog.setPositiveButton(getString(R.string.ok_all_caps_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Util.savePreferences(getContext(), "can_postpone_apk_download", false);
                if (isAdded() && getFragmentManager()!=null){
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new LoginFragment(uartInterface)).commit();
                }
            }
        });
        turnOffWifiDialog.setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        turnOffWifiDialog.show();
    }

    private void downloadAndInstallApk() {

        Log.d("clicked", "clicked");
        // create parent directory for downloaded apk if not exist
        File APKDirectory = new File(getContext().getExternalFilesDir(null) + File.separator + "apk");
        // mkdir creates only this last level and does nothing if the directory already exists;
        // getExternalFilesDir creates the parent.
        APKDirectory.mkdir();
        progressView.setVisibility(View.VISIBLE);
        downloadTextview.setText(getString(R.string.application_is_being_downloaded_txt));
        // Disabled until the callback runs, so a second press cannot start another download into
        // the same file.
        downloadButton.setEnabled(false);
        String path = getContext().getExternalFilesDir(null) + File.separator + "apk" + File.separator + "SmartBox.apk";
        // Progress is a whole percentage: 512 of 2048 bytes gives floor(0.25 * 100) = 25. The 1d
        // keeps the division in floating point, and a total of 0 gives 0 instead of dividing by
        // zero.
        Ion.with(getContext())
                .load("http://downloads.example/app.apk")
                .progress((downloaded, total) ->
                        updateProgressBar(total > 0 ? (int) Math.floor(1d * downloaded / total * 100) : 0))
                .write(new File(path)).
                setCallback((e, file) -> {
                    // The callback can arrive after the fragment is detached; the check keeps
                    // getContext and the views from being used then.
                    if (isAdded()) {
                        Log.d("Path", path);
                        downloadButton.setEnabled(true);
                        downloadTextview.setText(disableData.getMessage());
                        if (e != null) {
                            Util.showDialog(getContext(), getString(R.string.failed_downloading_files_str));
                        } else if (OldVersionFragment.isSignedLikeThisApp(getContext(), path)) {
                            installAPK(path);
                        }
                    }
                });
    }

    /**
     * After App is downloaded, start installing it
     */
    private void installAPK(String fileName) {

        Log.d("Ins", "install");
        // The postpone option is enabled and the update preference is set before the installer
        // starts.
        Util.savePreferences(getContext(), "can_postpone_apk_download", true);
        Util.saveUpdatePreferences(getContext(), true);
        File file = new File(fileName);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            System.out.println("theeree");
            Uri apkUri = FileProvider.getUriForFile(getActivity(), "com.example.smartboxtesting.fileprovider", file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.getPath()), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    /**
     * The progress callback is posted to the UI thread before the view is touched, and is dropped
     * once the fragment is no longer added.
     */
    private void updateProgressBar(final int value) {
        if (isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setScore(value);
                }
            });
    }
}
