/*
 * Collects the registration wizard's user details (name, contact, username, web password and PIN)
 * and tells the wizard whether this page is complete. onCreateView binds the fields, attaches
 * validators and focus listeners, and prefills a locked email when a pairing address is stored.
 * Each time a watched field loses focus, onFocusChange runs a field-specific check and then
 * checkIfAnswered, which calls allValid. If allValid passes, it reports page 2 as answered and
 * saves the trimmed values to preferences. Otherwise it reports page 2 as unanswered.
 */
package fragments.register;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.andreabaccega.widget.FormEditText;
import com.example.smartboxtesting.R;

import org.json.JSONException;
import org.json.JSONObject;

import utils.OnRegisterNav;
import utils.RequestManager;
import utils.ResponseListener;
import utils.Util;
import utils.WebPasswordValidator;

public class RegisterUserInformation extends Fragment implements View.OnFocusChangeListener {

    /**
     * Wizard callback that receives the answered/unanswered status for page 2. It is given through
     * the constructor or looked up in onCreateView.
     */
    private OnRegisterNav listener;

    private FormEditText name;
    private FormEditText lastName;
    private EditText company;
    private FormEditText email;
    private FormEditText username;
    private FormEditText emailConfirm;
    private FormEditText phone;
    private FormEditText webPassword;
    private FormEditText webPasswordConfirm;
    private FormEditText pinCode;

    /**
     * Fields whose values are saved, in an order that must match the preference keys in
     * checkIfAnswered. Both confirmation fields are left out.
     */
    private EditText[] aInfos;

    public RegisterUserInformation(OnRegisterNav listener) {
        this.listener = listener;
    }

    /**
     * No-argument constructor for when the framework recreates the fragment. The listener is then
     * resolved in onCreateView.
     */
    public RegisterUserInformation() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // recreated by the framework, with no listener: the wizard, the screen's content, is it
        if (listener == null)
            listener = (OnRegisterNav) getFragmentManager().findFragmentById(R.id.content_frame);
        View view = inflater.inflate(R.layout.fragment_register_user_information, container, false);
        Util.changeFontSize(getContext(), view);

        name = view.findViewById(R.id.register_user_info_name);
        lastName = view.findViewById(R.id.register_user_info_last_name);
        company = view.findViewById(R.id.register_user_info_company);
        email = view.findViewById(R.id.register_user_info_email);
        username = view.findViewById(R.id.register_user_info_username);
        emailConfirm = view.findViewById(R.id.register_user_info_email_confirm);
        phone = view.findViewById(R.id.register_user_info_phone);
        webPassword = view.findViewById(R.id.register_user_info_web_password);
        webPasswordConfirm = view.findViewById(R.id.register_user_info_web_password_confirm);
        pinCode = view.findViewById(R.id.register_user_info_pin_code);

        webPassword.addValidator(new WebPasswordValidator());

        emailConfirm.setOnFocusChangeListener(this);
        username.setOnFocusChangeListener(this);
        webPasswordConfirm.setOnFocusChangeListener(this);
        phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        aInfos = new EditText[]{name, lastName, company, email, username, phone, webPassword, pinCode};
        for (int i = 0; i < aInfos.length; i++)
            aInfos[i].setOnFocusChangeListener(this);

        setupUI(view);

        // Hides the host activity's add-box label and home title while this page is shown. The
        // null check covers activities whose layout lacks the label.
        if(isAdded()) {
            TextView cbv = getActivity().findViewById(R.id.add_client_box_txt_view);
            TextView homteTitleTv = getActivity().findViewById(R.id.home_title_txt_view);

            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }

        // A stored pairing email fills both email fields and locks them so the user cannot change
        // it. The confirmation check then always matches.
        String pairingEmailAddress = Util.getPreferences(getContext(), "pair_email_adddre", "");
        if(!TextUtils.isEmpty(pairingEmailAddress)) {
            email.setText(pairingEmailAddress);
            emailConfirm.setText(pairingEmailAddress);
            email.setFocusable(false);
            emailConfirm.setFocusable(false);

            email.setEnabled(false);
            emailConfirm.setEnabled(false);

            email.setCursorVisible(false);
            emailConfirm.setCursorVisible(false);
        }

        return view;
    }

    private void checkIfAnswered() {
        if (allValid()) {
            // Page index 2 identifies this page to the wizard. The values are saved only after
            // validation succeeds.
            this.listener.pageAnswered(2);

            String[] values = new String[] {
                    "name",
                    "surname",
                    "company",
                    "email",
                    "username",
                    "phone",
                    "webpassword",
                    "pincode"
            };
            // The key at index i is paired with aInfos[i]. For example, index 1 stores lastName
            // under "surname", so reordering either array would save values under the wrong keys.
            for (int i = 0; i < values.length; i++)
                Util.savePreferences(getContext(), values[i], aInfos[i].getText().toString().trim());
        }
        else {
            this.listener.pageUnAnswered(2);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Checks run only when a field loses focus, not when it gains it.
        if (!hasFocus) {
            addValidator(v.getId());
            checkIfAnswered();
            return;
        }
    }

    private void addValidator(int id) {
        // Only these three fields get an extra cross-field or server check. Other ids fall through
        // to validity checking in checkIfAnswered.
        switch (id) {
            case R.id.register_user_info_email_confirm:
                if (!email.getText().toString().equals(emailConfirm.getText().toString()))
                    emailConfirm.setError(getString(R.string.emails_dont_match_str));
                break;
            case R.id.register_user_info_username:
                checkIfUsernameIsValid(username.getText().toString());
                break;
            case R.id.register_user_info_web_password_confirm:
                if (!webPassword.getText().toString().equals(webPasswordConfirm.getText().toString()))
                    webPasswordConfirm.setError(getString(R.string.passwords_dont_match_str));
                break;
        }
    }

    private void checkIfUsernameIsValid(String username) {
        // The server check is asynchronous. The error is set when the response arrives, after
        // checkIfAnswered has already run for this focus change.
        RequestManager.checkUsername(getContext(), username, new ResponseListener() {
            @Override
            public void onResponse(String response, int code, boolean success) {
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    boolean usernameExist = responseJSON.getBoolean("username_exist");
                    // A response without "username_exist", or with a body that is not JSON, goes
                    // to the catch and sets no error.
                    if (usernameExist)
                        RegisterUserInformation.this.username.setError("Username already exists!");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public boolean allValid() {
        boolean valid = true;
        // company is left out because it is a plain EditText with no validators.
        FormEditText[] allFields = {name, lastName, email, username, phone, webPassword, pinCode, emailConfirm, webPasswordConfirm};
        for (FormEditText field: allFields) {
            // testValidity is called first so every field runs its validators and shows its own
            // error, even after an earlier field has failed.
            valid = field.testValidity() && valid;
        }
        valid = valid && email.getText().toString().equals(emailConfirm.getText().toString())
                && webPassword.getText().toString().equals(webPasswordConfirm.getText().toString());

        if (valid)
            return true;
        else
            return false;
    }

    /**
     * Walks the view tree depth-first from the given root.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

           view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Util.hideKeyboard(getActivity());
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs after the keyboard is hidden.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
}
