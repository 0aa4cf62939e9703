/*
 * Runs a four-stage update of the attached unit: it downloads files from the server, uploads them
 * to the unit over the UART interface through UpdateSDCard, flashes firmware through
 * UpdateFirmware, then syncs database tables one by one before writing tokens and marking the
 * update done. The current stage is kept in progressStep and persisted as update_progress_step, so
 * an interrupted update can resume at the stage it reached. Each stage callback saves the next
 * stage, moves the bar by 25 per stage and, unless cancel was pressed, starts the next worker. The
 * start button first asks the server through disableSB whether to lock, disable, force firmware or
 * show the old-version screen, and only then dispatches on the saved stage. Menu items set
 * fromTest so that the same callbacks run single stages and report through a progress HUD instead
 * of advancing. Separate chains of AsyncTasks download product and car images, and another request
 * fetches an extra file set into folders on external storage.
 */
package fragments;

import adapters.TerminalAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.example.smartboxtesting.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.wang.avi.AVLoadingIndicatorView;

import data.DisableData;
import data.DownloadData;
import data.Terminal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import models.DbHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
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
import utils.WriteTokkens;

import views.SBButtons;
import views.SBProgressView;

/**
 * Buttons from the layout are routed through onClick, and the download, upload, firmware, sync and
 * token workers report back through the UpdateListener methods below.
 */
public class UpdatesFragment extends Fragment implements View.OnClickListener, UpdateListener {

    private static final String TAG = "UpdatesFragment";

    /**
     * Root view of the inflated layout; it is looked up by id in callbacks and handed to the
     * upload and firmware workers.
     */
    private View view;
    /**
     * Shared result code written both by ReadSmartboxRunnable on its thread and by the unlock
     * dialog, so it only holds the last UART call's status.
     */
    private int status;

    private ImageView progressUpdateImg;

    private SBButtons resume, cancel,mDownloadProductImagesBtn;
    private TextView downloadLabel, sbUpdateLabel;

    private SBProgressView progressView;

    private HomeFragment.OnHomeButtonClickedListener mCallback;

    private HomeFragment.OnActionBarStatus mActionBar;

    /**
     * Replaced by a new instance every time the firmware or upload stage is started or retried;
     * only the latest one is referenced.
     */
    private UpdateFirmware ufw;
    private UpdateSDCard usc;

    /**
     * Set by the cancel button and read by onUpdatePause, so a cancel takes effect only at the
     * next stage boundary, not in the middle of a running stage.
     */
    private boolean isPaused;

    /**
     * Message text from the disableSB response, forwarded to DisableSBFragment or
     * OldVersionFragment.
     */
    private String errorMsg;

    /**
     * Stage index: 0 download, 1 upload to the unit, 2 firmware, 3 table sync; the progress bar
     * base is progressStep * 25, so stage 2 starts at 50.
     */
    private int progressStep = 0;

    /**
     * failCounter counts failures of the current stage and is reset on each stage success and on
     * every start; updateFailCounter counts firmware failures and is saved in onPause and reloaded
     * in onCreateView.
     */
    private int failCounter = 0, updateFailCounter = 0;
    /**
     * Eight-byte error buffer passed to SMB_EnterPosition in clearSbFiles.
     */
    byte[] errorBuf = new byte[8];

    private DbHelper dbHelper;

    /**
     * Log lines for the on-screen terminal list; Util.writeTerminal appends to it and notifies
     * tAdapter, and both are handed to UpdateSDCard.
     */
    private ArrayList<Terminal> terminal;
    private ListView tListView;
    private TerminalAdapter tAdapter;
    /**
     * fromTest is true while a menu test action runs, which makes the stage callbacks report and
     * stop instead of advancing; isComplete makes the next click reset the bar to 0 after a
     * finished update.
     */
    private boolean fromTest, isComplete;

    /**
     * Guards onDownloadComplete from starting a second upload worker while one is running; cleared
     * when the upload succeeds or fails.
     */
    boolean isUploadingRunning = false;

    private KProgressHUD progressHUD;

    /**
     * Queue of pending file downloads, consumed from the front by onDownloadComplete;
     * downloadListFinalCount is its starting size plus any extra weight and is the denominator for
     * stage-0 progress.
     */
    private ArrayList<DownloadData> downloadList;
    private int downloadListFinalCount;

    private AVLoadingIndicatorView loadingIndicatorView;

    /**
     * Image URL arrays for the two image chains, indexed by counterImgs and counterCarImgs
     * respectively.
     */
    private String[] imgUrls;
    private String[] carImgUrls;

    /**
     * Local marker files deleted in updateComplete; the two prefixes are also used to name the
     * files deleted on the unit in clearSbFiles.
     */
    private File androidSysFile, android2SysFile;

    private final String androidPrefix = "android.";
    private final String android2Prefix = "android2.";

    /**
     * Cleared whenever the disableSB response redirects to another screen, which skips the stage
     * dispatch in onClick.
     */
    private boolean canUpdate = true;

    /**
     * Index into Constant.TABLES for the table sync chain driven by sync and SyncTable.
     */
    int counter = 0;
    /**
     * Link to the unit; either passed to the constructor or built in onCreateView from the
     * UARTLBPref preferences.
     */
    private FT311UARTInterface uartInterface;

    /**
     * While true, the key listener consumes the back key so the user cannot leave during a
     * download or update; every end or failure path sets it back to false.
     */
    private boolean mShouldStopGoingBackBoolean;

    /**
     * Root for image storage, taken from the app's external files directory in
     * downloadProductImages.
     */
    private String baseImageDir;

    /**
     * Progress counters for the image chains; all three are reset at the start of
     * downloadProductImages.
     */
    private int imageCounter = 0, counterImgs = 0, counterCarImgs = 0;
    private DownloadProductImgsTask downloadProductImgsTask;
    private DownloadCarImgsTask downloadCarImgsTask;

    SBButtons bmwFilesBtn;

    Context context;

    /**
     * Device auto time setting read in onCreateView, 0 meaning off or unset.
     */
    int isAutoTime, isAutoTimeZone;

    LinearLayout postponeLayout;
    TextView postponeMsgTv;
    SBButtons postponeBtn;

    File productImagesFolder, carImagesFolder;
    /**
     * Count and distinct folder names from the last getBMWFiles response; passed to UpdateSDCard
     * only from onDownloadComplete.
     */
    int bmwFilesLength;
    List<String> bmwFolders = new ArrayList<>();

    /**
     * Used when the caller already has an open UART interface, which is then reused instead of
     * creating a new one.
     */
    public UpdatesFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    /**
     * Leaves uartInterface null; onCreateView builds one from stored preferences in that case.
     */
    public UpdatesFragment() {

    }

