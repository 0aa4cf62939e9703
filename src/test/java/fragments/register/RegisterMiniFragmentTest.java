package fragments.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import fragments.UpdatesFragment;

import host.ApiServer;
import host.BoxSecret;
import host.ShadowSmartBoxUsbManager;
import host.SmartBoxDevice;

import java.util.function.BooleanSupplier;

import models.DbHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import utils.RequestManager;
import utils.Util;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class RegisterMiniFragmentTest {

    private final ApiServer api = new ApiServer();
    private SmartBoxDevice box;

    @After
    public void stop() {
        box.detach();
        api.stop();
    }

    @Test
    public void anExistingAccountAddsThisSmartBoxAndGoesToTheUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Util.savePreferences(context, "api_base_url", api.start());
        // the account, registered with its first SmartBox, 11111111
        Util.savePreferences(context, "serial_number_sb", "11111111");
        boolean[] registered = {false};
        RequestManager.register(context, "Ann", "Lee", "", "5550100", "ann@example.org", "ann", "Secret12", "2468", "US",
                "1 Main St", "", "Springfield", "IL", "62701", "1 Main St", "", "Springfield", "IL", "62701", "", "", "", "", "",
                "", "0", (r, c, s) -> RequestManager.registerComplete(context, (r2, c2, s2) -> registered[0] = true));
        waitFor(() -> registered[0]);

        box = new SmartBoxDevice().attachUsb(context); // the new one, 12345678, with empty user logs
        box.userLogs.put("android.sys", new byte[0]);
        box.userLogs.put("android2.sys", new byte[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.login_register_btn).isEnabled()); // after the login screen's server check
        activity.findViewById(R.id.login_register_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.existing_user_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.existing_user_btn).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RegisterMiniFragment);

        String[][] fields = {{"ann@example.org", "" + R.id.repair_email_et}, {"2468", "" + R.id.repair_pin_code_et},
                {"62701", "" + R.id.repair_zip_code_et}, {"11111111", "" + R.id.smartbox_code_et}};
        for (String[] field : fields) {
            ((TextView) activity.findViewById(Integer.parseInt(field[1]))).setText(field[0]);
        }
        activity.findViewById(R.id.repair_submit_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 2000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UpdatesFragment);
        String tabletUid = new DbHelper(activity).getValue("tablet_uid", "SELECT tablet_uid FROM smartbox_data;");
        assertEquals(BoxSecret.pairing(tabletUid, "12345678"), box.paired);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 500);
    }

    private static void waitFor(BooleanSupplier done, int times) throws InterruptedException {
        for (int i = 0; i < times && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
