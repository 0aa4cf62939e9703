package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.example.smartboxtesting.R;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

/**
 * Clones a key chip: reads the source chip as the chip reader does, then writes its record to a blank
 * chip (Key_write4D, mode 0: the whole record), as often as the user puts in another blank.
 */
public class ChipReaderWriterFragment extends ChipReaderFragment {

    private FT311UARTInterface uartInterface;
    /** The source chip's record as the box reported it; null until a chip is read. */
    private String source;
    private TextView codeArea;

    public ChipReaderWriterFragment(FT311UARTInterface uartInterface) {
        super(uartInterface);
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Util.setFragmentTitle(getContext(), getString(R.string.clone_label));
        codeArea = view.findViewById(R.id.code_area);
        final Button button = view.findViewById(R.id.read_chip_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage(getString(R.string.please_wait_str));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (source == null) {
                            read(button);
                        } else {
                            write();
                        }
                    }
                }).start();
            }
        });
        return view;
    }

    /** The chip reader's read, which shows the chip; a chip read becomes the source. */
    private void read(final Button button) {
        new ChipReader().run();
        String record = new String(copydata);
        if (status != 0 || record.indexOf('\0') <= 0 || !isAdded()) {
            return;
        }
        source = record.substring(0, record.indexOf('\0'));
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setText(R.string.write_chip_label);
                codeArea.append("\n\n" + getString(R.string.put_blank_chip_str));
            }
        });
    }

    /** Writes the source to the chip in the coil. */
    private void write() {
        int result = uartInterface.SMB_Key_write4D(source.toCharArray(), (byte) 0);
        if (result != 0) {
            showMessage(getString(R.string.put_blank_chip_str));
            new DbHelper(getActivity()).showErrorMessage(getActivity(), result, null);
            return;
        }
        showMessage(getString(R.string.chip_cloned_str));
    }
}
