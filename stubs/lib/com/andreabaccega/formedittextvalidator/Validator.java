package com.andreabaccega.formedittextvalidator;

import android.widget.EditText;

/**
 * Stand-in for android-form-edittext's Validator (not served here): a rule for a FormEditText and the
 * message it shows when the rule fails.
 */
public abstract class Validator {

    protected String errorMessage;

    public Validator(String customErrorMessage) {
        this.errorMessage = customErrorMessage;
    }

    public abstract boolean isValid(EditText et);

    public String getErrorMessage() {
        return errorMessage;
    }
}
