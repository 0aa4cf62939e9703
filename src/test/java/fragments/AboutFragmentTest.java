/*
 * Tests the About screen opened from Home. It checks the distributor fields filled from the
 * account, and that the automatic play switch stays off when the screen is reopened. It also
 * checks that leaving the screen before its requests answer returns cleanly to Home. progressShows
 * scans Robolectric's shown dialogs for one still showing the please-wait text, so the test can
 * wait until both Home's and About's loading dialogs have closed.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.example.smartboxtesting.R;

import host.ShadowSmartBoxUsbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class AboutFragmentTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void showsTheDistributorOfTheAccountKeepsAutomaticPlayOffAndMayBeLeftBeforeItsAnswers() throws Exception {
        run.home();
        run.click(R.id.settings_button);
        TextView distributor = run.activity.findViewById(R.id.distributor_tv);
        // The distributor arrives after a request, so the wait is on non-empty text rather than a
        // fixed delay.
        StandIns.waitFor(() -> distributor.getText().length() > 0);
        assertEquals("SmartBox Direct", distributor.getText().toString());
        assertEquals("+1 555 0100", ((TextView) run.activity.findViewById(R.id.distributor_contact_tv)).getText().toString());
        ((Switch) run.activity.findViewById(R.id.automatic_play_switch)).setChecked(false);
        run.activity.onBackPressed();
        StandIns.waitFor(() -> !progressShows()); // Home's notifications

        // Clicking directly and running only the pending transactions opens About without waiting,
        // so the back press comes while its requests are still open.
        run.activity.findViewById(R.id.settings_button).performClick();
        run.activity.getSupportFragmentManager().executePendingTransactions(); // About asks for its distributor
        assertFalse(((Switch) run.activity.findViewById(R.id.automatic_play_switch)).isChecked());
        run.activity.onBackPressed(); // left before the answers of its firmware read and distributor
        // waitFor returns whether the condition held, so asserting its result fails the test if a
        // dialog stays open.
        assertTrue(StandIns.waitFor(() -> !progressShows()));
        assertTrue(run.shows(HomeFragment.class));
    }

    /** Whether a progress dialog (of Home's notifications or About's distributor) shows. */
    private boolean progressShows() {
        String label = run.activity.getString(R.string.please_wait_str);
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> {
            ArrayList<View> labels = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case.
            dialog.getWindow().getDecorView().findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
            // isShowing is needed because the shadow's list also keeps dialogs that were
            // dismissed.
            return dialog.isShowing() && !labels.isEmpty();
        });
    }
}
