/*
 * Runs a registration wizard whose list of steps depends on two stored flags, then submits the
 * collected data and pairs the box. onCreateView builds parallel arrays of step fragments, round
 * page buttons, titles and answered flags. selectPage swaps the chosen step fragment into the
 * content area, and the step fragments report back through the OnRegisterNav callbacks. Submitting
 * from the last step needs every step answered. A worker thread then sends the stored form values,
 * and an AsyncTask runs the SQL the server returns and fetches each table in turn. Finally the
 * returned value is written over UART, registration is confirmed, and a success dialog leads to
 * the updates screen.
 */
package fragments.register;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kaopiz.kprogresshud.KProgressHUD;

import data.DownloadData;

import fragments.HomeFragment;
import fragments.UpdatesFragment;

import java.util.ArrayList;

import models.DbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Constant;
import utils.FT311UARTInterface;
import utils.OnRegisterNav;
import utils.RequestManager;
import utils.ResponseListener;
import utils.UpdateListener;
import utils.Util;

import views.SBPageButton;

/**
 * Acts as the navigation host for every step fragment it creates, passing itself in as their
 * OnRegisterNav. It is also the UpdateListener for its own queued downloads.
 */
public class RegisterNavFragment extends Fragment implements View.OnClickListener, OnRegisterNav, UpdateListener {

    /**
     * Completion flag per step, with the same length and order as fragments, pages and
     * fragmentNames. A true entry draws the filled circle, and every entry must be true before the
     * data can be submitted.
     */
    private boolean[] answered;
    /**
     * Step fragments for the active flag combination; the entry at pageIndex is the one shown in
     * register_content.
     */
    private Fragment[] fragments;
    private SBPageButton page1;
    private SBPageButton page2;
    private SBPageButton page3;
    private SBPageButton page4;
    private SBPageButton page5;
    private SBPageButton page6;
    private SBPageButton page7;
    private SBPageButton page8;
    private SBPageButton page9;
    private SBPageButton page10;
    /**
     * Buttons for the active steps in step order. A button's own page index is its position in
     * this array, not its view id.
     */
    private SBPageButton[] pages;
    private TextView navTitles;
    private TextView previous;
    private TextView next;
    private HomeFragment.OnActionBarStatus mActionBar;
    /**
     * gd is the white outline ring of an unanswered step and gdFilled the solid white disc of an
     * answered one; all buttons share both drawables.
     */
    private GradientDrawable gd;
    private GradientDrawable gdFilled;
    private View view;
    KProgressHUD pHud;
    private int status;
    private byte errorbuf[] = new byte[8];
    private String[] fragmentNames;
    /**
     * Index of the step on screen; every path that shows a step sets it through selectPage.
     */
    private int pageIndex = 0;
    String message = "";
    String unansweredPages = "";
    String dbName = "";
    int progressCounter = 0;
    /**
     * Keeps showSuccessMessage to a single dialog even if both the UART path and the download path
     * reach it.
     */
    private boolean dialogHasBeenShown = false;
    private DbHelper dbHelper;
    /**
     * Position in Constant.TABLES of the next table to fetch. It is advanced in each table
     * response before that response is inserted.
     */
    private int counterForGetTable = 0;
    /**
     * Queue that onDownloadComplete drains one entry at a time; onCreateView creates it empty.
     */
    private ArrayList<DownloadData> downloadList;
    private String snValue;
    /**
     * Value from the registration response that writeSMB sends to the box; it stays null until a
     * response carries a non-empty one.
     */
    private String encryptedImeiHax;

    private KProgressHUD progressHUD;

    /**
     * Link to the box. It is null when the fragment is built with the no-argument constructor, and
     * then writeSMB and the success dialog show the unplug-and-replug message instead.
     */
    private final FT311UARTInterface uartInterface;

    public RegisterNavFragment() {
        uartInterface = null;
    }

    public RegisterNavFragment(FT311UARTInterface uart) {
        this.uartInterface = uart;
    }

