package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.example.smartboxtesting.R;

import host.ShadowSmartBoxUsbManager;

import models.DbHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
        assertEquals("20240001\0", Util.getPreferences(run.activity, "serial_number_sb", ""));
    }

    @Test
    public void forgotPinRestoresThePinOfTheAccount() throws Exception {
        run.start();
        run.registerAndUpdate();
        run.click(R.id.update_finish); // back to the login screen, which now offers Forgot PIN
        StandIns.waitFor(() -> run.activity.findViewById(R.id.login_forgot_btn) != null);
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.login_forgot_btn).getVisibility());
        run.click(R.id.login_forgot_btn);
        assertNotNull(StandIns.dialog(run.activity.getString(R.string.pincode_changed_successfully_str)));
        assertEquals("2468", new DbHelper(run.activity).getPinCode(run.activity));
    }

    @Test
    public void theGateStoresTheBoxFlagsAndShowsTheLockScreenForALockedBox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        run.startServer();
        Util.savePreferences(context, "serial_number_sb", run.box.serialNumber + "\0"); // as the register button read it
        boolean[] locked = new boolean[1];
        // as UpdatesFragment does after the third failed firmware update
        RequestManager.lockFirmware(context, Util.getPreferences(context, "serial_number_sb", ""), "2468", (response, code, success) -> locked[0] = success);
        StandIns.waitFor(() -> locked[0]);
        run.box.attachUsb(context);
        run.launch();
        StandIns.idle();

        assertTrue(Util.getPreferences(context, "has_family_plan", false));
        assertTrue(Util.getPreferences(context, "smartbox_supports_bluetooth", false));
        assertTrue(Util.getPreferences(context, "lock_sb", false));
        assertTrue(run.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DisableSBFragment);
        assertTrue(((TextView) run.activity.findViewById(R.id.download_info_tv)).getText().toString().startsWith("This SmartBox is locked"));
        assertEquals(View.GONE, run.activity.findViewById(R.id.download_btn).getVisibility());
    }
}
