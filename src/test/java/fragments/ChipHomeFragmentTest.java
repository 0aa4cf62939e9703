/*
 * Drives chip conversion and cloning from the chip home screen against the rule's box. Its chip
 * field holds the hex that the box reports, and its written field records what the app writes.
 * openChipHome runs before each test and leaves the chip screen open. The conversion test walks
 * two paths: by chip type, and by make, model and year. tap finds a list row by its visible text.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.smartboxtesting.R;

import fragments.convert.mmy.ChipConvertSuccessNoteFragment;

import host.ShadowSmartBoxUsbManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class ChipHomeFragmentTest {

    /**
     * This is the chip read for cloning; the clone test expects this exact string to end up in
     * run.box.chip.
     */
    private static final String SOURCE = "4800CAFEBABE010203040A0B0C0D0E0F10110001";

    @Rule
    public final StandIns run = new StandIns();

    @Before
    public void openChipHome() throws Exception {
        run.home();
        run.click(R.id.chip_btn);
    }

    @Test
    public void convertsAChipByTypeAnotherLikeItAndARelatedChipOfACar() throws Exception {
        run.box.chip = "4600"; // the update brought the conversion 46 to Toyota G and its parameters

        run.click(R.id.chip_convert_ib);
        run.click(R.id.convert_by_chip_type_btn);
        ((ViewGroup) run.activity.findViewById(R.id.chip_options_ll)).getChildAt(0).performClick();
        // Idling lets the option's screen change land before continue is clicked.
        StandIns.idle();
        run.click(R.id.continue_btn); // the chip's intro
        // Two rounds show that converting another returns to a working convert screen.
        for (int conversion = 0; conversion < 2; conversion++) {
            // Written is cleared each round, so the assertion sees only this round's write.
            run.box.written = null;
            run.click(R.id.convert_btn);
            StandIns.waitFor(() -> run.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChipConvertSuccessNoteFragment);
            assertEquals("The chip is now a Toyota G key.", ((TextView) run.activity.findViewById(R.id.note_msg_tv)).getText().toString());
            assertEquals("01", run.box.written);
            run.click(R.id.continue_btn); // convert another
        }

        // by make, model and year, the other chips for the car: 48 to Toyota G, with its own intro and success notes
        run.box.chip = "4800";
        run.box.written = null;
        // The test goes back to Home and reopens the chip screen, so the vehicle path starts from
        // its first step.
        run.click(R.id.home_fragment);
        run.click(R.id.chip_btn);
        run.click(R.id.chip_convert_ib);
        run.click(R.id.convert_by_vehicle_btn);
        tap("Toyota");
        tap("Camry");
        tap("2018");
        run.click(R.id.related_chips_btn);
        tap("48 to Toyota G");
        assertEquals("Put a blank 48 chip in the SmartBox.", ((TextView) run.activity.findViewById(R.id.note_msg_tv)).getText().toString());
        run.click(R.id.continue_btn);
        run.click(R.id.convert_btn);
        StandIns.waitFor(() -> run.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChipConvertSuccessNoteFragment);
        assertEquals("The chip is now a Toyota G key.", ((TextView) run.activity.findViewById(R.id.note_msg_tv)).getText().toString());
        assertEquals("1122334455667788", run.box.written); // its p3, as its action 0x03 says
    }

    /** Clicks the item of a list on screen that shows the text, once it shows. */
    private void tap(String text) throws InterruptedException {
        View clickable = run.shown(text);
        // The walk goes up from the text view to the nearest ancestor that has a click listener,
        // which is the row. If none has one, the cast fails at the root, where the parent is not a
        // View.
        while (!clickable.hasOnClickListeners()) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        StandIns.idle();
    }

    @Test
    public void clonesTheChipReadToABlankOne() throws Exception {
        run.box.chip = SOURCE;
        run.click(R.id.chip_clone_ib);
        run.click(R.id.read_chip_btn);
        TextView codeArea = run.activity.findViewById(R.id.code_area);
        String prompt = run.activity.getString(R.string.put_blank_chip_str);
        StandIns.waitFor(() -> codeArea.getText().toString().endsWith(prompt));
        // The decoded type of the read chip shows before the blank chip prompt.
        assertTrue(codeArea.getText().toString().startsWith("TYPE: 48 VW A1"));

        // The blank keeps the same first four digits, with zeros after them.
        run.box.chip = "4800000000000000000000000000000000000000";
        run.click(R.id.read_chip_btn); // now "Write chip"
        StandIns.waitFor(() -> codeArea.getText().toString().equals(run.activity.getString(R.string.chip_cloned_str)));
        // After the write, the blank holds exactly the read chip's contents.
        assertEquals(SOURCE, run.box.chip);
    }
}
