/*
 * Runs the login screen: it compares the typed PIN with the one stored by DbHelper, has the device
 * on uartInterface confirm the tablet's unique ID, and then opens the home, updates, register,
 * repair or disable screens. While the view is built it also upgrades local SQLite tables, uploads
 * queued user activity, runs SQL statements sent by the server, and asks the server through
 * RequestManager.disableSB whether this unit is locked, disabled, needs firmware or runs an old
 * version. Those answers are cached in preferences, which the Bluetooth switch and the register
 * dialog read later. Hardware calls run on worker threads or an AsyncTask, and several callbacks
 * check isAdded before touching the UI. The host activity must implement
 * HomeFragment.OnActionBarStatus, because onAttach casts to it and onCreateView calls it.
 */
package fragments;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.example.smartboxtesting.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;
import com.tsp.smartbox.ChangeLanguageActivity;
import com.tsp.smartbox.MainActivity;
import com.tsp.smartbox.SmartBoxApplication;

import data.DailyOffer;
import data.DisableData;

import fragments.register.RegisterMiniFragment;
import fragments.register.RegisterNavFragment;
import fragments.register.RepairFragment;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import models.DbHelper;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BlutoothDriver;
import utils.FT311UARTInterface;
import utils.RequestManager;
import utils.ResponseListener;
import utils.Util;

