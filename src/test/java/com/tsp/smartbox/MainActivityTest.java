package com.tsp.smartbox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.example.smartboxtesting.R;

import fragments.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void startsWithDrawerToolbarViewsAndActionBar() throws Exception {
        run.startServer();
        MainActivity activity = run.launch();
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertNotNull(activity.findViewById(R.id.content_frame));
        assertTrue(activity.findViewById(703) instanceof TextView);
        assertTrue(activity.findViewById(704) instanceof TextView);
        assertNotNull(activity.getSupportActionBar());
    }
}
