/*
 * Shows a disable notice from DisableData and lets the user download a replacement app package,
 * verify it and hand it to the system installer. Two preferences drive the buttons: lock_sb hides
 * download and postpone, and can_postpone_apk_download shows the postpone option. The download is
 * written to app-specific external storage while progress goes to SBProgressView on the UI thread.
 * When it completes, the file is installed only if its signing certificates match this app's, and
 * otherwise deleted. Starting an install sets the postpone flag; postponing clears it and moves on
 * to LoginFragment.
 */
package fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import data.DisableData;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import utils.FT311UARTInterface;
import utils.Util;

import views.SBProgressView;

public class UnlockSBFragment extends Fragment {
    private TextView downloadTextview,postponeNoticeTv;
    private Button downloadButton,postponeBtn;
    private SBProgressView progressView;
    private FT311UARTInterface uartInterface;
    /**
     * Supplies the message shown when the screen opens and shown again after each download
     * attempt.
     */
    private final DisableData disableData;

    /**
     * onCreateView reads disableData immediately, so it must not be null.
     */
    public UnlockSBFragment(FT311UARTInterface uartInterface, DisableData d) {
        this.uartInterface = uartInterface;
        this.disableData = d;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_disable_sb, container, false);
        Util.showBackgroundAnimation(view);
        downloadTextview=view.findViewById(R.id.download_info_tv);
        downloadButton=view.findViewById(R.id.download_btn);
        progressView=view.findViewById(R.id.download_progress_bar);
        postponeNoticeTv=view.findViewById(R.id.postpone_notice_tv);
        postponeBtn=view.findViewById(R.id.postpone_btn);
        downloadTextview.setText(disableData.getMessage());

        // lock_sb takes priority. When it is set, the screen shows only the notice, whatever the
        // postpone flag holds.
        if (Util.getPreferences(getContext(),"lock_sb",false)) {

            downloadButton.setVisibility(View.GONE);
            postponeNoticeTv.setVisibility(View.GONE);
            postponeBtn.setVisibility(View.GONE);

        } else if (Util.getPreferences(getContext(),"can_postpone_apk_download",false)){
            // installAPK sets this flag to true when it launches the installer, and the postpone
            // dialog clears it.
            postponeNoticeTv.setVisibility(View.VISIBLE);
            postponeBtn.setVisibility(View.VISIBLE);
        }else {
            postponeNoticeTv.setVisibility(View.GONE);
            postponeBtn.setVisibility(View.GONE);
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Clicked button","Clicked");
                downloadAndInstallApk();
            }
        });


        postponeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogToTurnOffWifi();
            }
        });
        if (this.isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv=getActivity().findViewById(704);
            if (cbv != null) {

                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);

            }
        }

        return view;

    }

    private void showDialogToTurnOffWifi(){
        AlertDialog.Builder turnOffWifiDialog = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);
        turnOffWifiDialog.setTitle(getString(R.string.app_name));
        turnOffWifiDialog.setMessage(getString(R.string.after_wifi_off_click_ok_str));

        turnOffWifiDialog.setPositiveButton(getString(R.string.ok_all_caps_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The flag is cleared first, so the postpone option stays hidden later unless
                // another install sets it again.
                Util.savePreferences(getContext(),"can_postpone_apk_download",false);
                // The dialog can outlive the fragment, so the replace is attempted only while the
                // fragment is still attached.
                if (isAdded()) {
                    if (getFragmentManager() != null) {
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, new LoginFragment(uartInterface)).commit();
                    }
                }
            }
        });
        turnOffWifiDialog.setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        turnOffWifiDialog.show();
    }

    private void downloadAndInstallApk(){

        try {
            System.out.println("Clicked");
            // App-specific external directory. mkdir creates only this last folder, and its false
            // result when the folder already exists is ignored.
            final File APKDirectory = new File(getContext().getExternalFilesDir(null) + File.separator + "apk");
            APKDirectory.mkdir();
            progressView.setVisibility(View.VISIBLE);
            downloadTextview.setText(getString(R.string.application_is_being_downloaded_txt));
            // Stays disabled until the download finishes or fails, which prevents a second
            // download to the same file from being started.
            downloadButton.setEnabled(false);
            // Every attempt writes to this same fixed path.
            final String path =getContext().getExternalFilesDir(null) + File.separator + "apk" + File.separator + "SmartBox.apk";
            Ion.with(getContext())
                    .load("http://downloads.example/app.apk")
            .progress(new ProgressCallback() {
                @Override
                public void onProgress(long downloaded, long total) {
                    Log.d("Progress", "Progress");
                    // Percentage rounded down: 512 of 2048 bytes gives floor(25.0) = 25.
                    int score = (int) Math.floor(1.0d * downloaded / total * 100);
                    updateProgressBar(score);
                }
            })
                    .write(new File(path))
                    .setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File result) {
                    // On failure the button and the original notice are restored, but the progress
                    // bar stays visible.
                    if (e != null) {
                        System.out.println(e.getMessage());
                        if (isAdded()) {
                            downloadButton.setEnabled(true);
                            downloadTextview.setText(disableData.getMessage());
                        }
                        return;
                    }
                    Log.d("Result",result.getPath());
                    // UI updates and the install run only while the fragment is attached. A
                    // download that finishes after the user has left is neither installed nor
                    // deleted.
                    if (isAdded()) {
                        Log.d("apk",result.getPath());
                        downloadButton.setEnabled(true);
                        downloadTextview.setText(disableData.getMessage());
                        // Installs only when the package's signer set equals this app's. Otherwise
                        // the downloaded file is removed.
                        if (hasSameSignatureAsApp(path)) {
                            installAPK(path);
                        } else {
                            Log.d("apk", "Signature mismatch, not installing");
                            new File(path).delete();
                        }
                    }
                }
            });
        }catch (Exception e){
            System.out.println(e.getMessage());
            Log.d("Exception",e.getMessage());
        }

    }


    /**
     * Reads the signatures from the archive on disk and from this installed app, then compares
     * them as sets, so order and duplicates do not matter. Returns false if the archive cannot be
     * parsed, if either side has no signatures, or if the lookup of this app's own package fails.
     */
    private boolean hasSameSignatureAsApp(String apkPath) {
        PackageManager pm = getContext().getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo ownInfo = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            if (ownInfo.signatures == null || ownInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(ownInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installAPK(String filename){
        // Both flags are saved before the installer opens, so they stay set even if the user
        // cancels the installation.
        Util.savePreferences(getContext(),"can_postpone_apk_download",true);
        Util.saveUpdatePreferences(getContext(),true);
        File toInstall = new File(filename);
        Intent installIntent;
        // From Android 7.0, passing a file URI to another app throws FileUriExposedException, so a
        // FileProvider content URI with a read grant is used. The authority must match the
        // provider declared for this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Nougat and above
            Log.d("T","there");
            Uri apkUri = FileProvider.getUriForFile(getActivity(), "com.example.smartboxtesting.fileprovider", toInstall);
            installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setData(apkUri);
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else { // below Nougat
            Log.d("T","thereee");
            // Older releases accept a plain file URI together with the package MIME type.
            installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.parse("file://" + toInstall.getPath()),"application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(installIntent);


    }

    /**
     * runOnUiThread makes setScore run on the UI thread whichever thread reports progress. Nothing
     * happens once the fragment is detached.
     */
    private void updateProgressBar(final int value) {
        if (this.isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setScore(value);
                }
            });
        }
    }
}
