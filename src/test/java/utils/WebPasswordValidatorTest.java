/*
 * Checks under Robolectric that a FormEditText with a WebPasswordValidator rejects a password that
 * is one character too short, with its error message, and accepts the next length up.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.andreabaccega.widget.FormEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebPasswordValidatorTest {

    @Test
    public void shortWebPasswordFailsWithItsMessage() {
        FormEditText webPassword = new FormEditText(RuntimeEnvironment.getApplication());
        webPassword.addValidator(new WebPasswordValidator());
        // Seven characters fail and eight pass, which pins the boundary between these two lengths.
        webPassword.setText("1234567");
        assertFalse(webPassword.testValidity());
        assertEquals("Password should contain at least 8 characters.", webPassword.getError().toString());
        webPassword.setText("12345678");
        assertTrue(webPassword.testValidity());
    }
}