/**
 * The fragment is its own click listener, so the login, register and forgot buttons all go through
 * the one switch in onClick.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Tag for the Log calls in this class.
     */
    public static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * PIN entry field. On login its text is compared character for character with the PIN that
     * DbHelper returns.
     */
    private EditText pincode;
    private DbHelper dbHelper;
    private DatabaseReference mDatabaseReference;
    /**
     * Set in onAttach from the host activity. onCreateView calls it to hide the action bar, so it
     * must be assigned before the view is built, which the fragment lifecycle ensures.
     */
    private HomeFragment.OnActionBarStatus mActionBar;
    /**
     * Channel to the connected device. It stays null when the no-argument constructor is used, and
     * the register and login paths check for null before calling it. Every screen this fragment
     * opens receives the same instance.
     */
    private FT311UARTInterface uartInterface;
    private Activity mActivity;
    /**
     * Eight-byte buffer passed to the hardware calls for their error output. The register worker
     * thread, clearFiles and LoginAsync all share it.
     */
    private byte[] errorbuf = new byte[8];
    /**
     * One progress overlay shared by the login, forgot-PIN and register flows. Each flow sets its
     * own label, so the text shown is the one from the most recent flow.
     */
    private KProgressHUD progressHUD;
    private ImageView mWavesImage;
    private ImageView mChLangImg;
    private Switch mEnableBluetoothSwitch;
    /**
     * True when the platform reports a default Bluetooth adapter. The switch handling checks it
     * before calling methods on BluetoothAdapter.getDefaultAdapter(), which returns null on
     * tablets without Bluetooth.
     */
    private boolean mTabletHasBluetoothCapability = true;
    private RelativeLayout warningBox;
    private TextView warningLabel;
    /**
     * Request code that onActivityResult matches to the system prompt for turning Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Decides, together with the Bluetooth switch, whether the "connect the device" warning is
     * shown when the view is built.
     */
    private boolean isSmartBoxConnected;
    /**
     * Holds the system AUTO_TIME setting, read in onCreateView with 0 as the default. LoginAsync
     * sends the user to the updates screen when it is 0.
     */
    int isAutoTimeZone;
    int isAutoTime;
    private File androidSysFile, android2SysFile;
    private final String androidPrefix = "android.";
    private final String android2Prefix = "android2.";
    /**
     * Set to true when the view is built. While it is false, the back key is consumed without
     * showing the exit dialog.
     */
    private boolean canGoBack = true;
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Database name from DbHelper. It is sent to the server when the pi_steps table has to be
     * downloaded again.
     */
    private String dbName = "";
    /**
     * Last status code returned by the hardware. Every check in this class treats 0x00 as success
     * and any other value as failure.
     */
    private int status;
    /**
     * Initial value comes from the constructor. LoginAsync recomputes it from the stored postpone
     * expiration before routing, so the constructor value does not decide the route.
     */
    private boolean isPostpone = false;
    private String firmwareVersion;
    /**
     * Server message that goes with the lock, disable and old-version states. It is also stored as
     * lock_sb_msg and read back after the startup request is sent, so an offline start still has
     * the last message for the disable screen.
     */
    private String errorMsg;
    /**
     * Cleared in showRegisterDialog whenever it commits a redirect, so the register dialog does
     * not open over the replacement screen. Nothing in this class sets it back to true.
     */
    private boolean showDialog = true;
    /**
     * True while the exit dialog is open, so repeated back presses do not stack dialogs. It is
     * cleared by the No button and by the dismiss listener.
     */
    private boolean backDialogShow;

    /**
     * Keeps the hardware channel and the initial postpone flag for use by every flow below.
     */
    public LoginFragment(FT311UARTInterface uartInterface, boolean isPostpone) {
        this.uartInterface = uartInterface;
        this.isPostpone = isPostpone;
    }

    public LoginFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    /**
     * The framework uses a no-argument constructor when it recreates a fragment. In that case
     * uartInterface stays null and the hardware-dependent flows return early.
     */
    public LoginFragment() {
    }

    /**
     * Builds the screen and runs the startup work in a fixed order: UI and Bluetooth state, table
     * preparation and server syncs, the update countdown, the back-key handling, the asynchronous
     * lock and disable check, and then schema migrations, which run while that request is still
     * pending.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.login_all_caps_str));
        Util.showBackgroundAnimation(view);
        // The overlay is created before any listener can show it, because the button handlers and
        // callbacks below all reuse this one instance.
        progressHUD = Util.getProgressBar(getActivity(), getActivity().getString(R.string.logging_in));
        mActivity = getActivity();
        dbHelper = new DbHelper(mActivity);
        ContentResolver cr = getContext().getContentResolver();
        // AUTO_TIME is read from Settings.Global from API 17 on and from Settings.System before
        // that. When the setting is missing, the default of 0 applies, which later counts as
        // automatic time being off.
        if (Build.VERSION.SDK_INT >= 17) {
            isAutoTime = Settings.Global.getInt(cr, Settings.Global.AUTO_TIME, 0);
        } else {
            isAutoTime = Settings.System.getInt(cr, Settings.System.AUTO_TIME, 0);
        }

        Log.e(TAG, "URL = https://api.example/main/api/");

        warningBox = view.findViewById(R.id.login_warning_box);
        warningLabel = view.findViewById(R.id.login_status_message);
        warningBox.setVisibility(View.GONE);
        warningLabel.setText("");
        mWavesImage = view.findViewById(R.id.waves_img);
        mEnableBluetoothSwitch = view.findViewById(R.id.bluetooth_switch);
        // A null default adapter means the tablet has no Bluetooth hardware. Every later adapter
        // call in the switch handling is guarded by this flag.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            mTabletHasBluetoothCapability = true;
        } else {
            mTabletHasBluetoothCapability = false;
        }
        if (mTabletHasBluetoothCapability) {
            // The switch is synced with the real adapter state before its listener is attached, so
            // this initial setChecked does not run the handler or open the enable prompt.
            mEnableBluetoothSwitch.setChecked(BluetoothAdapter.getDefaultAdapter().isEnabled());
        }

        // Turning the switch on is refused when the unit has never registered, when the last
        // server answer did not report Bluetooth support, or while USB is connected. In each of
        // those cases Bluetooth is turned off and the switch reset. Otherwise the system enable
        // prompt opens and onActivityResult finishes the setup. Resetting the switch calls this
        // handler again with isChecked false, which disables the adapter a second time.
        mEnableBluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // register_first_time defaults to true, so a fresh install with no saved value
                    // is treated as not yet registered.
                    if (Util.getPreferences(getContext(), "register_first_time", true)) {
                        Util.showMessage(getActivity(), getString(R.string.use_usb_conn_to_register_first_time_str), progressHUD);
                        if (mTabletHasBluetoothCapability) {
                            BluetoothAdapter.getDefaultAdapter().disable();
                        }
                        mEnableBluetoothSwitch.setChecked(false);
                        return;
                    }
                    // This flag is written only by the disableSB responses, and only when they
                    // contain a bluetooth field. Until a server answer arrives, it defaults to
                    // false.
                    if (!Util.getPreferences(getContext(), "smartbox_supports_bluetooth", false)) {
                        Util.showMessage(getActivity(), getString(R.string.sb_not_support_bt_str), progressHUD);
                        if (mTabletHasBluetoothCapability) {
                            BluetoothAdapter.getDefaultAdapter().disable();
                        }
                        mEnableBluetoothSwitch.setChecked(false);
                        return;
                    }
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // USB and Bluetooth are kept apart: the enable prompt opens only when no USB
                    // connection is reported.
                    if (!Util.isUSBConnected(getContext())) {
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    } else {
                        Toast.makeText(mActivity, getString(R.string.disconnect_usb_to_use_bt_str), Toast.LENGTH_LONG).show();
                        if (mTabletHasBluetoothCapability) {
                            BluetoothAdapter.getDefaultAdapter().disable();
                        }
                        mEnableBluetoothSwitch.setChecked(false);
                    }
                } else {
                    // Switching off disables the adapter whenever the tablet has one.
                    if (mTabletHasBluetoothCapability) {
                        BluetoothAdapter.getDefaultAdapter().disable();
                    }
                }
            }
        });

        // check active language and display selected flag
        mChLangImg = view.findViewById(R.id.ch_l_settings);
        String languageInitial = Util.getPreferences(mActivity, "my_language_key", "en");

        // Unknown codes fall back to the US flag. For "pt" nothing is loaded, so the view keeps
        // whatever image its layout gives it.
        switch (languageInitial) {
            case "en":
                Picasso.get().load(R.drawable.us_flag).into(mChLangImg);
                break;
            case "pt":
                break;
            case "es":
                Picasso.get().load(R.drawable.spain_flag).into(mChLangImg);
                break;
            case "fr":
                Picasso.get().load(R.drawable.french_flag).into(mChLangImg);
                break;
            default:
                Picasso.get().load(R.drawable.us_flag).into(mChLangImg);
                break;
        }
        mChLangImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startSettingsActivity = new Intent(mActivity, ChangeLanguageActivity.class);
                startActivity(startSettingsActivity);
            }
        });

        // With no network at start, the warning box shows the internet notice.
        // smartBoxNotConnected may replace it further down.
        if (!Util.isNetworkAvailable(getActivity())) {
            networkNotConnected();
        }


        // These tables are created before the activity upload and the daily-offer check below use
        // them.
        dbHelper.createUserActivityTable();
        dbHelper.createUserActivityTable();
        dbHelper.createTableUnlimitedDaily(getContext());
        dbName = dbHelper.getDbName();

        // If pi_steps does not have exactly 20 columns, it is dropped, recreated after a 1.5 s
        // pause, and refilled from the server. A table that already has 20 columns is left alone
        // and no request is sent.
        if (dbHelper.getNumberOfColumnsForTable("pi_steps") != 20) {
            dbHelper.execSQL("DROP TABLE IF EXISTS pi_steps");
            Util.sleep(1500);
            dbHelper.createTablePiSteps(getContext());

            // Each string in the response's queries array is run as SQL with a semicolon appended.
            // An empty array leaves the recreated table empty.
            RequestManager.getTableData(getContext(), "pi_steps", dbName, new ResponseListener() {
                @Override
                public void onResponse(String response, int method, boolean isSS) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("queries");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            dbHelper.execSQL(jsonArray.getString(i) + ";");
                        }
                    } catch (JSONException e) {
                        // A response that is not JSON, or that has no queries array, is logged to
                        // Crashlytics with its raw body, and pi_steps stays empty until a later
                        // start finds the column count wrong again.
                        FirebaseCrashlytics.getInstance().log("fillPiSteps, response: " + response + " error: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }

        if (Util.isNetworkAvailable(getContext())) {
            // Queued activity is uploaded only when a network is available. The local table is
            // cleared only when the request succeeded and the body says success is true, so a
            // failed upload keeps its rows for the next start.
            RequestManager.sendUserActivity(getContext(), new ResponseListener() {
                @Override
                public void onResponse(String response, int method, boolean isSuccess) {
                    if (isSuccess) {
                        try {
                            boolean success = new JSONObject(response).getBoolean("success");
                            if (success) {
                                dbHelper.clearTable("user_activity");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // Once the unit is registered, the register button is hidden. The visibility check after
        // setupUI then shows the forgot-PIN button in its place, so only one of the two is ever
        // visible.
        if (!Util.getPreferences(mActivity, "register_first_time", true)) {
            view.findViewById(R.id.login_register_btn).setVisibility(View.GONE);
        }
        Date day;

        // A stored update day of 0 means no deadline has been set yet. The deadline is then set 30
        // days from now and saved, and later starts reuse the saved date.
        if (Util.getUpdateDayPreferences(mActivity) == 0) {
            day = DateUtils.addDays(new Date(), 30);
            Util.saveUpdateDayPreference(getContext(), day.getTime());
        } else {
            day = new Date(Util.getUpdateDayPreferences(mActivity));
        }

        long dayLeft = Util.daysBetween(new Date(), day);

        // Once no days are left before the saved deadline, the update preference is saved as true.
        // dayLeft is stored on every start, including negative values.
        if (dayLeft <= 0) {
            Util.saveUpdatePreferences(getContext(), true);
        }
        Util.saveUpdateDayLeftPreferences(getContext(), dayLeft);
        Util.createFolderIfNotExist();
        // The soft keyboard stays hidden when the screen opens, even though the PIN field requests
        // focus below.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Needs mActionBar, which onAttach assigns from the host activity.
        mActionBar.onShowActionBar(false);

        // On the first launch only, a tutorial points at the register button. The flag is saved
        // right after, so later launches skip it.
        if (!Util.getPreferences(getContext(), "app_first_time", false)) {
            Util.showTutorialView(mActivity, getString(R.string.welcome_str),
                    getString(R.string.installed_sb_register_new_or_existing_str), view.findViewById
                            (R.id.login_register_btn));

            Util.savePreferences(getContext(), "app_first_time", true);
        }

        view.findViewById(R.id.login_login_btn).setOnClickListener(this);
        view.findViewById(R.id.login_register_btn).setOnClickListener(this);
        view.findViewById(R.id.login_forgot_btn).setOnClickListener(this);
        pincode = view.findViewById(R.id.login_pincode_textfield);

        pincode.requestFocus();
        // Gives every non-EditText view a touch listener that hides the keyboard.
        setupUI(view);

        // The forgot-PIN button is visible exactly when the register button is hidden, that is,
        // once the unit has registered.
        if (view.findViewById(R.id.login_register_btn).getVisibility() == View.GONE) {
            view.findViewById(R.id.login_forgot_btn).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.login_forgot_btn).setVisibility(View.GONE);
        }

        SmartBoxApplication sba = (SmartBoxApplication) mActivity.getApplication();
        isSmartBoxConnected = sba.isSmartBoxConnected();
        // The USB check alone decides the value used in the warning test below.
        isSmartBoxConnected = Util.isUSBConnected(mActivity);
        // This warning is set after the network warning, so when both apply, the "connect the
        // device" message and colour are what the user sees.
        if (!isSmartBoxConnected && !mEnableBluetoothSwitch.isChecked()) {
            smartBoxNotConnected();
        }
        canGoBack = true;
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // This listener returns true on every branch, so the root view consumes every key it
        // receives. Back opens the exit dialog once, and further back presses while it is open do
        // nothing.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (canGoBack) {
                        if (!backDialogShow) {
                            showExitDialog();
                            backDialogShow = true;
                            return true;
                        }
                        return true;

                    } else return true;

                } else return true;
            }
        });

        // When a network is available, both buttons stay disabled and a spinner shows until the
        // startup check answers. Both the success and error callbacks re-enable them. With no
        // network the buttons stay enabled.
        View registerBtn = view.findViewById(R.id.login_register_btn);
        View loginBtn = view.findViewById(R.id.login_login_btn);
        KProgressHUD progressBar = Util.getProgressBar(getContext(), getString(R.string.please_wait_str));
        if (Util.isNetworkAvailable(getContext())) {
            registerBtn.setEnabled(false);
            loginBtn.setEnabled(false);
            progressBar.show();
        }


        // Startup server check. A valid JSON body is handled in this order: feature flags are
        // cached, server SQL is run, then lock and disable each open DisableSBFragment and stop,
        // firmware opens ForceUpdateFirmware, and an old version opens OldVersionFragment. Because
        // firmware does not stop, both the firmware and old-version screens can be committed, and
        // the later replace is the one left showing.
        RequestManager.disableSB(getContext(), "5.2.7", new ResponseListener() {
            @Override
            public void onResponse(String response, int method, boolean isSuccess) {
                try {
                    // The buttons are re-enabled before parsing, so they become usable again even
                    // when the body turns out to be invalid.
                    loginBtn.setEnabled(true);
                    registerBtn.setEnabled(true);
                    // Bodies that are not JSON skip every cached flag and redirect. They are only
                    // logged with the stored serial number.
                    if (Util.isJSONValid(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        Util.savePreferences(getContext(), "has_qr", jsonObject.getBoolean("has_qr"));
                        Util.savePreferences(getContext(), "has_pass_code", jsonObject.getBoolean("has_passcode"));
                        Util.savePreferences(getContext(), "has_unlock", jsonObject.getBoolean("has_unlock"));
                        Util.savePreferences(getContext(), "has_family_plan", jsonObject.getBoolean("has_family_plan"));


                        Log.e(TAG, "onResponse: response = " + response);
                        // The bluetooth field is optional. When it is absent, the previously
                        // cached support flag is left unchanged.
                        if (jsonObject.has("bluetooth")) {
                            if (jsonObject.getString("bluetooth").equals("1")) {
                                Util.savePreferences(getActivity(), "smartbox_supports_bluetooth", true);
                            } else {
                                Util.savePreferences(getActivity(), "smartbox_supports_bluetooth", false);
                            }
                        }

                        // getJSONArray throws when queries is missing. The catch then skips the
                        // lock, disable, firmware and old-version checks for this response.
                        JSONArray queries = jsonObject.getJSONArray("queries");
                        if (queries.length() > 0) {
                            for (int i = 0; i < queries.length(); i++) {
                                    dbHelper.execSQL(queries.getString(i));
                            }
                        }

                        // The lock flag is saved first and then read back, so the decision uses
                        // the same preference that offline starts rely on.
                        errorMsg = jsonObject.getString("message");
                        Util.savePreferences(getContext(), "lock_sb", jsonObject.getBoolean("lock"));
                        Util.savePreferences(getContext(), "lock_sb_msg", errorMsg);

                        // commitAllowingStateLoss is used because the response can arrive after
                        // the activity has saved its state, when a plain commit would throw.
                        if (Util.getPreferences(getContext(), "lock_sb", false)) {
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, new
                                    DisableSBFragment(uartInterface, new DisableData(errorMsg, jsonObject.getString("url")))).commitAllowingStateLoss();
                            progressBar.dismiss();
                            return;
                        } else if (jsonObject.getBoolean("disable")) {
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, new DisableSBFragment
                                    (uartInterface, new DisableData(errorMsg, jsonObject.getString("url")))).commitAllowingStateLoss();
                            progressBar.dismiss();
                            return;
                        }

                        // Firmware does not return, so the old-version check below still runs on
                        // the same response.
                        if (jsonObject.getBoolean("firmware")) {
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, new ForceUpdateFirmware
                                    (uartInterface, getContext())).commitAllowingStateLoss();
                        }

                        // The old-version screen needs the "old" key and a gap of more than 86400
                        // between Util.getTimeStamp() and the saved postpone_optional_update
                        // value. When that value was never saved, it reads as 0, so the whole
                        // timestamp is the gap and only the "old" flag decides.
                        long millisecondsFor24hours = 86400;
                        if ((Util.getTimeStamp() - Util.getPreferences(getContext(), "postpone_optional_update", (long) 0)) > millisecondsFor24hours && jsonObject.has("old")) {
                            if (jsonObject.getBoolean("old")) {
                                Fragment fragment = new OldVersionFragment(uartInterface);
                                Bundle args = new Bundle();
                                args.putString("message", errorMsg);
                                fragment.setArguments(args);
                                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
                            }
                        }
                    } else {
                        // Non-JSON bodies are logged with the stored serial number, or noSNonFile
                        // when none is stored.
                        FirebaseCrashlytics.getInstance().log(new StringBuilder().append("RequestManager.disableSB: SN:").append(Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile")).append(" response: ").append(response).toString());
                    }
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().log("RequestManager.disableSB: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " response: " + response);
                    e.printStackTrace();
                }
                // Reached after normal parsing, after the log-only branch and after a
                // JSONException. The lock and disable branches dismiss the spinner themselves
                // before returning.
                progressBar.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FirebaseCrashlytics.getInstance().log("LoginFragment.java, RequestManager.disableSB onErrorResponse: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " VoleyError error: " + error.getMessage());
                // The Crashlytics log runs first, but the dialog and button updates run only while
                // the fragment is still attached, because getString needs an attached fragment.
                if (!isAdded()) {
                    return;
                }
                // Only timeouts get a user-facing message. Other errors just restore the buttons
                // and hide the spinner.
                if (error instanceof TimeoutError) {
                    Util.showDialog(getContext(), getString(R.string.internet_slow_disconnect_connect_str));
                }
                loginBtn.setEnabled(true);
                registerBtn.setEnabled(true);
                progressBar.dismiss();
            }
        });
        // Runs right after the request is sent, before it answers, so errorMsg holds the message
        // cached by an earlier run.
        errorMsg = Util.getPreferences(getContext(), "lock_sb_msg", "");


        dbHelper.createTableCodeScan(getActivity());

        // Offline with a cached lock, the disable screen opens with the cached message and an
        // empty URL. Online, the response callback decides instead.
        if (!Util.isNetworkAvailable(getContext()) && Util.getPreferences(getContext(), "lock_sb", false)) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new DisableSBFragment
                    (uartInterface, new DisableData(errorMsg, ""))).commitAllowingStateLoss();
        }

        // Schema upgrades. Each column is added only when its check reports it missing. The
        // numeric arguments are passed to DbHelper as they are.
        if (!dbHelper.checkIfChipCodeColumnExistsInTableUsageLogs(15)){
            dbHelper.addChipCodeColumnInUsageLogs();
        }

        if (!dbHelper.checkIfQrCodeColumnsExistForTable(15)){
            dbHelper.addQrCodeColumnInUsageLogs();
        }

        if (!dbHelper.checkIfQrCodeColumnsExistForTable(16)){
            dbHelper.addQrCodeColumnInUsageLogs();
        }

        if (!dbHelper.checkIfTypeColumnsExistForTable(8)){
            dbHelper.addTypeColumnInImmobilizers();
        }

        // When the numbered code-scan table does not exist yet but the older one does, the older
        // table is renamed and a fresh one created. When neither exists, nothing happens here,
        // because createTableCodeScan has already run above.
        boolean existCodeScan1 = dbHelper.checkIfScanCode1TableExists();
        if (!existCodeScan1) {
            boolean existCodeScan = dbHelper.checkIfScanCodeTableExists();
            if (existCodeScan) {
                dbHelper.renameTableCodeScan();
                dbHelper.createTableCodeScan(getContext());
            }
        }

        // Same rename-then-recreate step for the chip conversion tables, done before the
        // unconditional create call below.
        boolean chipConversion1 = dbHelper.checkIfChipConversion1TableExists();
        if (!chipConversion1) {
            boolean existChipConversion = dbHelper.checkIfChipConversionTableExists();
            if (existChipConversion) {
                dbHelper.renameTableChipConversion();
                dbHelper.createTableChipConversions(getContext());
            }
        }

        // The remaining tables are created before any later screen reads them.
        // createTableUnlimitedDaily and createTableChipConversions are called here even if they
        // ran earlier in this method.
        dbHelper.createTableChipConversions(getContext());
        dbHelper.createTableChipCars(getContext());
        dbHelper.createTableChipRelated(getContext());
        dbHelper.createTableUnlockFunctions(getContext());
        dbHelper.createTableUnlockCars(getContext());
        dbHelper.createTableUnlimitedDaily(getContext());
        dbHelper.createTableChipCreated(getContext());
        // Needs the unlimited-daily table, which was created above.
        checkIfDailyOfferIsActive();

        // Database reference kept in a field for clearFBDB.
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();
        logEventToFB();
        return view;
    }

    /**
     * With the expiration set to 0, LoginAsync's check that the current time is earlier than the
     * expiration fails, so isPostpone comes out false on the next login.
     */
    private void resetPostpone() {
        Util.savePreferences(getActivity(), "postpone_count", 0);
        Util.savePreferences(getActivity(), "postpone_expiration_time", 0L);
    }

    /**
     * Deletes the Success-USE child under the database root.
     */
    private void clearFBDB() {
        mDatabaseReference.child("Success-USE").removeValue();
    }

    /**
     * Times are compared in seconds. The unlimited-daily preference is switched off unless start <
     * now < end. For example, with start 1000 and end 2000, now 1500 leaves the flag unchanged,
     * while now 1000 or now 2000 clears it. This method never turns the flag on.
     */
    private void checkIfDailyOfferIsActive() {

        DailyOffer dailyOffer = dbHelper.getDailyOfferDate();
        Date date = new Date();
        long currentTime = date.getTime() / 1000;
        // Both bounds are exclusive, so the exact start or end second counts as outside the offer.
        if (dailyOffer.getStartTime() >= currentTime || currentTime >= dailyOffer.getEndTime()) {
            Util.saveUnlimitedDailyPreferences(getContext(), false);
        }
    }

    /**
     * Deletes the two .sys files from the hidden folder on external storage, then, on a worker
     * thread, asks the device to delete android.sys from its user log. The device deletion does
     * not wait for the local deletes to succeed.
     */
    private void clearFiles() {
        // mkdir creates only the last folder, so it succeeds only when Android/data already exists
        // on external storage.
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + ".SystemFiles");

        if (!folder.exists()) {
            folder.mkdir();
        }

        androidSysFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + ".SystemFiles" + File.separator + "android.sys");
        if (androidSysFile.exists()) {
            androidSysFile.delete();
        }

        android2SysFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + ".SystemFiles" + File.separator + "android2.sys");
        if (android2SysFile.exists()) {
            android2SysFile.delete();
        }

        // The hardware calls are made off the UI thread. The position call must return status 0x00
        // before the delete is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                status = uartInterface.SMB_EnterPosition((byte) 2, errorbuf);
                Log.e("UpdatesFragment", "status: " + status);
                // On failure, the error is shown only while the fragment is attached, because
                // getActivity returns null after it detaches. The delete call is skipped.
                if (status != 0x00) {
                    if (!isAdded()) {
                        return;
                    }
                    dbHelper.showErrorMessage(getActivity(), status, null);
                    return;
                }

                // The result of the delete is only logged, not acted on.
                int deleteFileStatus = uartInterface.SMB_UserLog_DeleteFile("android.sys");
                Log.e("UpdatesFragment", "deleteFileStatus: " + deleteFileStatus);
            }
        }).start();
    }

    /**
     * Handles the result of the Bluetooth enable prompt started by the switch handler. Other
     * request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Once the user accepts, the shared static Bluetooth interface is replaced with a
                // new BlutoothDriver, and the warning is hidden.
                if (resultCode == Activity.RESULT_OK) {
                    FT311UARTInterface.bt_interface = new BlutoothDriver(mActivity);
                    warningBox.setVisibility(View.GONE);
                    warningLabel.setVisibility(View.GONE);
                } else {
                    // When the user declines, the switch is synced with the adapter's real state.
                    // Setting it to false runs the switch handler, which disables the adapter.
                    if (BluetoothAdapter.getDefaultAdapter() != null) {
                        mEnableBluetoothSwitch.setChecked(BluetoothAdapter.getDefaultAdapter().isEnabled());
                    }
                }
                break;
        }
    }

    /**
     * Yes passes the back action to the host activity, which must be a MainActivity for the cast
     * to succeed. No and any other dismissal clear backDialogShow so the next back press can open
     * the dialog again.
     */
    private void showExitDialog() {
        AlertDialog.Builder backDialog = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);
        backDialog.setTitle(getString(R.string.app_name));
        backDialog.setMessage(getString(R.string.sure_to_exit_str));
        // Calls the activity's onBackPressed directly, because the fragment's key listener has
        // already consumed the back key.
        backDialog.setPositiveButton(getString(R.string.yes_all_caps_str), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) mActivity).onBackPressed();
            }
        });
        backDialog.setNegativeButton(getString(R.string.no_all_caps_str), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                backDialogShow  = false;
            }
        });
        // Cancelling through No also triggers this dismiss listener, so the flag is cleared on
        // every way the dialog can close.
        backDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                backDialogShow = false;
            }
        });
        backDialog.show();
    }

    /**
     * Shows the warning box with the no-network colour and text.
     */
    private void networkNotConnected() {
        warningBox.setVisibility(View.VISIBLE);
        warningBox.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.no_network_notice));
        warningLabel.setText(getString(R.string.update_works_with_internet_str));
    }

    /**
     * Shows the warning box with the error colour and the connect-the-device text. It overwrites
     * any network warning already shown.
     */
    private void smartBoxNotConnected() {
        warningBox.setVisibility(View.VISIBLE);
        warningBox.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.error_color));
        warningLabel.setText(getString(R.string.connect_sb_to_proceed_str));
    }

    private void logEventToFB() {
        final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        String test = "LogToFirebase";
        try {
            JSONObject jsonObject = new JSONObject(test);
        } catch (Exception e) {
            Log.e(TAG, "logEventToFB: ");
            firebaseCrashlytics.log("my message");
        }
    }


    /**
     * Dispatches the three buttons registered in onCreateView. Other view IDs fall through without
     * any action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Forgot PIN asks the server for the current PIN and stores it locally. Any JSON
            // failure, including a missing pincode field, is reported as an unregistered tablet.
            // Offline, only a message is shown.
            case R.id.login_forgot_btn:
                if (Util.isNetworkAvailable(getContext())) {
                    progressHUD.show();
                    progressHUD.setLabel(getString(R.string.please_wait_str));
                    // The spinner is dismissed as soon as the response arrives. The dialogs after
                    // it appear only while the fragment is attached.
                    RequestManager.getPinCodeForgotPassword(mActivity, new ResponseListener() {
                        @Override
                        public void onResponse(String response, int method, boolean isSuccess) {
                            progressHUD.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                dbHelper.updatePinCode(jsonObject.getString("pincode"));
                                if (isAdded()) {
                                    Util.showDialog(mActivity, getString(R.string.pincode_changed_successfully_str));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (isAdded()) {
                                    Util.showDialog(mActivity, getString(R.string.tablet_not_registered_str));
                                }
                            }
                        }
                    });
                } else {
                    if (isAdded()) {
                        Util.showDialog(getContext(), getString(R.string.connect_to_internet_to_update_pincode_str));
                    }
                }
                break;
            // Login needs a stored PIN. A null PIN means the tablet is not registered, and the
            // method returns before any hardware call.
            case R.id.login_login_btn:
                progressHUD.setLabel(mActivity.getString(R.string.logging_in));
                String pc = dbHelper.getPinCode(getContext());
                if (pc == null) {
                    Util.showDialog(mActivity, getString(R.string.make_sure_you_are_registered_str));
                    return;
                }
                // The comparison is exact, so extra spaces or a different length fail. Only a
                // match starts LoginAsync, which shows the spinner.
                if (pc.equals(pincode.getText().toString())) {
                    new LoginAsync().execute("");
                } else {
                    Util.showDialog(mActivity, getString(R.string.pincode_incorrect_str));
                }
                break;

            // Registration needs a network. The hardware handshake runs on a worker thread, and
            // the dialog is shown back on the UI thread.
            case R.id.login_register_btn:

                if (!Util.isNetworkAvailable(mActivity)) {
                    Util.showDialog(mActivity, getString(R.string.connect_to_internet_to_pair_register_sb_str));
                    return;
                }

                progressHUD.setLabel(getString(R.string.please_wait_str));
                progressHUD.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Read before the hardware calls so that, if the start call fails, the
                        // code can decide whether to ask the user for a serial number.
                        final String serialNumberString = Util.getPreferences(getContext(), "serial_number_sb", "");
                        if (uartInterface != null) {
                            status = uartInterface.SMB_Process_StartTOWriteImei(errorbuf);
                            if (status != 0x00) {
                                dbHelper.showErrorMessage(mActivity, status, progressHUD);
                                // The user is asked for a serial number only when the stored one
                                // is empty or not exactly 8 characters long.
                                if (serialNumberString.isEmpty() || serialNumberString.length() != 8) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialogForSerialNumber();
                                        }
                                    });
                                }
                                return;
                            }
                            // The serial number is read into a 9-char buffer and turned into a
                            // String using all nine chars.
                            char[] sn = new char[9];
                            status = uartInterface.SMB_ReadSN(sn);
                            // When the read fails, the spinner is dismissed and nothing is saved
                            // or shown.
                            if (status != 0x00) {
                                progressHUD.dismiss();
                                return;
                            }
                            String snValue = new String(sn);
                            Util.savePreferences(mActivity, "serial_number_sb", snValue);
                            progressHUD.dismiss();

                            // Views and toasts must be touched on the UI thread, so the branch on
                            // the serial number runs there.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Serial numbers that start with "7" only show a toast asking
                                    // the user to install a different application. The register
                                    // dialog is not opened for them.
                                    if (snValue.startsWith("7")) {
                                        Toast.makeText(getActivity(), "You need to install Smartbox Mini application!", Toast.LENGTH_LONG).show();
                                    } else {
                                        showRegisterDialog();
                                    }
                                }
                            });

                        } else {
                            // With no hardware channel, the spinner is simply dismissed.
                            progressHUD.dismiss();
                        }
                    }
                }).start();
                break;
        }
    }

    /**
     * Saves the text exactly as typed, with no length check. The 8-character check in the register
     * flow runs again the next time the start call fails.
     */
    private void showDialogForSerialNumber() {
        final Dialog enterSerialNumberDialog = new Dialog(mActivity, R.style.DialogNoTitle);
        enterSerialNumberDialog.setContentView(R.layout.enter_serial_number_dialog);

        final EditText serialNumberEt = enterSerialNumberDialog.findViewById(R.id.enter_serial_number_et);
        Button continueBtn = enterSerialNumberDialog.findViewById(R.id.enter_serial_number_btn);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the dialog after saving closes it without further action.
                Util.savePreferences(getContext(), "serial_number_sb", serialNumberEt.getText().toString());
                enterSerialNumberDialog.cancel();
            }
        });

        enterSerialNumberDialog.show();
    }

    /**
     * Repeats the startup server check right before registration, so a lock, disable, firmware or
     * old-version answer replaces the screen instead of opening the register dialog. Unlike the
     * startup check, firmware returns here. Old version only sets showDialog false, so the dialog
     * is built but not shown.
     */
    private void showRegisterDialog() {
        String appVersion = "5.2.7";
        RequestManager.disableSB(getContext(), appVersion, new ResponseListener() {
            @Override
            public void onResponse(String response, int method, boolean isSuccess) {
                Util.sleep(500);
                try {
                    // Unlike the startup callback, the body is parsed without an isJSONValid
                    // check, so a non-JSON body goes straight to the catch and is logged.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray queries = jsonObject.getJSONArray("queries");
                    if (queries.length() > 0) {
                        for (int i = 0; i < queries.length(); i++) {
                            dbHelper.execSQL(queries.getString(i));
                        }
                    }

                    errorMsg = jsonObject.getString("message");
                    Util.savePreferences(getContext(), "lock_sb", jsonObject.getBoolean("lock"));
                    Util.savePreferences(getContext(), "lock_sb_msg", errorMsg);
                    // Every redirect first clears showDialog, which keeps the final show call from
                    // opening the register dialog over the new screen.
                    if (Util.getPreferences(getContext(), "lock_sb", false)) {
                        showDialog = false;
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, new
                                DisableSBFragment(uartInterface, new DisableData
                                (errorMsg, jsonObject.getString("url")))).commitAllowingStateLoss();
                        return;
                    } else if (jsonObject.getBoolean("disable")) {
                        showDialog = false;
                        getFragmentManager().beginTransaction().replace(R.id.content_frame,
                                new DisableSBFragment(uartInterface, new DisableData
                                        (errorMsg, jsonObject.getString("url")))).commitAllowingStateLoss();
                        return;
                    }

                    if (jsonObject.getBoolean("firmware")) {
                        showDialog = false;
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, new ForceUpdateFirmware
                                (uartInterface, getContext())).commitAllowingStateLoss();
                        return;
                    }

                    long millisecondsFor24hours = 86400;

                    // The same 86400 postpone gap and "old" flag rule as the startup check.
                    if ((Util.getTimeStamp() - Util.getPreferences(getContext(), "postpone_optional_update", (long) 0)) > millisecondsFor24hours && jsonObject.has("old")) {
                        if (jsonObject.getBoolean("old")) {
                            showDialog = false;
                            Fragment fragment = new OldVersionFragment(uartInterface);
                            Bundle args = new Bundle();
                            args.putString("message", errorMsg);
                            fragment.setArguments(args);
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
                        }
                    }


                    // The register dialog offers new user, repair, and, only when the family plan
                    // flag cached by the startup check is set, existing user.
                    final Dialog registerDialog = new Dialog(mActivity, R.style.DialogNoTitle);
                    registerDialog.setContentView(R.layout.register_dialog);
                    Button newUserButton = registerDialog.findViewById(R.id.new_user_btn);
                    Button existingUserButton = registerDialog.findViewById(R.id.existing_user_btn);
                    Button repairUserButton = registerDialog.findViewById(R.id.repair_user_btn);
                    // Hidden by default and shown only when has_family_plan is true.
                    existingUserButton.setVisibility(View.GONE);
                    if (Util.getPreferences(getContext(), "has_family_plan", false)) {
                        existingUserButton.setVisibility(View.VISIBLE);
                    }
                    // The server is asked about this locksmith before registering. When the record
                    // already exists, its message is shown. Otherwise the pairing email (empty
                    // when not paired), show_payment and is_locksmith are cached, and
                    // RegisterNavFragment opens on the back stack.
                    newUserButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            progressHUD.show();
                            // When success is false or the body is not valid JSON, the callback
                            // only hides the spinner and the dialog stays open.
                            RequestManager.isLocksmith(getContext(), new ResponseListener() {
                                @Override
                                public void onResponse(String response, int method, boolean isSuccess) {
                                    progressHUD.dismiss();
                                    JSONObject json = null;
                                    try {
                                        json = new JSONObject(response);
                                        if (json.getBoolean("success")) {
                                            if (json.getBoolean("exist")) {
                                                Util.showMessage(mActivity, json.getString("message"), progressHUD);
                                            } else {
                                                // pair_email_adddre holds the paired email, or an
                                                // empty string when the server says the unit is not
                                                // paired.
                                                if (json.getBoolean("is_pair")) {
                                                    Util.savePreferences(getContext(), "pair_email_adddre", json.getString("email"));
                                                } else {
                                                    Util.savePreferences(getContext(), "pair_email_adddre", "");
                                                }
                                                Util.savePreferences(getContext(), "show_payment", json.getBoolean("show_payment"));
                                                Util.savePreferences(getContext(), "is_locksmith", json.getBoolean("is_locksmith"));
                                                getFragmentManager().beginTransaction().replace(R.id.content_frame,
                                                        new RegisterNavFragment(uartInterface)).addToBackStack(null).commit();
                                                registerDialog.dismiss();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });

                    // Repair needs no server check. It opens RepairFragment on the back stack and
                    // closes the dialog.
                    repairUserButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFragmentManager().beginTransaction().replace(R.id.content_frame,
                                    new RepairFragment(uartInterface)).addToBackStack(null).commit();
                            registerDialog.dismiss();
                        }
                    });

                    // Same server check as new user, but a non-existing record opens
                    // RegisterMiniFragment and caches nothing.
                    existingUserButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            progressHUD.show();
                            RequestManager.isLocksmith(getContext(), new ResponseListener() {
                                @Override
                                public void onResponse(String response, int method, boolean isSuccess) {

                                    progressHUD.dismiss();
                                    JSONObject json = null;
                                    try {
                                        json = new JSONObject(response);
                                        if (json.getBoolean("success")) {
                                            if (json.getBoolean("exist")) {
                                                Util.showMessage(mActivity, json.getString("message"), progressHUD);
                                            } else {
                                                getFragmentManager().beginTransaction().replace(R.id.content_frame,
                                                        new RegisterMiniFragment(uartInterface)).addToBackStack(null).commit();
                                                registerDialog.dismiss();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // The dialog closes as soon as the request is sent, so the dismiss in
                            // the callback has no further effect.
                            registerDialog.dismiss();
                        }

                    });
                    // Shown only when no redirect was committed for this response.
                    if(showDialog){registerDialog.show();}
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().log("RequestManager.disableSB: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " response: " + response);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Errors are logged with the stored serial number. Only timeouts show a dialog, and
            // the register dialog is never built.
            @Override
            public void onErrorResponse(VolleyError error) {
                FirebaseCrashlytics.getInstance().log("LoginFragment.java, RequestManager.disableSB onErrorResponse: SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + " VoleyError error: " + error.getMessage());
                if (error instanceof TimeoutError) {
                    Util.showDialog(getContext(), getString(R.string.internet_slow_disconnect_connect_str));
                }
            }
        });
    }

    /**
     * The rating dialog cannot be cancelled, and its submit button stays disabled and half
     * transparent until a rating is chosen. After submitting, the dialog is made cancelable again
     * and closed.
     */
    private void showRatingDialog(String make, String model, String year, final String procedureStart) {
        final Dialog ratingDialog = new Dialog(mActivity, R.style.DialogNoTitle);
        ratingDialog.setCancelable(false);
        ratingDialog.setContentView(R.layout.rating_dialog);
        final Button submitButton = ratingDialog.findViewById(R.id.submit_rating_btn);
        submitButton.setEnabled(false);
        submitButton.setAlpha(0.5f);
        final RatingBar ratingBar = ratingDialog.findViewById(R.id.ratingbar_rb);
        final EditText commentArea = ratingDialog.findViewById(R.id.comment_area_tv);
        commentArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Hides the soft keyboard when the comment field loses focus.
                    InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(ratingDialog.findViewById(R.id.main_rating_dialog_ll).getWindowToken(), 0);
                }
            }
        });
        TextView tv = ratingDialog.findViewById(R.id.dialog_rating_desc_tv);
        tv.setText(getString(R.string.hot_did_sb_perform_on_str) + make + " " + model + " " + year + "? \n" + getString(R.string.please_rate_your_exp_str));
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The latest rating is kept in the ratingStars field for the submit handler.
                ratingStars = ratingBar.getRating();
                submitButton.setEnabled(true);
                submitButton.setAlpha(1f);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating is truncated to an int before storing. For example, 3.5 stars is
                // saved as 3.
                dbHelper.submitRate((int) ratingStars, commentArea.getText().toString(), procedureStart);
                ratingDialog.setCancelable(true);
                ratingDialog.dismiss();
            }
        });
        ratingDialog.show();
    }

    /**
     * Last value reported by the rating bar in showRatingDialog.
     */
    float ratingStars;

    /**
     * Login check. onPreExecute shows the spinner, doInBackground validates the stored tablet ID
     * with the hardware and commits the next screen, and onPostExecute hides the spinner on every
     * path.
     */
    class LoginAsync extends AsyncTask {

        @Override
        protected void onPreExecute() {
            progressHUD.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The tablet ID comes from the smartbox_data table. A null ID means the tablet is not
            // registered.
            String uniqueId = dbHelper.getValue("tablet_uid", "SELECT tablet_uid FROM smartbox_data;");
            if (uniqueId == null) {
                Util.showMessage(mActivity, getString(R.string.make_sure_you_are_registered_str), progressHUD);
                return null;
            }
            // Any ID that is not exactly 16 characters long is rejected before any hardware call.
            if (uniqueId.length() != 16) {
                Util.showMessage(mActivity, getString(R.string.sth_wrong_pairing_sb_str), progressHUD);
                return null;
            }

            try {
                // With no hardware channel, the task returns quietly, and onPostExecute still
                // dismisses the spinner.
                if (uartInterface == null || errorbuf == null) {
                    return null;
                }
                // Any exception from the hardware call is turned into STATUS_NOT_CONNECTED and
                // logged with the stored serial and firmware numbers, so it goes through the
                // normal error path.
                status = uartInterface.SMB_Process_CheckIMEI(uniqueId, errorbuf);
            } catch (Exception e) {
                status = FT311UARTInterface.STATUS_NOT_CONNECTED;
                FirebaseCrashlytics.getInstance().log("LoginFragment.java, LoginAsync.doInBackground, SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") + "FM: " + Util.getPreferences(getContext(), "firmware_version", "noFMonFile"));
            }


            if (status == 0x00) {
                progressHUD.dismiss();
                Log.d(TAG, "doInBackground REGISTER_FIRST_TIME: " + Util.getPreferences(getContext(), "register_first_time", false));
                Log.d(TAG, "doInBackground getUpdatePreferences: " + Util.getUpdatePreferences(getContext(), false));
                Log.d(TAG, "doInBackground moreThan30Days: " + moreThan30Days());
                Log.d(TAG, "doInBackground isAuto: " + isAutoTime);
                Date d = Calendar.getInstance().getTime();
                Date postponeExpiration;
                postponeExpiration = new Date(Util.getPreferences(getContext(), "postpone_expiration_time", (long) 0));
                // Both values are in milliseconds. When no expiration was saved, it reads as 0, so
                // isPostpone is false. An expiration later than now sends the user home without
                // the update checks.
                isPostpone = d.getTime() < postponeExpiration.getTime();
                Log.d(TAG, "doInBackground currentTime.getTime(): " + d.getTime());
                Log.d(TAG, "doInBackground postponeExpirationTime.getTime(): " + postponeExpiration.getTime());
                Log.d(TAG, "doInBackground isPostpone: " + isPostpone);
                // Routing priority: an active postpone goes home. Otherwise, first registration,
                // the saved update flag, more than 30 days since the last update, or automatic
                // time being off go to updates. Anything else goes home.
                if (isPostpone) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, new HomeFragment(uartInterface))
                            .commitAllowingStateLoss();
                } else if (Util.getPreferences(getContext(), "register_first_time", false)
                        || Util.getUpdatePreferences(getContext(), false)
                        || moreThan30Days() || isAutoTime == 0) {
                    // The updates screen is chosen when any one of the four conditions holds.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, new UpdatesFragment(uartInterface))
                            .commitAllowingStateLoss();
                } else {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, new
                                    HomeFragment(uartInterface)).commitAllowingStateLoss();
                }
            } else {
                // Any non-zero status is passed to DbHelper with the spinner so the error can be
                // shown.
                dbHelper.showErrorMessage(mActivity, status, progressHUD);
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground and hides the spinner whichever branch ran.
         */
        @Override
        protected void onPostExecute(Object o) {
            progressHUD.dismiss();
        }
    }

    /**
     * The stored last update is treated as epoch seconds and compared with now in seconds. 2592000
     * is 30 × 86400. No stored value gives false.
     */
    private boolean moreThan30Days() {
        String lastUpdate = dbHelper.getLastUpdateFromDB(getContext());
        if (lastUpdate != null) {
            // A stored value that is not numeric makes parseLong throw NumberFormatException,
            // which this method does not catch.
            long lastUpdateL = Long.parseLong(lastUpdate);
            long now = System.currentTimeMillis() / 1000;
            // Math.abs means a last-update time in the future also counts. For example, last
            // 1,000,000 and now 3,600,000 differ by 2,600,000, which is greater than 2,592,000, so
            // the result is true.
            if (Math.abs(now - lastUpdateL) > 2592000) {
                return true;
            }
        }
        return false;
    }

    /**
     * The context must be an Activity that implements HomeFragment.OnActionBarStatus. Otherwise a
     * ClassCastException with a descriptive message is thrown before any view is built.
     */
    @Override
    public void onAttach(Context context) {
        Activity activity = (Activity) context;
        super.onAttach(activity);
        try {
            // The listener is kept so onCreateView can hide the action bar.
            mActionBar = (HomeFragment.OnActionBarStatus) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHomeButtonClickedListener");
        }
        super.onAttach(context);
    }

    /**
     * Walks the whole view tree recursively from the given view, attaching a keyboard-hiding touch
     * listener to every view that is not an EditText. Tapping an input field therefore does not
     * close the keyboard.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            // Replaces any touch listener the view already had.
            view.setOnTouchListener(new View.OnTouchListener() {

                // Returns false, so the touch still goes on to the view's normal handling, such as
                // button clicks, after the keyboard is hidden.
                public boolean onTouch(View v, MotionEvent event) {
                    Util.hideKeyboard(mActivity);
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Children are visited in index order. Views that are not ViewGroups end the
            // recursion.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }
}
