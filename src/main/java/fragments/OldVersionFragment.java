/*
 * Offers an optional app update with the notice text passed in the "message" argument. Download
 * fetches the APK with Ion into the app's external files directory under apk/SmartBox.apk and
 * shows progress while it runs. When the download finishes, the installer is launched only if the
 * file's package name and signatures match this app. Postpone records a timestamp and replaces the
 * screen with LoginFragment. Both buttons are disabled while a download runs and re-enabled in the
 * completion callback.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.Arrays;

import utils.FT311UARTInterface;
import utils.Util;

import views.SBProgressView;

public class OldVersionFragment extends Fragment {

    private String message;
    private Button downloadBtn;
    private Button postponeBtn;
    private SBProgressView mSBProgressView;
    private TextView noticeForLatestVersionTv;
    /**
     * Only passed on to LoginFragment; it stays null when the empty constructor is used.
     */
    private FT311UARTInterface uartInterface;

    public OldVersionFragment(){

    }

    public OldVersionFragment(FT311UARTInterface uartInterface){
        this.uartInterface = uartInterface;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_old_version, container, false);

        noticeForLatestVersionTv = view.findViewById(R.id.download_info_from_old_tv);
        downloadBtn = view.findViewById(R.id.download_from_old_btn);
        postponeBtn = view.findViewById(R.id.postpone_from_old_btn);
        mSBProgressView = view.findViewById(R.id.download_progress_from_old_bar);

        Bundle args = getArguments();
        if (args != null){
            // With no arguments, or no "message" key, message stays null and the notice shows no
            // text.
            message = args.getString("message");
        }
        noticeForLatestVersionTv.setText(message);

        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Postpone stays disabled until the download callback re-enables it, so the user
                // cannot leave this screen mid-download through that button.
                postponeBtn.setEnabled(false);
                downloadAndInstallApk();
            }
        });

        postponeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the current timestamp from Util.getTimeStamp under
                // "postpone_optional_update" before leaving.
                Util.savePreferences(getContext(), "postpone_optional_update",  Util.getTimeStamp());
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, new LoginFragment(uartInterface))
                        .commit();
            }
        });

        if (isAdded()){
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704); //Title
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private void downloadAndInstallApk() {
        // The return value of mkdir is ignored, so an already existing directory is fine.
        File APKDirectory = new File(getContext().getExternalFilesDir(null) + File.separator + "apk");
        APKDirectory.mkdir();

        mSBProgressView.setVisibility(View.VISIBLE);

        noticeForLatestVersionTv.setText(R.string.application_is_being_downloaded_txt);
        downloadBtn.setEnabled(false);

        // Must point inside the directory created above, because Ion writes the file there.
        final String path = getContext().getExternalFilesDir(null) + File.separator + "apk" + File.separator + "SmartBox.apk";
        Ion.with(getContext())
                .load("http://apk.download.example/app.apk")
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Converts the byte counts to a percentage, for example 512 of 2048 bytes
                        // gives floor(0.25 * 100) = 25; a total of 0 or less (unknown length)
                        // reports 0.
                        updateProgressBar(total > 0 ? (int) Math.floor(1.0 * downloaded / total * 100) : 0);
                    }
                })
                .write(new File(path))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        // The download can finish after the fragment is detached, when getContext
                        // would be null, so nothing runs in that case.
                        if (!isAdded()) {
                            return;
                        }
                        downloadBtn.setEnabled(true);
                        postponeBtn.setEnabled(true);
                        // Restores the original notice that was replaced by the "being downloaded"
                        // text.
                        noticeForLatestVersionTv.setText(message);
                        if (e != null) {
                            Util.showDialog(getContext(), getString(R.string.failed_downloading_files_str));
                        } else if (isSignedLikeThisApp(getContext(), path)) {
                            installAPK(path);
                        }
                    }
                });
    }

    /**
     * Reads the package info and signatures of the downloaded archive. It returns false if the
     * archive cannot be parsed, has no signatures or names another package. Otherwise it compares
     * the signature arrays element by element in order with those of the installed app; a missing
     * installed package also yields false.
     */
    static boolean isSignedLikeThisApp(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !packageName.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    private void installAPK(String filename) {
        // Both preferences are saved before the installer starts, because installing may replace
        // the running app.
        Util.savePreferences(getContext(), "can_postpone_apk_download", true);
        Util.saveUpdatePreferences(getContext(), true);

        File file = new File(filename);
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
     * Posts the update to the UI thread, so the view is only touched there whichever thread
     * reports progress.
     */
    private void updateProgressBar(final int value){
        // Once detached, getActivity returns null, so updates arriving after that are dropped.
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSBProgressView.setScore(value);
            }
        });
    }
}
