package fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import host.ShadowSmartBoxUsbManager;
import models.DbHelper;
import host.SmartBoxDevice;
import utils.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class ChipReaderFragmentTest {

    private SmartBoxDevice box;

    @After
    public void detach() {
        box.detach();
    }

    @Test
    public void showsTheDecodedChipInTheCoilOrAsksToRepositionTheKey() throws Exception {
        box = new SmartBoxDevice().attachUsb(RuntimeEnvironment.getApplication());
        box.chip = "4800CAFEBABE010203040A0B0C0D0E0F10110001";
        // The first screen (login) asks the web API: no server answers at this address of this machine.
        Util.savePreferences(RuntimeEnvironment.getApplication(), "api_base_url", "http://127.0.0.1:9/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new DbHelper(activity).createUserActivityTable(); // as LoginFragment does first
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ChipReaderFragment(activity.getUartInterface())).commitNow();
        TextView codeArea = activity.findViewById(R.id.code_area);

        activity.findViewById(R.id.read_chip_btn).performClick();
        assertEquals("TYPE: 48 VW A1 \r\nCHIP STATUS: UNLOCKED\r\nID: CA FE BA BE \r\nUSER 1: 01 02 03 04 \r\n"
                + "USER 2: 0A 0B 0C 0D 0E 0F 10 11 ", shownAfterWait(codeArea, activity.getString(R.string.please_wait_str)));

        box.chip = null;
        activity.findViewById(R.id.read_chip_btn).performClick();
        assertEquals(activity.getString(R.string.failed_identify_chip) + "\n" + activity.getString(R.string.put_key_correct_position_all_caps_str),
                shownAfterWait(codeArea, activity.getString(R.string.please_wait_str)));
    }

    /** The text once it is no longer the waiting message (or after 5 s). */
    static String shownAfterWait(TextView view, String waiting) throws InterruptedException {
        for (int i = 0; i < 250 && (view.getText().length() == 0 || view.getText().toString().equals(waiting)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getText().toString();
    }
}
