/*
 * Registration form with personal, address and card fields. The card month and year spinners
 * report to this fragment as its item-selected listener, which keeps ccMonth and ccYear up to
 * date. Submit shows a progress HUD and starts a Pairing thread that calls
 * SMB_Process_StartTOWriteImei on the UART interface. A zero status dismisses the HUD; any other
 * status is passed with the HUD to DbHelper.showErrorMessage.
 */
package fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tsp.smartbox.MainActivity;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

@SuppressWarnings("all")
public class RegisterFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mCompany;
    private EditText mAddress;
    private EditText mCity;
    private EditText mState;
    private EditText mZip;
    private EditText mCCHolder;
    private EditText mCCNo;
    private Spinner mCardYear;
    private Spinner mCardMonth;
    private EditText mCardCVV;
    private CheckBox mAcceptTOS;
    private Button mSubmitRegisterButton;
    private DbHelper dbHelper;
    /**
     * Eight-byte buffer handed to the UART call with each pairing attempt.
     */
    private byte[] errorbuf = new byte[8];
    /**
     * Written by the Pairing worker thread, not the UI thread.
     */
    private int status;
    /**
     * ccMonth and ccYear stay empty until onItemSelected runs for the matching spinner.
     */
    private String ccMonth = "";
    private String ccYear = "";
    private FT311UARTInterface uartInterface;
    private KProgressHUD progressHUD;

    public RegisterFragment(){

    }

    public RegisterFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register,container,false);
        dbHelper = new DbHelper(getActivity());
        if (uartInterface == null) { // recreated by the system through the no-argument constructor
            uartInterface = ((MainActivity) getActivity()).getUartInterface();
        }

        progressHUD = Util.getProgressBar(getActivity(), getActivity().getString(R.string.registering_pairing));

        mFirstName = v.findViewById(R.id.edit_first_name);
        mLastName = v.findViewById(R.id.edit_last_name);
        mCompany = v.findViewById(R.id.edit_company);
        mEmail = v.findViewById(R.id.edit_email);
        mPassword = v.findViewById(R.id.edit_password);
        mAddress = v.findViewById(R.id.edit_address);
        mCity = v.findViewById(R.id.edit_city);
        mState = v.findViewById(R.id.edit_state);
        mZip = v.findViewById(R.id.edit_zip);
        mCCHolder = v.findViewById(R.id.edit_credit_card_holder);
        mCCNo = v.findViewById(R.id.edit_credit_card_no);
        mCardYear = v.findViewById(R.id.card_year_spinner);
        ArrayAdapter<CharSequence> yearAdapter =
                ArrayAdapter.createFromResource(getContext(),
                R.array.card_year_array, R.layout.card_spinner_item);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCardYear.setAdapter(yearAdapter);
        mCardMonth = v.findViewById(R.id.card_month_spinner);
        ArrayAdapter<CharSequence> monthAdapter =
                ArrayAdapter.createFromResource(getContext(),
                        R.array.card_month_array, R.layout.card_spinner_item);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCardMonth.setAdapter(monthAdapter);
        mCardMonth.setOnItemSelectedListener(this);
        mCardYear.setOnItemSelectedListener(this);
        // Loaded from the same array resource as yearAdapter, so a spinner position indexes the
        // matching entry here.
        years = getActivity().getResources().getStringArray(R.array.card_year_array);
        months = getActivity().getResources().getStringArray(R.array.card_month_array);
        mCardCVV = v.findViewById(R.id.edit_credit_card_cvv);
        mAcceptTOS = v.findViewById(R.id.accept_tos_chb);

        mSubmitRegisterButton = v.findViewById(R.id.register_submit_btn);
        mSubmitRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown on the UI thread before the worker starts, so the HUD is visible for the
                // whole UART exchange.
                progressHUD.show();

                Pairing pairing = new Pairing();
                pairing.start();
            }
        });

        return v;
    }

    /**
     * Runs the blocking UART call off the UI thread. On failure this thread does not dismiss the
     * HUD; it hands the HUD to showErrorMessage instead, and on success it dismisses the HUD
     * itself.
     */
    class Pairing extends Thread {
        @Override
        public void run() {
            status = uartInterface.SMB_Process_StartTOWriteImei(errorbuf);
            if (status != 0) {
                Log.e("RegisterFragment", "status  !!!!!!!!!!!!!!!!!!!! " + status);

                dbHelper.showErrorMessage(getActivity(), status, progressHUD);
                return;
            }
            progressHUD.dismiss();
        }
    }

    String[] years;
    String[] months;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
        // On selecting a spinner item
        switch (parent.getId()) {
            case R.id.card_month_spinner:
                // Month spinner positions are zero-based and turned into two-digit months, for
                // example position 0 gives "01" and position 11 gives "12".
                ccMonth = String.format("%02d", position + 1);
                break;
            case R.id.card_year_spinner:
                // Takes the year text directly from the resource array at the selected position.
                ccYear = years[position];
                break;
            default:
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
