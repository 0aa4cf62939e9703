/*
 * Shows the wizard's user-agreement page; checking or unchecking its box reports the page answered
 * or unanswered to the OnRegisterNav listener, using an index that depends on the is_locksmith and
 * show_payment preferences.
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
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import utils.OnRegisterNav;
import utils.Util;

public class RegisterUserAgreement extends Fragment {

    private OnRegisterNav listener;
    private TextView mEndUser;
    private TextView mCoverage;

    /**
     * Used when the wizard creates the page and passes itself in as the navigation target.
     */
    public RegisterUserAgreement(OnRegisterNav listener) {
        this.listener = listener;
    }

    /**
     * Needed by the framework to recreate the fragment; the listener is then resolved in
     * onCreateView.
     */
    public RegisterUserAgreement() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // recreated by the framework, with no listener: the wizard, the screen's content, is it
        if (listener == null)
            listener = (OnRegisterNav) getFragmentManager().findFragmentById(R.id.content_frame);
        View view = inflater.inflate(R.layout.fragment_register_user_agreement, container, false);
        Util.changeFontSize(getContext(), view);
        CheckBox checkBox = view.findViewById(R.id.register_user_agreement_chk);
        // Read once, when the view is created, and captured by the checkbox callback.
        final boolean showPayment = Util.getPreferences(getContext(), "show_payment", true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final int pageNr;
                Util.getPreferences(getActivity(), "serial_number_sb", "");
                if (Util.getPreferences(getContext(), "is_locksmith", false)) {
                    // The index is 6 for locksmiths with payment and 5 without, and 7 for others
                    // with payment and 6 without. In each case that is one past the index the
                    // review page reports.
                    pageNr = showPayment ? 6 : 5;
                } else {
                    pageNr = !showPayment ? 6 : 7;
                }
                // Any exception from the listener, such as a null listener, is logged to
                // Crashlytics instead of being thrown, so the checkbox still toggles.
                try {
                    if (isChecked)
                        listener.pageAnswered(pageNr);
                    else
                        listener.pageUnAnswered(pageNr);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("RegisterUserAgreement.onCheckedChanged, " +
                            "listener (OnRegisterNav) may be null.");
                }
            }
        });
        // Hides two header views of the host activity when the first of them is found in the
        // activity's layout.
        if (this.isAdded()) {
            TextView cbv = getActivity().findViewById(R.id.collapsedBoxTv);
            TextView homteTitleTv = getActivity().findViewById(R.id.homeTitleTv);
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
