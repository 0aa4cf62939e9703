package evlevo.fancybg;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import host.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import utils.Util;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FancyBackgroundTest {

    @Test
    public void homeSwitchesItsBackgroundEveryIntervalAndStopsWhenLeft() throws Exception {
        ApiServer api = new ApiServer();
        Util.savePreferences(RuntimeEnvironment.getApplication(), "api_base_url", api.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.displayViewForItem(R.id.home_fragment);
        ShadowLooper.idleMainLooper();
        View home = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals(0xFFE3F2FD, corner(home));
        ShadowLooper.idleMainLooper(4500 + 1500, TimeUnit.MILLISECONDS);
        assertEquals(0xFFE8F5E9, corner(home));

        activity.displayViewForItem(R.id.about_fragment);
        ShadowLooper.idleMainLooper(4500 + 1500, TimeUnit.MILLISECONDS);
        assertEquals(0xFFE8F5E9, corner(home));
        api.stop();
    }

    private static int corner(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Each draw during a switch asks for the next frame.
        ShadowLooper.idleMainLooper();
        return bitmap.getPixel(1, 1);
    }
}
