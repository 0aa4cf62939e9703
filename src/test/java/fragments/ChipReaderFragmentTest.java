package fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import host.ShadowSmartBoxUsbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class ChipReaderFragmentTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void showsTheDecodedChipInTheCoilOrAsksToRepositionTheKey() throws Exception {
        run.box.chip = "4800CAFEBABE010203040A0B0C0D0E0F10110001";
        MainActivity activity = run.start();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ChipReaderFragment(activity.getUartInterface())).commitNow();
        TextView codeArea = activity.findViewById(R.id.code_area);

        activity.findViewById(R.id.read_chip_btn).performClick();
        assertEquals("TYPE: 48 VW A1 \r\nCHIP STATUS: UNLOCKED\r\nID: CA FE BA BE \r\nUSER 1: 01 02 03 04 \r\n"
                + "USER 2: 0A 0B 0C 0D 0E 0F 10 11 ", shownAfterWait(codeArea, activity.getString(R.string.please_wait_str)));

        run.box.chip = null;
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
