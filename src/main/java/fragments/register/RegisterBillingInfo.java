/*
 * Collects mailing and billing addresses for wizard page 3 and saves them to preferences once
 * every required field passes validation. The stored country decides which state list is shown and
 * whether the zip field takes only digits or free text. Validation runs each time one of the ten
 * address views loses focus. A valid form marks page 3 answered and writes all ten values; an
 * invalid one marks it unanswered. When the show_payment preference is false, the billing section
 * is hidden, filled from the mailing fields and left out of validation.
 */
package fragments.register;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andreabaccega.widget.FormEditText;
import com.example.smartboxtesting.R;

import utils.OnRegisterNav;
import utils.Util;

public class RegisterBillingInfo extends Fragment implements View.OnFocusChangeListener {


    private FormEditText sAddress;
    private FormEditText sAddress2;
    private FormEditText sCity;
    private FormEditText sZip;
    private FormEditText bAddress;
    private FormEditText bAddress2;
    private FormEditText bCity;
    private FormEditText bZip;
    private Spinner sState;
    private Spinner bState;
    private ArrayAdapter<CharSequence> sStateAdapter;
    private ArrayAdapter<CharSequence> bStateAdapter;
    /**
     * Ten views in a fixed order, five mailing then five billing; checkIfAnswered pairs each index
     * with the same index in its array of preference keys, so the two orders must stay aligned.
     */
    private View[] aInfos;
    private OnRegisterNav listener;
    private CheckBox sameAsMailingCheckBox;
    /**
     * Read from preferences on each view creation, default true; false hides billing and narrows
     * allValid to the three required mailing fields.
     */
    boolean showPayment;

    public RegisterBillingInfo(OnRegisterNav listener) {
        this.listener = listener;
    }

    public RegisterBillingInfo() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // recreated by the framework, with no listener: the wizard, the screen's content, is it
        if (listener == null)
            listener = (OnRegisterNav) getFragmentManager().findFragmentById(R.id.content_frame);


        View view = inflater.inflate(R.layout.fragment_register_user_billing_info, container, false);

        showPayment = Util.getPreferences(getContext(), "show_payment", true);

        Util.changeFontSize(getContext(), view);


        sAddress = view.findViewById(R.id.register_user_shipping_address);
        sAddress2 = view.findViewById(R.id.register_user_shipping_address_2);
        sCity = view.findViewById(R.id.register_user_shipping_city);
        sState = view.findViewById(R.id.register_user_shipping_state);
        sZip = view.findViewById(R.id.register_user_shipping_zip_code);

        bAddress = view.findViewById(R.id.register_user_billing_address);
        bAddress2 = view.findViewById(R.id.register_user_billing_address_2);
        bCity = view.findViewById(R.id.register_user_billing_city);
        bState = view.findViewById(R.id.register_user_billing_state);
        bZip = view.findViewById(R.id.register_user_billing_zip_code);

