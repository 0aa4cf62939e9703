/*
 * Checks the chip reader's text for two kinds of chip and for no chip. Each case sets the hex of
 * the box's chip, clicks read and takes the result through shownAfterWait. That helper waits until
 * the code area is neither empty nor the please-wait message, so an in-between text is never taken
 * as the result.
 */
package fragments;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.example.smartboxtesting.R;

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
        run.home();
        run.click(R.id.chip_btn);
        run.click(R.id.chip_reader_ib);
        TextView codeArea = run.activity.findViewById(R.id.code_area);

        run.click(R.id.read_chip_btn);
        // Lines end in CRLF, and every hex byte is followed by a space, the last one included.
        assertEquals("TYPE: 48 VW A1 \r\nCHIP STATUS: UNLOCKED\r\nID: CA FE BA BE \r\nUSER 1: 01 02 03 04 \r\n"
                + "USER 2: 0A 0B 0C 0D 0E 0F 10 11 ", shownAfterWait(codeArea));

        // an 8A chip whose lock mask 0480 locks pages 7 and 10: its low byte is 0x80 or above
        run.box.chip = "8A00" + "11223344".repeat(11) + "0480";
        run.click(R.id.read_chip_btn);
        String pages = shownAfterWait(codeArea);
        // Only the tail from P07 on is compared; the lines before it are not checked.
        assertEquals("P07: 11 22 33 44  LOCKED\r\nP08: 11 22 33 44  UNLOCKED\r\nP09: 11 22 33 44  UNLOCKED\r\nP10: 11 22 33 44  LOCKED",
                pages.substring(pages.indexOf("P07")));

        // With no chip, the failure text and the reposition prompt come on two lines joined by a
        // bare \n.
        run.box.chip = null;
        run.click(R.id.read_chip_btn);
        assertEquals(run.activity.getString(R.string.failed_identify_chip) + "\n" + run.activity.getString(R.string.put_key_correct_position_all_caps_str),
                shownAfterWait(codeArea));
    }

    /** The text once it is no longer empty or the waiting message. */
    private String shownAfterWait(TextView view) throws InterruptedException {
        String waiting = run.activity.getString(R.string.please_wait_str);
        // The text must be non-empty and differ from the waiting message before the wait ends.
        StandIns.waitFor(() -> view.getText().length() > 0 && !view.getText().toString().equals(waiting));
        return view.getText().toString();
    }
}
