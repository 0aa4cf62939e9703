/*
 * Accepts a password field only when its text has eight or more characters; otherwise the message
 * given to Validator applies.
 */
package utils;

import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

public class WebPasswordValidator extends Validator {
    public WebPasswordValidator() {
        super("Password should contain at least 8 characters.");
    }

    @Override
    public boolean isValid(EditText et) {
        return et.getText().toString().length() > 7;
    }
}
