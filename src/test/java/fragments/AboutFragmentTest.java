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
public class AboutFragmentTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void showsTheDistributorOfTheAccount() throws Exception {
        run.home();
        run.click(R.id.settings_button);
        TextView distributor = run.activity.findViewById(R.id.distributor_tv);
        StandIns.waitFor(() -> distributor.getText().length() > 0);
        assertEquals("SmartBox Direct", distributor.getText().toString());
        assertEquals("+1 555 0100", ((TextView) run.activity.findViewById(R.id.distributor_contact_tv)).getText().toString());
    }
}
