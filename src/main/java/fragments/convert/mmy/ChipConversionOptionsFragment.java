/*
 * Builds one button per chip row from DbHelper, from either the type list or the rows for year_id.
 * A tap opens ChipConvertNoteFragment or ChipConvertMainScreenFragment with the chip's id, type,
 * success text and function byte. A second button, hidden for the type list, opens
 * RelatedChipFragment for the same year_id, with the first related chip's notes. Both paths go
 * through open, which sets the arguments and replaces content_frame on the back stack.
 */
package fragments.convert.mmy;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import data.ChipConversion;

import fragments.convert.ChipConvertMainScreenFragment;

import java.util.List;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

/**
 * The chips that fit the car year_id (a button each, and the related ones through RelatedChipFragment),
 * or the chip types when year_id is -999999. A chip opens its intro note first when it has one, then
 * the conversion screen, with the keys that RelatedChipFragment passes.
 */
public class ChipConversionOptionsFragment extends Fragment {

    private FT311UARTInterface uartInterface;

    public ChipConversionOptionsFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chip_conversion_options, container, false);

        Util.initBottomUI(getActivity(), rootView);
        Util.showBackgroundAnimation(rootView);

        final String yearId = getArguments().getString("year_id");
        DbHelper helper = new DbHelper(getActivity());
        // Only the exact text -999999 selects the type list; any other year_id, null included, is
        // passed to the per-year query.
        boolean byType = "-999999".equals(yearId);
        LinearLayout options = rootView.findViewById(R.id.chip_options_ll);
        for (final ChipConversion chip : byType ? helper.getChipConversionOptionsByType() : helper.getChipConversionBtns(yearId)) {
            Button button = new Button(getContext());
            button.setText(chip.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -128 is the value when the chip has no action. Byte.decode reads decimal, 0x
                    // hex or leading-zero octal, so "0x0A" gives 10, while non-numeric text or a
                    // number outside -128..127 throws NumberFormatException.
                    byte function = -128;
                    if (!TextUtils.isEmpty(chip.getAction())) {
                        function = Byte.decode(chip.getAction());
                    }
                    Fragment fragment = new ChipConvertMainScreenFragment(uartInterface);
                    Bundle bundle = new Bundle();
                    // A chip with an intro goes to the note screen first, with the same keys plus
                    // the intro; a chip without one goes straight to conversion.
                    if (!TextUtils.isEmpty(chip.getIntro())) {
                        fragment = new ChipConvertNoteFragment(uartInterface);
                        bundle.putString("note_msg_intro", chip.getIntro());
                    }
                    // chip_id is set on both paths, so the conversion screen takes this bundle as
                    // its new remembered chip.
                    bundle.putInt("chip_id", chip.getId());
                    bundle.putString("btn_action", chip.getType());
                    bundle.putString("note_msg_success", chip.getSuccessMessage());
                    bundle.putByte("function", function);
                    open(fragment, bundle);
                }
            });
            options.addView(button);
        }

        View related = rootView.findViewById(R.id.related_chips_btn);
        // Related chips only make sense for a vehicle year, so the button is hidden in the type
        // list.
        related.setVisibility(byType ? View.GONE : View.VISIBLE);
        related.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("car_id", yearId);
                // the related chip's intro and success notes (chip_conversion's intro and success_message); the
                // screen holds one pair for its list, so they are those of its first, best-scored chip
                List<ChipConversion> relatedChips = helper.getChipRelated(yearId);
                // With no related chips, the two note keys are simply left out of the bundle.
                if (!relatedChips.isEmpty()) {
                    bundle.putString("intro_msg", relatedChips.get(0).getIntro());
                    bundle.putString("success_msg", relatedChips.get(0).getSuccessMessage());
                }
                open(new RelatedChipFragment(uartInterface), bundle);
            }
        });
        return rootView;
    }

    /**
     * Shared by both button kinds: the arguments are set before the transaction, and the
     * back-stack entry lets Back return to this list.
     */
    private void open(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
    }
}
