/*
 * Menu screen for the chip tools: each of its four buttons replaces content_frame with a chip
 * fragment and adds the step to the back stack, so Back returns to this menu. The UART link given
 * to the constructor is handed on to each target, and it is null when the no-argument constructor
 * was used.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import fragments.convert.ChipConvertHomeFragment;

import utils.FT311UARTInterface;
import utils.Util;

public class ChipHomeFragment extends Fragment implements View.OnClickListener {

    private FT311UARTInterface uartInterface;

    public ChipHomeFragment() {
    }

    public ChipHomeFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chip_home, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.chip));
        Util.initBottomUI(getActivity(), view);
        Util.showBackgroundAnimation(view);
        view.findViewById(R.id.chip_reader_ib).setOnClickListener(this);
        view.findViewById(R.id.chip_clone_ib).setOnClickListener(this);
        view.findViewById(R.id.chip_convert_ib).setOnClickListener(this);
        view.findViewById(R.id.chip_convert_mmy__ib).setOnClickListener(this);

        if (isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null){
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }

        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Switches on the clicked id; both convert buttons open a ChipConvertHomeFragment, and an
        // id not listed does nothing.
        switch (view.getId()) {
            case R.id.chip_reader_ib:
                // Opens ChipReaderFragment, which reads one chip per press and prints the decoded
                // text.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new ChipReaderFragment(uartInterface)).addToBackStack(null).commit();
                break;

            case R.id.chip_clone_ib:
                // The new instance replaces this menu in content_frame, while the menu stays on
                // the back stack.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new ChipReaderWriterFragment(uartInterface)).addToBackStack(null).commit();
                break;

            case R.id.chip_convert_ib:
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new ChipConvertHomeFragment(uartInterface)).addToBackStack(null).commit();
                break;

            case R.id.chip_convert_mmy__ib:
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new ChipConvertHomeFragment(uartInterface)).addToBackStack(null).commit();
                break;
        }
    }
}
