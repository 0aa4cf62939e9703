package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import host.ApiServer;
import host.ShadowSmartBoxUsbManager;
import host.SmartBoxDevice;
import models.DbHelper;
import utils.Constant;
import utils.FT311UARTInterface;
import utils.RequestManager;
import utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class ProgrammingFragmentTest {

    private static final String VIN = "4T1B11HK5JU000001";
    private ApiServer server;
    private SmartBoxDevice box;
    private MainActivity activity;
    private DbHelper db;
    /** The box gives no answer to step values. */
    private volatile boolean silent;

    /** A registered tablet on Home: the tables as an update fills them, the programs on the box's SD card. */
    @Before
    public void startOnHome() throws Exception {
        server = new ApiServer();
        Util.savePreferences(RuntimeEnvironment.getApplication(), "api_base_url", server.start());
        Util.savePreferences(RuntimeEnvironment.getApplication(), "distributor_id", "1"); // as the registration saves it
        box = new SmartBoxDevice() {
            @Override
            protected byte[] sent(byte[] request, byte[] reply) {
                return silent && request[4] == FT311UARTInterface.CMD_STEP_VALUE ? new byte[0] : reply;
            }
        }.attachUsb(RuntimeEnvironment.getApplication());
        box.vin = VIN;
        for (String program : new String[]{"TOY_A01", "UNL_NEW", "K_SPECAIL_OBDII_DIAG"}) {
            box.sdCard.put("0:g_code/" + program + ".pro", new byte[1]);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = new DbHelper(activity);
        // UpdatesFragment.sync's migrations and tables (LoginFragment made the others)
        db.addImageColumnToSteps();
        db.addLanguageColumnsInTypes();
        db.createTableDashboardCodes(activity);
        for (String table : Constant.TABLES) {
            String[] response = new String[1];
            RequestManager.syncTablet(activity, table, (answer, code, success) -> response[0] = answer);
            for (int i = 0; i < 500 && response[0] == null; i++) {
                idle();
            }
            JSONArray queries = new JSONObject(response[0]).getJSONArray("queries");
            for (int i = 0; i < queries.length(); i++) {
                db.execSQL(queries.getString(i) + ";");
            }
        }
        activity.displayViewForItem(R.id.home_fragment);
        idle();
    }

    @After
    public void stop() {
        box.detach();
        server.stop();
    }

    @Test
    public void programsAKeyForTheChosenCarThroughTheStepsOnTheBox() throws Exception {
        box.vin = ""; // the box read none: the user types it
        activity.findViewById(R.id.programming_button).performClick();
        choose("Toyota");
        choose("Camry");
        choose("2018");
        shown("All working keys must be present.");
        shown("DIST. SKU: D1-TOY4B");
        shown("Add a key").performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.programming_custom_dialog_lv)).performItemClick(null, 0, 0);
        shown(activity.getString(R.string.enter_vin));
        ((ProgrammingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).pinRead.setText(VIN);
        shown(activity.getString(R.string.continue_str)).performClick();
        shown("Put the new key in the SmartBox and press NEXT.");
        shown("NEXT").performClick();
        shown("Turn the ignition ON with a working key, then press NEXT.");
        shown("NEXT").performClick();
        shown(activity.getString(R.string.success_all_caps_str));
        assertEquals(VIN, db.getValue("vin", "SELECT vin FROM usage_logs WHERE success = 1 AND car_id = 1001 AND immo_id = 201 AND type_id = 1"));
    }

    @Test
    public void anOnBoardProgrammingCarGoesToItsInstructions() throws Exception {
        activity.findViewById(R.id.programming_button).performClick();
        choose("Honda");
        choose("Civic");
        choose("2016");
        shown("Add a key").performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.programming_custom_dialog_lv)).performItemClick(null, 0, 0);
        shown("Sit in the car and close all the doors.");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OnBoardProgrammingInstructionFragment);
        assertNotNull(db.getProcedureStarted(1002));
    }

    @Test
    public void theTroubleCodeScanListsTheCodesTheBoxRead() throws Exception {
        box.receivedData = "P0300,B1600".getBytes(StandardCharsets.US_ASCII);
        activity.findViewById(R.id.scan_codes_btn).performClick();
        idle();
        activity.findViewById(R.id.read_codes_btn).performClick();
        shown("READ").performClick();
        choose("Ford"); // B1600 is Ford's
        shown("P0300");
        shown("Random or multiple cylinder misfire detected.");
        shown("B1600");
        shown("Immobilizer: no key code received.");
    }

    @Test
    public void anUnlockFunctionChosenByCarRuns() throws Exception {
        activity.findViewById(R.id.unclokcing_btn).performClick();
        idle();
        activity.findViewById(R.id.select_make).performClick();
        choose(activity.getString(R.string.new_adapter_label));
        choose("Toyota");
        choose("Camry");
        choose("2018");
        choose("Smart key");
        shown("START").performClick();
        shown(activity.getString(R.string.success_all_caps_str));
        assertEquals("1", db.getValue("n", "SELECT COUNT(*) AS n FROM usage_logs WHERE success = 1 AND immo_id = 576"));
    }

    @Test
    public void theProcedureFailsWhenTheBoxIsLockedGivesNoAnswerOrAnswersWrong() throws Exception {
        box.locked = true;
        run();
        assertEquals("The SmartBox is locked. Unlock it in Updates. 65", message("65"));

        box.locked = false;
        silent = true;
        run();
        shown("NEXT").performClick();
        assertEquals("No reply from the SmartBox. Try again. 242", message("242"));

        silent = false;
        box.stepAnswers.put((byte) 0x02, (byte) 0x24);
        run();
        shown("NEXT").performClick();
        shown("Turn the ignition ON with a working key, then press NEXT.");
        shown("NEXT").performClick();
        assertEquals("The chip of the key was not identified. Put the key in the right position and try again. 36", message("36"));
        shown(activity.getString(R.string.failed_str));
        assertEquals("3", db.getValue("n", "SELECT COUNT(*) AS n FROM usage_logs WHERE success = 0 AND immo_id = 201"));
    }

    private void run() {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ProgrammingFragment(activity.getUartInterface(), 201, "TOY_A01")).commitNow();
    }

    private void choose(String name) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            GridView grid = activity.findViewById(R.id.make_gv);
            for (int position = 0; grid != null && grid.isShown() && grid.getAdapter() != null && position < grid.getAdapter().getCount(); position++) {
                if (name.equals(grid.getAdapter().getItem(position))) {
                    grid.performItemClick(null, position, position);
                    idle();
                    return;
                }
            }
            idle();
        }
        throw new AssertionError("no choice " + name);
    }

    /** The view that shows the text, once it is there (5 s at most). */
    private View shown(String text) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            View view = find(activity.findViewById(R.id.content_frame), text);
            if (view != null) {
                return view;
            }
            idle();
        }
        throw new AssertionError("not shown: " + text);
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

    /** The message of the last alert once it ends with the status (5 s at most). */
    private String message(String status) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && shadowOf(dialog).getMessage().toString().endsWith(" " + status)) {
                break;
            }
            idle();
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
