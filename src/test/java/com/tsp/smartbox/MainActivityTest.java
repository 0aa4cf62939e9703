/*
 * Checks the main activity's layout and its fragment navigation under Robolectric, with the USB
 * manager shadowed. The StandIns rule supplies the running activity and performs the clicks. In
 * the second test, each route is a sequence of clicks that must end on the given fragment in
 * content_frame. shown idles the main looper first, so committed fragment transactions have landed
 * before the check. The back stack counts pin how many entries each kind of navigation leaves.
 */
package com.tsp.smartbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.example.smartboxtesting.R;

import fragments.AboutFragment;
import fragments.AdvancedOptionsFragment;
import fragments.ChipHomeFragment;
import fragments.DailyUnlimitedWarningFragment;
import fragments.FrequencyTesterFragment;
import fragments.HomeFragment;
import fragments.LoginFragment;
import fragments.TrainingFragment;
import fragments.TrainingPDFFragment;
import fragments.TrainingVideoFragment;
import fragments.UnlimitedDailyFragment;
import fragments.UsageLogsFragment;

import fragments.StandIns;

import host.ShadowSmartBoxUsbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class MainActivityTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void startsWithDrawerToolbarViewsAndActionBar() throws Exception {
        run.startServer();
        // launch returns the activity once it is up, and the assertions below read its views
        // directly.
        MainActivity activity = run.launch();
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNotNull(activity.findViewById(R.id.content_frame));
        // These two views are looked up by raw id rather than by resource name; only their type is
        // checked.
        assertTrue(activity.findViewById(703) instanceof TextView);
        assertTrue(activity.findViewById(704) instanceof TextView);
        assertNotNull(activity.getSupportActionBar());
        // The first screen in content_frame is the login, held as the only back stack entry, as
        // the next line checks.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void homeButtonsAndBottomBarOpenTheirScreens() throws Exception {
        // home() leaves the activity on HomeFragment, which the first assertion confirms before
        // any route runs.
        run.home();
        MainActivity activity = run.activity;
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertEquals(HomeFragment.class, shown(activity));
        // This is set before the routes, so the last route's daily offer click opens the warning
        // screen rather than the offer itself.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 0); // the user turns the automatic time off
        // the buttons pressed, the screen they open; the bottom bar's Home leads back
        Object[][] routes = {
                {FrequencyTesterFragment.class, R.id.frequency_tester_btn}, {ChipHomeFragment.class, R.id.home_fragment, R.id.chip_btn},
                {UsageLogsFragment.class, R.id.home_fragment, R.id.tokens_button}, {AboutFragment.class, R.id.home_fragment, R.id.settings_button},
                {TrainingFragment.class, R.id.home_fragment, R.id.training_button}, {TrainingVideoFragment.class, R.id.video_training_ib},
                {TrainingPDFFragment.class, R.id.home_fragment, R.id.training_button, R.id.pdf_training_ib},
                {DailyUnlimitedWarningFragment.class, R.id.home_fragment, R.id.daily_offer_btn}};
        // In each row, the first element is the expected fragment and the rest are view ids
        // clicked in order. Most rows click the bottom bar's Home first, so they start from Home.
        // The TrainingVideoFragment row does not: it clicks on the Training screen that the row
        // before it left open.
        for (Object[] route : routes) {
            for (int i = 1; i < route.length; i++) {
                // The cast is needed because the ids share an Object array with a Class.
                run.click((Integer) route[i]);
            }
            // Class objects are compared with equals, so the exact fragment class must match, not
            // a subclass.
            assertEquals(route[0], shown(activity));
        }
        // the frequency tester locked the drawer; the next screen unlocks it
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
        // Automatic time is turned back on, so the next daily offer click opens
        // UnlimitedDailyFragment instead of the warning.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // The back press leaves the warning screen that the last route opened.
        activity.onBackPressed(); // to Home, which the bottom bar opened as the one entry
        assertEquals(HomeFragment.class, shown(activity));
        assertEquals(1, fragments.getBackStackEntryCount());
        run.click(R.id.daily_offer_btn);
        assertEquals(UnlimitedDailyFragment.class, shown(activity));
        // Back to Home before the drawer items are used.
        activity.onBackPressed();
        run.click(R.id.about_fragment);
        assertEquals(AboutFragment.class, shown(activity));
        run.click(R.id.advanced_fragment);
        assertEquals(AdvancedOptionsFragment.class, shown(activity));

        // Logging out must leave a single login entry, whatever screens came before.
        run.click(R.id.logout_fragment);
        assertEquals(LoginFragment.class, shown(activity));
        assertEquals(1, fragments.getBackStackEntryCount());
    }

    private static Class<?> shown(MainActivity activity) {
        // Idling runs pending main-thread work, including fragment transactions. Without it,
        // findFragmentById could still return the fragment shown before the click.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass();
    }
}
