/*
 * Sets the frequency that the box reports, opens the frequency tester from Home and waits until
 * the label shows a reading in MHZ, then compares the trimmed label with the value and its unit.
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
public class FrequencyTesterFragmentTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void showsTheFrequencyOfTheRemoteNearTheBox() throws Exception {
        run.box.frequency = "433.92";
        run.home();
        run.click(R.id.frequency_tester_btn);
        TextView mhz = run.activity.findViewById(R.id.frequency_tester_mhz);
        // The wait is on the unit, so a label without a reading does not end it.
        StandIns.waitFor(() -> mhz.getText().toString().contains("MHZ"));
        // trim drops surrounding whitespace, so only the value and the unit are compared.
        assertEquals("433.92 MHZ", mhz.getText().toString().trim());
    }
}
