/*
 * Blocks progress until the device's automatic time setting is on. The settings button opens the
 * system date settings. When the user returns, onResume runs again and re-reads the setting. If
 * the setting is on, only the continue button shows, and it replaces the content with
 * HomeFragment, passing the UART interface along. If it is off, the message and the settings
 * button show instead.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import utils.FT311UARTInterface;
import utils.Util;

public class DailyUnlimitedWarningFragment extends Fragment {
    private static final String TAG = DailyUnlimitedWarningFragment.class.getSimpleName();
    /**
     * Stays null when the no-argument constructor is used, and is then passed on as null to
     * HomeFragment.
     */
    private FT311UARTInterface uartInterface;
    private Button settingsButton;
    private Button continueButton;
    private TextView msgTextView;

    public DailyUnlimitedWarningFragment() {
        // Required empty public constructor
    }

    public DailyUnlimitedWarningFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_daily_unlimited_warning, container, false);
        Util.showBackgroundAnimation(view);
        msgTextView = view.findViewById(R.id.msg_tv);
        settingsButton = view.findViewById(R.id.settings_btn);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Coming back from the settings screen resumes this fragment, and onResume then
                // re-evaluates the setting.
                startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS),0);
            }
        });

        continueButton = view.findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commitAllowingStateLoss lets the replacement go through even after the activity
                // has saved its state, at the cost of the change possibly being lost on restore.
                getFragmentManager().beginTransaction().replace(R.id.content_frame,new HomeFragment(uartInterface)).commitAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume: " );
        super.onResume();
        // The two branches are exact opposites, so either only the continue button or only the
        // message and settings button are visible.
        if(isTimeAutomatic(getActivity())) {
            settingsButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            msgTextView.setVisibility(View.GONE);
        }else {
            settingsButton.setVisibility(View.VISIBLE);
            msgTextView.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads AUTO_TIME from Settings.Global on API 17 and later and from Settings.System before
     * that. The default of 0 makes an unset value count as not automatic.
     */
    public static boolean isTimeAutomatic(Context c){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            return android.provider.Settings.System.getInt(c.getContentResolver(), android.provider.Settings.System.AUTO_TIME, 0) == 1;
        }
    }
}
