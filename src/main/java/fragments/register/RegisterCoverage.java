/*
 * Lets the user either activate coverage or go on without it, recording the choice as "1" or "0"
 * in the "coverage" preference. Either choice answers the same wizard page, whose index is 4 when
 * show_payment is false and 5 otherwise. The two controls reset each other: activating unchecks
 * the skip box, and checking the box restores the activate button's original text.
 */
package fragments.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import utils.OnRegisterNav;
import utils.Util;

public class RegisterCoverage extends Fragment {

    private OnRegisterNav listener;
    private CheckBox proceedWithoutCoverage;
    private boolean showPayment;

    public RegisterCoverage(OnRegisterNav listener) {
        this.listener = listener;
    }

    public RegisterCoverage() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // recreated by the framework, with no listener: the wizard, the screen's content, is it
        if (listener == null)
            listener = (OnRegisterNav) getFragmentManager().findFragmentById(R.id.content_frame);

        View view = inflater.inflate(R.layout.fragment_register_coverage, container, false);


        Util.changeFontSize(getContext(), view);

        final Button coverageActivate = view.findViewById(R.id.register_coverage_activate);

        proceedWithoutCoverage = view.findViewById(R.id.proceed_without_coverage_chk);
        showPayment = Util.getPreferences(getContext(), "show_payment", true);

        // Writes "0" only when nothing is stored, so an earlier choice survives a return to this
        // page; the page is still not marked answered until the user taps one of the controls.
        String coverage = Util.getPreferences(getContext(), "coverage", null);
        if (coverage == null)
            Util.savePreferences(getContext(), "coverage", "0");


        coverageActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text holds the state: once it starts with ACTIVATED, in any letter
                // case, further taps do nothing until the checkbox resets the text.
                if (!coverageActivate.getText().toString().toUpperCase().startsWith("ACTIVATED")) {
                    Util.savePreferences(getContext(), "coverage", "1");
                    coverageActivate.setText(getString(R.string.activated_all_caps_str));
                    proceedWithoutCoverage.setChecked(false);
                    // Payment pages shift the index by one: 4 without payment, 5 with it.
                    if (!showPayment)
                        listener.pageAnswered(4);
                    else listener.pageAnswered(5);
                }
            }
        });

        proceedWithoutCoverage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking the box changes nothing and does not mark the page unanswered.
                if (proceedWithoutCoverage.isChecked()) {
                    coverageActivate.setText(getString(R.string.activate_coverage_all_caps_str));
                    Util.savePreferences(getContext(), "coverage", "0");
                    if (!showPayment)
                        listener.pageAnswered(4);
                    else listener.pageAnswered(5);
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
