package com.tsp.smartbox;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.example.smartboxtesting.R;

import fragments.AboutFragment;
import fragments.AdvancedOptionsFragment;
import fragments.ChipHomeFragment;
import fragments.DailyUnlimitedWarningFragment;
import fragments.FrequencyTesterFragment;
import fragments.HomeFragment;
import fragments.LoginFragment;
import fragments.ProgrammingFragment;
import fragments.ScanCodesFragment;
import fragments.TrainingFragment;
import fragments.TrainingPDFFragment;
import fragments.TrainingVideoFragment;
import fragments.UnlimitedDailyFragment;
import fragments.UnlockingFragment;
import fragments.UsageLogsFragment;

import utils.FT311UARTInterface;

/**
 * The app's one activity: a drawer around the toolbar and the fragment container content_frame. It opens
 * the screens that the home, training and advanced-options buttons and the bottom bar name.
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.OnHomeButtonClickedListener,
        HomeFragment.OnActionBarStatus {

    private FT311UARTInterface uartInterface;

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
        uartInterface = new FT311UARTInterface(this, getSharedPreferences("UARTLBPref", Context.MODE_PRIVATE));
        // On the back stack, so that Home (which replaces it) is the one entry and Back there asks to exit.
        open(new LoginFragment(uartInterface));
    }

    public FT311UARTInterface getUartInterface() {
        return uartInterface;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SmartBoxApplication) getApplication()).setSmartBoxConnected(uartInterface.openAccessory());
    }

    @Override
    protected void onDestroy() {
        uartInterface.closeAccessory();
        ((SmartBoxApplication) getApplication()).setSmartBoxConnected(false);
        super.onDestroy();
    }

    /**
     * Opens the screen of a bottom-bar item (Util.initBottomUI's BottomClickListener calls it) or logs out
     * (Home's menu). Home and Login start the back stack over.
     */
    public void displayViewForItem(int id) {
        switch (id) {
            case R.id.logout_fragment:
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                open(new LoginFragment(uartInterface));
                break;
            case R.id.home_fragment:
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                open(new HomeFragment(uartInterface));
                break;
            case R.id.about_fragment:
                open(new AboutFragment(uartInterface));
                break;
            case R.id.advanced_fragment:
                open(new AdvancedOptionsFragment(uartInterface));
                break;
        }
    }

    @Override
    public void onHomeButtonClicked(int buttonId) {
        switch (buttonId) {
            case R.id.frequency_tester_btn:
                open(new FrequencyTesterFragment(uartInterface));
                break;
            case R.id.chip_btn:
                open(new ChipHomeFragment(uartInterface));
                break;
            case R.id.programming_button:
                open(new ProgrammingFragment(uartInterface));
                break;
            case R.id.scan_codes_btn:
                open(new ScanCodesFragment(uartInterface));
                break;
            case R.id.unclokcing_btn:
                open(new UnlockingFragment(uartInterface));
                break;
            case R.id.tokens_button:
                open(UsageLogsFragment.newInstance());
                break;
            case R.id.settings_button:
                open(new AboutFragment(uartInterface));
                break;
            case R.id.training_button:
                open(TrainingFragment.newInstance());
                break;
            case R.id.daily_offer_btn:
                // The daily offer counts time, so it asks for the automatic time first.
                open(DailyUnlimitedWarningFragment.isTimeAutomatic(this) ? new UnlimitedDailyFragment(uartInterface)
                        : new DailyUnlimitedWarningFragment(uartInterface));
                break;
            case R.id.video_training_ib:
                open(TrainingVideoFragment.newInstance(null, null));
                break;
            case R.id.pdf_training_ib:
                open(TrainingPDFFragment.newInstance(null, null));
                break;
        }
    }

    /** Shows the screen on the back stack, with the drawer unlocked (the chip reader and tester lock it). */
    private void open(Fragment fragment) {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onShowActionBar(boolean show) {
        if (show) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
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
