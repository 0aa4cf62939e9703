package fragments;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import host.ApiServer;
import host.SmartBoxDevice;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import utils.BlutoothDriver;
import utils.FT311UARTInterface;
import utils.Util;

/**
 * Test rule: runs the app (MainActivity, whose first screen is LoginFragment) against the web-API stand-in
 * and the SmartBox stand-in, and stops all of it after the test. Test classes that attach the box over USB
 * declare @Config(shadows = ShadowSmartBoxUsbManager.class).
 */
public class StandIns extends ExternalResource {

    public final ApiServer api = new ApiServer();
    public final SmartBoxDevice box;
    public MainActivity activity;
    private ActivityController<MainActivity> controller;
    private boolean apiStarted;

    public StandIns() {
        this(new SmartBoxDevice());
    }

    public StandIns(SmartBoxDevice box) {
        this.box = box;
    }

    /** Starts the server, then the app with the box attached over USB. */
    public MainActivity start() throws Exception {
        startServer();
        box.attachUsb(RuntimeEnvironment.getApplication());
        return launch();
    }

    public void startServer() throws Exception {
        Util.savePreferences(RuntimeEnvironment.getApplication(), "api_base_url", api.start());
        apiStarted = true;
    }

    /** Starts the app; answers once the login screen's gate (disableSB) has answered. */
    public MainActivity launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.login_login_btn) == null || activity.findViewById(R.id.login_login_btn).isEnabled());
        return activity;
    }

    /** Starts the app with the box on USB, registers, runs the first update and logs in: Home shows. */
    public void home() throws Exception {
        start();
        registerAndUpdate();
        click(R.id.update_finish);
        logIn();
    }

    /** Logs in with the PIN on the login screen, whose gate checks the pairing and the updates; answers once Home shows. */
    public void logIn() throws InterruptedException {
        waitFor(() -> activity.findViewById(R.id.login_login_btn) != null && activity.findViewById(R.id.login_login_btn).isEnabled());
        ((EditText) activity.findViewById(R.id.login_pincode_textfield)).setText("2468");
        click(R.id.login_login_btn);
        assertTrue("on Home", waitFor(() -> shows(HomeFragment.class) && !homeLoading()));
    }

    /** Whether the screen's content is of that class. */
    public boolean shows(Class<?> screen) {
        return screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /** Home shows, and its notifications have not answered yet: their progress dialog, the latest, still shows. */
    private boolean homeLoading() {
        return shows(HomeFragment.class) && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Clicks the view, once Home, if it shows, has its notifications, as a user is slower than their answer. */
    public void click(int id) throws InterruptedException {
        waitFor(() -> !homeLoading());
        activity.findViewById(id).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds or 60 s have passed; answers the condition. Ion's event loop
     * now and then misses the wake-up of a download's connection and sleeps until the request's 30 s timeout,
     * which Robolectric's still clock never fires, so that download starts 30 s late and an update takes about 36 s.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        return condition.getAsBoolean();
    }

    /** The view of the screen's content that shows the text, once it is there. */
    public View shown(String text) throws InterruptedException {
        View[] view = new View[1];
        assertTrue("not shown: " + text, waitFor(() -> (view[0] = find(activity.findViewById(R.id.content_frame), text)) != null));
        return view[0];
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog on screen whose message is the text, once one shows (or null). */
    public static Dialog dialog(String message) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView text = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
                if (text != null && text.getText().toString().equals(message)) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The view with the id in a dialog on screen, once one shows it (or null). */
    public static View inDialog(int id) throws InterruptedException {
        View[] found = new View[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(id) != null) {
                    found[0] = dialog.findViewById(id);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Registers a new user from the login screen through the wizard of a locksmith's box without the card page; answers the success dialog (or null). */
    public Dialog register() throws InterruptedException {
        return register(true, false);
    }

    /** The same through the wizard of a locksmith's box or a customer's (with the coverage pages), with the card page or without. */
    public Dialog register(boolean locksmith, boolean card) throws InterruptedException {
        click(R.id.login_register_btn);
        inDialog(R.id.new_user_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.register_content) != null);

        click(R.id.register_country_btn);
        ((ListView) inDialog(R.id.programming_custom_dialog_lv)).performItemClick(null, 0, 0);
        click(R.id.register_nav_next_tv); // the network and USB page answers itself
        click(R.id.register_nav_next_tv);
        fill(new int[]{R.id.register_user_info_name, R.id.register_user_info_last_name, R.id.register_user_info_company,
                R.id.register_user_info_username, R.id.register_user_info_email, R.id.register_user_info_email_confirm,
                R.id.register_user_info_phone, R.id.register_user_info_web_password,
                R.id.register_user_info_web_password_confirm, R.id.register_user_info_pin_code},
                "Ann", "Lee", "", "ann", "ann@example.org", "ann@example.org", "5550100", "Secret12", "Secret12", "2468");
        click(R.id.register_nav_next_tv);
        int[] addresses = {R.id.register_user_shipping_address, R.id.register_user_shipping_city, R.id.register_user_shipping_zip_code,
                R.id.register_user_billing_address, R.id.register_user_billing_city, R.id.register_user_billing_zip_code};
        fill(card ? addresses : Arrays.copyOf(addresses, 3), "1 Main St", "Springfield", "62701", "1 Main St", "Springfield", "62701");
        click(R.id.register_nav_next_tv);
        if (card) {
            fill(new int[]{R.id.register_payment_card_holder, R.id.register_payment_card_nr, R.id.register_payment_card_cvv},
                    "Ann Lee", "4111111111111111", "123");
            click(R.id.register_nav_next_tv);
        }
        if (!locksmith) {
            click(R.id.register_coverage_activate);
            click(R.id.register_nav_next_tv);
        }
        ((CheckBox) activity.findViewById(R.id.register_review_confirm_chk)).setChecked(true);
        click(R.id.register_nav_next_tv);
        ((CheckBox) activity.findViewById(R.id.register_user_agreement_chk)).setChecked(true);
        if (!locksmith) {
            click(R.id.register_nav_next_tv);
            ((CheckBox) activity.findViewById(R.id.register_coverage_agreement_chk)).setChecked(true);
        }
        click(R.id.register_nav_next_tv); // submits
        return dialog(activity.getString(R.string.write_imei_succeed));
    }

    /** Types the texts into the fields, then leaves the page's last field, which checks and saves the page. */
    private void fill(int[] fields, String... texts) {
        for (int i = 0; i < fields.length; i++) {
            EditText field = activity.findViewById(fields[i]);
            field.requestFocus();
            field.setText(texts[i]);
        }
        activity.findViewById(fields[0]).requestFocus();
        idle();
        for (int field : fields) {
            assertNull("no error on a field that holds a valid value", ((EditText) activity.findViewById(field)).getError());
        }
    }

    /** Registers, then runs the first update from the screen that the registration's success dialog opens, until it has completed. */
    public void registerAndUpdate() throws InterruptedException {
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 1); // as the update screen asks
        ((AlertDialog) register()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(R.id.update_start);
        TextView progress = activity.findViewById(R.id.update_progress_label);
        assertTrue("update completed", waitFor(() -> progress.getText().toString().equals(activity.getString(R.string.update_completed_str))));
    }

    @Override
    protected void after() {
        if (controller != null) {
            controller.pause().stop().destroy(); // ends the box readers of Home and the frequency tester
        }
        BlutoothDriver.mReadEnable = false;
        FT311UARTInterface.bt_interface = null;
        FT311UARTInterface.interface_mode = 0;
        box.detach();
        if (apiStarted) {
            api.stop();
        }
    }
}
