/*
 * Shows a coverage agreement with one checkbox whose state decides whether its wizard page counts
 * as answered. The page index is 7 when show_payment is false and 8 otherwise, read once when the
 * view is created. Checking the box answers the page and unchecking it unanswers it, so the page
 * state follows the box.
 */
package fragments.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import utils.OnRegisterNav;
import utils.Util;

public class RegisterCoverageAgreement extends Fragment {

    private OnRegisterNav listener;

    public RegisterCoverageAgreement(OnRegisterNav listener) {
        this.listener = listener;
    }

    public RegisterCoverageAgreement() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // recreated by the framework, with no listener: the wizard, the screen's content, is it
        if (listener == null)
            listener = (OnRegisterNav) getFragmentManager().findFragmentById(R.id.content_frame);

        View view = inflater.inflate(R.layout.fragment_register_coverage_agreement, container, false);
        // Declared final so the listener can capture it; because it is read only at creation, a
        // later change to the preference does not move the index until the view is rebuilt.
        final boolean showPayment = Util.getPreferences(getContext(), "show_payment", true);

        Util.changeFontSize(getContext(), view);

        CheckBox checkBox = view.findViewById(R.id.register_coverage_agreement_chk);
        // A change listener fires on every change of checked state, including changes made in
        // code, not only on user taps.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!showPayment) {
                    if (isChecked) listener.pageAnswered(7);
                    else listener.pageUnAnswered(7);
                } else {
                    if (isChecked) listener.pageAnswered(8);
                    else listener.pageUnAnswered(8);
                }
            }
        });
        // Hides the host activity's views with ids 703 and 704 while this page is shown.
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

}