    /**
     * Stores the context for dialogs and preferences and requires the host activity to implement
     * both callback interfaces; a host missing either fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        final Activity activity = (Activity) context;
        super.onAttach(context);

        this.context = context;


        // Verify that the host activity implements the callback interfaces
        try {
            mCallback = (HomeFragment.OnHomeButtonClickedListener) activity;
            mActionBar = (HomeFragment.OnActionBarStatus) activity;

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnHomeButtonClickedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_updates, container, false);

        Util.setFragmentTitle(getContext(), getString(R.string.update_all_caps_str));

        Util.forceShowActionBarOverflowMenu(getActivity());
        setHasOptionsMenu(true);

        Util.showBackgroundAnimation(view);

        // The auto time flag moved from Settings.System to Settings.Global in API 17, so the
        // lookup picks the table by SDK level; the default 0 treats a missing value as off.
        ContentResolver cr = getContext().getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isAutoTime = Settings.Global.getInt(cr, Settings.Global.AUTO_TIME, 0);
        } else {
            isAutoTime = Settings.System.getInt(cr, Settings.System.AUTO_TIME, 0);
        }

        // The warning dialog does not block; the rest of the screen setup continues whether or not
        // the user opens the date settings.
        if (isAutoTime == 0) {


            AlertDialog.Builder backDialog = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);

            backDialog.setTitle(getString(R.string.app_name));
            backDialog.setMessage("Date & Time should be automatic in your tablet.Turn it on and restart the app to take effect.");
            backDialog.setNegativeButton("Cancel", null);
            backDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Settings.ACTION_DATE_SETTINGS);
                    startActivity(i);
                }
            });

            backDialog.show();

        }

        // Only created when the constructor did not supply one, so a shared interface from the
        // caller is never replaced.
        if (uartInterface == null) {

            SharedPreferences settings = getActivity().getSharedPreferences("UARTLBPref", Context.MODE_PRIVATE);

            uartInterface = new FT311UARTInterface(getActivity(), settings);
        }

        postponeLayout = view.findViewById(R.id.postponeLayout);
        postponeBtn = view.findViewById(R.id.postponeUpdateBtn);
        bmwFilesBtn = view.findViewById(R.id.get_bmw_files_btn);
        postponeMsgTv = view.findViewById(R.id.postponeMsgTv);

        updateFailCounter = Util.getPreferences(getActivity(), "update_firmware_fail_counter", 0);

        tListView = view.findViewById(R.id.menu_terminal_listview);
        terminal = new ArrayList<Terminal>();
        tAdapter = new TerminalAdapter(getActivity(), terminal);

        tListView.setAdapter(tAdapter);

        // The action bar is hidden while an update is pending or during first registration,
        // keeping the user on this screen.
        if (Util.getUpdatePreferences(getContext(), false) || Util.getPreferences(getActivity(), "register_first_time")) {
            mActionBar.onShowActionBar(false);
        }

        resume = view.findViewById(R.id.update_start);
        cancel = view.findViewById(R.id.update_cancel);

        downloadLabel = view.findViewById(R.id.update_progress_label);

        progressView = view.findViewById(R.id.update_progress_bar);
        sbUpdateLabel = view.findViewById(R.id.update_status);
        progressUpdateImg = view.findViewById(R.id.update_progress_update_img);

        loadingIndicatorView = view.findViewById(R.id.avloadingIndicatorView);

        mDownloadProductImagesBtn = view.findViewById(R.id.get_product_images_btn);

        displayUpdateSBMesage(getString(R.string.update_str));

        resume.setOnClickListener(this);
        cancel.setOnClickListener(this);

        view.findViewById(R.id.menu_terminal_clear).setOnClickListener(this);
        view.findViewById(R.id.menu_terminal_exit).setOnClickListener(this);
        view.findViewById(R.id.update_finish).setOnClickListener(this);


        // Restores the saved stage; for example a stored 2 shows the Resume label and a bar at 50,
        // and disables the image and extra-file buttons until the update finishes.
        progressStep = Util.getPreferences(getActivity(), "update_progress_step", 0);

        if (progressStep > 0) {
            cancel.setVisibility(View.GONE);
            resume.setVisibility(View.VISIBLE);
            resume.setText(getString(R.string.resume));

            displayProgressMessage(getString(R.string.press_resume_to_cont_update_str));
            updateProgressBar(progressStep * 25);
            mDownloadProductImagesBtn.setEnabled(false);
            bmwFilesBtn.setEnabled(false);
        } else {
            mDownloadProductImagesBtn.setEnabled(true); // option to download images shown
            bmwFilesBtn.setEnabled(true);
            cancel.setVisibility(View.GONE);
            resume.setVisibility(View.VISIBLE);
            resume.setText(getString(R.string.get_updates_str));
            displayProgressMessage(getString(R.string.press_start));
            updateProgressBar(progressStep * 25);
        }

        // Upserts row 4 of user_activity with "0" and the current timestamp, choosing update or
        // insert by whether the row already exists.
        dbHelper = new DbHelper(getContext());

        if (dbHelper.valueExistsInTable(4, "user_activity")) {
            dbHelper.updateIpAddressToDB(4, "0", Util.getTimeStamp());
        } else {
            dbHelper.saveIpAddressToDB(4, "0", Util.getTimeStamp());
        }

        downloadList = new ArrayList<DownloadData>();

        // The HUD is only created here; menu test actions show it and Util.showMessage receives it
        // to report results.
        progressHUD = Util.getProgressBar(getActivity(), getActivity().getString(R.string.please_wait_str));

        if (Util.getPreferences(getContext(), "register_first_time", false)) {
            Util.showTutorialView(getActivity(), getString(R.string.update_str), getString(R.string.first_time_register_updat_str), resume);
        }

        // Distribution settings are fetched once per screen creation when online, and cached in
        // preferences for later reads.
        if(Util.isNetworkAvailable(getActivity())){//load distribution
            RequestManager.getDistribution(getActivity(), new ResponseListener() {
                @Override
                public void onResponse(String response, int method, boolean success) {
                    try {
                        // The response is parsed before success is checked, so a non-JSON body
                        // goes straight to the catch and updateBMWButton is skipped.
                        JSONObject jsonObject = new JSONObject(response);
                        Log.d("respo", "distId: "+"jsonObject: "+jsonObject.toString(4));

                        if (success) {
                            Util.savePreferences(getContext(), "payment_form_", jsonObject.getInt("payment_form"));
                            Util.savePreferences(getActivity(), "distributor_id", jsonObject.getString("app_room"));

                            Util.savePreferences(getActivity(), "activate_bmw_files", jsonObject.getBoolean("bmw_immos"));

                            // A true firmware flag replaces this screen with ForceUpdateFirmware;
                            // commitAllowingStateLoss lets the transaction run even if the
                            // response arrives after state was saved.
                            if(jsonObject.getBoolean("firmware")){
                                getFragmentManager().beginTransaction().replace(R.id.content_frame, new ForceUpdateFirmware(uartInterface, getContext())).commitAllowingStateLoss();
                            }

                        }
                        // Runs for both success and failure responses, refreshing the button from
                        // whatever activate_bmw_files value is stored.
                        updateBMWButton();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        mDownloadProductImagesBtn = view.findViewById(R.id.get_product_images_btn);

        mDownloadProductImagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a network the download never starts and the fail label plus an internet
                // dialog are shown instead.
                if (Util.isNetworkAvailable(getContext())) {
                    Log.e(TAG, "onClick: mDownloadProductImagesBtn");
                    displayProgressMessage(getString(R.string.product_images_being_downloaded_str));

                    downloadProductImages();
                } else {
                    displayUpdateSBMesage(getString(R.string.fail_all_caps));
                    Util.showDialog(getContext(), getString(R.string.connect_to_internet_str));
                }
            }
        });

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Returning true from onKey consumes the event, so back is blocked exactly while
        // mShouldStopGoingBackBoolean is true.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return mShouldStopGoingBackBoolean;
                }

                return false;
            }
        });

        // Hides the host activity's custom home button and title; the title view is only touched
        // when the button view exists.
        if (isAdded()) {
            TextView cbv = getActivity().findViewById(R.id.home_custom_btn);
            TextView homteTitleTv = getActivity().findViewById(R.id.home_btn_text);

            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }

        final boolean isUpdateAfterIsntalling = Util.getPreferences(getActivity(), "update_after_installing", false);

        // The action bar stays visible only after the user has left through the finish button,
        // which sets update_after_installing.
        if (!isUpdateAfterIsntalling) {
            mActionBar.onShowActionBar(false);
        }

        // A confirmation dialog precedes the download because getBMWFiles first cleans the listed
        // folders and then queues every file.
        bmwFilesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder backDialog = new AlertDialog.Builder(context, R.style.SelectKeyAlertDialogStyle);

                backDialog.setTitle("SmartBox");
                backDialog.setMessage("This will download all databases required for BMW programming. Uploading all files to your device will take a long time. We recommend that you let this update run overnight. Make sure your tablet has full battery");

                backDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        // The label is set right after the request is queued, so it shows while
                        // the file list is still being fetched.
                        getBMWFiles();

                        downloadLabel.setText("Downloading... Do NOT navigate away from this application until this process is completed.");

                    }
                });
                backDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

                backDialog.show();

            }
        });
        Log.d(TAG, "onCreateView: ");
        return view;
    }

    /**
     * The button text follows the cached activate_bmw_files flag; the logo drawable is added only
     * in the not-activated case.
     */
    private void updateBMWButton(){
        boolean isActivated = Util.getPreferences(getActivity(), "activate_bmw_files", false);
        if(isActivated){
            bmwFilesBtn.setText(R.string.update_bmw);
        }else{
            bmwFilesBtn.setText(R.string.activate_bmw);
            Drawable img = getContext().getResources().getDrawable( R.drawable.bmw_logo );

            bmwFilesBtn.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
        }
    }

