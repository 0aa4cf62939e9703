/*
 * Shows the conversion prompt for one chip and, when the button is pressed, runs the conversion on
 * a new thread. The chip's ChipCreated row from DbHelper gives the data for the chosen function,
 * and the UART interface makes two calls in turn. The status then goes back to the UI thread: zero
 * opens ChipConvertSuccessNoteFragment, and any other value restores the prompt and shows
 * DbHelper's error message. The static lastChip carries the chosen chip's arguments from one
 * instance to the next, so a screen opened without chip_id repeats the last chip.
 */
package fragments.convert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import data.ChipCreated;

import fragments.convert.mmy.ChipConvertSuccessNoteFragment;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

/**
 * Converts the chip in the coil: the box writes the chip_created parameter that the function (1-4)
 * picks, as ConvertFragment does, then the success note follows. Opened without chip_id (the note's
 * "convert another"), it converts the next chip as the last one.
 */
public class ChipConvertMainScreenFragment extends Fragment {

    /** The arguments of the last chip chosen, for "convert another". */
    private static Bundle lastChip;

    private FT311UARTInterface uartInterface;
    private TextView mMessageTextView;
    /**
     * Eight bytes handed to SMB_Process_StartToReadFQZ; the same array serves every conversion
     * this instance runs.
     */
    private byte[] errorbuf = new byte[8];

    public ChipConvertMainScreenFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chip_convert_main, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.convert_label));
        Util.initBottomUI(getActivity(), rootView);
        Util.showBackgroundAnimation(rootView);

        // Arguments with chip_id replace the remembered chip. Arguments without it are ignored
        // unless nothing is remembered yet; then they are kept, and the defaults below apply.
        if (getArguments().containsKey("chip_id") || lastChip == null) {
            lastChip = getArguments();
        }
        // Defaults when a key is absent: an empty action text, function -1, chip 0 and an empty
        // success text.
        final String btnAction = lastChip.getString("btn_action", "");
        final byte function = lastChip.getByte("function", (byte) -1);
        final int chipId = lastChip.getInt("chip_id", 0);
        final String successMsg = lastChip.getString("note_msg_success", "");

        mMessageTextView = rootView.findViewById(R.id.convert_msg_tv);
        mMessageTextView.setText(getString(R.string.convert_chip_str, btnAction));
        rootView.findViewById(R.id.convert_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wait text is set on the UI thread before the work starts, and the box calls
                // then run on their own thread so the screen stays responsive.
                mMessageTextView.setText(getString(R.string.please_wait_str));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        convert(btnAction, function, chipId, successMsg);
                    }
                }).start();
            }
        });

        if (isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    /** On a worker thread: the box writes the chip; then the success note, or the status's message. */
    private void convert(final String btnAction, final byte function, int chipId, final String successMsg) {
        // Final so the UI-thread runnable below can reuse it for the error message.
        final DbHelper dbHelper = new DbHelper(getActivity());
        ChipCreated created = dbHelper.getChipCreated("" + chipId);
        // A missing row leaves data null, and it is then written as an empty character array.
        String data = created == null ? null : created.getParameter(function);
        // The write runs only when this call returns 0; otherwise its own nonzero result becomes
        // the status shown.
        int result = uartInterface.SMB_Process_StartToReadFQZ(errorbuf);
        if (result == 0) {
            result = uartInterface.SMB_Key_write4D((data == null ? "" : data).toCharArray(), function);
        }
        final int status = result;
        // A fragment detached during the work has no host activity to post to, so the result is
        // dropped.
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On failure the prompt text replaces the wait text, so the user can press convert
                // again.
                if (status != 0) {
                    mMessageTextView.setText(getString(R.string.convert_chip_str, btnAction));
                    dbHelper.showErrorMessage(getActivity(), status, null);
                    return;
                }
                Fragment fragment = new ChipConvertSuccessNoteFragment(uartInterface);
                // The action text becomes a number: "12" goes as 12, while "A" or an empty text
                // goes as -1.
                Bundle bundle = new Bundle();
                // The note hands it back as text for "convert another"; a type that is no number goes as -1.
                bundle.putInt("btn_action", btnAction.matches("\\d+") ? Integer.parseInt(btnAction) : -1);
                bundle.putByte("function", function);
                bundle.putString("note_msg_intro", successMsg);
                fragment.setArguments(bundle);
                // The note replaces this screen on the back stack, so Back from the note returns
                // to this prompt.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                        .addToBackStack(null).commit();
            }
        });
    }
}
