package models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.example.smartboxtesting.R;

import fragments.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(17, db.getNumberOfColumnsForTable("usage_logs"));
        assertEquals(9, db.getNumberOfColumnsForTable("immobilizers"));

        app.activity.displayViewForItem(R.id.logout_fragment);
        StandIns.idle();
        assertEquals(17, db.getNumberOfColumnsForTable("usage_logs"));
        assertEquals(9, db.getNumberOfColumnsForTable("immobilizers"));

        db.showErrorMessage(app.activity, 0x30, null);
        assertNotNull(StandIns.dialog("This tablet is not paired with this SmartBox. Register or repair it. 48"));
    }
}
