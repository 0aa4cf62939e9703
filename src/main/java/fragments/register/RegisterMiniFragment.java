package fragments.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.smartboxtesting.R;

import utils.FT311UARTInterface;
import utils.RequestManager;
import utils.ResponseListener;

/**
 * The short registration of an existing account (family plan): the account's e-mail, PIN and ZIP code and
 * the code of a SmartBox already on it add this SmartBox to the account, then Repair's pairing runs.
 */
public class RegisterMiniFragment extends RepairFragment {

    /** The system uses this constructor when it recreates the fragment; Repair's onCreateView takes the activity's interface. */
    public RegisterMiniFragment() {
    }

    public RegisterMiniFragment(FT311UARTInterface uartInterface) {
        super(uartInterface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.repair_title_tv)).setText(R.string.register_mini_title);
        ((EditText) view.findViewById(R.id.smartbox_code_et)).setHint(R.string.register_mini_code_hint);
        return view;
    }

    @Override
    protected void submit(String email, String zipCode, String pinCode, String smartBoxCode, ResponseListener listener) {
        RequestManager.registerMini(getContext(), email, zipCode, pinCode, smartBoxCode, listener);
    }
}
