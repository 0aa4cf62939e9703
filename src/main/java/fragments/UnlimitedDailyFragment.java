/*
 * Activates a daily unlimited plan when the user confirms. It stores the offer window against the
 * device serial number, starts a repeating alarm that runs CountService, and records the enabled
 * flag and the window length in minutes in preferences. A success dialog then leaves the screen
 * through MainActivity. The UART interface is only stored here.
 */
package fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import java.util.concurrent.TimeUnit;

import models.DbHelper;

import utils.CountService;
import utils.FT311UARTInterface;
import utils.Util;

public class UnlimitedDailyFragment extends Fragment {
    private DbHelper dbHelper;
    /**
     * Period of the repeating alarm: 30 minutes, which is 1,800,000 ms.
     */
    private static final long POLL_INTERVAL_MS = TimeUnit.MINUTES.toMillis(30);
    private FT311UARTInterface uartInterface;
    private static final String  TAG = UnlimitedDailyFragment.class.getSimpleName();

    public UnlimitedDailyFragment() {
    }

    public UnlimitedDailyFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unlimited_daily, container, false);
        Util.showBackgroundAnimation(view);
        dbHelper=new DbHelper(getContext());
        view.findViewById(R.id.confirm_unlimited_daily_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateDailyOffer();
            }
        });

        return view;

    }


    private void activateDailyOffer(){
        // Both stamps come from Util. The minute conversion further down treats their difference
        // as seconds.
        long startTime=Util.getStartTimeStampForDailyOffer(),entTime=Util.getEndTimeStampForDailyOffer();
        String serialNumberString=Util.getPreferences(getContext(),"serial_number_sb","");
        // With no stored serial number, nothing is saved or scheduled and only a toast is shown.
        if(!TextUtils.isEmpty(serialNumberString)){
            // Keeps the first eight characters, so ABCDEFGHIJ becomes ABCDEFGH. Shorter values are
            // used as they are.
            if(serialNumberString.length()>8)serialNumberString=serialNumberString.substring(0, 8);
            dbHelper.saveDailyOfferDateToDB(serialNumberString,startTime,entTime);
            Intent intent = new Intent(getContext(), CountService.class);
            // Request code 0 with the same intent yields the same PendingIntent each time, so
            // activating again replaces the existing alarm instead of adding a second one.
            PendingIntent pendingIntent =PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            // Using ELAPSED_REALTIME with the current elapsed time fires the first run at once,
            // then every POLL_INTERVAL_MS. This alarm type does not wake a sleeping device.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),POLL_INTERVAL_MS, pendingIntent);

            Util.saveUnlimitedDailyPreferences(getContext(),true);
            // Stamps 86400 seconds apart give 1440 minutes, and any remainder below one minute is
            // dropped.
            long dailyUnlimitedOnMinutes= TimeUnit.SECONDS.toMinutes(entTime-startTime);
            Util.saveUnlimitedDailyCounter(getContext(),dailyUnlimitedOnMinutes);
        showSuccessDialog();}else {
            Toast.makeText(getActivity(),"Serial Number is empty!", Toast.LENGTH_LONG).show();
        }

    }

    private void showSuccessDialog(){
        AlertDialog.Builder backDialog = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);
        backDialog.setTitle(getString(R.string.app_name));
        backDialog.setMessage("You have successfully activated the Daily Unlimited plan.");

        backDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            // The OK button requires the host activity to be MainActivity and leaves this screen
            // through its back handling.
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });
        backDialog.show();
    }



}
