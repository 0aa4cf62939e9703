/*
 * Covers Home's work with the box and the server. It checks the firmware version stored in
 * preferences, and the battery voltage read over Bluetooth. It also checks that the voltage is not
 * read again while Home is paused, and lists the notifications saved in the local database. Waits
 * go through StandIns.waitFor and idle, so background threads and main-looper work both advance.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.example.smartboxtesting.R;

import host.ShadowSmartBoxUsbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import data.Notification;

import java.util.ArrayList;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmartBoxUsbManager.class)
public class HomeFragmentTest {

    @Rule
    public final StandIns run = new StandIns();

    @Test
    public void readsTheBoxFirmwareVersion() throws Exception {
        run.home();
        assertEquals("2.8", Util.getPreferences(run.activity, "firmware_version", "")); // the first update's firmware, as the box reports it
    }

    @Test
    public void showsTheBatteryVoltageOverBluetooth() throws Exception {
        // 3900 mV must show as "  3.9 V" in the menu title.
        run.box.batteryMillivolts = 3900;
        run.start();
        run.registerAndUpdate(); // over USB, as the first update must be
        run.click(R.id.update_finish);
        run.box.detach(); // the USB cable unplugged
        run.box.attachBluetooth();
        run.click(R.id.bluetooth_switch);
        // Robolectric shows no system prompt, so the test feeds back RESULT_OK for the enable
        // request as if the user accepted it.
        shadowOf(run.activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        // interface_mode is a static field on FT311UARTInterface; the wait ends once it reads 1.
        StandIns.waitFor(() -> FT311UARTInterface.interface_mode == 1);
        String connecting = run.activity.getString(R.string.connecting_to_bluetooth_str);
        // The dialog is found by its text rather than by reference, the same way as in
        // AboutFragmentTest.
        assertTrue("the progress closes once the box is connected", StandIns.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> {
            ArrayList<View> labels = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(labels, connecting, View.FIND_VIEWS_WITH_TEXT);
            return dialog.isShowing() && !labels.isEmpty();
        })));
        run.logIn();
        // The reading sits in the title of the battery item in the toolbar's menu.
        MenuItem battery = ((Toolbar) run.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.battery_level);
        StandIns.waitFor(() -> battery.getTitle().toString().endsWith(" V"));
        assertEquals("  3.9 V", battery.getTitle().toString());

        // paused (another app in front), Home does not ask the box until it is resumed
        Fragment home = run.activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // setMaxLifecycle with STARTED and commitNow pauses Home at once while keeping it on
        // screen.
        run.activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(home, Lifecycle.State.STARTED).commitNow();
        run.box.batteryMillivolts = 3600;
        // 250 rounds of 20 ms sleep come to about 5 s of real time, with the main looper idled
        // each round.
        for (int i = 0; i < 250; i++) { // two polls' time
            Thread.sleep(20);
            StandIns.idle();
        }
        // The title is unchanged although the box now reports 3600 mV.
        assertEquals("  3.9 V", battery.getTitle().toString());
        // Resuming Home again must bring the new value in.
        run.activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(home, Lifecycle.State.RESUMED).commitNow();
        StandIns.waitFor(() -> battery.getTitle().toString().equals("  3.6 V"));
        assertEquals("  3.6 V", battery.getTitle().toString());
    }

    @Test
    public void listsTheServerNotifications() throws Exception {
        run.home();
        // A fresh DbHelper reads the local database; two rows mean the fetch has saved both
        // notifications.
        StandIns.waitFor(() -> new DbHelper(run.activity).getNotifications().size() == 2);
        // clickMenuItem runs the activity's options item handling for the notification item.
        shadowOf(run.activity).clickMenuItem(R.id.home_notification);
        StandIns.idle();
        ListView list = run.activity.findViewById(R.id.notification_lv);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's items are Notification objects; the first one's message is compared.
        assertEquals("New: unlocking of used Toyota smart keys.", ((Notification) list.getAdapter().getItem(0)).getMessage());
    }
}
