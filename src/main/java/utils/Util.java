package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.example.smartboxtesting.R;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import adapters.TerminalAdapter;
import data.Terminal;
import evlevo.fancybg.FancyBackground;
import models.DbHelper;

/**
 * Static helpers of the whole app: preferences (one store, the default shared preferences), dialogs,
 * screen helpers, files and downloads under Smartbox/, time and hex conversions.
 */
public class Util {

    private static final String SHOULD_UPDATE = "should_update";
    private static final String UPDATE_DAY = "update_day";
    private static final String UPDATE_DAY_LEFT = "update_day_left";
    private static final String UNLIMITED_DAILY = "unlimited_daily";
    private static final String UNLIMITED_DAILY_COUNTER = "unlimited_daily_counter";

    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);

    /** The folders under Smartbox/ that the SD-card upload and the training screen read. */
    private static final String[] SMARTBOX_FOLDERS = {"g_firmware", "g_disp", "g_code", "g_sdata", "pcf79xx_file", "training_pdf"};

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The application, kept from the first context seen, for the helpers that take none. */
    private static Context appContext;

    /** Downloads of downloadDynamic still running, downloads of download running, and a download done while those ran. */
    private static int dynamicPending, downloadsRunning;
    private static UpdateListener downloadDone;
    private static boolean dynamicFailed;

    // ---- Preferences ----

    private static SharedPreferences preferences(Context context) {
        if (context == null) {
            return null;
        }
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getPreferences(Context context, String key, String defaultValue) {
        SharedPreferences preferences = preferences(context);
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public static boolean getPreferences(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = preferences(context);
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public static int getPreferences(Context context, String key, int defaultValue) {
        SharedPreferences preferences = preferences(context);
        return preferences == null ? defaultValue : preferences.getInt(key, defaultValue);
    }

    public static long getPreferences(Context context, String key, long defaultValue) {
        SharedPreferences preferences = preferences(context);
        return preferences == null ? defaultValue : preferences.getLong(key, defaultValue);
    }

    public static boolean getPreferences(Context context, String key) {
        return getPreferences(context, key, false);
    }

    public static void savePreferences(Context context, String key, String value) {
        if (context != null) {
            preferences(context).edit().putString(key, value).apply();
        }
    }

    public static void savePreferences(Context context, String key, boolean value) {
        if (context != null) {
            preferences(context).edit().putBoolean(key, value).apply();
        }
    }

    public static void savePreferences(Context context, String key, int value) {
        if (context != null) {
            preferences(context).edit().putInt(key, value).apply();
        }
    }

    public static void savePreferences(Context context, String key, long value) {
        if (context != null) {
            preferences(context).edit().putLong(key, value).apply();
        }
    }

    public static void removePreference(Context context, String key) {
        if (context != null) {
            preferences(context).edit().remove(key).apply();
        }
    }

    public static void saveCounterToPreferences(Context context, String key, int value) {
        savePreferences(context, key, value);
    }

    // ---- The update cycle ----

    /** Whether an update is due. */
    public static boolean getUpdatePreferences(Context context, boolean defaultValue) {
        return getPreferences(context, SHOULD_UPDATE, defaultValue);
    }

    public static void saveUpdatePreferences(Context context, boolean shouldUpdate) {
        savePreferences(context, SHOULD_UPDATE, shouldUpdate);
    }

    /** The day of the next mandatory update (epoch milliseconds), 0 when none is set. */
    public static long getUpdateDayPreferences(Context context) {
        return getPreferences(context, UPDATE_DAY, 0L);
    }

    public static void saveUpdateDayPreference(Context context, long dayMillis) {
        savePreferences(context, UPDATE_DAY, dayMillis);
    }

    public static long getUpdateDayLeft(Context context) {
        return getPreferences(context, UPDATE_DAY_LEFT, 0L);
    }

    public static void saveUpdateDayLeftPreferences(Context context, long daysLeft) {
        savePreferences(context, UPDATE_DAY_LEFT, daysLeft);
    }

    /** The date (MM/dd/yyyy) of the last completed update. */
    public static String getLastUpdate(Context context) {
        return getPreferences(context, "last_date_update", "");
    }

    /** Calendar days from one date to another: 0 on the same day, negative once the day has passed. */
    public static long daysBetween(Date from, Date to) {
        return Math.round((startOfDay(to) - startOfDay(from)) / (double) DAY_MS);
    }

    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** All uses of the SmartBox recorded on this tablet. */
    public static int getLifeTimeUses(Context context) {
        String uses = new DbHelper(context).getValue("uses", "SELECT SUM(use_times) AS uses FROM usage_logs;");
        return uses == null ? 0 : Integer.parseInt(uses);
    }

    /** The uses of this update cycle: those the next update has not sent yet. */
    public static int CycleUsesUpdateDayLeft() {
        return appContext == null ? 0 : Integer.parseInt(new DbHelper(appContext).getBottomBarData()[0]);
    }

    // ---- The daily unlimited offer (Unix seconds) ----

    public static long getStartTimeStampForDailyOffer() {
        return getTimeStamp();
    }

    /** 24 hours after the start. */
    public static long getEndTimeStampForDailyOffer() {
        return getTimeStamp() + TimeUnit.DAYS.toSeconds(1);
    }

    public static boolean getUnlimitedDailyPreferences(Context context, boolean defaultValue) {
        return getPreferences(context, UNLIMITED_DAILY, defaultValue);
    }

    public static void saveUnlimitedDailyPreferences(Context context, boolean active) {
        savePreferences(context, UNLIMITED_DAILY, active);
    }

    /** The minutes left of the daily unlimited offer. */
    public static void saveUnlimitedDailyCounter(Context context, long minutes) {
        savePreferences(context, UNLIMITED_DAILY_COUNTER, minutes);
    }

    // ---- Time, JSON and hex ----

    /** Unix time in seconds. */
    public static long getTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** Whether the text is a JSON object. */
    public static boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String byteToHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /** Two hex characters a byte, upper or lower case. */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String byteArrayToString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(byteToHex(b));
        }
        return hex.toString();
    }

    /** Whether an unlock answer has the length of 16 bytes in hex. */
    public static boolean checkNumberOfCharacters(String answer) {
        return answer.length() == 32;
    }

    // ---- Device state ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Whether a USB accessory (the SmartBox's FT311 bridge) is attached. */
    public static boolean isUSBConnected(Context context) {
        UsbAccessory[] accessories = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getAccessoryList();
        return accessories != null && accessories.length > 0;
    }

    // ---- Files ----

    private static File smartboxFolder(String folder) {
        return new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + folder);
    }

    public static void createFolderIfNotExist() {
        for (String folder : SMARTBOX_FOLDERS) {
            smartboxFolder(folder).mkdirs();
        }
    }

    public static void deleteCache(Context context) {
        FileUtils.deleteQuietly(context.getCacheDir());
    }

    /**
     * Downloads a file of the update into Smartbox/: FIRMWARE and VERSION into g_firmware (as fileName,
     * and fileName.txt), PRO into g_code, MDB into g_sdata, PDF into training_pdf. It returns at once;
     * the listener then gets progress and onDownloadComplete or onDownloadFail, the completion only once
     * the downloadDynamic files still running have arrived.
     */
    public static void download(Context context, String url, String immoName, String fileName,
                                Constant.DownloadType type, final UpdateListener listener) {
        File file;
        switch (type) {
            case VERSION:
                file = new File(smartboxFolder("g_firmware"), fileName + ".txt");
                break;
            case PRO:
                file = new File(smartboxFolder("g_code"), fileName);
                break;
            case MDB:
                file = new File(smartboxFolder("g_sdata"), fileName);
                break;
            case PDF:
                file = new File(smartboxFolder("training_pdf"), fileName);
                break;
            default:
                file = new File(smartboxFolder("g_firmware"), fileName);
                break;
        }
        synchronized (Util.class) {
            downloadsRunning++;
        }
        fetch(context, url, immoName.isEmpty() ? fileName : immoName, file, listener, new FutureCallback<Boolean>() {
            @Override
            public void onCompleted(Exception e, Boolean ok) {
                synchronized (Util.class) {
                    downloadsRunning--;
                    if (ok && dynamicPending > 0) {
                        downloadDone = listener;
                        return;
                    }
                }
                if (ok) {
                    listener.onDownloadComplete();
                } else {
                    listener.onDownloadFail();
                }
            }
        });
    }

    /**
     * Downloads a file into Smartbox/folder/name.ext. When the last of these has arrived, the listener
     * gets the completion that download() held back, or onDownloadComplete if no download() runs;
     * a failure gives onDownloadFail.
     */
    public static void downloadDynamic(Context context, String url, String immoName, String name, String ext,
                                       String folder, final UpdateListener listener) {
        File file = new File(smartboxFolder(folder), name + (ext.startsWith(".") ? ext : "." + ext));
        synchronized (Util.class) {
            dynamicPending++;
        }
        fetch(context, url, name, file, listener, new FutureCallback<Boolean>() {
            @Override
            public void onCompleted(Exception e, Boolean ok) {
                UpdateListener done = null;
                synchronized (Util.class) {
                    dynamicPending--;
                    dynamicFailed |= !ok;
                    if (dynamicPending == 0) {
                        if (!dynamicFailed) {
                            done = downloadDone != null ? downloadDone : downloadsRunning == 0 ? listener : null;
                        }
                        downloadDone = null;
                        dynamicFailed = false;
                    }
                }
                if (!ok) {
                    listener.onDownloadFail();
                } else if (done != null) {
                    done.onDownloadComplete();
                }
            }
        });
    }

    /** Gets url into file with Ion, telling the listener the percentage; the callback gets whether it worked. */
    private static void fetch(Context context, String url, final String label, final File file,
                              final UpdateListener listener, final FutureCallback<Boolean> callback) {
        file.getParentFile().mkdirs();
        final int[] percent = {-1};
        Ion.with(context)
                .load(url)
                .noCache()
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        int now = total > 0 ? (int) (100 * downloaded / total) : 0;
                        if (now != percent[0]) {
                            percent[0] = now;
                            listener.onDownloadProgress(label + " " + now + "%");
                        }
                    }
                })
                .write(file)
                .withResponse()
                .setCallback(new FutureCallback<Response<File>>() {
                    @Override
                    public void onCompleted(Exception e, Response<File> result) {
                        boolean ok = e == null && result.getException() == null
                                && result.getHeaders().code() / 100 == 2;
                        if (!ok) {
                            file.delete();
                        }
                        callback.onCompleted(e, ok);
                    }
                });
    }

    // ---- Dialogs and screens ----

    /** The progress dialog with its label; the caller shows it. */
    public static KProgressHUD getProgressBar(Context context, String label) {
        return KProgressHUD.create(context).setLabel(label);
    }

    /** Dismisses the progress dialog, if any, and shows the message; from any thread. */
    public static void showMessage(final Activity activity, final String message, KProgressHUD progressHUD) {
        if (progressHUD != null) {
            progressHUD.dismiss();
        }
        if (activity != null) {
            showDialog(activity, message);
        }
    }

    /** An alert with the message and OK, shown on the UI thread. */
    public static void showDialog(final Context context, final String message) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (context == null || context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /** Tells the user about the target view: a dialog with the title and text. */
    public static void showTutorialView(Activity activity, String title, String text, View target) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void setFragmentTitle(Context context, String title) {
        if (context instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    public static void showBackgroundAnimation(View view) {
        FancyBackground.on(view)
                .set(R.drawable.background1, R.drawable.background2, R.drawable.background3)
                .inAnimation(R.anim.fade_in)
                .outAnimation(R.anim.fade_out)
                .interval(4500)
                .start();
    }

    /** Wires the bottom bar (layout bottom_bar) in the view: its buttons and the user's name and uses. */
    public static void initBottomUI(Activity activity, View view) {
        BottomClickListener listener = new BottomClickListener(activity);
        for (int id : new int[]{R.id.home_fragment, R.id.about_fragment, R.id.advanced_fragment, R.id.logout_fragment}) {
            View button = view.findViewById(id);
            if (button != null) {
                button.setOnClickListener(listener);
            }
        }
        TextView info = view.findViewById(R.id.bottom_bar_info_tv);
        if (info != null) {
            String[] data = new DbHelper(activity).getBottomBarData();
            info.setText(data[1] + " " + data[2] + " - " + data[0]);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Shows the action bar's overflow button also on devices with a menu key. */
    public static void forceShowActionBarOverflowMenu(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Recursive function to change font size in textviews
     * Checks if view is a viewgroup and calls itself again
     * Does the same with a simple textview in the ends and increases by 2px
     */
    public static void changeFontSize(Context context, View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    changeFontSize(context, vg.getChildAt(i));
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) v).getTextSize()+2);
            }
        } catch (Exception e) {
        }
    }

    /** Appends a line to the update terminal on the UI thread (flag: every caller passes true). */
    public static void writeTerminal(Activity activity, final String line, boolean flag,
                                     final ArrayList<Terminal> terminal, final TerminalAdapter adapter) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                terminal.add(new Terminal(line));
                adapter.notifyDataSetChanged();
            }
        });
    }
}
