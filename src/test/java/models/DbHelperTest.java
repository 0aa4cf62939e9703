package models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import data.UsageLog;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /**
     * A fresh install copies the shipped database; LoginFragment's migrations run on it (in its order),
     * then UpdatesFragment's; the columns they add are there once, and a device status shows its message.
     */
    @Test
    public void freshInstallMigratesAndShowsShippedErrorMessages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DbHelper db = new DbHelper(activity);

        // LoginFragment.onCreateView
        db.createUserActivityTable();
        db.createTableUnlimitedDaily(activity);
        assertEquals("", db.getDbName());
        assertEquals(0, db.getNumberOfColumnsForTable("pi_steps"));
        db.execSQL("DROP TABLE IF EXISTS pi_steps");
        db.createTablePiSteps(activity);
        db.createTableCodeScan(activity);
        if (!db.checkIfChipCodeColumnExistsInTableUsageLogs(15)) db.addChipCodeColumnInUsageLogs();
        if (!db.checkIfQrCodeColumnsExistForTable(15)) db.addQrCodeColumnInUsageLogs();
        if (!db.checkIfQrCodeColumnsExistForTable(16)) db.addQrCodeColumnInUsageLogs();
        if (!db.checkIfTypeColumnsExistForTable(8)) db.addTypeColumnInImmobilizers();
        if (!db.checkIfScanCode1TableExists() && db.checkIfScanCodeTableExists()) {
            db.renameTableCodeScan();
            db.createTableCodeScan(activity);
        }
        // The shipped chip_conversion is moved aside at the first login, before registration fills it.
        assertFalse(db.checkIfChipConversion1TableExists());
        assertTrue(db.checkIfChipConversionTableExists());
        db.renameTableChipConversion();
        db.createTableChipConversions(activity);
        db.createTableChipCars(activity);
        db.createTableChipRelated(activity);
        db.createTableUnlockFunctions(activity);
        db.createTableUnlockCars(activity);
        db.createTableChipCreated(activity);
        assertEquals(0, db.getDailyOfferDate().getEndTime());

        // UpdatesFragment.sync (RepairFragment runs the same checks)
        if (!db.checkIfImagesColorExistInSteps()) db.addImageColumnToSteps();
        if (!db.checkIfLanguageColumnsExistForTable("error_code", 8)) db.addLanguageColumnsInErrorCode();
        if (!db.checkIfLanguageColumnsExistForTable("cars", 11)) db.addLanguageColumnsInCars();
        if (!db.checkIfLanguageColumnsExistForTable("notifications", 4)) db.addLanguageColumnsInNotifications();
        if (!db.checkIfLanguageColumnsExistForTable("programming_instruction", 9)) db.addLanguageColumnsInProgrammingInstructions();
        if (!db.checkIfLanguageColumnsExistForTable("types", 6)) db.addLanguageColumnsInTypes();
        if (!db.checkIfLanguageColumnsExistForTable("steps", 11)) db.addLanguageColumnsInSteps();
        if (!db.checkIfChipCodeColumnExistsInTableUsageLogs(15)) db.addChipCodeColumnInUsageLogs();
        if (!db.checkIfTypeColumnsExistForTable(8)) db.addTypeColumnInImmobilizers();
        if (!db.checkIfQrCodeColumnsExistForTable(15)) db.addQrCodeColumnInUsageLogs();
        assertEquals(17, db.getNumberOfColumnsForTable("usage_logs"));
        assertEquals(19, db.getNumberOfColumnsForTable("steps"));
        assertEquals(12, db.getNumberOfColumnsForTable("error_code"));

        db.insertUL(1, 2, 1700000000L, "1", 1700000000L, 2, 1, 1, "C0DE", "42");
        ArrayList<UsageLog> logs = db.getAllUsageLogs();
        assertEquals(1, logs.size());
        assertEquals("C0DE", logs.get(0).getChipCode());
        assertEquals("42", logs.get(0).getQrCode());

        db.showErrorMessage(activity, 0x30, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This tablet is not paired with this SmartBox. Register or repair it. 48",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
