/*
 * Robolectric tests of the first update, started from the registration's success dialog. One test
 * checks that the listed files reach the box's SD card, that the guide PDF is stored, that the
 * firmware version changes and that the first-time flag is cleared. The other test breaks the
 * server's base URL so the check fails and the start button shows again. It then restores the URL,
 * uses the reset menu item, and runs the update to completion.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.smartboxtesting.R;

import host.ShadowSmartBoxUsbManager;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import utils.Util;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class UpdatesFragmentTest {

    /**
     * The rule uses the default box, so requests get the box's normal replies.
     */
    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void theFirstUpdateDownloadsTheListedFilesOntoTheBox() throws Exception {
        run.start();
        // registerAndUpdate only returns once the progress label reads update_completed_str, or
        // fails its assert.
        run.registerAndUpdate();

        assertEquals(run.activity.getString(R.string.update_completed_str),
                ((TextView) run.activity.findViewById(R.id.update_progress_label)).getText().toString());
        // The box's SD card keys each path with the prefix "0:", so "g_code/HON_OBP.pro" is stored
        // as "0:g_code/HON_OBP.pro".
        for (String file : new String[]{"g_firmware/version.txt", "g_code/HON_OBP.pro", "g_sdata/HON_OBP.mdb", "g_disp/menu.dsp"}) {
            assertTrue(file, run.box.sdCard.containsKey("0:" + file));
        }
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Smartbox/training_pdf/SmartBox_Guide.pdf").exists());
        assertEquals("2.8", run.box.firmwareVersion); // the firmware image was applied
        // The default is true, so false means the update wrote the flag.
        assertFalse(Util.getPreferences(run.activity, "register_first_time", true));
    }

    @Test
    public void theUpdateStartsAgainAfterAFailedCheckAndRunsToTheEndAfterAMenuItem() throws Exception {
        run.start();
        // The same setting that registerAndUpdate sets is needed here, because these steps are run
        // by hand.
        Settings.Global.putInt(run.activity.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ((AlertDialog) run.register()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idle();
        // The working URL is kept so it can be restored after the failed check.
        String api = Util.getPreferences(run.activity, "api_base_url", "");
        Util.savePreferences(run.activity, "api_base_url", api + "gone/"); // the server answers the check with an error
        run.click(R.id.update_start);
        // The start button showing again marks the end of the failed attempt.
        assertTrue(StandIns.waitFor(() -> run.activity.findViewById(R.id.update_start).getVisibility() == View.VISIBLE));
        // The URL is restored before the reset and the second start, so only the first check
        // fails.
        Util.savePreferences(run.activity, "api_base_url", api);
        shadowOf(run.activity).clickMenuItem(R.id.action_reset_update); // a menu item, then the update as usual
        run.click(R.id.update_start);
        TextView progress = run.activity.findViewById(R.id.update_progress_label);
        assertTrue(StandIns.waitFor(() -> progress.getText().toString().equals(run.activity.getString(R.string.update_completed_str))));
    }
}