    @Override
    public void onAttach(Context con) {

        // The host activity must implement HomeFragment.OnActionBarStatus, because onCreateView
        // calls it to hide the action bar. A host without it fails here with a ClassCastException
        // naming the activity.
        Activity activity = (Activity) con;
        super.onAttach(con);
        try {
            mActionBar = (HomeFragment.OnActionBarStatus) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHomeButtonClickedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_nav, container, false);

        snValue = Util.getPreferences(getActivity(), "serial_number_sb", "");
        Util.showBackgroundAnimation(view);
        Util.hideKeyboard(getActivity());
        mActionBar.onShowActionBar(false);
        // The HUD is built here but shown only when a complete submission starts.
        progressHUD = Util.getProgressBar(getActivity(), getActivity().getString(R.string.registering_pairing));
        dbHelper = new DbHelper(getContext());
        // Blanks and removes the stored form keys before any step fragment is created, so the
        // steps start from empty values rather than from an earlier attempt's.
        clearData();
        downloadList = new ArrayList<>();

        previous = view.findViewById(R.id.register_nav_previous_tv);
        next = view.findViewById(R.id.register_nav_next_tv);
        previous.setText(getString(R.string.back_str));


        page1 = view.findViewById(R.id.page1);
        page2 = view.findViewById(R.id.page2);
        page3 = view.findViewById(R.id.page3);
        page4 = view.findViewById(R.id.page4);
        page5 = view.findViewById(R.id.page5);
        page6 = view.findViewById(R.id.page6);
        page7 = view.findViewById(R.id.page7);
        page8 = view.findViewById(R.id.page8);
        page9 = view.findViewById(R.id.page9);

        view.findViewById(R.id.register_nav_next_img).setOnClickListener(this);
        view.findViewById(R.id.register_nav_next_tv).setOnClickListener(this);
        view.findViewById(R.id.register_nav_previous_img).setOnClickListener(this);
        view.findViewById(R.id.register_nav_previous_tv).setOnClickListener(this);
        navTitles = view.findViewById(R.id.register_nav_page_title);

        gd = new GradientDrawable();
        gd.setStroke(2, Color.WHITE);
        gd.setColor(Color.TRANSPARENT);
        gd.setShape(GradientDrawable.OVAL);


        gdFilled = new GradientDrawable();
        gdFilled.setColor(Color.WHITE);
        gdFilled.setShape(GradientDrawable.OVAL);

        // The is_locksmith and show_payment flags pick one of four step sets. Locksmith with
        // payment has 7 steps and locksmith without payment has 6. Otherwise there are 9 steps
        // with payment and 8 without, the 8-step set dropping the payment step. Buttons not used
        // by the set are hidden.
        if (Util.getPreferences(getContext(), "is_locksmith", false)) {
            if (Util.getPreferences(getContext(), "show_payment", true)) {
                fragments = new Fragment[]{
                        new RegisterCountryFragment(this),
                        new NetworkAndUsbFragment(this),
                        new RegisterUserInformation(this),
                        new RegisterBillingInfo(this),
                        new RegisterPaymentInfo(this),
                        new RegisterReviewConfirm(this),
                        new RegisterUserAgreement(this),
                };
                // The four arrays of one set must keep the same length and order, since all of
                // them are indexed by pageIndex.
                pages = new SBPageButton[]{page1, page2, page3, page4, page5, page6, page7};

                answered = new boolean[]{false, false, false, false, false, false, false};
                fragmentNames = new String[]{
                        getString(R.string.select_country_str),
                        getString(R.string.checking_network_and_usb_str),
                        getString(R.string.user_information_str),
                        getString(R.string.billing_information_str),
                        getString(R.string.payment_information_str),
                        getString(R.string.review_and_confirm_str),
                        getString(R.string.user_agreement_str),
                };

                page8.setVisibility(View.GONE);
                page9.setVisibility(View.GONE);

            } else {
                fragments = new Fragment[]{
                        new RegisterCountryFragment(this),
                        new NetworkAndUsbFragment(this),
                        new RegisterUserInformation(this),
                        new RegisterBillingInfo(this),
                        new RegisterReviewConfirm(this),
                        new RegisterUserAgreement(this),
                };
                pages = new SBPageButton[]{page1, page2, page3, page4, page5, page6};

                answered = new boolean[]{false, false, false, false, false, false};
                fragmentNames = new String[]{
                        getString(R.string.select_country_str),
                        getString(R.string.checking_network_and_usb_str),
                        getString(R.string.user_information_str),
                        getString(R.string.billing_information_str),
                        getString(R.string.review_and_confirm_str),
                        getString(R.string.user_agreement_str),
                };

                page7.setVisibility(View.GONE);
                page8.setVisibility(View.GONE);
                page9.setVisibility(View.GONE);

            }
        } else {
            if (Util.getPreferences(getContext(), "show_payment", true)) {

                fragments = new Fragment[]{
                        new RegisterCountryFragment(this),
                        new NetworkAndUsbFragment(this),
                        new RegisterUserInformation(this),
                        new RegisterBillingInfo(this),
                        new RegisterPaymentInfo(this),
                        new RegisterCoverage(this),
                        new RegisterReviewConfirm(this),
                        new RegisterUserAgreement(this),
                        new RegisterCoverageAgreement(this),
                };
                pages = new SBPageButton[]{page1, page2, page3, page4, page5, page6, page7, page8, page9};

                answered = new boolean[]{false, false, false, false, false, false, false, false, false};
                fragmentNames = new String[]{
                        getString(R.string.select_country_str),
                        getString(R.string.checking_network_and_usb_str),
                        getString(R.string.user_information_str),
                        getString(R.string.billing_information_str),
                        getString(R.string.payment_information_str),
                        getString(R.string.coverage_str),
                        getString(R.string.review_and_confirm_str),
                        getString(R.string.user_agreement_str),
                        getString(R.string.coverage_agreement_str),
                };

            } else {

                fragments = new Fragment[]{
                        new RegisterCountryFragment(this),
                        new NetworkAndUsbFragment(this),
                        new RegisterUserInformation(this),
                        new RegisterBillingInfo(this),
                        new RegisterCoverage(this),
                        new RegisterReviewConfirm(this),
                        new RegisterUserAgreement(this),
                        new RegisterCoverageAgreement(this),
                };
                // This set skips page5, so position 4 holds page6. The loop below gives page6
                // index 4, page7 index 5 and so on, and page5 is hidden.
                pages = new SBPageButton[]{page1, page2, page3, page4, page6, page7, page8, page9};

                answered = new boolean[]{false, false, false, false, false, false, false, false};
                fragmentNames = new String[]{
                        getString(R.string.select_country_str),
                        getString(R.string.checking_network_and_usb_str),
                        getString(R.string.user_information_str),
                        getString(R.string.billing_information_str),
                        getString(R.string.coverage_str),
                        getString(R.string.review_and_confirm_str),
                        getString(R.string.user_agreement_str),
                        getString(R.string.coverage_agreement_str),
                };
                page5.setVisibility(View.GONE);
            }
        }


        // Every active button starts as an outline ring with white text and gets its array
        // position as its page index, so a tap can be mapped back to its step.
        for (int i = 0; i < pages.length; i++) {

            // setBackground needs API 16; older devices use the deprecated setBackgroundDrawable,
            // which has the same effect, and the same split recurs below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pages[i].setBackground(gd);
            } else {
                pages[i].setBackgroundDrawable(gd);
            }
            pages[i].setTextColor(Color.WHITE);
            pages[i].setOnClickListener(new OnPageClickListener());
            pages[i].setPageIndex(i);
        }


