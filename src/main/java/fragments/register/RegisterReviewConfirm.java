/*
 * Builds the wizard's review page from the values that earlier pages saved to preferences:
 * country, personal details, billing and mailing addresses, masked payment details and coverage.
 * When show_payment is false, the billing and payment sections show "N/A". Edit buttons jump back
 * to earlier pages through pageSelect. The confirm checkbox reports the page answered or
 * unanswered to the OnRegisterNav listener, using a page index that depends on is_locksmith and
 * show_payment.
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

public class RegisterReviewConfirm extends Fragment implements View.OnClickListener {

    private TextView bAddress, sAddress, peronalInfo, paymentInfo, coverage, country;
    /**
     * Kept as a field because the checkbox callback looks up the bumper box in this view after
     * onCreateView has returned.
     */
    private View view;
    private OnRegisterNav listener;

    /**
     * Used when the wizard creates the page and passes itself in as the navigation target.
     */
    public RegisterReviewConfirm(OnRegisterNav listener) {
        this.listener = listener;
    }

    /**
     * Needed by the framework to recreate the fragment; the listener is then resolved in
     * onCreateView.
     */
    public RegisterReviewConfirm() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // recreated by the framework, with no listener: the wizard, the screen's content, is it
        if (listener == null)
            listener = (OnRegisterNav) getFragmentManager().findFragmentById(R.id.content_frame);
        view = inflater.inflate(R.layout.fragment_register_review_confirm, container, false);
        Util.changeFontSize(getContext(), view);
        // Read once. The text built below and the checkbox callback both use this same value, so a
        // later change to the preference has no effect while the page is shown.
        final boolean showPayment = Util.getPreferences(getContext(), "show_payment", true);

        country = view.findViewById(R.id.register_review_country);
        peronalInfo = view.findViewById(R.id.register_review_personal_info);
        bAddress = view.findViewById(R.id.register_review_billing_info);
        sAddress = view.findViewById(R.id.register_review_mailing_info);
        coverage = view.findViewById(R.id.register_review_coverage);
        paymentInfo = view.findViewById(R.id.register_review_payment_info);

        // Each entry is a label string followed by the stored value; a key that was never saved
        // shows only its label, because the default is empty.
        country.setText(getString(R.string.country_str) + Util.getPreferences(getContext(), "country", ""));
        peronalInfo.setText(getString(R.string.name_str) + Util.getPreferences(getContext(), "name", "")
                + getString(R.string.last_name_str) + Util.getPreferences(getContext(), "surname", "")
                + getString(R.string.company_str) + Util.getPreferences(getContext(), "company", "")
                + getString(R.string.email_str) + Util.getPreferences(getContext(), "email", "")
                + getString(R.string.phone_number_str) + Util.getPreferences(getContext(), "phone", ""));
        if (!showPayment) {
            bAddress.setText("N/A");
        } else {

            bAddress.setText(getString(R.string.address_str) + Util.getPreferences(getContext(), "billing_address", "")
                    + getString(R.string.address_2_str) + Util.getPreferences(getContext(), "billing_address2", "")
                    + getString(R.string.city_str) + Util.getPreferences(getContext(), "billing_city", "")
                    + getString(R.string.state_str) + Util.getPreferences(getContext(), "billing_state", "")
                    + getString(R.string.zip_code_str) + Util.getPreferences(getContext(), "billing_zipcode", ""));
        }
        sAddress.setText(getString(R.string.address_str) + Util.getPreferences(getContext(), "shipping_address", "")
                + getString(R.string.address_2_str) + Util.getPreferences(getContext(), "shipping_address2", "")
                + getString(R.string.city_str) + Util.getPreferences(getContext(), "shipping_city", "")
                + getString(R.string.state_str) + Util.getPreferences(getContext(), "shipping_state", "")
                + getString(R.string.zip_code_str) + Util.getPreferences(getContext(), "shipping_zipcode", ""));
        if (!showPayment) {
            paymentInfo.setText("N/A");
        } else {
            // Shows the holder, the payment method and the masked number saved by the payment
            // page, then the month number and year joined by a comma. The CVV is always shown as
            // asterisks and is never read.
            paymentInfo.setText(getString(R.string.holder_name_str) + Util.getPreferences(getContext(), "card_holder", "")
                    + getString(R.string.method_str) + Util.getPreferences(getContext(), "payment_method", "")
                    + getString(R.string.credit_card_str) + Util.getPreferences(getContext(), "credit_card", "")
                    + getString(R.string.expired_day_str) + Util.getPreferences(getContext(), "card_month", "") + "," + Util.getPreferences(getContext(), "card_year", "") + "\nCVV: ***");
        }
        // Coverage shows yes only when the stored value is exactly "1"; any other value, or no
        // value, shows no.
        String isCovered = getString(R.string.no_all_caps_str);
        if (Util.getPreferences(getContext(), "coverage", "").equals("1"))
            isCovered = getString(R.string.yes_all_caps_str);

        coverage.setText(getString(R.string.covered_str) + isCovered);

        // All six edit buttons share onClick, which routes each one by its view id.
        view.findViewById(R.id.register_review_country_btn).setOnClickListener(this);
        view.findViewById(R.id.register_review_personal_btn).setOnClickListener(this);
        view.findViewById(R.id.register_review_billing_btn).setOnClickListener(this);
        view.findViewById(R.id.register_review_mailing_btn).setOnClickListener(this);
        view.findViewById(R.id.register_review_payment_btn).setOnClickListener(this);
        view.findViewById(R.id.register_review_covered_btn).setOnClickListener(this);

        CheckBox checkBox = view.findViewById(R.id.register_review_confirm_chk);
        Util.getPreferences(getActivity(), "serial_number_sb", "");
        // Locksmiths never see the bumper box; the checkbox callback hides it again as well.
        if (Util.getPreferences(getContext(), "is_locksmith", false)) {
            view.findViewById(R.id.register_review_bumper_box).setVisibility(View.GONE);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The index is 6 for non-locksmiths with payment, 5 without payment, 5 for
                // locksmiths with payment and 4 without. Hiding payment lowers it by one, and
                // being a locksmith lowers it by one more.
                if (Util.getPreferences(getContext(), "is_locksmith", false)) {
                    view.findViewById(R.id.register_review_bumper_box).setVisibility(View.GONE);
                    if (showPayment) {
                        if (isChecked)
                            listener.pageAnswered(5);
                        else
                            listener.pageUnAnswered(5);
                    } else {
                        if (isChecked)
                            listener.pageAnswered(4);
                        else
                            listener.pageUnAnswered(4);
                    }
                } else {
                    if (!showPayment) {
                        if (isChecked)
                            listener.pageAnswered(5);
                        else
                            listener.pageUnAnswered(5);
                    } else {
                        if (isChecked)
                            listener.pageAnswered(6);
                        else
                            listener.pageUnAnswered(6);
                    }
                }

            }
        });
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

    @Override
    public void onClick(View v) {
        // Billing and mailing both open page 2. Country, personal, payment and coverage open pages
        // 0, 1, 3 and 4. These indexes do not depend on show_payment or is_locksmith, unlike the
        // checkbox's index.
        switch (v.getId()) {
            case R.id.register_review_billing_btn:
                listener.pageSelect(2);
                break;
            case R.id.register_review_country_btn:
                listener.pageSelect(0);
                break;
            case R.id.register_review_covered_btn:
                listener.pageSelect(4);
                break;
            case R.id.register_review_mailing_btn:
                listener.pageSelect(2);
                break;
            case R.id.register_review_payment_btn:
                listener.pageSelect(3);
                break;
            case R.id.register_review_personal_btn:
                listener.pageSelect(1);
                break;
            default:
        }
    }
}
