package com.andreabaccega.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.andreabaccega.formedittextvalidator.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-form-edittext's FormEditText (not served here): an EditText that must not be
 * empty and must pass the validators added to it. testValidity shows the first failing message as
 * the field's error; a change of the text clears a shown error.
 */
public class FormEditText extends EditText {

    private final List<Validator> validators = new ArrayList<>();

    public FormEditText(Context context) {
        super(context);
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addValidator(Validator validator) {
        validators.add(validator);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (getError() != null) {
            setError(null);
        }
    }

    public boolean testValidity() {
        if (getText().toString().trim().isEmpty()) {
            setError("This field cannot be empty");
            return false;
        }
        for (Validator validator : validators) {
            if (!validator.isValid(this)) {
                setError(validator.getErrorMessage());
                return false;
            }
        }
        return true;
    }
}
