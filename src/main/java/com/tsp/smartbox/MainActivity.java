package com.tsp.smartbox;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.example.smartboxtesting.R;

/**
 * The app's one activity: a drawer around the toolbar and the fragment container content_frame.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Most fragments have no no-argument constructor, so none is restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The box view (703) and the home title (704) that the fragments show and hide by these ids.
        TextView boxView = new TextView(this);
        boxView.setId(703);
        TextView titleView = new TextView(this);
        titleView.setId(704);
        toolbar.addView(boxView);
        toolbar.addView(titleView);
        setSupportActionBar(toolbar);
    }

    /**
     * Opens the screen of a bottom-bar or drawer item (Util.initBottomUI's BottomClickListener calls
     * it). The routing comes with the screens issue.
     */
    public void displayViewForItem(int id) {
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