    /**
     * Shows the postpone panel; with 2 postpones used the button is hidden, otherwise the
     * remaining count is appended, e.g. count 0 adds "2 POSTPONE LEFT". The text is appended each
     * call, so repeated calls repeat the reminder.
     */
    private void showPostponeView(int postponeCount) {
        postponeLayout.setVisibility(View.VISIBLE);

        if (postponeCount == 2) {
            postponeBtn.setVisibility(View.GONE);
        } else {
            int postponeLeft = 2 - postponeCount;
            postponeMsgTv.setText(postponeMsgTv.getText() + "\n REMINDER: " + postponeLeft + " POSTPONE LEFT");
            postponeBtn.setVisibility(View.VISIBLE);
        }

        postponeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postponeBtn.setEnabled(false);

                // A postpone stores an expiration one day ahead and increments postpone_count;
                // disabling the button first blocks a second count from a double tap.
                final Date aDate = new Date();
                final Date day = DateUtils.addDays(aDate, 1);

                Util.savePreferences(context, "postpone_expiration_time", day.getTime());

                int postponeCount = Util.getPreferences(context, "postpone_count", 0);
                postponeCount++;

                Util.savePreferences(context, "postpone_count", postponeCount);
                showPostponedDialog(2 - postponeCount);
            }
        });
    }

    /**
     * Confirms the postpone and, on OK, replaces this screen with LoginFragment using the same
     * UART interface.
     */
    private void showPostponedDialog(int postponeLeft) {
        AlertDialog.Builder backDialog = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);

        backDialog.setTitle(getString(R.string.app_name));
        backDialog.setMessage("YOU HAVE POSTPONED THIS UPDATE FOR 24 HOURS\n YOU HAVE " + postponeLeft + " POSTPONE LEFT");
        backDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new LoginFragment(uartInterface)).commit();
            }
        });

        backDialog.show();
    }


    /**
     * Requests the file set for the stored serial number, empties each listed folder on external
     * storage, records the distinct target folders and queues one Util.downloadDynamic per file
     * with this fragment as listener.
     */
    private void getBMWFiles() {

        String serialNo = Util.getPreferences(context, "serial_number_sb", "");
        Log.d(TAG, "getBMWFiles: " + serialNo);
        RequestManager.downloadBMWFiles(getContext(), serialNo, new ResponseListener() {
            @Override
            public void onResponse(String response, int method, boolean success) {
                // The activation flag is cleared as soon as any response arrives, before the body
                // is parsed.
                Util.savePreferences(getActivity(), "activate_bmw_files", false);
                try {
                    JSONObject j = new JSONObject(response);
                    JSONArray fileList = j.getJSONArray("file_list");

                    bmwFilesLength = j.getInt("bmw_files_no");
                    Log.d("Bmw files length: ", String.valueOf(bmwFilesLength));

                    // clear old files first
                    if (j.has("folders")) {
                        JSONArray foldersList = j.getJSONArray("folders");

                        // Only folders that already exist are cleaned; a failure cleaning one
                        // folder is printed and the loop moves on to the next.
                        for (int i = 0; i < foldersList.length(); i++) {
                            String folderName = foldersList.getString(i);

                            File bmwFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + folderName);

                            if (bmwFolder.exists()) {
                                try {
                                    FileUtils.cleanDirectory(bmwFolder);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Collects distinct folder names in first-seen order; for files in folders A,
                    // B, A the list becomes [A, B]. It is cleared first so a second request does
                    // not keep stale folders.
                    bmwFolders.clear();

                    for (int i = 0; i < fileList.length(); i++) {
                        JSONObject file = fileList.getJSONObject(i);

                        String folder = file.getString("folder");

                        if (!bmwFolders.contains(folder)) {
                            bmwFolders.add(folder);
                        }
                    }

                    // A second pass over the same list queues the downloads; a missing url, name,
                    // ext or folder key throws and stops the remaining files.
                    for (int i = 0; i < fileList.length(); i++) {
                        JSONObject file = fileList.getJSONObject(i);
                        String url = file.getString("url");
                        String name = file.getString("name");
                        String ext = file.getString("ext");
                        String folder = file.getString("folder");
                        Log.d("name: ", name);

                        Util.downloadDynamic(getContext(), url, "", name, ext, folder, UpdatesFragment.this);
                    }

                    Log.d(TAG, "getBMWFiles: "+fileList.toString());

                } catch (JSONException e) {
                    Log.d(TAG, "getBMWFiles: "+e.toString());
                }
            }
        });

    }

    /**
     * Locks the screen's buttons, creates the two image folders and asks the server for product
     * image URLs; a non-empty list starts DownloadProductImgsTask at index 0, which later also
     * fetches the car images.
     */
    private void downloadProductImages() {

        displayUpdateSBMesage(getString(R.string.downloading_str));
        view.findViewById(R.id.update_finish).setEnabled(false);
        resume.setEnabled(false);
        mDownloadProductImagesBtn.setEnabled(false);
        updateProgressBar(4);

        imageCounter = 0;
        counterImgs = 0;
        counterCarImgs = 0;

        // This pause runs on the thread that called the method, which for the button click is the
        // main thread.
        Util.sleep(1000);

        // mkdir creates one level only, so the two folders depend on the external files directory
        // that getExternalFilesDir returns.
        baseImageDir = String.valueOf(getContext().getExternalFilesDir(null));

        productImagesFolder = new File(baseImageDir + File.separator + "sb_images");
        carImagesFolder = new File(baseImageDir + File.separator + "car_images");

        productImagesFolder.mkdir();
        carImagesFolder.mkdir();

        RequestManager.downloadProductImages(getActivity(), new ResponseListener() {
            @Override
            public void onResponse(String response, int method, boolean success) {

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Both keys are required; a missing one throws and lands in the catch, which
                    // logs the raw response to Crashlytics.
                    boolean successMsg = jsonObject.getBoolean("success");
                    JSONArray images = jsonObject.getJSONArray("images");

                    int noOfImages = images.length();
                    imgUrls = new String[noOfImages];

                    if (successMsg) {
                        if (images.length() > 0) {


                            for (int j = 0; j < noOfImages; j++) {
                                imgUrls[j] = images.getString(j);
                            }

                            mShouldStopGoingBackBoolean = true;

                            downloadProductImgsTask = new DownloadProductImgsTask();
                            // The chain is sequential: each task's onPostExecute starts the next
                            // one, using counterImgs as the shared index.
                            downloadProductImgsTask.execute(imgUrls[counterImgs]);


                        } else {

                            // isAdded guards these view and resource calls because the response
                            // can arrive after the fragment has been detached.
                            if (isAdded()) {
                                displayUpdateSBMesage(getString(R.string.fail_all_caps));
                                view.findViewById(R.id.update_finish).setEnabled(true);
                                Util.showMessage(getActivity(), getString(R.string.error_getting_images_str), progressHUD);
                                mDownloadProductImagesBtn.setEnabled(true);
                                mShouldStopGoingBackBoolean = false;
                                resume.setEnabled(true);
                            }
                        }
                    } else {

                        if (isAdded()) {
                            displayUpdateSBMesage(getString(R.string.fail_all_caps));
                            view.findViewById(R.id.update_finish).setEnabled(true);
                            Util.showMessage(getActivity(), getString(R.string.error_getting_images_str), progressHUD);
                            mDownloadProductImagesBtn.setEnabled(true);
                            mShouldStopGoingBackBoolean = false;
                            resume.setEnabled(true);
                        }

                    }

                } catch (JSONException e) {

                    if (isAdded()) {

                        Log.e(TAG, "onResponse: JSONException = " + e.toString());

                        mShouldStopGoingBackBoolean = false;

                        view.findViewById(R.id.update_finish).setEnabled(true);
                        displayUpdateSBMesage(getString(R.string.fail_all_caps));
                        Util.showDialog(getActivity(), getString(R.string.error_fetching_data_contact_admin));
                        FirebaseCrashlytics.getInstance().log("UpdatesFragment.java, RequestManager.downloadProductImages: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " response: " + response);
                        e.printStackTrace();

                    }
                }
            }
        });

    }

    /**
     * Every view routed here, including the terminal clear and exit buttons, first goes through
     * the shared preamble below: reset after completion, busy UI, cache deletion and a 500 ms
     * pause.
     */
    @Override
    public void onClick(View v) {

        // After a finished update the next click starts the bar from 0 again.
        if (isComplete) {
            updateProgressBar(0);
            isComplete = false;
        }

        // Runs on the UI thread because onClick may be re-entered indirectly from worker
        // callbacks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadingIndicatorView.setVisibility(View.VISIBLE);
                progressUpdateImg.setVisibility(View.GONE);

                resume.setText(getString(R.string.resume));

                mDownloadProductImagesBtn.setEnabled(false);
                bmwFilesBtn.setEnabled(false);


            }
        });



        resume.setVisibility(View.GONE);
        cancel.setVisibility(View.VISIBLE);

        displayUpdateSBMesage(getString(R.string.updating));

        Util.deleteCache(getContext());

        // Sleep on the calling thread after the cache is deleted, before the server request is
        // sent.
        Util.sleep(500);
        switch (v.getId()) {

            case R.id.update_start:
                fromTest = false;

                // Offline: the busy UI set above is undone and the buttons return to the resume or
                // fresh-start state chosen by the saved stage.
                if (!Util.isNetworkAvailable(getContext())) {

                    Log.e("UpdateFragment", "onClick: !isNetworkAvailable");
                    loadingIndicatorView.setVisibility(View.INVISIBLE);
                    progressUpdateImg.setVisibility(View.VISIBLE);

                    postponeLayout.setVisibility(View.GONE);

                    // The stored stage, not the field, decides the label, so a menu reset of the
                    // preference shows Get Updates here.
                    if(Util.getPreferences(getActivity(), "update_progress_step", 0) > 0){
                        resume.setText(getString(R.string.resume));
                        mDownloadProductImagesBtn.setEnabled(false);
                        bmwFilesBtn.setEnabled(false);

                        displayProgressMessage(getString(R.string.press_resume_to_cont_update_str));
                    }else{
                        resume.setText(getString(R.string.get_updates_str));
                        mDownloadProductImagesBtn.setEnabled(true);
                        bmwFilesBtn.setEnabled(true);

                        displayUpdateSBMesage(getString(R.string.update_str));
                    }

                    resume.setVisibility(View.VISIBLE);
                    cancel.setVisibility(View.GONE);

                    Util.showDialog(getContext(), getString(R.string.make_sure_connected_internet_str));
                } else {
                    Log.e("UpdateFragment", "onClick: NetworkAvailable");

                    // The server decides whether the update may run; its response can carry SQL,
                    // lock, disable, firmware and old-version flags, checked in that order.
                    RequestManager.disableSB(getContext(), "5.2.7", new ResponseListener() {
                        @Override
                        public void onResponse(String response, int method, boolean success) {
                            try {
                                // A body that is not valid JSON is only logged to Crashlytics.
                                if (Util.isJSONValid(response)) {
                                    JSONObject jsonObject = new JSONObject(response);

                                    JSONArray queries = jsonObject.getJSONArray("queries");

                                    if (queries.length() > 0) {

                                        // Each query string from the server is executed against
                                        // the local database before any lock check.
                                        for (int i = 0; i < queries.length(); i++) {
                                            dbHelper.execSQL(queries.getString(i));
                                        }
                                    }

                                    errorMsg = jsonObject.getString("message");

                                    // The lock flag is saved first and then read back, so it also
                                    // persists for other screens that read lock_sb.
                                    Util.savePreferences(getContext(), "lock_sb", jsonObject.getBoolean("lock"));
                                    Util.savePreferences(getContext(), "lock_sb_msg", errorMsg);

                                    if (Util.getPreferences(getContext(), "lock_sb", false)) {
                                        canUpdate = false;
                                        getFragmentManager().beginTransaction().replace(R.id.content_frame,
                                                new DisableSBFragment(uartInterface, new DisableData(errorMsg, jsonObject.getString("url")))).commitAllowingStateLoss();
                                        return;
                                    }

                                    // Disable and lock both open DisableSBFragment with the
                                    // message and url; the return stops this handler.
                                    if (jsonObject.getBoolean("disable")) {

                                        canUpdate = false;

                                        getFragmentManager().beginTransaction().replace(R.id.content_frame,
                                                new DisableSBFragment(uartInterface, new DisableData(errorMsg, jsonObject.getString("url")))).commitAllowingStateLoss();
                                        return;
                                    }

                                    // There is no return after the firmware redirect, so the
                                    // old-version check below still runs, but canUpdate is already
                                    // false and the dispatch is skipped.
                                    if(jsonObject.getBoolean("firmware")){
                                        canUpdate = false;

                                        getFragmentManager().beginTransaction().replace(R.id.content_frame, new ForceUpdateFirmware(uartInterface, getContext())).commitAllowingStateLoss();

                                    }

                                    // Elapsed is Util.getTimeStamp() minus the stored
                                    // postpone_optional_update, default 0; with nothing stored the
                                    // elapsed value is the whole timestamp, so the check passes
                                    // whenever the server sets old to true.
                                    long millisecondsFor24hours = 86400L;

                                    long updatePostponeOptional = Util.getTimeStamp() - Util.getPreferences(getContext(), "postpone_optional_update", 0L);

                                    if ((updatePostponeOptional > millisecondsFor24hours) && jsonObject.has("old") && jsonObject.getBoolean("old")) {

                                        canUpdate = false;

                                        Fragment oldVersionFragment = new OldVersionFragment(uartInterface);

                                        Bundle args = new Bundle();
                                        args.putString("message", errorMsg);
                                        oldVersionFragment.setArguments(args);

                                        getFragmentManager().beginTransaction().replace(R.id.content_frame, oldVersionFragment).commitAllowingStateLoss();

                                    }

                                    Util.sleep(500);

                                    // Dispatch on the saved stage; each case sets its own bar
                                    // value and starts that stage's worker, and the worker
                                    // callbacks chain into the following stages.
                                    if (canUpdate) {

                                        Log.e("UpdateFragment", "onClick: canUpdate!!!!!");

                                        mShouldStopGoingBackBoolean = true;

                                        // The bar is zeroed first and then set to the stage base
                                        // by the case below.
                                        updateProgressBar(0);
                                        displayProgressMessage(getString(R.string.update_started_str));
                                        failCounter = 0;
                                        isPaused = false;

                                        switch (progressStep) {
                                            case 0: {

                                                displayProgressMessage(getString(R.string.downloading_files_str) + " Do NOT navigate away from this application until this process is completed.");

                                                // The queue is emptied so a retry does not
                                                // re-download entries left over from a failed run.
                                                if (downloadList != null) {
                                                    downloadList.clear();
                                                }

                                                // First registration asks for the full file set
                                                // through getAllFiles instead of getFiles.
                                                if (Util.getPreferences(getContext(), "register_first_time", false)) {

                                                    RequestManager.getAllFiles(getActivity(), new ResponseListener() {
                                                        @Override
                                                        public void onResponse(String response, int method, boolean success) {

                                                            Log.e("UpdateFragnment", "onResponse: " + response);

                                                            // A body starting with "Error" is treated as a
                                                            // failed request and routed to onDownloadFail, which
                                                            // shows the Try Again state.
                                                            if (response.startsWith("Error")) {
                                                                Util.showDialog(getContext(), getString(R.string.connection_error_str));
                                                                mShouldStopGoingBackBoolean = false;
                                                                onDownloadFail();

                                                            } else {

                                                                // g_firmware is emptied before new firmware arrives;
                                                                // an IOException, for example a missing folder, is
                                                                // printed and the download goes on.
                                                                File gFirmwareFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_firmware");
                                                                try {
                                                                    FileUtils.cleanDirectory(gFirmwareFolder);
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }

                                                                try {
                                                                    JSONObject j = new JSONObject(response);
                                                                    JSONArray jPro = j.getJSONArray("pro");
                                                                    JSONArray jMdb = j.getJSONArray("mdb");
                                                                    JSONArray pdf = j.getJSONArray("pdf");

                                                                    // The version entry is queued first, so it is the
                                                                    // first item consumed by onDownloadComplete.
                                                                    downloadList.add(new DownloadData(j.getString("version"), "", "version", Constant.DownloadType.VERSION));

                                                                    for (int i = 0; i < jPro.length(); i++) {
                                                                        downloadList.add(new DownloadData(jPro.getJSONObject(i).getString("url"),
                                                                                jPro.getJSONObject(i).getString("name"),
                                                                                jPro.getJSONObject(i).getString("filename"), Constant.DownloadType.PRO));
                                                                    }

                                                                    for (int i = 0; i < jMdb.length(); i++) {
                                                                        downloadList.add(new DownloadData(jMdb.getJSONObject(i).getString("url"),
                                                                                jMdb.getJSONObject(i).getString("name"),
                                                                                jMdb.getJSONObject(i).getString("filename"), Constant.DownloadType.MDB));
                                                                    }

                                                                    for (int i = 0; i < pdf.length(); i++) {
                                                                        downloadList.add(new DownloadData(pdf.getJSONObject(i).getString("url"),
                                                                                pdf.getJSONObject(i).getString("name"),
                                                                                pdf.getJSONObject(i).getString("filename"), Constant.DownloadType.PDF));
                                                                    }

                                                                    // The extra 7 weighs the firmware in the stage-0
                                                                    // bar: with 1 version, 3 pro, 2 mdb and 1 pdf the
                                                                    // list holds 7, the total is 14, and the first
                                                                    // onDownloadComplete shows 25 * (14 - 7) / 14 = 12
                                                                    // after integer division.
                                                                    downloadListFinalCount = downloadList.size() + 7;

                                                                    // clear old files first
                                                                    if (j.has("folders")) {
                                                                        JSONArray foldersList = j.getJSONArray("folders");

                                                                        for (int i = 0; i < foldersList.length(); i++) {
                                                                            String folderName = foldersList.getString(i);

                                                                            File bmwFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + folderName);

                                                                            if (bmwFolder.exists()) {
                                                                                try {
                                                                                    FileUtils.cleanDirectory(bmwFolder);
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                            }
                                                                        }
                                                                    }

                                                                    // Files listed under file_list are queued with
                                                                    // Util.downloadDynamic, outside the sequential
                                                                    // downloadList queue.
                                                                    if (j.has("file_list")) {
                                                                        JSONArray fileList = j.getJSONArray("file_list");

                                                                        for (int i = 0; i < fileList.length(); i++) {
                                                                            Util.downloadDynamic(getContext(), fileList.getJSONObject(i).getString("url"), "",
                                                                                    fileList.getJSONObject(i).getString("name"),
                                                                                    fileList.getJSONObject(i).getString("ext"), fileList.getJSONObject(i).getString("folder"), UpdatesFragment.this);
                                                                        }
                                                                    }

                                                                    // Firmware is always downloaded on first
                                                                    // registration; the queue built above is consumed by
                                                                    // onDownloadComplete, one entry per call.
                                                                    Util.download(getContext(), j.getString("firmware"), "",
                                                                            "NewUpdateFile", Constant.DownloadType.FIRMWARE, UpdatesFragment.this);

                                                                } catch (JSONException e) {

                                                                    // On a parse error the back key is released, but the
                                                                    // buttons keep the busy state set in onClick.
                                                                    mShouldStopGoingBackBoolean = false;

                                                                    FirebaseCrashlytics.getInstance().log("RequestManager.getAllFiles: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " response: " + response);
                                                                    e.printStackTrace();
                                                                }

                                                            }
                                                        }
                                                    });

                                                } else {


                                                    // Regular path: the same queue is built, but
                                                    // firmware is downloaded only when the server sends
                                                    // a non-empty firmware URL.
                                                    RequestManager.getFiles(getActivity(), new ResponseListener() {
                                                        @Override
                                                        public void onResponse(String response, int method,
                                                                               boolean success) {

                                                            if (response.startsWith("Error")) {

                                                                Util.showDialog(getContext(), getString(R.string.connection_error_str));
                                                                mShouldStopGoingBackBoolean = false;
                                                                onDownloadFail();

                                                            } else {

                                                                File gFirmwareFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_firmware");
                                                                try {
                                                                    FileUtils.cleanDirectory(gFirmwareFolder);
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }

                                                                try {
                                                                    JSONObject j = new JSONObject(response);
                                                                    JSONArray jPro = j.getJSONArray("pro");
                                                                    JSONArray jMdb = j.getJSONArray("mdb");
                                                                    JSONArray pdf = j.getJSONArray("pdf");

                                                                    downloadList.add(new DownloadData(j.getString("version"), "", "version", Constant.DownloadType.VERSION));

                                                                    for (int i = 0; i < jPro.length(); i++) {
                                                                        downloadList.add(new DownloadData(jPro.getJSONObject(i).getString("url"),
                                                                                jPro.getJSONObject(i).getString("name"),
                                                                                jPro.getJSONObject(i).getString("filename"), Constant.DownloadType.PRO));
                                                                    }

                                                                    for (int i = 0; i < jMdb.length(); i++) {
                                                                        downloadList.add(new DownloadData(jMdb.getJSONObject(i).getString("url"),
                                                                                jMdb.getJSONObject(i).getString("name"),
                                                                                jMdb.getJSONObject(i).getString("filename"), Constant.DownloadType.MDB));
                                                                    }

                                                                    for (int i = 0; i < pdf.length(); i++) {
                                                                        downloadList.add(new DownloadData(pdf.getJSONObject(i).getString("url"),
                                                                                pdf.getJSONObject(i).getString("name"),
                                                                                pdf.getJSONObject(i).getString("filename"), Constant.DownloadType.PDF));
                                                                    }

                                                                    // Without firmware the total equals the queue size;
                                                                    // it is raised by 7 below if firmware is present.
                                                                    downloadListFinalCount = downloadList.size();

                                                                    // clear old files first
                                                                    if (j.has("folders")) {
                                                                        JSONArray foldersList = j.getJSONArray("folders");

                                                                        for (int i = 0; i < foldersList.length(); i++) {
                                                                            String folderName = foldersList.getString(i);

                                                                            File bmwFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + folderName);

                                                                            if (bmwFolder.exists()) {
                                                                                try {
                                                                                    FileUtils.cleanDirectory(bmwFolder);
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                            }
                                                                        }
                                                                    }

                                                                    // The should_update_firmware flag decides later
                                                                    // whether stage 2 flashes firmware or skips straight
                                                                    // to sync.
                                                                    if (!j.getString("firmware").equals("")) {

                                                                        Util.savePreferences(getContext(), "should_update_firmware", true);

                                                                        downloadListFinalCount = downloadList.size() + 7;

                                                                        if (j.has("file_list")) {
                                                                            JSONArray fileList = j.getJSONArray("file_list");

                                                                            for (int i = 0; i < fileList.length(); i++) {
                                                                                Util.downloadDynamic(getContext(), fileList.getJSONObject(i).getString("url"), "",
                                                                                        fileList.getJSONObject(i).getString("name"),
                                                                                        fileList.getJSONObject(i).getString("ext"), fileList.getJSONObject(i).getString("folder"),

                                                                                        UpdatesFragment.this);
                                                                            }
                                                                        }

                                                                        Util.download(getContext(), j.getString("firmware"), "",
                                                                                "NewUpdateFile", Constant.DownloadType.FIRMWARE, UpdatesFragment.this);
                                                                    } else {

                                                                        Util.savePreferences(getContext(), "should_update_firmware", false);

                                                                        // With no firmware download to trigger it,
                                                                        // onDownloadComplete is called directly to start
                                                                        // draining the queue.
                                                                        onDownloadComplete(); // dont download firmware
                                                                    }


                                                                } catch (JSONException e) {

                                                                    mShouldStopGoingBackBoolean = false;

                                                                    FirebaseCrashlytics.getInstance().log("RequestManager.getFiles: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " response: " + response);
                                                                    e.printStackTrace();
                                                                    // Unlike the first-registration path, a parse error
                                                                    // here also shows the fetch error on screen and in a
                                                                    // dialog.
                                                                    displayProgressMessage(getString(R.string.error_fetching_data));
                                                                    Util.showDialog(getContext(), getString(R.string.error_fetching_data));
                                                                }
                                                            }
                                                        }
                                                    });

                                                }
                                                break;

                                            }
                                            // Resuming at stage 1 starts the upload again; null is
                                            // passed for the folder list and count, which only
                                            // onDownloadComplete supplies.
                                            case 1: {
                                                displayProgressMessage(getString(R.string.sd_card_uploading_detail));
                                                updateProgressBar(25);
                                                Log.e("TAG", "1 calling UpdateSDCard!!!!!");
                                                usc = new UpdateSDCard(uartInterface, getActivity(), view, UpdatesFragment.this, terminal, tAdapter, Util.getPreferences(
                                                        getContext(), "should_update_firmware", true), null, null);
                                                usc.start();

                                                break;
                                            }
                                            // Stage 2 flashes firmware only when
                                            // should_update_firmware is true (default true);
                                            // otherwise it goes straight to the success callback,
                                            // which starts sync.
                                            case 2: {

                                                updateProgressBar(50);
                                                displayProgressMessage(getString(R.string.updating_firmware));

                                                if (Util.getPreferences(getContext(), "should_update_firmware", true)) {
                                                    ufw = new UpdateFirmware(uartInterface, getActivity(), view, UpdatesFragment.this);
                                                    ufw.start();
                                                } else {
                                                    onUpdateFirmwareSucceed();
                                                }
                                                break;
                                            }
                                            // Stage 3 only needs the table sync, which ends in
                                            // onSyncComplete.
                                            case 3: {

                                                updateProgressBar(75);
                                                displayProgressMessage(getString(R.string.updating_adding_improving_steps_cars_str));

                                                sync();

                                                break;
                                            }
                                            // Any other stored value leaves the screen in the busy
                                            // state with nothing started.
                                            default: {
                                                break;
                                            }
                                        }

                                    }
                                } else {

                                    FirebaseCrashlytics.getInstance().log("RequestManager.disableSB: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " response: " + response);

                                }
                            } catch (JSONException e) {

                                FirebaseCrashlytics.getInstance().log("RequestManager.disableSB: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " response: " + response);
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        // A network error from disableSB shows the connection dialog and the
                        // failed state, but only while attached.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (isAdded()) {
                                Util.showDialog(getContext(), getString(R.string.connection_error_str));
                                onDownloadFail();
                            }
                        }
                    });

                }
                break;
            // Cancel only raises isPaused; the running worker continues and the update stops at
            // the next stage boundary checked by onUpdatePause.
            case R.id.update_cancel:

                showButton(resume, View.GONE);
                showButton(cancel, View.VISIBLE);

                displayProgressMessage(getString(R.string.canceling_update_str));
                isPaused = true;

                // After the third failure the stage has already stopped, so Resume is shown again
                // at once.
                if (failCounter > 2) {

                    showButton(resume, View.VISIBLE);
                    showButton(cancel, View.GONE);
                }

                break;
            // Marks that the user left after updating, which keeps the action bar visible the next
            // time this screen is created.
            case R.id.update_finish: {
                cancel.setVisibility(View.GONE);
                Util.savePreferences(getContext(), "update_after_installing", true);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new LoginFragment(uartInterface)).commit();

                break;
            }
            // The list is cleared on the UI thread because the adapter must be notified there.
            case R.id.menu_terminal_clear: {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        terminal.clear();
                        tAdapter.notifyDataSetChanged();
                    }
                });

                break;
            }
            case R.id.menu_terminal_exit: {
                view.findViewById(R.id.menu_terminal_box).setVisibility(View.GONE);

                break;
            }
        }
    }

    /**
     * Applies local schema additions, then fetches Constant.TABLES[0]; its response starts a
     * SyncTable, and each SyncTable requests the next table until all are done.
     */
    private void sync() {
        Log.e("Updates Fragment", "sync*(");

        counter = 0;

        // Each schema addition is guarded by its check, so the add is attempted only when DbHelper
        // reports the column missing; the table creations run every time.
        if (!dbHelper.checkIfImageColumnExistsInSteps()) {
            dbHelper.addImageColumnToSteps();
        }

        if (!dbHelper.checkIfLanguageColumnsExistForTable("error_code", 8)) {
            dbHelper.addLanguageColumnsInErrorCode();
        }

        dbHelper.createTablePiSteps(getContext());
        dbHelper.createTableChipLogs(getContext());
        dbHelper.createTableDashboardCodes(getContext());
        dbHelper.createTableCodeScan(getContext());
        dbHelper.createTableChipConversions(getContext());
        dbHelper.createTableChipCars(getContext());
        dbHelper.createTableChipRelated(getContext());
        dbHelper.createTableUnlimitedDaily(getContext());


        if (!dbHelper.checkIfLanguageColumnsExistForTable("cars", 11)) {
            dbHelper.addLanguageColumnsInCars();
        }

        if (!dbHelper.checkIfLanguageColumnsExistForTable("notifications", 4)) {
            dbHelper.addLanguageColumnsInNotifications();
        }

        if (!dbHelper.checkIfLanguageColumnsExistForTable("programming_instruction", 9)) {
            dbHelper.addLanguageColumnsInProgrammingInstructions();
        }

        if (!dbHelper.checkIfLanguageColumnsExistForTable("types", 6)) {
            dbHelper.addLanguageColumnsInTypes();
        }

        if (!dbHelper.checkIfLanguageColumnsExistForTable("steps", 11)) {
            dbHelper.addLanguageColumnsInSteps();
        }

        if (!dbHelper.checkIfChipCodeColumnExistsInTableUsageLogs(15)) {
            dbHelper.addChipCodeColumnInUsageLogs();
        }

        if (!dbHelper.checkIfTypeColumnsExistForTable(8)) {
            dbHelper.addTypeColumnInImmobilizers();
        }

        if(!dbHelper.checkIfQrCodeColumnsExistForTable(15)){
            dbHelper.addQrCodeColumnInUsageLogs();
        }

        // Short pause after the schema work before the first table request.
        Util.sleep(800);

        RequestManager.syncTablet(getActivity(), Constant.TABLES[counter], new ResponseListener() {

            @Override
            public void onResponse(String response, int method, boolean success) {

                // A failed request is reported and logged, but its response is still passed to
                // SyncTable, which logs it again if it is not valid JSON and then continues the
                // chain.
                if (!success) {

                    Util.showMessage(getActivity(), getString(R.string.error_fetching_check_internet_contact_tech_support_str), progressHUD);

                    try {
                        throw new Error("UpdatesFragment.syncTabletNoSuccessOnResponse");
                    } catch (Error e) {
                        FirebaseCrashlytics.getInstance().log("syncTabletNoSuccessOnResponse, RequestManager.syncTablet: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + "FM: " + Util.getPreferences(getContext(), "firmware_version", "noFMonFile") + " onResponse: " + response + ", error: " + e);
                    }
                }

                // counter is set to 1 before SyncTable runs, so its onPostExecute requests
                // TABLES[1] next.
                counter = 1;
                new SyncTable(response).execute("");

            }

        });
    }


    /**
     * Posts the text to the UI thread so worker threads can call it; getActivity() is dereferenced
     * directly, so the fragment must be attached.
     */
    private void displayProgressMessage(final String message) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadLabel.setText(message);
            }
        });

    }

    /**
     * Skipped when detached, since getActivity() would be null then; the value is a 0 to 100
     * score.
     */
    private void updateProgressBar(final int value) {

        //only perform this if fragment is attached else dont run
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setScore(value);
                }

            });
        }

    }

    /**
     * Drains downloadList one entry per call: it starts the download of the head, updates the
     * stage-0 bar and removes the head. An empty queue means stage 0 is done, so stage 1 is saved
     * and the upload starts unless cancel was pressed.
     */
    @Override
    public void onDownloadComplete() {

        if (downloadList.size() > 0) {

            Util.download(getContext(), downloadList.get(0).getmUrl(), downloadList.get(0).getImmoName(),
                    downloadList.get(0).getFileName(), downloadList.get(0).getType(), this);

            // The bar is updated before the head is removed, so the size still counts the entry
            // just started.
            if (progressStep == 0) {
                if (downloadListFinalCount > 0) {
                    updateProgressBar((int) Math.floor((25 * (downloadListFinalCount - downloadList.size())) / downloadListFinalCount));
                }
            }

            downloadList.remove(0);

        } else {

            // In test mode an empty queue only closes the HUD, leaving the saved stage unchanged.
            if (fromTest) {
                progressHUD.dismiss();
            } else {

                // The stage is saved before the pause check, so a cancelled update resumes at the
                // upload.
                progressStep = 1;

                updateProgressBar(progressStep * 25);
                Util.savePreferences(getActivity(), "update_progress_step", progressStep);

                // When paused, this returns after saving, and the idle UI is shown by
                // onUpdatePause.
                if (onUpdatePause()) {
                    return;
                }


                displayProgressMessage(getString(R.string.sd_card_uploading_detail));

                failCounter = 0;
                Util.writeTerminal(getActivity(), "onDownloadComplete", true, terminal, tAdapter);

                Util.sleep(1000);

                // Prevents a second UpdateSDCard from starting if this branch runs again while an
                // upload is still in progress.
                if (!isUploadingRunning) {

                    Util.writeTerminal(getActivity(), getString(R.string.ready_to_upload_str), true, terminal, tAdapter);
                    Log.e("TAG", "2 calling UpdateSDCard!!!!!");
                    // The folder list and count gathered by getBMWFiles are passed to UpdateSDCard
                    // here.
                    usc = new UpdateSDCard(uartInterface, getActivity(), view, this, terminal, tAdapter, Util.getPreferences(getContext(), "should_update_firmware", true),
                            bmwFolders, bmwFilesLength);

                    usc.start();
                    Util.writeTerminal(getActivity(), getString(R.string.started_upload_str), true, terminal, tAdapter);

                    isUploadingRunning = true;

                }
            }

        }

    }

    @Override
    public void onDownloadProgress(String progressMessage) {
        displayProgressMessage(progressMessage);
    }

    /**
     * Shows the failed state with Resume visible; the stage is not changed, so Resume retries
     * stage 0.
     */
    @Override
    public void onDownloadFail() {
        if (isAdded()) {
            displayProgressMessage(getString(R.string.failed_downloading_files_str));

            showButton(resume, View.VISIBLE);
            showButton(cancel, View.GONE);
            displayUpdateSBMesage(getString(R.string.failed_str));
            displayImgError();
        }
    }

    /**
     * Moves to stage 2 after a successful upload: it saves the stage, honours a pause, empties the
     * three local g_ folders and starts firmware, or skips to onUpdateFirmwareSucceed when no
     * firmware update is needed.
     */
    @Override
    public void onUploadFileSucceed() {

        if (fromTest) {
            Util.showMessage(getActivity(), getString(R.string.succeed_all_caps_str), progressHUD);
        } else {

            isUploadingRunning = false;

            failCounter = 0;
            progressStep = 2;
            updateProgressBar(progressStep * 25);
            Util.savePreferences(getActivity(), "update_progress_step", progressStep);

            if (onUpdatePause()) {
                return;
            }

            displayProgressMessage(getString(R.string.updating_firmware));

            // The three folders are emptied after a successful upload; if the first cleanup
            // throws, the later folders in the try are not cleaned.
            File gDisp = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_disp");
            File gCode = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_code");
            File gSdata = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "g_sdata");

            Log.e("UpdatesFragment", "onUploadFileSucceed: finished: " + System.currentTimeMillis());

            try {
                FileUtils.cleanDirectory(gDisp);
                FileUtils.cleanDirectory(gCode);
                FileUtils.cleanDirectory(gSdata);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // One-second pause before the firmware step starts.
            Util.sleep(1000);

            if (Util.getPreferences(getContext(), "should_update_firmware", true)) {
                ufw = new UpdateFirmware(uartInterface, getActivity(), view, UpdatesFragment.this);
                ufw.start();
            } else {
                onUpdateFirmwareSucceed();
            }

        }

    }

    /**
     * Parses a counter of the form "(n/m)" from fileName and maps it onto 25 to 50; for "(3/10)
     * file" it gives floor(25 * (0.3 + 1)) = 32. A fileName without "/" and ")" in that order
     * throws here.
     */
    @Override
    public void onUploadProgress(String fileName, String progressCounter) {

        displayProgressMessage(getString(R.string.sd_card_uploading) + getString(R.string.three_dots_str) + " " + progressCounter + "%" + fileName);

        String currentFile = fileName.substring(1, fileName.indexOf("/"));
        String totalFiles = fileName.substring(fileName.indexOf("/") + 1, fileName.indexOf(")"));

        // SD card upload maps onto 25% to 50% of the bar
        updateProgressBar((int) Math.floor((25 * ((Double.parseDouble(currentFile) / Double.parseDouble(totalFiles)) + 1))));

    }

    /**
     * Retries the upload after a 5-second pause until the third failure, which stops with the
     * unit's error text and shows Try Again; in test mode the status is just reported.
     */
    @Override
    public void onUploadFileFail(int status) {

        Log.e("TAG", "onUploadFileFail: status: " + status);

        if (fromTest) {
            dbHelper.showErrorMessage(getActivity(), status, progressHUD);
        } else {

            if (terminal != null && tAdapter != null) {
                Util.writeTerminal(getActivity(), "onUploadFileFail: " + failCounter, true, terminal, tAdapter);
            }

            isUploadingRunning = false;
            failCounter++;

            // failCounter reaches 3 on the third failure, so there are two automatic retries: fail
            // 1 and fail 2 retry, fail 3 stops.
            if (failCounter > 2) {
                displayProgressMessage(dbHelper.getErrorMessage(getContext(), status));
                showButton(resume, View.VISIBLE);
                showButton(cancel, View.GONE);
                displayUpdateSBMesage(getString(R.string.failed_str));
                displayImgError();
            } else {
                // This pause runs on whatever thread delivered the failure before the new upload
                // starts.
                Util.sleep(5000);
                Log.e("TAG", "3 calling UpdateSDCard!!!!!");
                usc = new UpdateSDCard(uartInterface, getActivity(), view, this, terminal, tAdapter, Util.getPreferences(getContext(), "should_update_firmware", true),
                        null, null);
                usc.start();
            }
        }

    }

    /**
     * Moves to stage 3 and starts sync; the isAdded guards let the step counters change even when
     * the fragment is detached.
     */
    @Override
    public void onUpdateFirmwareSucceed() {

        // In test mode this returns only while attached; when detached it falls through and
        // continues as a real stage change.
        if(isAdded()){
            if (fromTest) {
                Util.showMessage(getActivity(), getString(R.string.succeed_all_caps_str), progressHUD);
                return;
            }
        }

        updateFailCounter = 0;

        failCounter = 0;
        progressStep = 3;

        if(isAdded()){
            updateProgressBar(progressStep * 25);
        }

        if(isAdded()){
            Util.savePreferences(getActivity(), "update_progress_step", progressStep);
        }

        // onUpdatePause uses getActivity() when paused, so a cancel while detached reaches that
        // call.
        if (onUpdatePause()) {
            return;
        }

        if(isAdded()){
            displayProgressMessage(getString(R.string.updating_adding_improving_steps_cars_str));
        }

        sync();

    }

    /**
     * Retries firmware immediately until the third failure; then both buttons are hidden, a
     * full-screen warning is shown and lockFirmware reports it to the server.
     */
    @Override
    public void onUpdateFirmwareFail(int status) {

        Log.e("TAG", "onUpdateFirmwareFail: status: " + status);

        if (fromTest) {
            dbHelper.showErrorMessage(getActivity(), status, progressHUD);
        } else {

            updateFailCounter++;
            failCounter++;

            // Same three-attempt rule as the upload: two immediate retries, then stop; there is no
            // pause between firmware attempts.
            if (failCounter > 2) {

                displayProgressMessage(dbHelper.getErrorMessage(getContext(), status));
                showButton(resume, View.GONE);
                showButton(cancel, View.GONE);

                displayWarning(1, getString(R.string.update_firmware_warning_1));

                lockFirmware();

            } else {

                ufw = new UpdateFirmware(uartInterface, getActivity(), view, this);
                ufw.start();
            }

        }

    }

    /**
     * Sends the unit serial and the stored pin code to the server; the response is only parsed,
     * and parse errors are printed.
     */
    private void lockFirmware() {

        String serialNo = Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile");
        String pc = dbHelper.getPinCode(getContext());

        RequestManager.lockFirmware(getActivity(), serialNo, pc, new ResponseListener() {
            @Override
            public void onResponse(String response, int method, boolean success) {

                try {
                    JSONObject jsonObject = new JSONObject(response);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Ends the sync stage: first registration finishes at once, otherwise WriteTokkens runs first
     * and its completion calls updateComplete.
     */
    @Override
    public void onSyncComplete() {

        if (isAdded() && fromTest) {
            Util.showMessage(getActivity(), getString(R.string.succeed_all_caps_str), progressHUD);
            return;
        }

        if (Util.getPreferences(getContext(), "register_first_time", false)) {
            updateComplete();
        } else {
            WriteTokkens writeTokkens = new WriteTokkens(uartInterface, getContext(), this);
            writeTokkens.start();
        }
    }

    @Override
    public void onWriteTokkenComplete() {
        updateComplete();
    }

    /**
     * Finishes the update: resets the stage to 0, deletes the local and on-unit sys marker files,
     * shows success, and resets the stored schedule values such as next update date, postpone
     * count and firmware flag.
     */
    private void updateComplete() {

        failCounter = 0;
        progressStep = 0;

        // mkdir creates only the last level of the hidden folder; its parents must already exist.
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + ".SystemFiles");
        if (!folder.exists()) {
            folder.mkdir();
        }

        androidSysFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + ".SystemFiles" + File.separator + androidPrefix + "sys");

        if (androidSysFile.exists()) {
            androidSysFile.delete();
        }

        android2SysFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + ".SystemFiles" + File.separator + android2Prefix + "sys");

        if (android2SysFile.exists()) {
            android2SysFile.delete();
        }

        // Runs in its own thread, so the UI below does not wait for the unit to delete its files.
        clearSbFiles();

        updateProgressBar(100);
        // Saving 0 means the next visit shows Get Updates instead of Resume.
        Util.savePreferences(getActivity(), "update_progress_step", progressStep);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressUpdateImg.setImageResource(R.drawable.updatesuccess);
                progressUpdateImg.setVisibility(View.VISIBLE);
                loadingIndicatorView.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                resume.setVisibility(View.GONE);
                view.findViewById(R.id.update_finish).setVisibility(View.VISIBLE);
                isComplete = true;
                mDownloadProductImagesBtn.setEnabled(true);
                bmwFilesBtn.setEnabled(true);
            }
        });

        mShouldStopGoingBackBoolean = false;

        displayUpdateSBMesage(getString(R.string.success_all_caps_str));
        displayProgressMessage(getString(R.string.update_completed_str));

        Util.saveUpdatePreferences(getContext(), false);
        Util.saveCounterToPreferences(getContext(), "counter", 0);

        // last_date_update is stored in MM/dd/yyyy form and the next update day 30 days later as
        // epoch milliseconds.
        String lastDayUpdate = DateFormat.format("MM/dd/yyyy", new Date()).toString();
        Util.savePreferences(getContext(), "last_date_update", lastDayUpdate);

        final Date aDate = new Date();
        final Date day = DateUtils.addDays(aDate, 30);
        Util.saveUpdateDayPreference(getContext(), day.getTime());

        Util.savePreferences(context, "postpone_count", 0);
        Util.savePreferences(getContext(), "should_update_firmware", true);

        // The first-registration flags are cleared only once, the first time an update completes.
        if (Util.getPreferences(getActivity(), "register_first_time", true)) {
            Util.savePreferences(getActivity(), "register_first_time", false);
            Util.savePreferences(getActivity(), "f_u_a2", false);
        }
    }

    /**
     * Moves the unit into position 2 and then deletes its two sys files; a non-zero position
     * status shows the error and skips the deletions, while the delete statuses are only logged.
     */
    private void clearSbFiles() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                int status = uartInterface.SMB_EnterPosition((byte) 2, errorBuf);

                if (status != 0) {
                    if (isAdded()) {
                        dbHelper.showErrorMessage(getActivity(), status, null);
                    }
                    return;
                }

                int deleteFileStatus = uartInterface.SMB_UserLog_DeleteFile(androidPrefix + "sys");
                int deleteFile2Status = uartInterface.SMB_UserLog_DeleteFile(android2Prefix + "sys");

                Log.e("UpdatesFragment", "deleteFileStatus = : " + deleteFileStatus + ", deleteFile2Status = " + deleteFile2Status);

            }
        }).start();

    }

    /**
     * Shows the failed state, then checks on a background thread whether the unit needs unlocking.
     */
    @Override
    public void onWriteTokkenFail(int status) {

        displayProgressMessage(dbHelper.getErrorMessage(getContext(), status));


        showButton(resume, View.VISIBLE);
        showButton(cancel, View.GONE);
        displayUpdateSBMesage(getString(R.string.failed_str));
        displayImgError();

        Thread readSmartboxThread = new Thread(new ReadSmartboxRunnable());
        readSmartboxThread.start(); // start the thread.
    }

    /**
     * Modal unlock dialog: it shows the request code, accepts a hex answer, sends it to the unit
     * and opens LoginFragment on status 0.
     */
    private void showPopUpForSBDisable(String msg) {

        Dialog dialog = new Dialog(getActivity(), R.style.DialogNoTitle);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.unlock_sb_dialog);

        final EditText codeEditText = dialog.findViewById(R.id.code_et);
        final TextView msgTextView = dialog.findViewById(R.id.msg_tv);

        msgTextView.setText(msg);

        Log.e("TAG", "showPopUpForSBDisable: code:" + msg);

        // Tapping the dialog background hides the soft keyboard.
        dialog.findViewById(R.id.main_specific_dialog_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
            }
        });

        Button continueButton = dialog.findViewById(R.id.continue_btn);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(dialog.findViewById(R.id.main_specific_dialog_ll).getWindowToken(), 0);
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An invalid format keeps the dialog open, because the return comes before
                // dismiss.
                if (!Util.checkNumberOfCharacters(codeEditText.getText().toString())) {
                    Util.showDialog(getActivity(), getString(R.string.invalid_format_str));
                    return;
                } else {
                    // The typed hex string is converted to bytes and sent; the result goes into
                    // the shared status field.
                    status = uartInterface.SMB_UnLockDeviceAns(Util.hexStringToByteArray(codeEditText.getText().toString()));

                    if (status != 0) {
                        dbHelper.showErrorMessage(getActivity(), status, progressHUD);
                    } else {
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, new LoginFragment(uartInterface)).commit();
                    }
                }

                // Reached after a send, whether it succeeded or failed, so a wrong code closes the
                // dialog.
                dialog.dismiss();
            }
        });

        // Returning "" drops the inserted text and null keeps it; the check asks whether the whole
        // inserted text occurs inside the block set, so a single typed character is dropped when
        // it is one of the set's symbols or letters G to Z.
        InputFilter filter = new InputFilter() { // block symbols and non-hex letters
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                String blockCharacterSet = "~#^|$%*!@/()-'\":;,?{}=!$^';,?\u00d7\u00f7<>{}\u20ac\u00a3\u00a5\u20a9%~`\u00a4\u2661\u2665_|\u300a\u300b\u00a1\u00bf\u00b0\u2022\u25cb\u25cf\u25a1\u25a0\u25c7\u25c6\u2667\u2663\u25b2\u25bc\u25b6\u25c0\u2191\u2193\u2190\u2192\u2606\u2605\u25aa:-);-):-D:-(:'(:O GHIJKLMNOPQRSTUVWXYZghijklmnopqrstuvwxyz";

                if (source != null && blockCharacterSet.contains("" + source)) {
                    return "";
                }
                return null;
            }
        };

        codeEditText.setFilters(new InputFilter[]{filter});

        dialog.show();
    }

    /**
     * Posts visibility changes to the UI thread so worker callbacks can call it.
     */
    private void showButton(final Button button, final int visibility) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setVisibility(visibility);
            }
        });
    }

    /**
     * Called after each stage has saved its successor; when paused it switches to the idle Resume
     * state and returns true so the caller stops before starting the next worker.
     */
    private boolean onUpdatePause() {
        if (isPaused) {
            displayProgressMessage(getString(R.string.update_canceled_press_resume_str));
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressUpdateImg.setImageResource(R.drawable.sbicon);
                    cancel.setVisibility(View.GONE);
                    resume.setVisibility(View.VISIBLE);
                    loadingIndicatorView.setVisibility(View.GONE);
                    progressUpdateImg.setVisibility(View.VISIBLE);
                }
            });
        }

        return isPaused;
    }

    /**
     * Posts the status label text to the UI thread.
     */
    private void displayUpdateSBMesage(final String message) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sbUpdateLabel.setText(message);
            }
        });
    }

    /**
     * Error state: warning icon, spinner hidden, and Resume relabelled Try Again.
     */
    private void displayImgError() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressUpdateImg.setImageResource(R.drawable.warning);
                progressUpdateImg.setVisibility(View.VISIBLE);
                loadingIndicatorView.setVisibility(View.GONE);

                resume.setText(getString(R.string.try_again_str));
            }
        });
    }

    /**
     * Like displayImgError but also sets the status text; time 1 additionally hides the bar,
     * progress text, image button and cancel, leaving no way to continue from this screen.
     */
    private void displayWarning(final int time, final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressUpdateImg.setImageResource(R.drawable.warning);
                progressUpdateImg.setVisibility(View.VISIBLE);
                loadingIndicatorView.setVisibility(View.GONE);

                resume.setText(getString(R.string.try_again_str));

                sbUpdateLabel.setText(msg);
                if (time == 1) {
                    progressView.setVisibility(View.GONE);
                    downloadLabel.setVisibility(View.GONE);
                    loadingIndicatorView.setVisibility(View.GONE);
                    mDownloadProductImagesBtn.setVisibility(View.GONE);
                    cancel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Buffers for ReadSmartboxRunnable: 8 bytes of error data and 20 characters for the vehicle
     * identifier.
     */
    byte[] errorbuf = new byte[8];
    char[] vinbuf = new char[20];

    /**
     * Runs on a worker thread after token writing fails; status 0x41, marked in the code as the
     * unlock case, requests a 16-byte unlock code and shows it in the unlock dialog on the UI
     * thread.
     */
    private class ReadSmartboxRunnable implements Runnable {

        @Override
        public void run() {

            Log.e("UdapteFragment", "run: status:" + status);

            status = uartInterface.SMB_Process_LoadVehincle("fName", vinbuf, errorbuf);

            if (status == 0x41) {// device should be unlocked

                byte[] reqBuf = new byte[16];

                status = uartInterface.SMB_UnLockDeviceReq(reqBuf);

                // A failed unlock request reports the error and no dialog is shown.
                if (status != 0x0000) {
                    dbHelper.showErrorMessage(getActivity(), status, progressHUD);
                } else {//show encrypt code

                    final String msg = getString(R.string.notify_sb_locked_str) + Util.byteArrayToString(reqBuf);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPopUpForSBDisable(msg);
                        }
                    });

                    return;

                }
            }


        }
    }

    /**
     * Inflates the menu of single-stage test actions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.update, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Test actions reuse the stage workers with fromTest set, so their callbacks report through
     * the HUD instead of advancing progressStep.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        fromTest = true;

        switch (item.getItemId()) {
            // Runs the whole table sync chain; onSyncComplete then only shows success.
            case R.id.action_update_sync:
                sync();

                return true;
            // Only the stored stage is zeroed; the progressStep field keeps its value until the
            // screen is created again, and the break falls through to the superclass handler.
            case R.id.action_reset_update:
                Util.savePreferences(getActivity(), "update_progress_step", 0);
                break;
            // Runs only the upload stage; null folder data means the extra folders are not handed
            // to the worker.
            case R.id.action_update_sdcard:

                progressHUD.show();

                Log.e("TAG", "4 calling UpdateSDCard!!!!!");
                usc = new UpdateSDCard(uartInterface, getActivity(), view, this, terminal, tAdapter, Util.getPreferences(getContext(), "should_update_firmware", true),
                        null, null);
                usc.start();
                return true;

            case R.id.action_update_firmware: {

                progressHUD.show();
                ufw = new UpdateFirmware(uartInterface, getActivity(), view, this);
                ufw.start();
                return true;
            }
            // Fills downloadList with pro and mdb entries only and downloads firmware; once the
            // queue drains, the fromTest branch of onDownloadComplete closes the HUD.
            case R.id.action_update_download_files: {

                progressHUD.show();

                RequestManager.getFiles(getActivity(), new ResponseListener() {
                    @Override
                    public void onResponse(String response, int method,
                                           boolean success) {

                        File gFirmwareFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox"
                                + File.separator
                                + "g_firmware");
                        try {
                            FileUtils.cleanDirectory(gFirmwareFolder);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject j = new JSONObject(response);
                            JSONArray jPro = j.getJSONArray("pro");
                            JSONArray jMdb = j.getJSONArray("mdb");

                            for (int i = 0; i < jPro.length(); i++) {

                                downloadList.add(new DownloadData(jPro.getJSONObject(i).getString("url"),
                                        jPro.getJSONObject(i).getString("name"),
                                        jPro.getJSONObject(i).getString("filename"), Constant.DownloadType.PRO));
                            }

                            for (int i = 0; i < jMdb.length(); i++) {
                                downloadList.add(new DownloadData(jMdb.getJSONObject(i).getString("url"),
                                        jMdb.getJSONObject(i).getString("name"),
                                        jMdb.getJSONObject(i).getString("filename"), Constant.DownloadType.MDB));

                            }

                            Util.sleep(500);
                            // The firmware download is queued before the folder cleanup below.
                            Util.download(getContext(), j.getString("firmware"), "",
                                    "NewUpdateFile", Constant.DownloadType.FIRMWARE, UpdatesFragment.this);


                            // clear old files first
                            if (j.has("folders")) {
                                JSONArray foldersList = j.getJSONArray("folders");

                                for (int i = 0; i < foldersList.length(); i++) {
                                    String folderName = foldersList.getString(i);

                                    File bmwFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + folderName);

                                    if (bmwFolder.exists()) {
                                        try {
                                            FileUtils.cleanDirectory(bmwFolder);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            if (j.has("file_list")) {
                                JSONArray fileList = j.getJSONArray("file_list");

                                for (int i = 0; i < fileList.length(); i++) {
                                    Util.downloadDynamic(getContext(), fileList.getJSONObject(i).getString("url"), "",
                                            fileList.getJSONObject(i).getString("name"),
                                            fileList.getJSONObject(i).getString("ext"), fileList.getJSONObject(i).getString("folder"), UpdatesFragment.this);
                                }
                            }

                        } catch (JSONException e) {

                            FirebaseCrashlytics.getInstance().log("RequestManager.getFiles: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " response: " + response);
                            e.printStackTrace();
                        }
                    }
                });

                return true;
            }
            // Turns test mode off again, so later stage callbacks advance normally.
            case R.id.action_update_show_terminal:
                fromTest = false;
                view.findViewById(R.id.menu_terminal_box).setVisibility(View.VISIBLE);
                return true;

            // Reads the unit serial on a worker thread; a failed StartTOCopy is reported but the
            // read is still attempted.
            case R.id.action_update_read_sn: {
                progressHUD.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        byte[] errorbuf = new byte[8];
                        int status = uartInterface.SMB_Process_StartTOCopy(errorbuf);

                        if (status != 0x0000) {
                            dbHelper.showErrorMessage(getActivity(), status, progressHUD);
                        }

                        // The serial is read into 9 chars and shown as a String in the HUD
                        // message.
                        char[] sn = new char[9];

                        status = uartInterface.SMB_ReadSN(sn);

                        if (status != 0x0000) {
                            dbHelper.showErrorMessage(getActivity(), status, progressHUD);
                            return;
                        }

                        String snValue = new String(sn);
                        Util.showMessage(getActivity(), snValue, progressHUD);
                    }
                }).start();

                return true;
            }

            // This item returns true without doing anything.
            case R.id.action_update_read_sn_without_sb: {

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Persists the firmware failure count so it survives the screen being recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        Util.savePreferences(getActivity(), "update_firmware_fail_counter", updateFailCounter);
    }

    /**
     * One step of the table sync chain: doInBackground runs the SQL queries from one table's
     * response, and onPostExecute requests the next table or, after the last, saves updated_date
     * and calls onSyncComplete.
     */
    private class SyncTable extends AsyncTask {
        private String responseBody;

        public SyncTable(String responseBody) {
            this.responseBody = responseBody;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // Queries run on the AsyncTask background thread; a response that is not JSON is
            // logged and skipped, and the chain still continues in onPostExecute.
            if (Util.isJSONValid(responseBody)) {

                try {
                    final JSONObject aJSONObject = new JSONObject(responseBody);
                    final JSONArray queries = aJSONObject.getJSONArray("queries");
                    if (queries.length() > 0) {
                        for (int i = 0; i < queries.length(); i++) {
                            dbHelper.execSQL(queries.getString(i));
                        }
                    }


                } catch (JSONException e) {

                    FirebaseCrashlytics.getInstance().log("UpdateFragment, SyncTable: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " r: " + responseBody);
                    Util.showMessage(getActivity(), getString(R.string.error_fetching_data_contact_admin), progressHUD);

                    e.printStackTrace();
                }
            } else {

                FirebaseCrashlytics.getInstance().log("UpdateFragment, SyncTable: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " r: " + responseBody);

                if (isAdded()) {
                    Util.showMessage(getActivity(), getString(R.string.error_fetching_data_contact_admin), progressHUD);
                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(Object o) {

            // Bar covers 75 to 100: with 4 tables, counter 1 gives floor(1 / 4 * 25 + 75) = 81 and
            // counter 3 gives 93.
            if (counter < Constant.TABLES.length) {
                updateProgressBar((int) Math.floor((double) counter / Constant.TABLES.length * 25 + 75));

                // The request is asynchronous, so counter++ below runs before its response creates
                // the next SyncTable.
                RequestManager.syncTablet(getActivity(), Constant.TABLES[counter], new ResponseListener() {
                    @Override
                    public void onResponse(String response, int method, boolean success) {

                        if (!success) {
                            Util.showMessage(getActivity(), getString(R.string.error_fetching_check_internet_contact_tech_support_str), progressHUD);

                            try {
                                throw new Error("UpdatesFragment.syncTabletNoSuccessOnResponse");
                            } catch (Error e) {
                                FirebaseCrashlytics.getInstance().log("UpdatesFragment syncTabletNoSuccessOnResponse, RequestManager.syncTablet: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + "FM: " + Util.getPreferences(getContext(), "firmware_version", "noFMonFile") + " onResponse: " + response + ", error: " + e);
                            }
                        }

                        new SyncTable(response).execute("");

                    }

                });

                // After the last table is requested counter equals TABLES.length, so the SyncTable
                // for the last response takes the completion branch.
                counter++;
            } else if (counter == Constant.TABLES.length) {

                // updated_date is read from the last table's response only; a missing key is
                // treated as a failure and shows the failed state.
                try {
                    final JSONObject aJSONObject = new JSONObject(responseBody);

                    String lastUpdated = aJSONObject.getString("updated_date");

                    dbHelper.saveLastUpdateDateToDB(lastUpdated);

                    onSyncComplete();

                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().log("UpdateFragment, SyncTable onPostExecute: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " r: " + responseBody);
                    e.printStackTrace();
                    mShouldStopGoingBackBoolean = false;
                    onDownloadFail();
                }

            }

        }
    }

    /**
     * Downloads one product image per task and chains the next from onPostExecute; after the last
     * image it asks the server again, gathers car and unlocking image URLs and starts the car
     * image chain.
     */
    private class DownloadProductImgsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the main thread, so this pause happens there before each image
            // download.
            SystemClock.sleep(300);

        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // The file name is the text after the last '/' of the URL; params[0] and
                // imgUrls[counterImgs] are the same string here.
                String filename = params[0].substring(imgUrls[counterImgs].lastIndexOf('/') + 1);

                // get() blocks the background thread until Ion has written the file.
                Ion.with(getContext()).load(imgUrls[counterImgs]).noCache()
                        .write(new File(baseImageDir + File.separator + "sb_images" + File.separator + filename)).get();

            } catch (Exception e) {


                // A failed image is only logged; the chain still moves on to the next image in
                // onPostExecute.
                FirebaseCrashlytics.getInstance().log("UpdatesFragment.java, DownloadProductImgsTask doInBackground, SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " imgUrls[counterImgs]: " + imgUrls[counterImgs] + " counterImgs: " + counterImgs);

                mShouldStopGoingBackBoolean = false;

            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);

            // counterImgs stops at the last index; for 200 images the bar stays at 5 until image
            // 51, then image 120 shows floor(120 / 200 * 100) = 60.
            if (counterImgs < imgUrls.length - 1) {

                ++counterImgs;

                if (counterImgs > 50) {
                    progressView.setScore(((int) Math.floor(1d * counterImgs / imgUrls.length * 100)));

                } else {
                    progressView.setScore(5);
                }

                if (isAdded()) {
                    displayProgressMessage(getString(R.string.downloading_image_str) + counterImgs + "/" + imgUrls.length);
                }

                downloadProductImgsTask = new DownloadProductImgsTask();
                downloadProductImgsTask.execute(imgUrls[counterImgs]);

            } else {
                // return to the webservice to retrieve the car images now.
                RequestManager.downloadProductImages(getActivity(), new ResponseListener() {
                    @Override
                    public void onResponse(String response, int method, boolean success) {

                        // The second call to the same endpoint is read for car_images and
                        // unlocking, after all product images have been downloaded.
                        if (response.startsWith("Error")) {

                            if (isAdded()) {
                                Util.showDialog(getContext(), getString(R.string.connection_error_str));
                                displayUpdateSBMesage(getString(R.string.fail_all_caps));
                                view.findViewById(R.id.update_finish).setEnabled(true);
                                mDownloadProductImagesBtn.setEnabled(true);
                                mShouldStopGoingBackBoolean = false;
                                resume.setEnabled(true);
                            }

                        } else {

                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                boolean successMsg = jsonObject.getBoolean("success");
                                JSONArray images = jsonObject.getJSONArray("car_images");
                                JSONArray unlockingImages = jsonObject.getJSONArray("unlocking");

                                // Unlocking URLs are appended to the car image array, so both sets
                                // are downloaded into car_images.
                                for (int i = 0; i < unlockingImages.length(); i++) {

                                    images.put(unlockingImages.get(i));
                                }

                                int noOfImages = images.length();

                                carImgUrls = new String[noOfImages];

                                if (successMsg) {
                                    if (images.length() > 0) {

                                        for (int j = 0; j < noOfImages; j++) {
                                            carImgUrls[j] = images.getString(j);
                                        }

                                        // Existing car images are deleted only when the list is
                                        // non-empty, just before the new downloads start.
                                        File dir = new File(baseImageDir + File.separator + "car_images");

                                        // delete all the files from the /car_images directory before downloading new ones.
                                        if (dir.isDirectory()) {
                                            String[] children = dir.list();
                                            for (String childFile : children) {
                                                new File(dir, childFile).delete();
                                            }
                                        }

                                        downloadCarImgsTask = new DownloadCarImgsTask();
                                        // counterCarImgs was reset to 0 in downloadProductImages,
                                        // so the chain starts at the first URL.
                                        downloadCarImgsTask.execute(carImgUrls[counterCarImgs]);
                                    } else {
                                        // With no car images the whole image download ends here as
                                        // a success.
                                        displayUpdateSBMesage(getString(R.string.success_str));
                                        view.findViewById(R.id.update_finish).setEnabled(true);

                                        progressView.setScore(100);

                                        Util.showDialog(getContext(), getString(R.string.images_downloded_successfully_str));
                                        displayProgressMessage(getString(R.string.press_start));
                                        mDownloadProductImagesBtn.setEnabled(true);
                                        mShouldStopGoingBackBoolean = false;
                                        resume.setEnabled(true);
                                    }
                                } else {

                                    view.findViewById(R.id.update_finish).setEnabled(true);
                                    displayUpdateSBMesage(getString(R.string.fail_all_caps));
                                    Util.showMessage(getActivity(), getString(R.string.error_getting_images_str), progressHUD);
                                    mDownloadProductImagesBtn.setEnabled(true);
                                    mShouldStopGoingBackBoolean = false;
                                    resume.setEnabled(true);
                                }

                            } catch (JSONException e) {

                                mShouldStopGoingBackBoolean = false;

                                displayUpdateSBMesage(getString(R.string.fail_all_caps));
                                view.findViewById(R.id.update_finish).setEnabled(true);
                                Util.showDialog(getActivity(), getString(R.string.error_fetching_data_contact_admin));
                                FirebaseCrashlytics.getInstance().log("RequestManager.downloadProductImages: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " response: " + response);
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Downloads one car or unlocking image per task and chains the next; after the last it shows
     * success and re-enables the buttons.
     */
    private class DownloadCarImgsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shorter main-thread pause than the product image chain before each download.
            SystemClock.sleep(150);
        }

        @Override
        protected String doInBackground(final String... params) {

            try {
                String filename = params[0].substring(carImgUrls[counterCarImgs].lastIndexOf('/') + 1);

                Future<File> written = Ion.with(getContext()).load(carImgUrls[counterCarImgs]).noCache()
                        .write(new File(baseImageDir + File.separator + "car_images" + File.separator + filename));
                // The callback does nothing; the get() call below is what waits for the file to be
                // written.
                written.setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File result) {

                            }
                        });
                written.get();


            } catch (Exception e) {
                // Failures only release the back key, and the chain continues with the next URL.
                mShouldStopGoingBackBoolean = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The last index ends the chain, so an array of 10 runs tasks for indices 0 to 9 and
            // then shows success.
            if (counterCarImgs < carImgUrls.length - 1) {
                ++counterCarImgs;

                downloadCarImgsTask = new DownloadCarImgsTask();
                downloadCarImgsTask.execute(carImgUrls[counterCarImgs]);

            } else {
                mShouldStopGoingBackBoolean = false;
                view.findViewById(R.id.update_finish).setEnabled(true);

                progressView.setScore(100);

                displayUpdateSBMesage(getString(R.string.success_str));
                Util.showDialog(getContext(), getString(R.string.images_downloded_successfully_str));
                displayProgressMessage(getString(R.string.press_start));
                mDownloadProductImagesBtn.setEnabled(true);
                resume.setEnabled(true);
            }
        }
    }

    private class DownloadBMWFile extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SystemClock.sleep(300);
        }

        @Override
        protected String doInBackground(String... strings) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }
}
