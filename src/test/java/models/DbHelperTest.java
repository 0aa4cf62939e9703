/*
 * Robolectric tests of DbHelper over a database in the app's sandbox. They cover three behaviours:
 * a login run migrates the schema only once, Spanish lookups fall back to English where the _es
 * column is NULL, and usage-log dates are formatted in the default time zone. Each test builds its
 * own DbHelper. The second test adds the upgrade columns and the pi_steps table itself before
 * inserting, so its inserts can name those columns.
 */
package models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.example.smartboxtesting.R;

import data.ImmoTypes;
import data.ObpStepInstruction;
import data.Step;
import fragments.StandIns;
import utils.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Rule
    public final StandIns app = new StandIns();

    /**
     * The login screen of a fresh install opens the shipped database and migrates it; the next login adds no
     * column twice; a device status shows its shipped message.
     */
    @Test
    public void loginMigratesTheShippedDatabaseOnceAndShowsItsErrorMessages() throws Exception {
        app.startServer();
        app.launch();
        DbHelper db = new DbHelper(app.activity);
        // These counts, taken right after launch, are the baseline. The checks after the logout
        // view must match them, and a migration that ran again and added a column would raise
        // them.
        assertEquals(17, db.getNumberOfColumnsForTable("usage_logs"));
        assertEquals(9, db.getNumberOfColumnsForTable("immobilizers"));

        app.activity.displayViewForItem(R.id.logout_fragment);
        StandIns.idle();
        assertEquals(17, db.getNumberOfColumnsForTable("usage_logs"));
        assertEquals(9, db.getNumberOfColumnsForTable("immobilizers"));

        // 0x30 is 48 in decimal, and the expected dialog text ends with that decimal number.
        db.showErrorMessage(app.activity, 0x30, null);
        assertNotNull(StandIns.dialog("This tablet is not paired with this SmartBox. Register or repair it. 48"));
    }

    /**
     * In Spanish, a key type or step whose translation is still NULL, as the update's new language columns
     * are, shows its English text; a step without actions sends none; an on-board step without actions is
     * left out.
     */
    @Test
    public void untranslatedRowsShowTheirEnglishTextAndStepsWithoutActionsHaveNone() {
        Context context = RuntimeEnvironment.getApplication();
        // The language preference is saved as es before any read, so the getters below are
        // expected to return the _es columns where those are set.
        Util.savePreferences(context, "my_language_key", "es");
        DbHelper db = new DbHelper(context);
        // These calls add the image and language columns and create pi_steps. The inserts below
        // name display_message_es, type_desc_es and pi_steps, so the calls must come first.
        db.addImageColumnToSteps();
        db.addLanguageColumnsInSteps();
        db.addLanguageColumnsInTypes();
        db.createTablePiSteps(context);
        SQLiteDatabase sql = db.getWritableDatabase();
        // Type 1 has a NULL Spanish name and type 2 has one, so a single read covers both the
        // fallback and the translated case.
        sql.execSQL("INSERT INTO types (id, type_desc, type_desc_es) VALUES (?, ?, ?), (?, ?, ?)",
                new Object[]{1, "Add a key", null, 2, "All keys lost", "Todas las llaves perdidas"});
        // Both types link to immobilizer 201, and car 1001 links to 201; that chain is how
        // getTypeButtons(context, 1001) reaches them.
        sql.execSQL("INSERT INTO immo_types (immo_id, type_id) VALUES (?, ?), (?, ?)", new Object[]{201, 1, 201, 2});
        sql.execSQL("INSERT INTO immos_cars (immobilizer_id, car_id, points) VALUES (?, ?, ?)", new Object[]{201, 1001, 100});
        // One template fills both steps and pi_steps with the same rows, so the two readers are
        // compared on identical data.
        String steps = "INSERT INTO %s (step_index, display_message, buttons_name, actions, immobilizer_id, display_message_es, buttons_name_es)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?)";
        // Row 1 is fully translated. Row 2 has NULL actions and NULL Spanish text. Row 3 has
        // actions but no Spanish text.
        Object[] rows = {1, "Put the new key in.", "NEXT", "1", 201, "Ponga la llave nueva.", "SIGUIENTE",
                2, "Turn the ignition ON.", "NEXT", null, 201, null, null,
                3, "Press NEXT.", "NEXT", "3", 201, null, null};
        sql.execSQL(String.format(steps, "steps"), rows);
        sql.execSQL(String.format(steps, "pi_steps"), rows);

        ArrayList<ImmoTypes> types = db.getTypeButtons(context, 1001);
        assertEquals("Add a key", types.get(0).getName());
        assertEquals("Todas las llaves perdidas", types.get(1).getName());
        ArrayList<Step> stepList = db.getAllSteps(context, 201);
        // All three steps come back from steps. That includes row 2, whose send value is null and
        // whose message falls back to English.
        assertEquals(3, stepList.size());
        assertEquals("Turn the ignition ON.", stepList.get(1).getDisplayMessage());
        assertNull(stepList.get(1).getSendValue());
        ArrayList<ObpStepInstruction> onBoard = db.getObpPiStepsWithImmoId(context, 201);
        // Only rows 1 and 3 come back from pi_steps, because row 2 has no actions; index 1 is
        // therefore row 3, still in English.
        assertEquals(2, onBoard.size());
        assertEquals("Press NEXT.", onBoard.get(1).getDisplayMessage());
    }

    /** A use's date is the day where the tablet is: 08:00 UTC on 2 January 2024 is 03:00 that day in New York. */
    @Test
    public void aUsageLogShowsTheLocalDayOfItsTime() {
        // TimeZone.setDefault is JVM-wide, so the old zone is saved here and restored in finally
        // to keep it from leaking into later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
            // created_date is in epoch seconds. Read as milliseconds, this value would land in the
            // first weeks after the epoch, so the expected string also checks the unit and the
            // day-month-year order.
            db.getWritableDatabase().execSQL("INSERT INTO usage_logs (vin, created_date, use_times, success) VALUES (?, ?, ?, ?)",
                    new Object[]{"4T1B11HK5JU000001", 1704182400L, 1, 1});
            assertEquals("02-01-2024", db.getUsageLogToDisplay().get(0).getDate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
