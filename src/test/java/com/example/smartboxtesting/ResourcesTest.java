/*
 * Robolectric tests that start MainActivity and check the app's resources against what the code
 * expects. One test inflates each layout file under src/main/res/layout and gathers every failure
 * into one message; the other shows dialogs in two styles and checks the home menu's order. The
 * instance block runs before the activity field is built, so the saved API address is in place
 * when MainActivity starts.
 */
package com.example.smartboxtesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.tsp.smartbox.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import utils.Util;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    {
        // The first screen (login) asks the web API: no server answers at this address of this machine.
        Util.savePreferences(RuntimeEnvironment.getApplication(), "api_base_url", "http://127.0.0.1:9/");
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own started activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        LayoutInflater inflater = activity.getLayoutInflater();
        FrameLayout parent = new FrameLayout(activity);
        StringBuilder failures = new StringBuilder();
        // The app's own layouts (R.layout also holds the AndroidX ones).
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            String name = file.replace(".xml", "");
            // A file with no matching R.layout field throws here and ends the test instead of
            // being gathered.
            int id = R.layout.class.getField(name).getInt(null);
            try {
                // With attachToRoot false the parent only lends layout parameters, so views do not
                // pile up in it.
                inflater.inflate(id, parent, false);
            } catch (RuntimeException e) {
                failures.append(name).append(": ").append(e).append('\n');
            }
        }
        if (failures.length() > 0) {
            fail(failures.toString());
        }
        // Requiring at least 61 files keeps a short listing from passing with few layouts checked.
        assertTrue(files.length >= 61);
    }

    @Test
    public void dialogStylesAndHomeMenuFitTheCode() {
        Dialog dialog = new Dialog(activity, R.style.DialogNoTitle);
        dialog.setContentView(R.layout.rating_dialog);
        dialog.show();
        new AlertDialog.Builder(activity, R.style.SelectKeyAlertDialogStyle).setMessage("m").show();

        // HomeFragment sets the notification icon on the item at index 1.
        Menu menu = new PopupMenu(activity, new FrameLayout(activity)).getMenu();
        activity.getMenuInflater().inflate(R.menu.home, menu);
        assertEquals(R.id.home_notification, menu.getItem(1).getItemId());
    }
}
