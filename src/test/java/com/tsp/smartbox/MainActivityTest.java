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

import host.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.Util;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ApiServer api = new ApiServer();

    @Before
    public void startApi() throws Exception {
        Util.savePreferences(RuntimeEnvironment.getApplication(), "api_base_url", api.start());
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void startsWithDrawerToolbarViewsAndActionBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNotNull(activity.findViewById(R.id.content_frame));
        assertTrue(activity.findViewById(703) instanceof TextView);
        assertTrue(activity.findViewById(704) instanceof TextView);
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void homeButtonsAndBottomBarOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.content_frame) instanceof LoginFragment);
        assertEquals(1, fragments.getBackStackEntryCount());

        activity.displayViewForItem(R.id.home_fragment);
        assertEquals(HomeFragment.class, shown(activity));
        assertEquals(1, fragments.getBackStackEntryCount());
        Object[][] routes = {
                {R.id.frequency_tester_btn, FrequencyTesterFragment.class}, {R.id.chip_btn, ChipHomeFragment.class}, {R.id.tokens_button, UsageLogsFragment.class},
                {R.id.settings_button, AboutFragment.class}, {R.id.training_button, TrainingFragment.class},
                {R.id.video_training_ib, TrainingVideoFragment.class}, {R.id.pdf_training_ib, TrainingPDFFragment.class},
                {R.id.daily_offer_btn, DailyUnlimitedWarningFragment.class}};
        for (Object[] route : routes) {
            activity.onHomeButtonClicked((Integer) route[0]);
            assertEquals(route[1], shown(activity));
        }
        // the frequency tester locked the drawer; the next screen unlocks it
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        activity.onHomeButtonClicked(R.id.daily_offer_btn);
        assertEquals(UnlimitedDailyFragment.class, shown(activity));
        activity.displayViewForItem(R.id.about_fragment);
        assertEquals(AboutFragment.class, shown(activity));
        activity.displayViewForItem(R.id.advanced_fragment);
        assertEquals(AdvancedOptionsFragment.class, shown(activity));

        activity.displayViewForItem(R.id.logout_fragment);
        assertEquals(LoginFragment.class, shown(activity));
        assertEquals(1, fragments.getBackStackEntryCount());
    }

    private static Class<?> shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass();
    }
}
