/*
 * Checks that the home screen's background changes colour on a timer and stops changing once the
 * user navigates away. The test renders the fragment's view into a bitmap and samples a pixel near
 * the corner. Native graphics mode makes the drawing produce real pixels. The main looper's clock
 * is advanced explicitly, so timed switches run only when the test allows.
 */
package evlevo.fancybg;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.example.smartboxtesting.R;

import fragments.StandIns;

import host.ShadowSmartBoxUsbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FancyBackgroundTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void homeSwitchesItsBackgroundEveryIntervalAndStopsWhenLeft() throws Exception {
        run.home();
        View home = run.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals(0xFFE3F2FD, corner(home));
        // Moving the paused main looper 6000 ms forward runs every switch scheduled within that
        // time.
        ShadowLooper.idleMainLooper(4500 + 1500, TimeUnit.MILLISECONDS);
        assertEquals(0xFFE8F5E9, corner(home));

        // Home's view reference is kept after this click; the check below shows that it no longer
        // changes.
        run.click(R.id.about_fragment);
        ShadowLooper.idleMainLooper(4500 + 1500, TimeUnit.MILLISECONDS);
        // The same colour after another 6000 ms means no switch ran once Home was left.
        assertEquals(0xFFE8F5E9, corner(home));
    }

    private static int corner(View view) {
        // The bitmap takes the view's laid-out size. ARGB_8888 keeps the alpha byte, so the pixel
        // compares with the 0xFF-prefixed colours.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Each draw during a switch asks for the next frame.
        ShadowLooper.idleMainLooper();
        return bitmap.getPixel(1, 1);
    }
}