        // Opens on the first step, which also commits the first step fragment and sets pageIndex
        // to 0.
        selectPage(page1);
        // Hides two views of the host activity, looked up by numeric id, while the wizard is open;
        // the pair is hidden only when the first of them is found.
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

    /**
     * Shared by all page buttons. The tapped button's stored index picks that same button from
     * pages, so a tap jumps straight to its step whether or not earlier steps are answered.
     */
    private class OnPageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            selectPage(pages[((SBPageButton) v).getPageIndex()]);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_nav_next_img:
            case R.id.register_nav_next_tv:

                // Runs when the wizard is not yet on the last step. For example, in the seven-step
                // set Next moves from index 5 to 6; at index 6 the else branch runs the submit
                // check.
                if (pageIndex < pages.length - 1) {

                    // Fills the button of the step being left only when that step is answered;
                    // selectPage repaints all buttons from answered right after.
                    if (answered[pageIndex]) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            pages[pageIndex].setBackground(gdFilled);
                        } else {
                            pages[pageIndex].setBackgroundDrawable(gdFilled);
                        }
                    }

                    pageIndex++;
                    // Uses the same label rule as selectPage, which runs next and sets both labels
                    // again.
                    if (pageIndex == 8) {
                        next.setText(getString(R.string.submit));
                    } else {
                        next.setText(getString(R.string.next_str));
                    }
                    previous.setText(getString(R.string.back_str));
                    selectPage(pages[pageIndex]);
                } else {


                    // Collects the 1-based numbers of unanswered steps, with a comma after each
                    // except at the array's last index. In the seven-step set with steps 2 and 7
                    // unanswered this gives "2," and "7", shown as (2,7).
                    ArrayList<String> unAnsweredQuestions = new ArrayList<>();
                    boolean allAnswered = true;
                    for (int i = 0; i < answered.length; i++) {
                        if (!answered[i]) {
                            allAnswered = false;
                            if (i == answered.length - 1) {
                                unAnsweredQuestions.add("" + (i + 1));
                            } else {
                                unAnsweredQuestions.add((i + 1) + ",");
                            }
                        }
                    }

                    // Only when every step is answered does the HUD show and submit start on its
                    // own thread. The HUD stays up until the pairing chain dismisses it, in
                    // registerComplete's response or in showSuccessMessage.
                    if (allAnswered) {
                        progressHUD.show();
                        Register r = new Register();
                        r.start();
                    } else {

                        // Both branches place the numbers in parentheses between the same two
                        // string resources; the loop only joins several entries into one string.
                        if (unAnsweredQuestions.size() > 1) {
                            unansweredPages = "";
                            for (String m : unAnsweredQuestions) {
                                unansweredPages = unansweredPages + m;
                            }
                            message = getString(R.string.please_complete_forms_str) + "(" + unansweredPages + ")" + getString(R.string.before_proceeding_str);
                        } else {
                            message = getString(R.string.please_complete_forms_str) + "(" + unAnsweredQuestions.get(0) + ")" + getString(R.string.before_proceeding_str);
                        }
                        Util.showDialog(getActivity(), message);
                    }
                }

                break;
            case R.id.register_nav_previous_img:
            case R.id.register_nav_previous_tv:
                // On the first step Back asks whether to leave the wizard; on any later step it
                // moves back one step.
                if (pageIndex == 0) {
                    showDialogForExit();

                } else if (pageIndex == 1) {
                    previous.setText(getString(R.string.back_str));
                    pageIndex--;
                    next.setText(getString(R.string.next_str));
                    selectPage(pages[pageIndex]);
                } else {
                    previous.setText(getString(R.string.back_str));
                    pageIndex--;
                    next.setText(getString(R.string.next_str));
                    selectPage(pages[pageIndex]);
                }
                break;
        }
    }

    private void showDialogForExit() {

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);

        alert.setTitle(getString(R.string.app_name));
        alert.setMessage(getString(R.string.sure_to_exit_str));
        // The positive button carries the "no" label and only closes the dialog. The negative
        // button carries "yes" and pops the back stack, leaving the wizard.
        alert.setPositiveButton(getString(R.string.no_all_caps_str), null);
        alert.setNegativeButton(getString(R.string.yes_all_caps_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                getFragmentManager().popBackStack();
            }
        });
        alert.show();
    }

    /**
     * The only place that shows a step. It repaints all buttons from their answered state, takes
     * pageIndex from the button, updates the labels and title, and swaps in the step fragment. It
     * then marks the current button with a thicker 3-pixel ring on top of the repaint.
     */
    private void selectPage(SBPageButton page) {
        unselectAll();
        pageIndex = page.getPageIndex();
        // Index 8 is the ninth step, the last one of the nine-step set, and gets the submit label.
        if (pageIndex == 8) {
            next.setText(getString(R.string.submit));
        } else {
            next.setText(getString(R.string.next_str));
        }
        if (pageIndex == 0) {
            previous.setText(getString(R.string.back_str));
        } else {
            previous.setText(getString(R.string.back_str));
        }

        navTitles.setText(fragmentNames[pageIndex]);
        // Uses replace without addToBackStack, so moving between steps adds no back-stack entries.
        // The same fragment instances are reused each time a step is revisited.
        getFragmentManager().beginTransaction().replace(R.id.register_content, fragments[pageIndex]).commit();


        // Built fresh rather than changing gd, which every unanswered button shares.
        GradientDrawable s = new GradientDrawable();

        s.setColor(Color.TRANSPARENT);
        s.setShape(GradientDrawable.OVAL);
        s.setStroke(3, Color.WHITE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            page.setBackground(s);
        } else {
            page.setBackgroundDrawable(s);
        }


    }

    /**
     * Resets every active button to gd or gdFilled according to answered, which also clears the
     * previous current-step ring.
     */
    private void unselectAll() {

        for (int i = 0; i < pages.length; i++) {

            if (answered[i] == false) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pages[i].setBackground(gd);
                } else {
                    pages[i].setBackgroundDrawable(gd);
                }

            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pages[i].setBackground(gdFilled);
                } else {
                    pages[i].setBackgroundDrawable(gdFilled);
                }
            }

        }

    }


    /**
     * Step fragments call this to jump to a step by its position in pages; an index outside pages
     * throws.
     */
    @Override
    public void pageSelect(int page) {
        selectPage(pages[page]);

    }

    /**
     * Marks a step complete and fills its button at once; because the flag is stored, later
     * repaints by unselectAll keep the button filled.
     */
    @Override
    public void pageAnswered(int page) {

        answered[page] = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            pages[page].setBackground(gdFilled);
        } else {
            pages[page].setBackgroundDrawable(gdFilled);
        }

    }

    /**
     * Only clears the flag and resets the text colour. The button keeps its filled look until the
     * next unselectAll, which runs on any step change.
     */
    @Override
    public void pageUnAnswered(int page) {
        answered[page] = false;
        pages[page].setTextColor(Color.WHITE);
    }

    /**
     * Writes each key as an empty string first and then removes it.
     */
    private void clearData(){
        String[] values = {
                "country",
                "name",
                "surname",
                "company",
                "email",
                "phone",
                "shipping_address",
                "shipping_address2",
                "shipping_city",
                "shipping_state",
                "shipping_zipcode",
                "billing_address",
                "billing_address2",
                "billing_city",
                "billing_state",
                "billing_zipcode",
                "card_holder",
                "credit_card",
                "card_cvv",
                "card_year",
                "card_month",
                "payment_method"
        };
        for (int i = 0; i < values.length; i++) {
            Util.savePreferences(getContext(), values[i], "");
            Util.removePreference(getContext(), values[i]);
        }
    }

    /**
     * Runs on the Register thread. It reads the stored form values, fills the billing and card
     * data according to the step set, and sends everything in one RequestManager.register call
     * whose response starts the InsertData chain.
     */
    private void submit() {
        String country = "";
        String name = "";
        String lastName = "";
        String company = "";
        String email = "";
        String username = "";
        String phone = "";
        String sAddress = "";
        String sAddress2 = "";
        String sCity = "";
        String sState = "";
        String sZip = "";
        String bAddress = "";
        String bAddress2 = "";
        String bCity = "";
        String bState = "";
        String bZip = "";
        String pCardHolder = "";
        String pCardNr = "";
        String pCardCvv = "";
        String pCardYear = "";
        String pCardMonth = "";
        String pCardMethod = "";

        String[] field = {
                country,
                name,
                lastName,
                company,
                email,
                username,
                phone,
                sAddress,
                sAddress2,
                sCity,
                sState,
                sZip,
                bAddress,
                bAddress2,
                bCity,
                bState,
                bZip,
                pCardHolder,
                pCardNr,
                pCardCvv,
                pCardYear,
                pCardMonth,
                pCardMethod
        };
        String[] values = {
                "country",
                "name",
                "surname",
                "company",
                "email",
                "username",
                "phone",
                "shipping_address",
                "shipping_address2",
                "shipping_city",
                "shipping_state",
                "shipping_zipcode",
                "billing_address",
                "billing_address2",
                "billing_city",
                "billing_state",
                "billing_zipcode",
                "card_holder",
                "credit_card",
                "card_cvv",
                "card_year",
                "card_month",
                "payment_method"
        };

        for (int i = 0; i < values.length; i++) {
            field[i] = Util.getPreferences(getContext(), values[i], "");
        }

        // Reads each value from preferences by its key, with an empty string when the key is
        // unset; pincode and webpassword are read here too.
        country = Util.getPreferences(getContext(), "country", "");
        name = Util.getPreferences(getContext(), "name", "");
        lastName = Util.getPreferences(getContext(), "surname", "");
        company = Util.getPreferences(getContext(), "company", "");
        email = Util.getPreferences(getContext(), "email", "");
        username = Util.getPreferences(getContext(), "username", "");
        phone = Util.getPreferences(getContext(), "phone", "");
        String pinCode = Util.getPreferences(getContext(), "pincode", "");
        String webPassword = Util.getPreferences(getContext(), "webpassword", "");
        sAddress = Util.getPreferences(getContext(), "shipping_address", "");
        sAddress2 = Util.getPreferences(getContext(), "shipping_address2", "");
        sCity = Util.getPreferences(getContext(), "shipping_city", "");
        sState = Util.getPreferences(getContext(), "shipping_state", "");
        sZip = Util.getPreferences(getContext(), "shipping_zipcode", "");

        if (Util.getPreferences(getContext(), "show_payment", true)) {
            bAddress = Util.getPreferences(getContext(), "billing_address", "");
            bAddress2 = Util.getPreferences(getContext(), "billing_address2", "");
            bCity = Util.getPreferences(getContext(), "billing_city", "");
            bState = Util.getPreferences(getContext(), "billing_state", "");
            bZip = Util.getPreferences(getContext(), "billing_zipcode", "");
        } else {
            // Without the payment step the billing address is the shipping address
            bAddress = sAddress;
            bAddress2 = sAddress2;
            bCity = sCity;
            bState = sState;
            bZip = sZip;
        }

        pCardHolder = Util.getPreferences(getContext(), "card_holder", "");
        if (fragments[4] instanceof RegisterPaymentInfo) { // the card page keeps the number and CVV
            // Position 4 holds RegisterPaymentInfo only in the sets where show_payment is true; in
            // the other sets the card number and CVV are sent empty.
            pCardNr = ((RegisterPaymentInfo) fragments[4]).cardNumber;
            pCardCvv = ((RegisterPaymentInfo) fragments[4]).securityCode;
        }
        pCardYear = Util.getPreferences(getContext(), "card_year", "");
        pCardMonth = Util.getPreferences(getContext(), "card_month", "");
        pCardMethod = Util.getPreferences(getContext(), "payment_method", "");
        String coverage = Util.getPreferences(getContext(), "coverage", "");

        // The listener's onResponse starts InsertData whatever the outcome. A successful answer
        // first deletes smartbox_data, so the returned queries run against an emptied table.
        RequestManager.register(getContext(), name, lastName, company, phone, email, username, webPassword, pinCode,
                country, sAddress, sAddress2, sCity, sState, sZip, bAddress, bAddress2, bCity, bState, bZip,
                pCardMethod, pCardHolder,
                pCardNr, pCardMonth,
                pCardYear, pCardCvv,
                coverage, new ResponseListener() {
                    @Override
                    public void onResponse(String r, int code, boolean success) {
                        try { // a refused or failed registration keeps the tablet's data
                            if (new JSONObject(r).getString("success").equals("true"))
                                dbHelper.execSQL("delete from smartbox_data");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even after a refusal or an unparseable body; InsertData then shows
                        // the server's message or the generic error.
                        InsertData insertData = new InsertData(r);
                        insertData.execute("");

                    }
                });
    }

    /**
     * Parses one response off the UI thread and runs its queries. In onPostExecute it then either
     * fetches the next table, whose response goes through a new InsertData, or ends by calling
     * writeSMB. Each instance handles a single response.
     */
    private class InsertData extends AsyncTask {

        private String r;

        public InsertData(String r) {
            this.r = r;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            if (Util.isJSONValid(r)) {
                try {
                    JSONObject jsonObject = new JSONObject(r);
                    // A missing success key counts as success. On an explicit false the message is
                    // shown, but the queries are still run.
                    if (!jsonObject.optBoolean("success", true))
                        Util.showMessage(getActivity(), jsonObject.getString("message"), progressHUD);
                    // Each entry of queries runs as one SQL statement with a semicolon appended. A
                    // missing queries array or excrypted_imei_hax key lands in the catch below, so
                    // every table response goes through that same check.
                    JSONArray jsonArray = jsonObject.getJSONArray("queries");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        dbHelper.execSQL(jsonArray.getString(i) + ";");
                    }
                    // Only a non-empty value updates encryptedImeiHax and dbName. Otherwise dbName
                    // stays as it was, and while it is empty the table fetches are skipped.
                    if (!jsonObject.getString("excrypted_imei_hax").equals("")) {
                        encryptedImeiHax = jsonObject.getString("excrypted_imei_hax");
                        dbName = dbHelper.getDbName();
                    }
                } catch (JSONException e) {
                    // Logs the serial number, firmware version and raw body to Crashlytics, with
                    // placeholder text when those preferences are unset.
                    FirebaseCrashlytics.getInstance().log("registerNavFragment, InsertData.doInBackground: SN:"+Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile")
                            +"FM: " + Util.getPreferences(getContext(), "firmware_version", "noFMonFile")+" onResponse (r): " + r + ", error: " + e);
                    Util.showMessage(getActivity(), getString(R.string.error_fetching_data_contact_admin), progressHUD);
                    e.printStackTrace();
                }
            } else {
                // A body that is not JSON at all is logged the same way and the generic error is
                // shown, with no queries run.
                FirebaseCrashlytics.getInstance().log("InsertData.doInBackground: SN:"+Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile")
                        +"FM: " + Util.getPreferences(getContext(), "firmware_version", "noFMonFile")+" onResponse (r): " + r + ", invalid json exception");
                Util.showMessage(getActivity(), getString(R.string.error_fetching_data_contact_admin), progressHUD);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // the tables of the database that a successful answer named, one at a time; after the last, the pairing
            if (counterForGetTable < Constant.TABLES.length && !dbName.isEmpty()) {
                // Example with three table names: with the counter at 0 the first table is
                // requested. Its response clears that table, sets the counter to 1 and runs a new
                // InsertData, whose onPostExecute requests the second. After the third, the
                // counter is 3 and writeSMB runs.
                RequestManager.getTableData(getContext(), Constant.TABLES[counterForGetTable], dbName, new ResponseListener() {
                    @Override
                    public void onResponse(String r, int code, boolean success) {
                        // Each fetched table except chip_logs is emptied before its returned
                        // queries run, so chip_logs keeps its existing rows.
                        if (counterForGetTable < Constant.TABLES.length) {
                            if (!Constant.TABLES[counterForGetTable].equals("chip_logs")) {
                                dbHelper.clearTable(Constant.TABLES[counterForGetTable]);
                            }
                        }
                        counterForGetTable++;
                        new InsertData(r).execute("");

                    }
                });
            } else {
                // Reached after the last table, or at once when dbName is empty; writeSMB itself
                // stops when there is no value to write.
                writeSMB(encryptedImeiHax);
            }
        }
    }

    /**
     * Last step of the pairing chain: writes the value to the box over UART and, on status 0,
     * confirms the registration with the server.
     */
    private void writeSMB(String imeiBytes) {
        Log.d("RegNavFrag", "on writeSMB, imei: " + imeiBytes);
        // A null or empty value ends the chain here, with nothing written and registerComplete not
        // called.
        if (imeiBytes == null || imeiBytes.length() <= 0) return;

        if (uartInterface == null) {
            Util.showDialog(getContext(), getString(R.string.unplug_plug_power_to_sb_str));
        } else {

            // Sends the string's bytes in the platform default charset. Any nonzero status counts
            // as failure and goes to DbHelper.showErrorMessage.
            status = uartInterface.SMB_WriteIMEI(imeiBytes.getBytes());
            if (status != 0) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < imeiBytes.getBytes().length; i++) {
                    s.append(imeiBytes.getBytes()[i]);
                }
                Log.d("RegisterNavFragment", "show Error 521");
                dbHelper.showErrorMessage(getActivity(), status, progressHUD);
                FirebaseCrashlytics.getInstance().log("RegisterNavFragment.writeSMB registerComplete() not called: SN:"+Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile"));

            } else {
                Log.d("RegNavFrag","calling registerComplete() ");
                // Its response dismisses the HUD. A success of true opens the success dialog,
                // false shows the server's message, and an unparseable body shows the generic
                // error.
                RequestManager.registerComplete(getContext(), new ResponseListener() {
                    @Override
                    public void onResponse(String r, int code, boolean success) {
                        progressHUD.dismiss();
                        try {
                            Log.d("RegNavFrag","registerComplete() jsonObject ");
                            JSONObject jsonObject = new JSONObject(r);
                            if (jsonObject.getBoolean("success")) {
                                Log.d("RegNavFrag","registerComplete() success true");
                                showSuccessMessage(getActivity().getString(R.string.write_imei_succeed));
                            } else {
                                Log.d("RegNavFrag","registerComplete() success false");
                                Util.showMessage(getActivity(), jsonObject.getString("message"), pHud);
                            }
                        } catch (JSONException e) {
                            Util.showMessage(getActivity(), getString(R.string.error_fetching_data_contact_admin), pHud);
                            e.printStackTrace();
                        }

                    }
                });
            }
        }
    }

    /**
     * Each completed download starts the next queued one with this fragment as listener, so
     * downloads run one at a time. Once the queue is empty, registration is confirmed the same way
     * as in writeSMB.
     */
    @Override
    public void onDownloadComplete() {
        Log.e("RegisterNavFragment", "onDownloadComplete()");

        if (downloadList.size() > 0) {
            Util.download(getContext(), downloadList.get(0).getmUrl(), downloadList.get(0).getImmoName(), downloadList.get(0).getFileName(), downloadList.get(0).getType(), this);
            downloadList.remove(0);
            // The counter counts the downloads started and is passed to pHud as the progress
            // value.
            pHud.setProgress(++progressCounter);
        } else {
            Log.e("RegisterNavFragment", "registerComplete()");
            RequestManager.registerComplete(getContext(), new ResponseListener() {
                @Override
                public void onResponse(String r, int code, boolean success) {
                    try {
                        JSONObject jsonObject = new JSONObject(r);
                        if (jsonObject.getBoolean("success")) {
                            showSuccessMessage(getActivity().getString(R.string.write_imei_succeed));

                        } else {
                            Util.showMessage(getActivity(), jsonObject.getString("message"), pHud);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * This callback and the upload, firmware, sync and token callbacks below are left empty; this
     * fragment reacts only to download completion and failure.
     */
    @Override
    public void onDownloadProgress(String c) {

    }

    @Override
    public void onDownloadFail() {
        // A failed download shows the failure message, and nothing further is started from here.
        Util.showMessage(getActivity(), getString(R.string.download_fail_contact_admin), pHud);
    }

    @Override
    public void onUploadFileSucceed() {

    }

    @Override
    public void onUploadFileFail(int failStatus) {

    }

    @Override
    public void onUploadProgress(String fileName, String completePercentage) {

    }

    @Override
    public void onUpdateFirmwareSucceed() {

    }

    @Override
    public void onUpdateFirmwareFail(int failStatus) {

    }

    @Override
    public void onSyncComplete() {

    }

    @Override
    public void onWriteTokkenComplete() {

    }

    @Override
    public void onWriteTokkenFail(int failStatus) {

    }

    /**
     * Runs at most once per fragment instance. It saves three first-run flags, dismisses the HUD
     * and shows a dialog that cannot be cancelled, so OK is the only way on.
     */
    private void showSuccessMessage(String message) {
        if (!dialogHasBeenShown) {
            Util.savePreferences(getActivity(), "f_u_a2", true);
            Util.savePreferences(getActivity(), "register_first_time", true);
            Util.savePreferences(getActivity(), "can_postpone_apk_download", true);
            progressHUD.dismiss();

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);
            alert.setTitle(getString(R.string.app_name));
            alert.setMessage(message);
            alert.setCancelable(false);
            alert.setPositiveButton(getString(R.string.ok_all_caps_str), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK opens UpdatesFragment on the box link and adds it to the back stack.
                    // Without a link it shows the unplug-and-replug message and stays on this
                    // screen.
                    if (uartInterface != null) {
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, new UpdatesFragment(uartInterface)).addToBackStack(null).commit();
                    } else {
                        Util.showDialog(getContext(), getString(R.string.unplug_plug_power_to_sb_str));
                    }
                }
            });
            alert.show();
            // Set after show, so a later call from the other confirm path does nothing.
            dialogHasBeenShown = true;

        }
    }

    /**
     * A plain thread whose only job is to call submit; a new one is started for each complete
     * submission.
     */
    class Register extends Thread {

        @Override
        public void run() {
            submit();
        }

    }
}