        // Any stored country other than "Canada", including the default "United States" when none
        // is stored, gets the US state list and a numeric zip. Canada gets the province list and a
        // text postal code, since Canadian postal codes contain letters.
        if (Util.getPreferences(getActivity(), "country", "United States").equals("Canada")) {
            sStateAdapter = ArrayAdapter.createFromResource(getContext(), R.array.states_array_CANADA, R.layout.card_spinner_item);
            sZip.setHint(getString(R.string.mailing_postal_code_str));
            sZip.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            sStateAdapter = ArrayAdapter.createFromResource(getContext(), R.array.states_array_USA, R.layout.card_spinner_item);
            sZip.setHint(getString(R.string.mailing_zip_code));
            sZip.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        sStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sState.setAdapter(sStateAdapter);

        // Billing repeats the same country choice, so both spinners hold the same list and one
        // position means the same state in each.
        if (Util.getPreferences(getActivity(), "country", "United States").equals("Canada")) {
            bStateAdapter = ArrayAdapter.createFromResource(getContext(), R.array.states_array_CANADA, R.layout.card_spinner_item);
            bZip.setHint(getString(R.string.billing_postal_code_str));
            bZip.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            bStateAdapter = ArrayAdapter.createFromResource(getContext(), R.array.states_array_USA, R.layout.card_spinner_item);
            bZip.setHint(getString(R.string.billing_zip_code));
            bZip.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        bStateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bState.setAdapter(bStateAdapter);


        sameAsMailingCheckBox = view.findViewById(R.id.same_as_mailing_chk);
        // This is a click listener, so only a user tap triggers it; the setChecked call below does
        // not, which is why doSameAsMailing is called there directly.
        sameAsMailingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSameAsMailing(((CheckBox) v).isChecked());
            }
        });

        LinearLayout billingLL = view.findViewById(R.id.billing_info_ll);
        // Without payment, billing is hidden and filled from the mailing fields; the copy is taken
        // once, here at creation.
        if (!showPayment) {
            billingLL.setVisibility(View.GONE);
            sameAsMailingCheckBox.setChecked(true);
            doSameAsMailing(true);

        }

        // Every entry, spinners included, gets this fragment as its focus listener, so leaving any
        // of them triggers validation.
        aInfos = new View[]{sAddress, sAddress2, sCity, sState, sZip, bAddress, bAddress2, bCity, bState, bZip};

        for (int i = 0; i < aInfos.length; i++) {
            aInfos[i].setOnFocusChangeListener(this);
        }


        setupUI(view);
        if (isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }


        return view;
    }

    /**
     * Checked copies each mailing value and the state position into billing. Unchecked clears
     * billing and resets the state spinner to position 0, the first entry of its list.
     */
    private void doSameAsMailing(boolean isSameAsMailing) {

        if (isSameAsMailing) {
            bAddress.setText(sAddress.getText().toString());
            bAddress2.setText(sAddress2.getText().toString());
            bCity.setText(sCity.getText().toString());
            // Copying the position works because both spinners were built from the same array
            // resource.
            bState.setSelection(sState.getSelectedItemPosition());
            bZip.setText(sZip.getText().toString());
        } else {
            bAddress.setText("");
            bAddress2.setText("");
            bCity.setText("");
            bState.setSelection(0);
            bZip.setText("");
        }

    }

    /**
     * Only a fully valid form is saved, and then all ten values are written, optional second
     * address lines included; an invalid form writes nothing.
     */
    private void checkIfAnswered() {
        if (allValid()) {
            listener.pageAnswered(3);
            String[] values = {"shipping_address", "shipping_address2", "shipping_city", "shipping_state", "shipping_zipcode",
                    "billing_address", "billing_address2", "billing_city", "billing_state", "billing_zipcode"};
            //Saving infos
            for (int i = 0; i < values.length; i++) {
                // Index i of aInfos matches key i. Spinners save their selected item's text, such
                // as the state name, not its position.
                if (aInfos[i] instanceof FormEditText)
                    Util.savePreferences(getContext(), values[i], ((FormEditText) aInfos[i]).getText().toString());
                else if (aInfos[i] instanceof Spinner)
                    Util.savePreferences(getContext(), values[i], ((Spinner) aInfos[i]).getSelectedItem().toString());
            }
        } else listener.pageUnAnswered(3);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Only losing focus triggers validation, so a field is checked when the user moves away
        // from it, not while typing.
        if (!hasFocus) {
            checkIfAnswered();
        }
    }

    /**
     * The second address lines are not listed, so they are optional. For example, with only sZip
     * empty, the result is false, but every other listed field is still tested.
     */
    public boolean allValid() {
        boolean allAreValid = true;
        FormEditText[] allFields = {sAddress, sCity, sZip, bAddress, bCity, bZip};
        FormEditText[] allFieldsWithoutPayment = {sAddress, sCity, sZip};
        if (!showPayment) {
            for (FormEditText field : allFieldsWithoutPayment) {
                // testValidity comes before the && so it always runs; with allAreValid first, the
                // first failure would short-circuit and skip the error display on later fields.
                allAreValid = field.testValidity() && allAreValid;
            }
        } else
            for (FormEditText field : allFields) {
                allAreValid = field.testValidity() && allAreValid;
            }


        return allAreValid;
    }

    /**
     * Walks the whole view tree from the root. Every non-EditText view, layouts included, hides
     * the keyboard on touch and returns false, so the touch still goes on to normal handling.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Util.hideKeyboard(getActivity());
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
