/*
 * Shows the convert menu's two buttons and opens the screen for the one tapped. The vehicle path
 * starts at ConverMakeFragment, and the chip-type path goes straight to
 * ChipConversionOptionsFragment with the no-vehicle year_id. Both screens get the uartInterface
 * passed to this constructor, and each opens on the back stack so Back returns to this menu.
 */
package fragments.convert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import fragments.convert.mmy.ChipConversionOptionsFragment;
import fragments.convert.mmy.ConverMakeFragment;

import utils.FT311UARTInterface;
import utils.Util;

/**
 * Convert menu: the chip for a vehicle (make, model, year) or a chip by its type.
 */
public class ChipConvertHomeFragment extends Fragment implements View.OnClickListener {

    private FT311UARTInterface uartInterface;

    /**
     * The interface is only held here and handed to whichever screen a click opens; this class
     * never calls it.
     */
    public ChipConvertHomeFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chip_convert_home, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.convert_label));
        Util.initBottomUI(getActivity(), view);
        Util.showBackgroundAnimation(view);
        view.findViewById(R.id.convert_by_vehicle_btn).setOnClickListener(this);
        view.findViewById(R.id.convert_by_chip_type_btn).setOnClickListener(this);

        // Only while attached does getActivity give the host; the activity's views with ids 703
        // and 704 are then hidden, and the check runs on the first one only.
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

    @Override
    public void onClick(View view) {
        // The vehicle screen is the default, so any click that is not the chip-type button opens
        // ConverMakeFragment.
        Fragment fragment = new ConverMakeFragment(uartInterface);
        if (view.getId() == R.id.convert_by_chip_type_btn) {
            // -999999 stands for "no vehicle": the options are the chip types.
            fragment = new ChipConversionOptionsFragment(uartInterface);
            Bundle bundle = new Bundle();
            bundle.putString("year_id", "-999999");
            fragment.setArguments(bundle);
        }
        // addToBackStack(null) keeps this menu beneath the new screen, so Back comes back here.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }
}
