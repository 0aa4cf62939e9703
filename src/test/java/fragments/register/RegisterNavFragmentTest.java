/*
 * Robolectric tests of the registration wizard. A new user registers through the wizard, after
 * which the box answers the IMEI check for this tablet, the PIN is stored and the tables fill. A
 * mismatched password confirmation makes the submit show a dialog listing pages one to six. A
 * customer whose serial is in the server's customer and payment lists goes through the card and
 * coverage pages. That test then checks that the card number and CVV are in no preference and that
 * the review page masks the number.
 */
package fragments.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import fragments.StandIns;

import host.ShadowSmartBoxUsbManager;

import java.util.Map;

import models.DbHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class RegisterNavFragmentTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void aNewUserRegistersThroughTheWizardPairsTheBoxAndTheTablesFill() throws Exception {
        MainActivity activity = run.start();
        // register returns the success dialog or null, so a non-null value means the submit was
        // accepted.
        assertNotNull(run.register());
        DbHelper db = new DbHelper(activity);
        String tabletUid = db.getValue("tablet_uid", "SELECT tablet_uid FROM smartbox_data;");
        assertEquals("2468", db.getPinCode(activity));
        // A status of 0 from SMB_Process_CheckIMEI, given the stored tablet uid and an 8-byte
        // buffer, means the pairing holds.
        assertEquals(0, activity.getUartInterface().SMB_Process_CheckIMEI(tabletUid, new byte[8])); // the box knows this tablet
        assertEquals(3, db.getMakeData().size());
        assertEquals("Catalyst efficiency below threshold.", db.getDashboardCodes("P0420")); // before any update
    }

    @Test
    public void aPasswordWhoseConfirmationDiffersLeavesTheUserInformationPageUnanswered() throws Exception {
        MainActivity activity = run.start();
        run.click(R.id.login_register_btn);
        StandIns.inDialog(R.id.new_user_btn).performClick();
        StandIns.waitFor(() -> activity.findViewById(R.id.register_content) != null);
        // The page3 tab jumps straight to the user information page, so the earlier pages stay
        // unfilled.
        run.click(R.id.page3);
        int[] fields = {R.id.register_user_info_name, R.id.register_user_info_last_name, R.id.register_user_info_username,
                R.id.register_user_info_email, R.id.register_user_info_email_confirm, R.id.register_user_info_phone,
                R.id.register_user_info_web_password, R.id.register_user_info_web_password_confirm, R.id.register_user_info_pin_code};
        // The confirmation "Secret21" differs from the password "Secret12", so this page cannot
        // pass its check.
        String[] texts = {"Ann", "Lee", "ann", "ann@example.org", "ann@example.org", "5550100", "Secret12", "Secret21", "2468"};
        for (int i = 0; i < fields.length; i++) {
            EditText field = activity.findViewById(fields[i]);
            field.requestFocus();
            field.setText(texts[i]);
        }
        // Moving focus back to the first field makes the last field lose focus, which triggers the
        // page's check.
        activity.findViewById(fields[0]).requestFocus();
        run.click(R.id.page6); // the last page, whose Next submits
        run.click(R.id.register_nav_next_tv);
        // The expected message is please_complete_forms_str, then "(1,2,3,4,5,6)", then
        // before_proceeding_str. Here pages 1 to 6 are all listed, including the user information
        // page.
        assertNotNull(StandIns.dialog(activity.getString(R.string.please_complete_forms_str) + "(1,2,3,4,5,6)"
                + activity.getString(R.string.before_proceeding_str)));
    }

    @Test
    public void aCustomerOfADistributorThatTakesCardsRegistersWithCardAndCoverageAndTheBoxPairs() throws Exception {
        // With the serial in both the customers and payment lists, the server tells the wizard to
        // show the coverage pages and the card page.
        run.api.customers.add(run.box.serialNumber);
        run.api.payment.add(run.box.serialNumber);
        MainActivity activity = run.start();
        // register(false, true) follows that wizard, with card and coverage.
        assertNotNull(run.register(false, true));
        String tabletUid = new DbHelper(activity).getValue("tablet_uid", "SELECT tablet_uid FROM smartbox_data;");
        assertEquals(0, activity.getUartInterface().SMB_Process_CheckIMEI(tabletUid, new byte[8]));
        // the card's number and CVV are in no preference, and the review page shows the number's last four digits
        Map<String, ?> preferences = PreferenceManager.getDefaultSharedPreferences(activity).getAll();
        assertFalse(preferences.containsValue("4111111111111111") || preferences.containsValue("123"));
        // The page7 tab opens the review page, whose payment text is read next.
        run.click(R.id.page7);
        String review = ((TextView) activity.findViewById(R.id.register_review_payment_info)).getText().toString();
        assertTrue(review, review.contains("**** 1111") && !review.contains("4111111111111111") && !review.contains("123"));
    }
}
