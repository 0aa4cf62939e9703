/*
 * A registration wizard page that collects the card holder, number and CVV in three validated text
 * fields, and the expiry year, expiry month and card type in three spinners filled from
 * string-array resources. Each spinner change is written to preferences at once. Each time a text
 * field loses focus, the three fields are validated. When all pass, the page is reported to the
 * OnRegisterNav listener as answered under index 4 and the holder, a masked number, the expiry and
 * the type are saved; otherwise it is reported unanswered. A scan button starts CardIOActivity,
 * and its result fills the number, the CVV and the spinners.
 */
package fragments.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.andreabaccega.widget.FormEditText;
import com.example.smartboxtesting.R;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import utils.OnRegisterNav;
import utils.Util;

/**
 * Serves as the single selection listener for all three spinners, telling them apart by view id,
 * and as the single focus listener for all three text fields, which it does not tell apart.
 */
public class RegisterPaymentInfo extends Fragment implements AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {

    /**
     * Receives pageAnswered and pageUnAnswered for index 4. It is set by the one-argument
     * constructor or, after recreation, looked up in onCreateView, and it must be set before any
     * field loses focus.
     */
    private OnRegisterNav listener;

    private Spinner mCardYear;
    private Spinner mCardMonth;
    private Spinner mCardType;

    private LinearLayout mScanCreditCardButton;

    private ArrayAdapter<CharSequence> yearAdapter;
    private ArrayAdapter<CharSequence> monthAdapter;
    private ArrayAdapter<CharSequence> typeAdapter;


    // form fields
    private final static int MY_SCAN_REQUEST_CODE = 1110;
    private FormEditText cardHolder;
    private FormEditText cardNr;
    private FormEditText cardCvv;
    // spinner
    private String month, year, type;
    private String[] years, months, types;
    /**
     * The three text fields that get this fragment as their focus listener.
     */
    private FormEditText[] aInfos;
    // the card's number and security code, as last entered validly
    String cardNumber = "", securityCode = "";


    /**
     * Used when the wizard creates the page and passes itself in as the navigation target.
     */
    public RegisterPaymentInfo(OnRegisterNav listener) {
        this.listener = listener;

    }

    /**
     * Needed by the framework to recreate the fragment; the listener is then resolved in
     * onCreateView.
     */
    public RegisterPaymentInfo() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // recreated by the framework, with no listener: the wizard, the screen's content, is it
        if (listener == null)
            listener = (OnRegisterNav) getFragmentManager().findFragmentById(R.id.content_frame);
        View view = inflater.inflate(R.layout.fragment_register_payment_info, container, false);
        Util.changeFontSize(getContext(), view);
        mCardYear = view.findViewById(R.id.card_year_spinner);

