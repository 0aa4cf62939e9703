package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import fragments.convert.mmy.ChipConvertSuccessNoteFragment;

import host.ShadowSmartBoxUsbManager;
import host.SmartBoxDevice;

import java.util.function.BooleanSupplier;

import models.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import utils.Util;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class ChipHomeFragmentTest {

    private static final String SOURCE = "4800CAFEBABE010203040A0B0C0D0E0F10110001";
    private SmartBoxDevice box;
    private MainActivity activity;

    @Before
    public void openChipHome() throws Exception {
        box = new SmartBoxDevice().attachUsb(RuntimeEnvironment.getApplication());
        // The first screen (login) asks the web API: no server answers at this address of this machine.
        Util.savePreferences(RuntimeEnvironment.getApplication(), "api_base_url", "http://127.0.0.1:9/");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new ChipHomeFragment(activity.getUartInterface())).commitNow();
    }

    @After
    public void detach() {
        box.detach();
    }

    @Test
    public void convertsAChipByTypeAndAnotherLikeIt() throws Exception {
        DbHelper db = new DbHelper(activity);
        db.execSQL("INSERT INTO chip_conversion (id, type, mode, action, name, intro, success_message, parent) "
                + "VALUES (1, '46', '1', '0x01', '46 to Toyota G', 'Put a blank 46 chip in.', 'The chip is now a Toyota G key.', 1)");
        db.execSQL("INSERT INTO chip_created (p1, p2, p3, chip_conversion_id) VALUES ('01', '02', '0011223344556677', 1)");
        box.chip = "4600";

        click(R.id.chip_convert_ib);
        click(R.id.convert_by_chip_type_btn);
        ((ViewGroup) activity.findViewById(R.id.chip_options_ll)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.continue_btn); // the chip's intro
        for (int conversion = 0; conversion < 2; conversion++) {
            box.written = null;
            click(R.id.convert_btn);
            waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ChipConvertSuccessNoteFragment);
            assertEquals("The chip is now a Toyota G key.", ((TextView) activity.findViewById(R.id.note_msg_tv)).getText().toString());
            assertEquals("01", box.written);
            click(R.id.continue_btn); // convert another
        }
    }

    @Test
    public void clonesTheChipReadToABlankOne() throws Exception {
        box.chip = SOURCE;
        click(R.id.chip_clone_ib);
        click(R.id.read_chip_btn);
        TextView codeArea = activity.findViewById(R.id.code_area);
        String prompt = activity.getString(R.string.put_blank_chip_str);
        waitFor(() -> codeArea.getText().toString().endsWith(prompt));
        assertTrue(codeArea.getText().toString().startsWith("TYPE: 48 VW A1"));

        box.chip = "4800000000000000000000000000000000000000";
        click(R.id.read_chip_btn); // now "Write chip"
        waitFor(() -> codeArea.getText().toString().equals(activity.getString(R.string.chip_cloned_str)));
        assertEquals(SOURCE, box.chip);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
