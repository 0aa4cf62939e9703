/*
 * A Robolectric test of the existing-user path of registration. An account is first registered
 * through RequestManager with serial 11111111. A box with serial 12345678 is then attached, with
 * an empty usage log and one chip log line. The test fills the form with a wrong PIN, expects a
 * refusal that keeps the tablet's stored PIN, and then submits the right PIN. Finally it checks
 * that the update screen opens, that the box is paired to this tablet, and that the chip log and
 * the tables arrived.
 */
package fragments.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import fragments.StandIns;
import fragments.UpdatesFragment;

import host.BoxSecret;
import host.ShadowSmartBoxUsbManager;

import models.DbHelper;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import utils.RequestManager;
import utils.Util;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class RegisterMiniFragmentTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void anExistingAccountAddsThisSmartBoxAndGoesToTheUpdateOnceAMistypedPinIsCorrected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the server is started here; the box is attached later, after the account exists.
        run.startServer();
        // the account, registered with its first SmartBox, 11111111
        Util.savePreferences(context, "serial_number_sb", "11111111");
        boolean[] registered = {false};
        // registerComplete is only called from register's callback, and its own callback sets the
        // flag that the next line waits for.
        RequestManager.register(context, "Ann", "Lee", "", "5550100", "ann@example.org", "ann", "Secret12", "2468", "US",
                "1 Main St", "", "Springfield", "IL", "62701", "1 Main St", "", "Springfield", "IL", "62701", "", "", "", "", "",
                "", "0", (r, c, s) -> RequestManager.registerComplete(context, (r2, c2, s2) -> registered[0] = true));
        StandIns.waitFor(() -> registered[0]);
        // The row gives this tablet a stored PIN of 2468; the refusal must leave it unchanged.
        new DbHelper(context).execSQL("INSERT INTO smartbox_data (tablet_uid, pincode) VALUES ('TABLET1', '2468')"); // on this tablet

        run.box.attachUsb(context); // the new one, 12345678, with no usage log and a chip log
        // An empty android.sys gives the box no usage log to send.
        run.box.userLogs.put("android.sys", new byte[0]);
        // The chip log line for serial 12345678 is expected to end up in chip_logs with chip code
        // 4800CAFE.
        run.box.userLogs.put("android2.sys", "1-12345678-4800CAFE-4800CAFE-1-1736900000-1-0-0".getBytes(StandardCharsets.US_ASCII));
        MainActivity activity = run.launch();
        run.click(R.id.login_register_btn);
        StandIns.inDialog(R.id.existing_user_btn).performClick();
        // The existing-user button replaces the content with RegisterMiniFragment, and the form's
        // ids are looked up only after it is shown.
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RegisterMiniFragment);

        // Each pair holds a text and a view id as a string; the id is parsed back to an int in the
        // loop below.
        String[][] fields = {{"ann@example.org", "" + R.id.repair_email_et}, {"1357", "" + R.id.repair_pin_code_et},
                {"62701", "" + R.id.repair_zip_code_et}, {"11111111", "" + R.id.smartbox_code_et}};
        for (String[] field : fields) {
            ((TextView) activity.findViewById(Integer.parseInt(field[1]))).setText(field[0]);
        }
        run.click(R.id.repair_submit_btn); // refused: the tablet keeps its data, and the corrected PIN goes through
        // dialog returns null if no such message shows, so dismiss then fails the test.
        StandIns.dialog("No registration has this e-mail, ZIP code, PIN and SmartBox code.").dismiss();
        assertEquals("2468", new DbHelper(activity).getPinCode(activity));
        ((TextView) activity.findViewById(R.id.repair_pin_code_et)).setText("2468");
        run.click(R.id.repair_submit_btn);
        // The wait is for a showing AlertDialog, and its positive button then leads to the update
        // screen.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UpdatesFragment);
        String tabletUid = new DbHelper(activity).getValue("tablet_uid", "SELECT tablet_uid FROM smartbox_data;");
        // The box's pairing must equal BoxSecret.pairing of this tablet's uid and the new serial,
        // not the account's first one.
        assertEquals(BoxSecret.pairing(tabletUid, "12345678"), run.box.paired);
        assertEquals("4800CAFE", new DbHelper(activity).getValue("chip_code", "SELECT chip_code FROM chip_logs WHERE serial_no = '12345678';"));
        assertEquals(3, new DbHelper(activity).getMakeData().size()); // the tables came, though the mistyped PIN came first
    }
}