        mScanCreditCardButton = view.findViewById(R.id.scan_cc_ll);
        mScanCreditCardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanCreditCard();
            }
        });
        // Each adapter is built from the same array resource that is read below, so adapter
        // positions line up with the array items, and onActivityResult can find a scanned value by
        // its text through getPosition.
        yearAdapter = ArrayAdapter.createFromResource(getContext(), R.array.card_year_array, R.layout.card_spinner_item);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCardYear.setAdapter(yearAdapter);

        mCardMonth = view.findViewById(R.id.card_month_spinner);
        monthAdapter = ArrayAdapter.createFromResource(getContext(), R.array.card_month_array, R.layout.card_spinner_item);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCardMonth.setAdapter(monthAdapter);

        mCardType = view.findViewById(R.id.card_type_spinner);
        typeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.card_type_array, R.layout.card_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCardType.setAdapter(typeAdapter);

        // The listeners are attached only after the adapters are set. A Spinner usually also
        // reports its initial selection through onItemSelected once it is laid out, which saves
        // the default expiry and type before the user picks anything.
        mCardMonth.setOnItemSelectedListener(this);
        mCardYear.setOnItemSelectedListener(this);
        mCardType.setOnItemSelectedListener(this);
        years = getActivity().getResources().getStringArray(R.array.card_year_array);
        months = getActivity().getResources().getStringArray(R.array.card_month_array);
        types = getActivity().getResources().getStringArray(R.array.card_type_array);
        cardHolder = view.findViewById(R.id.register_payment_card_holder);
        cardNr = view.findViewById(R.id.register_payment_card_nr);
        cardCvv = view.findViewById(R.id.register_payment_card_cvv);

        // Seeds the fields from the default selections, so they hold values before any selection
        // callback runs.
        year = mCardYear.getSelectedItem().toString();
        month = mCardMonth.getSelectedItem().toString();
        type = mCardType.getSelectedItem().toString();


        // Losing focus on any of these fields runs checkIfAnswered, the only place in this class
        // where the page state is reported to the wizard.
        aInfos = new FormEditText[]{cardHolder, cardNr, cardCvv};
        for (int i = 0; i < aInfos.length; i++) {
            aInfos[i].setOnFocusChangeListener(this);
        }

        // Walks the whole inflated tree, so that a tap outside the text fields hides the keyboard.
        setupUI(view);
        // Hides two header views of the host activity when the first of them is found in the
        // activity's layout.
        if (this.isAdded()) {
            TextView cbv = getActivity().findViewById(R.id.collapsedBoxTv);
            TextView homteTitleTv = getActivity().findViewById(R.id.homeTitleTv);
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }
        return view;
    }


    // Stores the selected expiry year, expiry month and payment method.
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.card_month_spinner:
                month = mCardMonth.getItemAtPosition(position).toString();
                break;

            case R.id.card_type_spinner:
                type = mCardType.getItemAtPosition(position).toString();
                break;

            case R.id.card_year_spinner:
                year = mCardYear.getItemAtPosition(position).toString();
                break;

            default:
                break;
        }
        // All three values are then read back from the spinners, so the saved preferences reflect
        // every spinner's current choice, whichever spinner fired.
        year = mCardYear.getSelectedItem().toString();
        month = mCardMonth.getSelectedItem().toString();
        type = mCardType.getSelectedItem().toString();

        year = mCardYear.getSelectedItem().toString();
        month = mCardMonth.getSelectedItem().toString();
        type = mCardType.getSelectedItem().toString();
        //Stored the year
        Util.savePreferences(getContext(), "card_year", year);

        // Month
        try {
            // Parses the month item as an English month name; SimpleDateFormat accepts full names
            // when parsing with MMM, so "March" gives Calendar.MONTH 2 and stores "3". An item
            // that fails to parse leaves card_month unchanged.
            Date date = new SimpleDateFormat("MMM", Locale.ENGLISH).parse(month);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int monthNum = cal.get(Calendar.MONTH);
            Util.savePreferences(getContext(), "card_month", String.valueOf(monthNum + 1));
        } catch (Exception e) {
        }

        //store payment methods
        Util.savePreferences(getContext(), "payment_method", type);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // Launches card.io to scan a credit card
    private void scanCreditCard() {
        // The card.io activity reads these extras to decide which fields it asks the user for.
        Intent scanIntent = new Intent(getContext(), CardIOActivity.class);

        // Require the expiry date, but neither the CVV nor the postal code.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        // The result comes back through onActivityResult, tagged with this request code.
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MY_SCAN_REQUEST_CODE) {
            // If there is no data or no scan-result extra, nothing on the page changes.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult =
                        data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                cardNr.setText(scanResult.cardNumber);

                String year = Integer.toString(scanResult.expiryYear);
                // The year is matched by its text against the year items. Changing the selection
                // triggers onItemSelected, which saves the new value.
                mCardYear.setSelection(yearAdapter.getPosition(year));

                // expiryMonth is 1-based, so 1 maps to getMonths()[0], "January", the full English
                // name that is matched against the month items.
                String month = new DateFormatSymbols(Locale.ENGLISH).getMonths()[scanResult.expiryMonth - 1];
                mCardMonth.setSelection(monthAdapter.getPosition(month));

                cardCvv.setText(scanResult.cvv);

                // The type name is upper-cased before it is matched against the type items, so
                // "Visa" would be looked up as "VISA".
                String cardType = scanResult.getCardType().toString().toUpperCase();
                mCardType.setSelection(typeAdapter.getPosition(cardType));
            }
        }

    }

    // check if this fragment has/is been answered
    private void checkIfAnswered() {
        // Index 4 is this page's position in the wizard's numbering.
        if (allValid()) {
            listener.pageAnswered(4);

            // The card number and CVV stay in memory, for RegisterNavFragment's submission; the preferences
            // keep the holder and, for the review page, the number's last four digits.
            cardNumber = cardNr.getText().toString();
            securityCode = cardCvv.getText().toString();
            Util.savePreferences(getContext(), "card_holder", cardHolder.getText().toString());
            // Keeps only the last four digits after "**** ". Math.max stops substring from going
            // below zero, so a short number such as "123" gives "**** 123".
            Util.savePreferences(getContext(), "credit_card", "**** " + cardNumber.substring(Math.max(0, cardNumber.length() - 4)));
            // The spinner values are read and saved again, so the preferences match the screen at
            // the moment the text fields become valid.
            year = mCardYear.getSelectedItem().toString();
            month = mCardMonth.getSelectedItem().toString();
            type = mCardType.getSelectedItem().toString();
            //Stored the year
            Util.savePreferences(getContext(), "card_year", year);

            // Month
            try {
                Date date = new SimpleDateFormat("MMM", Locale.ENGLISH).parse(month);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int monthNum = cal.get(Calendar.MONTH);
                Util.savePreferences(getContext(), "card_month", String.valueOf(monthNum + 1));
            } catch (Exception e) {
            }

            //store payment methods
            Util.savePreferences(getContext(), "payment_method", type);
        } else {
            listener.pageUnAnswered(4);
        }

    }

    // check and store value
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Validation runs only when a field loses focus, not while the user types, so the page
        // state updates as the user moves between fields.
        if (!hasFocus) {
            checkIfAnswered();
        }
    }

    public boolean allValid() {
        FormEditText[] allFields = {cardHolder, cardNr, cardCvv};
        boolean allValid = true;

        for (FormEditText field : allFields) {

            // testValidity comes before the && so it is called on every field, and each field can
            // flag its own error even after an earlier field has failed.
            allValid = field.testValidity() && allValid;
        }
        if (allValid) {
            allValid = true;
        } else {
            allValid = false;
        }
        return allValid;
    }

    public void setupUI(View view) {

        // Touching anything other than an EditText hides the keyboard
        if (!(view instanceof EditText)) {
            // The touch listener returns false, so the touch still reaches the view's own handling
            // after the keyboard is hidden.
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
