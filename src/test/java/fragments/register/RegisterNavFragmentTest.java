package fragments.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tsp.smartbox.MainActivity;

import fragments.StandIns;

import host.ShadowSmartBoxUsbManager;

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
        assertNotNull(run.register());
        DbHelper db = new DbHelper(activity);
        String tabletUid = db.getValue("tablet_uid", "SELECT tablet_uid FROM smartbox_data;");
        assertEquals("2468", db.getPinCode(activity));
        assertEquals(0, activity.getUartInterface().SMB_Process_CheckIMEI(tabletUid, new byte[8])); // the box knows this tablet
        assertEquals(3, db.getMakeData().size());
        assertEquals("Catalyst efficiency below threshold.", db.getDashboardCodes("P0420")); // before any update
    }

    @Test
    public void aCustomerOfADistributorThatTakesCardsRegistersWithCardAndCoverageAndTheBoxPairs() throws Exception {
        run.api.customers.add(run.box.serialNumber);
        run.api.payment.add(run.box.serialNumber);
        MainActivity activity = run.start();
        assertNotNull(run.register(false, true));
        String tabletUid = new DbHelper(activity).getValue("tablet_uid", "SELECT tablet_uid FROM smartbox_data;");
        assertEquals(0, activity.getUartInterface().SMB_Process_CheckIMEI(tabletUid, new byte[8]));
    }
}
