package evlevo.fancybg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.example.smartboxtesting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FancyBackgroundTest {

    @Test
    public void switchesDrawablesEveryIntervalAndStopsWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        FancyBackground.on(screen)
                .set(R.drawable.background1, R.drawable.background2, R.drawable.background3)
                .inAnimation(R.anim.fade_in)
                .outAnimation(R.anim.fade_out)
                .interval(4500)
                .start();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFFE3F2FD, centre(screen));
        ShadowLooper.idleMainLooper(4500 + 1500, TimeUnit.MILLISECONDS);
        assertEquals(0xFFE8F5E9, centre(screen));

        activity.setContentView(new View(activity));
        ShadowLooper.idleMainLooper(4500 + 1500, TimeUnit.MILLISECONDS);
        assertEquals(0xFFE8F5E9, centre(screen));
    }

    private static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Each draw during a switch asks for the next frame.
        ShadowLooper.idleMainLooper();
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
