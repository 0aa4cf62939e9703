/*
 * Shows a success message. On Continue it opens ChipConvertMainScreenFragment again with the
 * button action and function byte, so another conversion can start from the main screen. The UART
 * interface is passed through untouched.
 */
package fragments.convert.mmy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.smartboxtesting.R;

import fragments.convert.ChipConvertMainScreenFragment;

import utils.FT311UARTInterface;
import utils.Util;

public class ChipConvertSuccessNoteFragment extends Fragment {

    private FT311UARTInterface uartInterface;
    private int btnAction;
    private byte function;
    private TextView mMessageTextView;


    public ChipConvertSuccessNoteFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_chip_convert_success, container,
                false);

        Util.initBottomUI(getActivity(), rootView);
        Util.showBackgroundAnimation(rootView);

        // Arguments must be set. btn_action is read as an int and defaults to -1, function
        // defaults to -1, and the intro text defaults to empty.
        Bundle bundle = getArguments();
        btnAction = bundle.getInt("btn_action", -1);
        function = bundle.getByte("function",(byte) -1);
        String mNoteMessage = bundle.getString("note_msg_intro", "");

        mMessageTextView = rootView.findViewById(R.id.note_msg_tv);
        mMessageTextView.setText(mNoteMessage);

        rootView.findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new ChipConvertMainScreenFragment(uartInterface);
                Bundle bundle = new Bundle();
                // The int action is sent as a String, e.g. 5 becomes "5" and a missing action
                // becomes "-1". chip_id and note_msg_success are not forwarded, so the main screen
                // reads them as absent.
                bundle.putString("btn_action", "" + btnAction);
                bundle.putByte("function", function);
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                // Kept on the back stack so Back from the main screen returns to this message.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return rootView;
    }

}
