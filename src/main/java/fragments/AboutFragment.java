/*
 * Builds the About screen: app and firmware versions, stored counters, the two playback switches,
 * distributor details and the unlimited-daily buttons. onCreateView first fills everything from
 * preferences, then starts two asynchronous sources. One is a distributor request, made only when
 * the network is available; its response dismisses the progress overlay and refreshes the daily
 * buttons. The other is a worker thread that reads the firmware version over the UART link and
 * posts the result back. showDailyButtons alone decides the daily buttons; it runs with the stored
 * payment form and again with the server's value.
 */
package fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Calendar;

import models.DbHelper;

import org.json.JSONException;
import org.json.JSONObject;

import utils.FT311UARTInterface;
import utils.RequestManager;
import utils.ResponseListener;
import utils.Util;

public class AboutFragment extends Fragment {

    /**
     * Null when the no-argument constructor was used; the firmware thread then shows the
     * could-not-be-read text, and the child screens opened from here receive null.
     */
    private FT311UARTInterface uartInterface;
    private TextView mAboutAppNameTextView, mAboutAppVersionTextView;
    private TextView mSerialNumberTextView, mLastUpdateTextView, mNextUpdateTextView, mlifeTimeUsesTextView, mCycleUsesTextView;
    private TextView distributorNameTextView, distributorContactTextView, copyrightNoticeTv;
    private Button mDailyButton, mDailyActivatedButton;

    private Switch mAutomaticPlaySwitch, mReviewSwitch;

    /**
     * Written by the firmware worker thread and read in the UI-thread runnable that the thread
     * posts afterwards, so the write comes before the read.
     */
    private String firmwareVersion;

   private KProgressHUD progressHUD;
   private DbHelper dbHelper;

    /**
     * Passed to the firmware read as its error buffer; this class never reads its contents.
     */
    byte[] errorBuf = new byte[8];

    public AboutFragment() {
    }

