package utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

import data.DailyOffer;
import models.DbHelper;

/**
 * Started by the daily-unlimited alarm every 30 minutes: keeps the minutes left of the daily offer and,
 * once it has run out, ends the offer and its alarm.
 */
public class CountService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DailyOffer dailyOffer = new DbHelper(this).getDailyOfferDate();
        long minutesLeft = TimeUnit.SECONDS.toMinutes(dailyOffer.getEndTime() - Util.getTimeStamp());
        if (minutesLeft > 0) {
            Util.saveUnlimitedDailyCounter(this, minutesLeft);
        } else {
            Util.saveUnlimitedDailyCounter(this, 0);
            Util.saveUnlimitedDailyPreferences(this, false);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(PendingIntent.getService(this, 0, new Intent(this, CountService.class), PendingIntent.FLAG_IMMUTABLE));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
