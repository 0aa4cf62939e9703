/*
 * Home screen with a button grid, an options menu and a guarded exit. Button clicks are forwarded
 * by view id to the hosting activity, which must implement both listener interfaces. On creation
 * it fetches notifications into DbHelper when the network is up, then sets the menu's notification
 * icon. It also reads the firmware version over UART, stores part of it in preferences, and
 * switches to the update screen for one specific value. When the bluetooth preference is set, a
 * background thread reads the battery voltage every two seconds and writes it into the menu.
 * onPause stops that thread and onResume starts a new one.
 */
package fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tsp.smartbox.MainActivity;

import data.Notification;
import data.UsageLog;

import java.io.File;
import java.util.ArrayList;

import models.DbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evlevo.fancybg.FancyBackground;

import utils.FT311UARTInterface;
import utils.RequestManager;
import utils.ResponseListener;
import utils.Util;

public class HomeFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = HomeFragment.class.getSimpleName();
    private final String packagePrefix = "android.";
    private final String altPackagePrefix = "android2.";
    private DbHelper dbHelper;
    private int counterForGetTable = 0;
    private FT311UARTInterface uartInterface;
    /**
     * Used only by the battery thread's SMB_EnterPosition calls. It is separate from the local
     * errorBuf used for the firmware read.
     */
    byte[] errorbuf = new byte[8];

    public HomeFragment() {
    }

    public HomeFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    private File file;
    private File file2;
    private String firmwareVersion;
    /**
     * Stops a second exit dialog from opening over the first. The No button and the dismiss
     * listener both reset it.
     */
    private boolean backDialogShow;
    /**
     * Stays null until onCreateOptionsMenu runs, so the icon and battery updates skip their work
     * until then.
     */
    private Menu menu;
    private Thread readBatteryVolThread;
    /**
     * Assigned in onAttach, which the lifecycle runs before onCreateView uses it.
     */
    private OnActionBarStatus mActionBar;

    public interface OnActionBarStatus {
        void onShowActionBar(boolean show);
    }

    private OnHomeButtonClickedListener mCallback;

    public interface OnHomeButtonClickedListener {
        void onHomeButtonClicked(int buttonId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Util.createFolderIfNotExist();
        Util.setFragmentTitle(getContext(), getString(R.string.home));
        setHasOptionsMenu(true);
        // Relies on onAttach having cast the activity; an activity that lacks the interface fails
        // there first.
        mActionBar.onShowActionBar(true);
        final View view = inflater.inflate(R.layout.fragment_home, container,
                false);

        FancyBackground.on(view)
                .set(R.drawable.background1, R.drawable.background2, R.drawable.background3)
                .inAnimation(R.anim.fade_in)
                .outAnimation(R.anim.fade_out)
                .interval(4500)
                .start();

        Util.initBottomUI(getActivity(), view);

        view.findViewById(R.id.frequency_tester_btn).setOnClickListener(this);
        view.findViewById(R.id.chip_btn).setOnClickListener(this);
        view.findViewById(R.id.programming_button).setOnClickListener(this);
        view.findViewById(R.id.tokens_button).setOnClickListener(this);
        view.findViewById(R.id.settings_button).setOnClickListener(this);
        view.findViewById(R.id.training_button).setOnClickListener(this);
        view.findViewById(R.id.scan_codes_btn).setOnClickListener(this);
        view.findViewById(R.id.unclokcing_btn).setOnClickListener(this);
        view.findViewById(R.id.daily_offer_btn).setOnClickListener(this);

        dbHelper = new DbHelper(getActivity());

        // When offline, the notification icon reflects only what DbHelper already holds, as set in
        // onCreateOptionsMenu.
        if (Util.isNetworkAvailable(getActivity())) {
            getNotification();
        }

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // The back key is always consumed. The exit dialog opens only when exactly one
                // back-stack entry remains; with more entries, pressing back does nothing here.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (getActivity().getSupportFragmentManager()
                            .getBackStackEntryCount() == 1) {
                        if (!backDialogShow) {
                            showExitDialog();
                            backDialogShow = true;
                        }
                    }
                    return true;
                }

                return false;

            }
        });


        // new String on this buffer always has 2080 chars, so substring(1, 4) cannot go out of
        // range. It takes the three chars at indexes 1, 2 and 3.
        char[] fmVersionBuf = new char[2080];
        final byte[] errorBuf = new byte[8];

        if (uartInterface != null) {
            int status = uartInterface.SMB_Process_Read_FM_VER(fmVersionBuf,
                    errorBuf);
            if (status == 0) {
                firmwareVersion = new String(fmVersionBuf);
                Util.savePreferences(getActivity(), "firmware_version",
                        firmwareVersion.substring(1, 4));
                // if firmware not updated
                if (firmwareVersion.substring(1, 4).equalsIgnoreCase("2.6")) {

                    // commitAllowingStateLoss lets the switch go through even if the activity has
                    // already saved its state.
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame,
                                    new UpdatesFragment(uartInterface))
                            .addToBackStack(null).commitAllowingStateLoss();
                }
            }
        }

        // The preference defaults to false, so no battery thread runs unless the flag was stored
        // as true.
        if(Util.getPreferences(getContext(), "smartbox_supports_bluetooth",false)) {
            readBatteryVolThread = new Thread(new ReadBatteryRunnable());
            readBatteryVolThread.start();
        }


        return view;
    }

    /**
     * Joins every usage log with "\r\n" only between entries, so three logs give two separators,
     * and writes the result to the error log.
     */
    private void readSbFile() {
        ArrayList<UsageLog> list = dbHelper.getAllUsageLogs();
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            UsageLog singleUsageLog = list.get(i);
            stringBuilder.append(singleUsageLog.toString());
            if (i < list.size() - 1) { // Add a newline character if it's not the last item
                stringBuilder.append("\r\n");
            }
        }

        String fileContents = stringBuilder.toString();

        Log.e(TAG, "readFile: content = " + fileContents);
    }

    private void showExitDialog() {
        AlertDialog.Builder backDialog = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);
        backDialog.setTitle(getString(R.string.app_name));
        backDialog.setMessage(getString(R.string.sure_to_exit_str));
        backDialog.setPositiveButton(getString(R.string.yes_all_caps_str),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Interrupts the battery thread before System.exit ends the whole process
                        // with status 1.
                        if (readBatteryVolThread != null) {
                            readBatteryVolThread.interrupt();
                        }
                        System.exit(1);
                    }
                });

        backDialog.setNegativeButton(getString(R.string.no_all_caps_str),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        backDialogShow = false;
                    }
                });

        backDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                backDialogShow = false;

            }
        });

        backDialog.show();
    }

    /**
     * Both icon methods change the menu item at index 1, so they depend on the item order in
     * R.menu.home.
     */
    private void noNewNotification() {
        if (menu != null && menu.size() > 0) {
            MenuItem item = menu.getItem(1);
            item.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.sound));
        }
    }

    private void newNotification() {
        if (menu != null && menu.size() > 0) {
            MenuItem item = menu.getItem(1);
            item.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.sound_active));
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated calls from adding the home items twice.
        menu.clear();
        inflater.inflate(R.menu.home, menu);
        this.menu = menu;
        if (dbHelper.getUnseenNotifications()) {
            newNotification();
        } else {
            noNewNotification();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Consumed with no action; the entry only displays the voltage written by the battery
            // thread.
            case R.id.battery_level:
                return true;
            case R.id.home_logout:
                ((MainActivity) getActivity()).displayViewForItem(R.id.logout_fragment);
                return true;
            case R.id.home_website:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/"));
                startActivity(browserIntent);
                return true;
            case R.id.home_notification:
                // Added to the back stack so that back returns to this screen; the action bar
                // title is changed only when an action bar exists.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame,
                                new NotificationFragment())
                        .addToBackStack(null).commit();
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
                    ((AppCompatActivity) getActivity()).getSupportActionBar()
                            .setTitle(getString(R.string.notification_center_str));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {

        // Passes the raw view id, so the activity decides which screen each button opens.
        mCallback.onHomeButtonClicked(v.getId());
    }

    @Override
    public void onAttach(Context context) {
        // Casting before super means a non-Activity context throws ClassCastException. Both
        // listener casts share one catch.
        Activity activity = (Activity) context;
        super.onAttach(context);
        try {
            mCallback = (OnHomeButtonClickedListener) activity;
            mActionBar = (OnActionBarStatus) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHomeButtonClickedListener");
        }
    }

    /**
     * The progress HUD is dismissed after the catch, so it closes whether or not parsing succeeds.
     */
    private void getNotification() {
        final KProgressHUD progressBar = Util.getProgressBar(getContext(),
                getString(R.string.please_wait_str));
        progressBar.show();
        RequestManager.getNotifications(getActivity(), new ResponseListener() {

            @Override
            public void onResponse(String response, int requestId,
                                   boolean isSuccess) {
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray array = obj.getJSONArray("notifications");
                    // Every field is read with a throwing getter, so a missing key stops the loop
                    // with a JSONException. Notifications inserted before it stay stored, and the
                    // icon update below is skipped.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        Notification notification = new Notification();
                        notification.setMessage(object.getString("note"));
                        notification
                                .setDate(object.getString("created_date"));
                        notification.setId(object.getInt("id"));
                        notification.setSeen(object.getString("seen"));
                        notification.setMessagePt(object.getString("note_pt"));
                        notification.setMessageEs(object.getString("note_es"));
                        notification.setMessageFr(object.getString("note_fr"));
                        notification.setMessageEm(object.getString("note_em"));
                        dbHelper.insertNotification(notification);
                    }

                    if (dbHelper.getUnseenNotifications()) {
                        newNotification();
                    } else {
                        noNewNotification();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressBar.dismiss();
            }
        });
    }

    @Override
    public void onPause() {
        // The battery thread is interrupted before the fragment pauses; onResume starts another.
        if(readBatteryVolThread!=null) {
            readBatteryVolThread.interrupt();
            readBatteryVolThread = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume, onCreateView has already started a thread, so the null check stops
        // a second one from starting.
        if (readBatteryVolThread == null && Util.getPreferences(getContext(), "smartbox_supports_bluetooth", false)) {
            readBatteryVolThread = new Thread(new ReadBatteryRunnable());
            readBatteryVolThread.start();
        }
    }

    private class ReadBatteryRunnable implements Runnable {
        @Override
        public void run() {
            // The loop stops when the fragment detaches or this thread's interrupt flag is seen here.
            while (isAdded() && !Thread.currentThread().isInterrupted()) {

                // When the interface is missing or entering position 0x02 fails, the loop retries
                // at once without the two-second sleep.
                if ((uartInterface != null && uartInterface.SMB_EnterPosition((byte) 0x02, errorbuf) != 0) || uartInterface == null)
                    continue;
                final float vol_battery = uartInterface.SMB_ReadBatteryVol();
                if (isAdded() && getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Shows the views with ids 703 and 704 again, which
                            // FrequencyTesterFragment hides.
                            if (menu != null && menu.size() > 0) {

                                    TextView cbv = getActivity().findViewById(703);
                                    TextView homteTitleTv = getActivity().findViewById(704);
                                    if(cbv!=null) {
                                        cbv.setVisibility(View.VISIBLE);
                                        homteTitleTv.setVisibility(View.VISIBLE);
                                    }

                                // Formats the float directly: 12.5f gives "  12.5 V".
                                String s = "  " + vol_battery + " V";
                                try {
                                    if (menu.findItem(R.id.battery_level) != null) {
                                        menu.findItem(R.id.battery_level).setTitle(s);
                                        menu.findItem(R.id.battery_level).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.battery));
                                    }
                                }catch (Exception e){
                                    // Any failure while updating the menu is logged to Crashlytics
                                    // and printed, and does not reach the UI thread.
                                    FirebaseCrashlytics.getInstance().log("menu.findItem(R.id.battery_level)");
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                // Waits two seconds between successful readings. An interrupt here ends the loop
                // through the restored flag.
                if(isAdded()) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        Log.d("thread", "sleepIEx");
                        Thread.currentThread().interrupt(); // the catch cleared the flag that ends the loop
                    }
                }

            }

        }
    }




}
