/*
 * Drives the language switch from end to end under Robolectric. The login activity shows a flag,
 * and clicking the flag records an intent for the chooser. The test builds the chooser from that
 * intent and picks an item, which saves the language preference and records a clear-top restart
 * intent. A login rebuilt from that intent must show the other flag. The flag helper finds the
 * drawable resource behind the bitmap that Picasso loads, pumping the main looper until the bitmap
 * arrives.
 */
package com.tsp.smartbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.smartboxtesting.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.Util;

@RunWith(RobolectricTestRunner.class)
public class ChangeLanguageActivityTest {

    @Test
    public void theFlagOpensTheChooserAndTheLoginComesBackInTheLanguageChosen() throws Exception {
        // The login screen asks the web API: no server answers at this address of this machine.
        Util.savePreferences(RuntimeEnvironment.getApplication(), "api_base_url", "http://127.0.0.1:9/");
        // setup() runs create, start and resume, so the flag's image load is already under way
        // when this returns.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.us_flag, flag(login));
        login.findViewById(R.id.ch_l_settings).performClick();
        // Robolectric only records the started intent, so the test builds the chooser itself from
        // it.
        Intent chooserIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(ChangeLanguageActivity.class.getName(), chooserIntent.getComponent().getClassName());

        ChangeLanguageActivity chooser = Robolectric.buildActivity(ChangeLanguageActivity.class, chooserIntent).setup().get();
        // The chooser has no id for its list, so the ListView is taken as the first child of the
        // content view.
        ListView languages = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // The item is picked by position 1 and id 1 alone, with no row view passed.
        languages.performItemClick(null, 1, 1); // Español
        // "en" is returned only if the key was never written, so a pass shows that the chooser
        // stored "es".
        assertEquals("es", Util.getPreferences(chooser, "my_language_key", "en"));
        assertTrue(chooser.isFinishing());
        Intent restart = shadowOf(chooser).getNextStartedActivity();
        // The flag is tested through a mask, so other flags on the intent don't matter.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Building from the restart intent gives the new login the same flags and extras as the
        // relaunch.
        MainActivity rebuilt = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.drawable.spain_flag, flag(rebuilt));
    }

    /** The drawable that Picasso put in the login screen's flag. */
    private static int flag(MainActivity activity) throws InterruptedException {
        ImageView flag = activity.findViewById(R.id.ch_l_settings);
        // The loop runs at most 250 rounds of 20 ms real sleep, about 5 s, so Picasso's worker
        // threads get time to decode the image.
        for (int i = 0; i < 250 && !(flag.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            // Picasso hands its results on after a delay, which the clock here takes only when told to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // If the loop ran out without a BitmapDrawable, the cast fails and so does the test.
        // getCreatedFromResId gives the resource the bitmap was decoded from, which can be
        // compared with R.drawable ids.
        return shadowOf(((BitmapDrawable) flag.getDrawable()).getBitmap()).getCreatedFromResId();
    }
}
