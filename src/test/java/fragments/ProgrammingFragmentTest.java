/*
 * Robolectric tests that drive MainActivity from Home through key programming, on-board
 * programming, the trouble-code scan and unlocking against a simulated SmartBox attached over USB.
 * They check on-screen texts, alert messages that end in a status number, and rows that the app
 * writes to usage_logs. Each test starts on Home through startOnHome, which uses the StandIns
 * rule. The rule's box can be made to return no reply to step-value requests through the silent
 * flag. The helpers choose, addAKey and again click through the make, model and year grid and the
 * key-type dialog, and message waits for an alert with a given status.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.ChangeLanguageActivity;
import com.tsp.smartbox.MainActivity;

import host.ShadowSmartBoxUsbManager;
import host.SmartBoxDevice;
import models.DbHelper;
import utils.FT311UARTInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The USB manager shadow is what lets StandIns attach the simulated box to the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class ProgrammingFragmentTest {

    /**
     * The same VIN is read by the box in most tests and typed by hand in the first test; the
     * usage_logs check at the end of that test compares against it.
     */
    private static final String VIN = "4T1B11HK5JU000001";
    /** The box gives no answer to step values. */
    private volatile boolean silent;

    /**
     * The rule's stored box is this subclass, so every request the app sends passes through sent
     * below.
     */
    @Rule
    public final StandIns run = new StandIns(new SmartBoxDevice() {
        @Override
        protected byte[] sent(byte[] request, byte[] reply) {
            // sent returns the reply the box would give, or an empty array in one case: silent is
            // set and the request's byte at index 4 equals CMD_STEP_VALUE. Because &&
            // short-circuits, request[4] is only read while silent is set. All other requests are
            // still answered.
            return silent && request[4] == FT311UARTInterface.CMD_STEP_VALUE ? new byte[0] : reply;
        }
    });
    private MainActivity activity;
    private DbHelper db;

    /** Registered, updated (the tables, the programs on the box) and logged in: Home. */
    @Before
    public void startOnHome() throws Exception {
        // The VIN must be set before home() so that the box reports it from the first screen on.
        run.box.vin = VIN;
        run.home();
        activity = run.activity;
        // The helper is opened on the activity of Home and used for the database checks in every
        // test.
        db = new DbHelper(activity);
    }

    @Test
    public void programsAKeyForTheChosenCarThroughTheStepsOnTheBox() throws Exception {
        // With an empty VIN the procedure stops on the enter_vin prompt, and the test types VIN
        // into the fragment's pinRead field.
        run.box.vin = ""; // the box read none: the user types it
        chooseTheCamry();
        run.shown("All working keys must be present.");
        run.shown("DIST. SKU: D1-TOY4B");
        addAKey();
        run.shown(activity.getString(R.string.enter_vin));
        ((ProgrammingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).pinRead.setText(VIN);
        // The continue button is only looked up once the prompt is shown, so the typed VIN is in
        // place before it is clicked.
        run.shown(activity.getString(R.string.continue_str)).performClick();
        run.shown("Put the new key in the SmartBox and press NEXT.");
        run.shown("NEXT").performClick();
        run.shown("Turn the ignition ON with a working key, then press NEXT.");
        run.shown("NEXT").performClick();
        run.shown(activity.getString(R.string.success_all_caps_str));
        // getValue returns the vin column of the one successful row for this car, immobilizer and
        // type, so the typed VIN must have reached the log.
        assertEquals(VIN, db.getValue("vin", "SELECT vin FROM usage_logs WHERE success = 1 AND car_id = 1001 AND immo_id = 201 AND type_id = 1"));
    }

    @Test
    public void anOnBoardProgrammingCarGoesToItsInstructions() throws Exception {
        // The Civic takes a different path from the Camry: after the key type it opens
        // OnBoardProgrammingInstructionFragment instead of the box steps.
        run.click(R.id.programming_button);
        choose("Honda");
        choose("Civic");
        choose("2016");
        addAKey();
        run.shown("Sit in the car and close all the doors.");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OnBoardProgrammingInstructionFragment);
        // The procedure is recorded as started under car id 1002 as soon as the instructions show,
        // before any step is done.
        assertNotNull(db.getProcedureStarted(1002));
        run.shown("NEXT").performClick();
        run.shown("Turn the ignition ON and OFF three times.");
        run.shown("NEXT").performClick();
        run.shown("Press any button of the new remote.");
        run.shown("DONE").performClick();
        // The no button of the dialog that follows DONE is clicked first; only then is the success
        // dialog looked for.
        StandIns.inDialog(R.id.no_btn).performClick(); // no review
        assertNotNull(StandIns.dialog(activity.getString(R.string.programming_successful_please_unplug_obp_str)));
        // The telemetry is read from firebase_database.json in the app's files directory.
        String telemetry = new String(Files.readAllBytes(new File(activity.getFilesDir(), "firebase_database.json").toPath()), StandardCharsets.UTF_8);
        // The file content doubles as the failure message, so a failed check shows what was
        // written.
        assertTrue(telemetry, telemetry.contains("\"Success-PI\"") && telemetry.contains("carSelectedId:1002"));
    }

    @Test
    public void afterChoosingFrenchTheCarsNotesStepsAndBoxErrorsShowInFrench() throws Exception {
        // The language setting is reached from the logout screen; idle lets the fragment change
        // settle before the click.
        activity.displayViewForItem(R.id.logout_fragment);
        StandIns.idle();
        run.click(R.id.ch_l_settings);
        // The chooser is built from the intent that MainActivity started, and setup runs it
        // through create, start and resume.
        ChangeLanguageActivity chooser = Robolectric.buildActivity(ChangeLanguageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2); // Français
        // The app is started again so its screens load the French resources, and login runs again
        // after the restart.
        activity = run.launch();
        run.logIn();
        // The box answers step 0x01 with 0x24, which is 36, the number at the end of the alert at
        // the end of this test. Here the alert comes after the first SUIVANT, while in the failure
        // test an answer under 0x02 lets one NEXT pass.
        run.box.stepAnswers.put((byte) 0x01, (byte) 0x24);
        chooseTheCamry();
        run.shown("Toutes les cles qui marchent doivent etre presentes.");
        run.shown("Ajouter une cle").performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.programming_custom_dialog_lv)).performItemClick(null, 0, 0);
        run.shown("Mettez la cle neuve dans le SmartBox et appuyez sur SUIVANT.");
        run.shown("SUIVANT").performClick();
        assertEquals("La puce de la cle n'a pas ete identifiee. Placez la cle dans la bonne position et reessayez. 36", message("36"));
    }

    @Test
    public void theTroubleCodeScanListsTheCodesTheBoxRead() throws Exception {
        // The box returns these three codes as comma-separated ASCII when the app reads trouble
        // codes.
        run.box.receivedData = "P0300,U0100,B1600".getBytes(StandardCharsets.US_ASCII);
        run.click(R.id.scan_codes_btn);
        run.click(R.id.read_codes_btn);
        run.shown("READ").performClick();
        // The make is chosen after reading, and the B1600 description depends on it.
        choose("Ford"); // B1600 is Ford's
        run.shown("P0300");
        run.shown("Random or multiple cylinder misfire detected.");
        // dashboard_codes does not describe U0100: the code alone
        View undescribed = (View) run.shown("U0100").getParent();
        assertEquals("", ((TextView) undescribed.findViewById(R.id.dtc_code_description_tv)).getText().toString());
        run.shown("B1600");
        run.shown("Immobilizer: no key code received.");
    }

    @Test
    public void anUnlockFunctionChosenByCarRuns() throws Exception {
        // The id name unclokcing_btn is spelled as it is in the layout.
        run.click(R.id.unclokcing_btn);
        run.click(R.id.select_make);
        // The adapter choice comes first, before the make grid.
        choose(activity.getString(R.string.new_adapter_label));
        choose("Toyota");
        choose("Camry");
        choose("2018");
        choose("Smart key");
        run.shown("START").performClick();
        run.shown(activity.getString(R.string.success_all_caps_str));
        // the use names the car and the unlocking type, as a key programming's does
        assertEquals("1", db.getValue("n", "SELECT COUNT(*) AS n FROM usage_logs WHERE success = 1 AND immo_id = 576 AND car_id = 1001 AND type_id = 27"));
        // Back on Home, the usage log screen must list the car and the type of the unlocking just
        // run.
        run.click(R.id.home_fragment);
        run.click(R.id.tokens_button); // Usage logs
        for (String text : new String[]{"Toyota", "Camry", "2018", "Unlocking"}) {
            run.shown(text);
        }
    }

    @Test
    public void theProcedureFailsWhenTheBoxIsLockedGivesNoAnswerOrAnswersWrong() throws Exception {
        // A locked box stops the procedure as soon as the key type is picked, with status 65.
        run.box.locked = true;
        chooseTheCamry();
        addAKey();
        assertEquals("The SmartBox is locked. Unlock it in Updates. 65", message("65"));

        run.box.locked = false;
        // With silent set, the first NEXT gets an empty reply and ends in status 242.
        silent = true;
        again();
        run.shown("NEXT").performClick();
        assertEquals("No reply from the SmartBox. Try again. 242", message("242"));

        silent = false;
        // With silent cleared and step 0x02 answered 0x24 (36), one NEXT passes and the second
        // fails with status 36.
        run.box.stepAnswers.put((byte) 0x02, (byte) 0x24);
        again();
        run.shown("NEXT").performClick();
        run.shown("Turn the ignition ON with a working key, then press NEXT.");
        run.shown("NEXT").performClick();
        assertEquals("The chip of the key was not identified. Put the key in the right position and try again. 36", message("36"));
        run.shown(activity.getString(R.string.failed_str));
        // Three failed rows for this immobilizer are expected: one for the locked box, one for the
        // silent box and one for the wrong answer.
        assertEquals("3", db.getValue("n", "SELECT COUNT(*) AS n FROM usage_logs WHERE success = 0 AND immo_id = 201"));
    }

    @Test
    public void anOptionWhoseFileEndsInOneCharacterIsListed() throws Exception {
        // These inserts add a second option for the Camry's Add a key type. Immobilizer 204 has
        // file TOY_5 and is linked to type 1 and car 1001.
        db.getWritableDatabase().execSQL("INSERT INTO immobilizers (id, name, filename, type) VALUES (?, ?, ?, ?)", new Object[]{204, "Toyota H chip", "TOY_5", 1});
        db.getWritableDatabase().execSQL("INSERT INTO immo_types (immo_id, type_id) VALUES (?, ?)", new Object[]{204, 1});
        db.getWritableDatabase().execSQL("INSERT INTO immos_cars (immobilizer_id, car_id, points) VALUES (?, ?, ?)", new Object[]{204, 1001, 50});
        chooseTheCamry();
        run.shown("Add a key").performClick();
        // idle lets the dialog's list lay out its rows, so that getChildAt(1) returns the second
        // option.
        StandIns.idle();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.programming_custom_dialog_lv);
        // The expected label is option_str, then " 2 (TOY_5)", then two spaces, for the option at
        // index 1.
        assertEquals(activity.getString(R.string.option_str) + " 2 (TOY_5)  ",
                ((TextView) options.getChildAt(1).findViewById(R.id.preferred_option_btn)).getText().toString());
    }

    /** From Home: Programming, then Toyota, Camry, 2018. */
    private void chooseTheCamry() throws InterruptedException {
        run.click(R.id.programming_button);
        choose("Toyota");
        choose("Camry");
        choose("2018");
    }

    /** The key type Add a key, its first immobilizer option. */
    private void addAKey() throws InterruptedException {
        run.shown("Add a key").performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.programming_custom_dialog_lv)).performItemClick(null, 0, 0);
    }

    /** Back to Home from the failed procedure, and a key for the same car again. */
    private void again() throws InterruptedException {
        run.shown(activity.getString(R.string.back_txt)).performClick();
        StandIns.idle();
        chooseTheCamry();
        addAKey();
    }

    private void choose(String name) throws InterruptedException {
        // The result is kept in an array because the lambda cannot reassign a local variable.
        int[] at = {-1};
        StandIns.waitFor(() -> {
            GridView grid = activity.findViewById(R.id.make_gv);
            // The loop only runs while the grid exists, is shown and has an adapter, so each poll
            // either scans the whole grid or does nothing. A later match overwrites an earlier
            // one: with the name at positions 0 and 3, at ends as 3.
            for (int position = 0; grid != null && grid.isShown() && grid.getAdapter() != null && position < grid.getAdapter().getCount(); position++) {
                at[0] = name.equals(grid.getAdapter().getItem(position)) ? position : at[0];
            }
            return at[0] >= 0;
        });
        // waitFor gives up after its time limit, so this assert turns a missing choice into a
        // failure that names it.
        assertTrue("no choice " + name, at[0] >= 0);
        ((GridView) activity.findViewById(R.id.make_gv)).performItemClick(null, at[0], at[0]);
        // idle runs the work that the click posted before the next lookup.
        StandIns.idle();
    }

    /** The message of the last alert once it ends with the status. */
    private static String message(String status) throws InterruptedException {
        // Matching on a space and the status skips an older alert that is still the latest while a
        // new one is on its way. For "36", a message must end in " 36".
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" " + status));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
