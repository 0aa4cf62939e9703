/*
 * Tests the login screen's register and forgot PIN buttons, and the startup gate that picks the
 * screen shown after launch from the server's answers about the box. The StandIns rule holds the
 * box (serial number, firmware, attached or not) and the api. The api's reconfigure, disabled,
 * appVersion and stop settings shape those answers. The long test walks the firmware, old version
 * and disabled screens in turn. signedLikeTheApp sets what the package manager reads as the
 * download's signature, and assertInstalls checks the install intent. JUnit makes a new test
 * instance, and so a new StandIns, for each test.
 */
package fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.smartboxtesting.R;

import host.ShadowSmartBoxUsbManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import models.DbHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import utils.RequestManager;
import utils.Util;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class LoginFragmentTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void registerButtonReadsTheBoxSerialNumber() throws Exception {
        run.box.serialNumber = "20240001";
        run.start();
        run.click(R.id.login_register_btn);
        StandIns.waitFor(() -> !Util.getPreferences(run.activity, "serial_number_sb", "").isEmpty());
        // The stored serial keeps a trailing NUL character after the digits.
        assertEquals("20240001\0", Util.getPreferences(run.activity, "serial_number_sb", ""));
    }

    @Test
    public void registerButtonSendsAMiniBoxToItsOwnApp() throws Exception {
        run.box.serialNumber = "70240001";
        run.start();
        run.click(R.id.login_register_btn);
        // The toast text is compared exactly, and asserting waitFor's result fails the test on a
        // timeout.
        assertTrue(StandIns.waitFor(() -> "You need to install Smartbox Mini application!".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void theLoginScreenOpensWhenTheGateCannotBeReached() throws Exception {
        run.startServer();
        run.api.stop(); // the gate's request gets no connection
        run.box.attachUsb(RuntimeEnvironment.getApplication());
        run.launch();
        // Both buttons are enabled, so a failed gate request still leaves a usable login screen.
        assertTrue(run.activity.findViewById(R.id.login_login_btn).isEnabled());
        assertTrue(run.activity.findViewById(R.id.login_register_btn).isEnabled());
    }

    @Test
    public void forgotPinRestoresThePinOfTheAccount() throws Exception {
        run.start();
        run.registerAndUpdate();
        run.click(R.id.update_finish); // back to the login screen, which now offers Forgot PIN
        // The button may not exist until the login fragment's view is built, so the wait checks
        // for null first.
        StandIns.waitFor(() -> run.activity.findViewById(R.id.login_forgot_btn) != null);
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.login_forgot_btn).getVisibility());
        run.click(R.id.login_forgot_btn);
        assertNotNull(StandIns.dialog(run.activity.getString(R.string.pincode_changed_successfully_str)));
        // The PIN is restored into the local database; the next test passes the same value to
        // lockFirmware.
        assertEquals("2468", new DbHelper(run.activity).getPinCode(run.activity));
    }

    @Test
    public void theGateStoresTheBoxFlagsAndShowsTheLockScreenForALockedBox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        run.startServer();
        // The serial is stored with its trailing NUL, in the form that the first test shows.
        Util.savePreferences(context, "serial_number_sb", run.box.serialNumber + "\0"); // as the register button read it
        // A one-element array lets the lambda record the result, since captured locals must be
        // effectively final.
        boolean[] locked = new boolean[1];
        // as UpdatesFragment does after the third failed firmware update
        RequestManager.lockFirmware(context, Util.getPreferences(context, "serial_number_sb", ""), "2468", (response, code, success) -> locked[0] = success);
        // The lock must reach the server before launch, so the gate sees it.
        StandIns.waitFor(() -> locked[0]);
        run.box.attachUsb(context);
        run.launch();
        // Idling lets the gate's answer switch the fragment.
        StandIns.idle();

        // The three flags default to false, so reading true shows that the gate wrote each one.
        assertTrue(Util.getPreferences(context, "has_family_plan", false));
        assertTrue(Util.getPreferences(context, "smartbox_supports_bluetooth", false));
        assertTrue(Util.getPreferences(context, "lock_sb", false));
        assertTrue(run.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DisableSBFragment);
        assertTrue(((TextView) run.activity.findViewById(R.id.download_info_tv)).getText().toString().startsWith("This SmartBox is locked"));
        assertEquals(View.GONE, run.activity.findViewById(R.id.download_btn).getVisibility());
    }

    @Test
    public void theGateShowsTheStatesThatTheOperatorSetsAndTheirScreensFetchTheAppAndTheFirmware() throws Exception {
        String serial = run.box.serialNumber;
        // The bytes are read from the build output to compare with what the app downloads.
        byte[] app = Files.readAllBytes(Paths.get("target", "resources.ap_")); // the package that the stand-in serves
        run.start();
        ((AlertDialog) run.register()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // to the update screen
        StandIns.idle();
        // The download is expected at this path under the app's external files directory.
        File apk = new File(run.activity.getExternalFilesDir(null), "apk/SmartBox.apk");

        // The box is marked before the gate runs, so the gate opens the forced firmware screen.
        run.api.reconfigure.add(serial);
        run.click(R.id.update_finish); // to the login screen and its gate
        assertTrue(StandIns.waitFor(() -> run.shows(ForceUpdateFirmware.class)));
        run.box.detach(); // unplugged, the box can't take the firmware
        run.click(R.id.download_update_firmware_btn);
        // The failed attempt ends with status code 241 in the screen's text.
        assertTrue(StandIns.waitFor(() -> text(R.id.force_update_firmware_tv).endsWith("Status code: 241")));
        run.box.attachUsb(run.activity); // plugged in again
        // This is set before the firmware step, because that step returns to the gate, which must
        // then report the newer app.
        run.api.appVersion = "5.3.0";
        run.click(R.id.download_update_firmware_btn); // brings the firmware to the box, then back to the gate
        assertTrue(StandIns.waitFor(() -> run.shows(OldVersionFragment.class)));
        // The box now reports the firmware version that the app wrote to it.
        assertEquals("2.8", run.box.firmwareVersion);
        assertEquals("Version 5.3.0 of the app is available.", text(R.id.download_info_from_old_tv));
        // The signature is set before downloading, so the install check that follows the download
        // passes.
        signedLikeTheApp(apk, true);
        run.click(R.id.download_from_old_btn);
        // The postpone button becoming enabled marks the end of the download.
        assertTrue(StandIns.waitFor(() -> run.activity.findViewById(R.id.postpone_from_old_btn).isEnabled()));
        assertArrayEquals(app, Files.readAllBytes(apk.toPath()));
        assertInstalls(app);
        run.click(R.id.postpone_from_old_btn); // for 24 h: the gate lets the login screen stay
        assertTrue(StandIns.waitFor(() -> run.activity.findViewById(R.id.login_login_btn) != null && run.activity.findViewById(R.id.login_login_btn).isEnabled()));
        assertTrue(run.shows(LoginFragment.class));

        // The file is deleted, so the later downloads must write it anew and an old copy can't
        // satisfy their checks.
        apk.delete();
        run.api.disabled.put(serial, "This SmartBox is disabled: install the new app.");
        run.click(R.id.login_register_btn); // whose gate checks the box again
        assertTrue(StandIns.waitFor(() -> run.shows(DisableSBFragment.class)));
        assertEquals("This SmartBox is disabled: install the new app.", text(R.id.download_info_tv));
        run.api.reconfigure.add(serial); // and its firmware is to be re-configured: the disabled box's screen stays
        run.click(R.id.postpone_btn);
        ((AlertDialog) StandIns.dialog(run.activity.getString(R.string.after_wifi_off_click_ok_str))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StandIns.waitFor(() -> run.shows(DisableSBFragment.class) && run.activity.findViewById(R.id.postpone_btn).getVisibility() == View.GONE)); // once only
        signedLikeTheApp(apk, false); // the package as the stand-in serves it, unsigned, is not installed
        run.click(R.id.download_btn);
        // The download button is enabled again once the attempt has ended.
        assertTrue(StandIns.waitFor(() -> run.activity.findViewById(R.id.download_btn).isEnabled()));
        // No install intent was started for the unsigned package.
        assertNull(shadowOf(run.activity).getNextStartedActivity());
        signedLikeTheApp(apk, true);
        run.click(R.id.download_btn);
        assertTrue(StandIns.waitFor(() -> run.activity.findViewById(R.id.download_btn).isEnabled()));
        assertInstalls(app);
        run.api.stop(); // the download fails
        run.click(R.id.download_btn);
        // The failure shows as a dialog with the download error text.
        assertNotNull(StandIns.dialog(run.activity.getString(R.string.failed_downloading_files_str)));
    }

    /**
     * Whether the package manager reads the download as the app's package signed with the key of the app as
     * installed (the stand-in serves the package that aapt makes, which is unsigned).
     */
    private void signedLikeTheApp(File apk, boolean signed) {
        // Any fixed signature works here, as long as the installed app and the archive carry the
        // same one.
        Signature key = new Signature("5eed");
        ShadowPackageManager packageManager = shadowOf(run.activity.getPackageManager());
        // The installed package's info is edited in place, so the app's own signature check reads
        // this key.
        packageManager.getInternalMutablePackageInfo(run.activity.getPackageName()).signatures = new Signature[]{key};
        PackageInfo archive = new PackageInfo();
        archive.packageName = run.activity.getPackageName();
        archive.signatures = new Signature[]{key};
        // Null archive info makes the package manager fail to read the file as a package.
        packageManager.setPackageArchiveInfo(apk.getPath(), signed ? archive : null);
    }

    /** The app asked Android to install the package, which it reads through the app's FileProvider. */
    private void assertInstalls(byte[] app) throws Exception {
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // intents.
        Intent install = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // Reading through the content resolver shows that the intent's URI resolves to the
        // downloaded bytes.
        assertArrayEquals(app, run.activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    private String text(int id) {
        // The cast assumes the id belongs to a TextView on the current screen.
        return ((TextView) run.activity.findViewById(id)).getText().toString();
    }
}
