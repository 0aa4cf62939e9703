/*
 * Shows an intro note for a chosen chip conversion. On Continue it opens
 * ChipConvertMainScreenFragment with the chip id, button action, success message and function byte
 * it was given, so those values pass through this screen unchanged. The back button pops the
 * fragment manager's back stack instead of moving forward. The UART interface is only held here
 * and handed on to the next screen.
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

public class ChipConvertNoteFragment extends Fragment {

    private FT311UARTInterface uartInterface;
    private String btnAction;
    private byte function;
    private String mSuccessMsg = null;
    private int chipId;
    private TextView mMessageTextView;


    public ChipConvertNoteFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_chip_convert_note, container,
                false);

        Util.initBottomUI(getActivity(), rootView);
        Util.showBackgroundAnimation(rootView);

        // getArguments() must be non-null before onCreateView, since the bundle is read without a
        // check. Absent keys fall back to function -1, chip id 0, a null success message and an
        // empty intro, while btn_action becomes null.
        Bundle bundle = getArguments();
        btnAction = bundle.getString("btn_action");
        function = bundle.getByte("function",(byte) -1);
        mSuccessMsg = bundle.getString("note_msg_success", null);
        chipId = bundle.getInt("chip_id", 0);
        String mNoteMessage = bundle.getString("note_msg_intro", "");

        mMessageTextView = rootView.findViewById(R.id.note_msg_tv);
        mMessageTextView.setText(mNoteMessage);

        rootView.findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh bundle is built rather than reusing the arguments, so note_msg_intro is
                // not forwarded. addToBackStack lets Back return to this note.
                Fragment fragment = new ChipConvertMainScreenFragment(uartInterface);
                Bundle bundle = new Bundle();
                bundle.putString("btn_action", btnAction);
                bundle.putString("note_msg_success", mSuccessMsg);
                bundle.putInt("chip_id", chipId);
                bundle.putByte("function", function);
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        rootView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStack reverses the latest back-stack transaction. When this note was
                // opened by RelatedChipFragment, that brings the chip list back.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack();
            }
        });


        return rootView;
    }

}