    public AboutFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs the steps in this order: inflate, show the overlay, bind views, restore the switches,
     * fill the counters, start the distributor request, start the firmware thread, hide two
     * activity views, and set the daily buttons from the stored payment form.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.about));
        progressHUD = utils.Util.getProgressBar(getActivity(), getString(R.string.please_wait_str));
        // The overlay stays up until getDistributorInfo receives a response, or is dismissed at
        // once in the offline branch below.
        progressHUD.show();

        Util.initBottomUI(getActivity(), view);
        Util.showBackgroundAnimation(view);
        dbHelper = new DbHelper(getActivity());

        mAboutAppNameTextView = view.findViewById(R.id.about_app_name);        // About app name


        mAboutAppNameTextView.setText(Html.fromHtml(getString(R.string.about_app_name)));
        mAboutAppVersionTextView = view.findViewById(R.id.about_app_version);  // About app version
        mSerialNumberTextView = view.findViewById(R.id.serial_nr_tv);
        mLastUpdateTextView = view.findViewById(R.id.last_update_tv);
        mNextUpdateTextView = view.findViewById(R.id.next_update_tv);
        mlifeTimeUsesTextView = view.findViewById(R.id.lifetime_uses_tv);
        mCycleUsesTextView = view.findViewById(R.id.uses_cycle_tv);
        distributorNameTextView = view.findViewById(R.id.distributor_tv);
        distributorContactTextView = view.findViewById(R.id.distributor_contact_tv);
        copyrightNoticeTv = view.findViewById(R.id.copyright);
        mDailyButton = view.findViewById(R.id.unlimited_daily_btn);
        mDailyActivatedButton = view.findViewById(R.id.activated_unlimited_daily_btn);



       mAutomaticPlaySwitch =  view.findViewById(R.id.automatic_play_switch);
       mReviewSwitch = view.findViewById(R.id.review_switch);

        // Stores the user's setting, or true while none is stored.
        Util.savePreferences(getContext() , "automatic_play_for_speech_in_steps",
                Util.getPreferences(getContext(), "automatic_play_for_speech_in_steps", true));


        // Both switches are set before their listeners are attached, so restoring the stored state
        // does not fire a save.
        if(Util.getPreferences(getContext(), "automatic_play_for_speech_in_steps", true)){
            mAutomaticPlaySwitch.setChecked(true);
        }else {
            mAutomaticPlaySwitch.setChecked(false);
        }

        if(Util.getPreferences(getContext(), "is_review_enabled", true)){
            mReviewSwitch.setChecked(true);
        }else {
            mReviewSwitch.setChecked(false);
        }


        // Each toggle saves the new state at once; there is no separate save step.
        mAutomaticPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    Util.savePreferences(getContext(), "automatic_play_for_speech_in_steps", true);
                }else Util.savePreferences(getContext(), "automatic_play_for_speech_in_steps", false);
            }
        });
        mReviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    Util.savePreferences(getContext(), "is_review_enabled", true);
                }else Util.savePreferences(getContext(), "is_review_enabled", false);
            }
        });

        // Opens the unlimited daily screen in content_frame with the same UART link; the back
        // stack entry lets Back return here.
        mDailyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame,
                        new UnlimitedDailyFragment(uartInterface)).addToBackStack(null).commit();
            }
        });

        // Shows an empty string when no serial number has been stored.
        mSerialNumberTextView.setText(Util.getPreferences(getContext(), "serial_number_sb", ""));


        mLastUpdateTextView.setText(Util.getLastUpdate(getContext()));
        // The counters are concatenated with "" to get a String; passing an int to setText would
        // look it up as a resource id instead.
        mNextUpdateTextView.setText("" + Util.getUpdateDayLeft(getContext()));
        mlifeTimeUsesTextView.setText("" + Util.getLifeTimeUses(getContext()));
        mCycleUsesTextView.setText("" + Util.CycleUsesUpdateDayLeft());



        // Call Distribution API to get distributor info.
        if (Util.isNetworkAvailable(getContext())) {
            // The response may arrive after this method returns; it fills the distributor rows and
            // reruns showDailyButtons.
            getDistributorInfo(view);
        } else {
            // Network is NOT Available.
            view.findViewById(R.id.distributor).setVisibility(View.GONE);
            view.findViewById(R.id.distributor_contact).setVisibility(View.GONE);
            distributorNameTextView.setText("");
            distributorContactTextView.setText("");
            // Without a request there is no callback to dismiss the overlay, so it is dismissed
            // here.
            progressHUD.dismiss();
        }

        // Get Current year and add it to the copyright notice
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        copyrightNoticeTv.setText(Html.fromHtml(getString(R.string.copyright_notice_str, String.valueOf(year))));


        // The UART read runs off the main thread. Results are posted back and shown only while the
        // fragment is attached, because getActivity() returns null after detach.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole 2080-char array becomes firmwareVersion, unused trailing chars
                // included, so substring(0, 4) below always has enough characters.
                char[] firmwareBuf = new char[2080];
                if (uartInterface != null) {
                    int status = uartInterface.SMB_Process_Read_FM_VER(firmwareBuf, errorBuf);
                    firmwareVersion = new String(firmwareBuf);


                    // A nonzero status is an error code handed to DbHelper.showErrorMessage; zero
                    // means the buffer holds the version.
                    if (status != 0) {
                        dbHelper.showErrorMessage(getActivity(), status, null);

                        if (AboutFragment.this.isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (AboutFragment.this.isAdded()) {
                                        mAboutAppVersionTextView.setText(Html.fromHtml(getString(R.string.about_app_version, "5.2.7")) + "\n" + getString(R.string.firmware_version_str) + "Could not be read.");
                                    }

                                }
                            });
                        }
                    } else {
                        if (AboutFragment.this.isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (AboutFragment.this.isAdded()) {
                                        // Shows the first four characters and stores characters 1
                                        // to 3 as "firmware_version": for a buffer beginning c0 c1
                                        // c2 c3, the screen shows c0c1c2c3 and the preference
                                        // holds c1c2c3.
                                        mAboutAppVersionTextView.setText(Html.fromHtml(getString(R.string.about_app_version, "5.2.7")) + "\n" + getString(R.string.firmware_version_str) + firmwareVersion.substring(0, 4));
                                        Util.savePreferences(getActivity(), "firmware_version", firmwareVersion.substring(1, 4));
                                    }

                                }
                            });
                        }
                    }
                } else if (AboutFragment.this.isAdded()) {
                    // Reached only when uartInterface is null.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AboutFragment.this.isAdded()) {
                                mAboutAppVersionTextView.setText(getString(R.string.firmware_could_not_be_read_str));
                            }

                        }
                    });
                }
            }
        }).start();

        view.findViewById(R.id.about_user_agreement).setOnClickListener(new View.OnClickListener() {

           @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
                startActivity(browserIntent);
            }
        });

        // Opens the updates screen, passing the same UART link.
        view.findViewById(R.id.about_update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new UpdatesFragment(uartInterface)).addToBackStack(null).commit();
            }
        });



        // The activity views with ids 703 and 704 are looked up only after Util.sleep(500)
        // returns, and only while attached; both are hidden when the first one exists.
        Util.sleep(500);
        if (isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null){
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }

        }
        // -1 is the default when no payment form has been stored, and showDailyButtons treats it
        // like 0.
        int paymentForm = Util.getPreferences(getContext(), "payment_form_", -1);
        showDailyButtons(paymentForm);
        return view;
    }


    /**
     * For form -1 or 0, the activated button replaces the plain one when the unlimited-daily
     * preference is true; otherwise the plain button shows. Any other form hides both. Example:
     * stored -1 with the preference false shows the plain button, and a later response with form 1
     * hides it.
     */
    private void showDailyButtons(int paymentForm){
        Log.w("about", "showDailyButtons: id = " + Util.getPreferences(getContext() , "distributor_id" , ""));
        if ((paymentForm == -1 || paymentForm == 0) ) {
            // Payment form undefined.
            if (Util.getUnlimitedDailyPreferences(getContext(), false)) {
                mDailyButton.setVisibility(View.GONE);
                mDailyActivatedButton.setVisibility(View.VISIBLE);
            } else {
                mDailyButton.setVisibility(View.VISIBLE);
            }
        } else {
            mDailyButton.setVisibility(View.GONE);
            mDailyActivatedButton.setVisibility(View.GONE);
        }

        // Runs last, so distributor id "6" or "2" hides both buttons whatever the payment-form
        // branch chose.
        if(Util.getPreferences(getContext() , "distributor_id" , "").equals("6") ||
                Util.getPreferences(getContext() , "distributor_id" , "").equals("2")){
            mDailyButton.setVisibility(View.GONE);
            mDailyActivatedButton.setVisibility(View.GONE);
        }
    }



    /**
     * Uses the passed root view for the distributor rows. On success the payment form is applied
     * through showDailyButtons and saved, so the next opening starts from the server's value. On
     * failure the rows are hidden and cleared, as in the offline case.
     */
    public void getDistributorInfo(View view) {
        RequestManager.getDistribution(getActivity(), new ResponseListener() {
            @Override
            public void onResponse(String response, int method, boolean isSuccess) {
                // Dismissed before parsing, so a JSONException still leaves the overlay closed.
                progressHUD.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (isSuccess) {
                        // getInt and getString throw JSONException when a key is missing, which
                        // skips the rest of this branch.
                        int paymentForm = jsonObject.getInt("payment_form");
                        showDailyButtons(paymentForm);
                        Util.savePreferences(getContext(), "payment_form_", paymentForm);
                        view.findViewById(R.id.distributor).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.distributor_contact).setVisibility(View.VISIBLE);
                        distributorNameTextView.setText(jsonObject.getString("distribution_name"));
                        distributorContactTextView.setText(jsonObject.getString("distribution_contact"));
                    } else {
                        view.findViewById(R.id.distributor).setVisibility(View.GONE);
                        view.findViewById(R.id.distributor_contact).setVisibility(View.GONE);
                        distributorNameTextView.setText("");
                        distributorContactTextView.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
