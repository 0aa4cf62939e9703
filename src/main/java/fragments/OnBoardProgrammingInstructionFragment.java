/*
 * Walks a user through a stored sequence of on-board programming steps for a selected vehicle,
 * loaded from DbHelper by the immo id passed in the arguments, and rebuilds the button area for
 * each step. Each step shows a message that TextToSpeech can read aloud, an optional countdown bar
 * and one button per action; a button's action is the index of the next step, and the value 1000
 * ends the current key instead. When a step's response code is 1 or 3, checkIfShouldCharge records
 * a use in the database, logs it to Firebase and copies all usage logs to external storage and to
 * the device over the UART interface. After the last key, a review and rating dialog chain or a
 * success alert leads back to HomeFragment. onClick and the dialogs share currentPosition,
 * currentKeyBeingProgrammed and shouldCharge, and update them in a fixed order.
 */
package fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.smartboxtesting.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.kaopiz.kprogresshud.KProgressHUD;

import data.FirebaseUsesLog;
import data.ObpStepInstruction;
import data.UsageLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import models.DbHelper;

import utils.EFileIO;
import utils.FT311UARTInterface;
import utils.Util;

import views.SBButtons;
import views.SBProgressView;

public class OnBoardProgrammingInstructionFragment extends Fragment implements View.OnClickListener , TextToSpeech.OnInitListener {

    /**
     * Marker stored on every step button through setFrom; onClick acts only on buttons that carry
     * it.
     */
    private static final int AFTER_CLICKING_BUTTON = 0;
    /**
     * Action value that means the current key is finished, not an index into the steps; onClick
     * checks for it before looking up a step.
     */
    public static final int SUCCESS_RESPONSE_PI_STEP = 1000;

    private KProgressHUD progressHUD;
    /**
     * Index into obpStepsFromDb of the step on screen; set from a button's next action and reset
     * to 0 when another key starts.
     */
    private int currentPosition = 0;
    /**
     * One-based count of the key in progress, compared with selectedNumberOfKeys to decide whether
     * another pass through the steps follows.
     */
    private int currentKeyBeingProgrammed = 1;
    /**
     * Parsed with Integer.parseInt when each key finishes, so it must hold a number.
     */
    private String selectedNumberOfKeys = "1";

    private String selectedCar = "";

    /**
     * Both constructors start it empty, so the emptiness checks in onCreateView still work when
     * loading the steps throws.
     */
    private ArrayList<ObpStepInstruction> obpStepsFromDb;
    private LinearLayout buttonsLinearLayout;
    private LinearLayout.LayoutParams layoutParamsForButtons;
    /**
     * ARGB gradient stops for forward buttons; the back gradient below uses the same two colors in
     * reverse order.
     */
    private final int[] nextBtnGradientColors = { 0xB2A7E6ED, 0xB259A0D9 };
    private final int[] backBtnGradientColors = { 0xB259A0D9, 0xB2A7E6ED };
    private int selectedTypeButton;
    private DrawerLayout mDrawerLayout;
    private int carSelectedId;
    /**
     * Defaults to -1; only a positive value counts as a scanned code, both when the scan is
     * recorded and when it is passed to updatePoints.
     */
    private int scannedQrCode = -1;
    /**
     * Value that the back key listener returns, where true consumes the key; it is cleared only
     * when no steps were found.
     */
    private boolean blockGoingBack = true;
    /**
     * Lets a response-1 step record a use; a response-3 step clears it while there are fewer uses
     * than keys, and it is set again when the next key starts.
     */
    private boolean shouldCharge = true;
    private DbHelper dbHelper;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mDatabaseReference;
    private FT311UARTInterface uartInterface;
    private SBProgressView mProgressBar;
    private CountDownTimer mCountDownTimer;
    private TextView messageTv;
    private String TAG = "OnBoardProgramming";
    private TextToSpeech mTextToSpeech;
    private ImageView mStopTextToSpeechIv;
    private ImageView mTextToSpeechIv;
    private LinearLayout.LayoutParams laytoutParamsMW;
    private LinearLayout mHorizontalLayoutForTts;
    /**
     * Mirrors the saved preference; the mute icon turns it off and saves that, so later steps are
     * no longer read aloud automatically.
     */
    private boolean automaticPlayForSteps = true;

    /**
     * Text the speak helpers read; empty when the current step has no message.
     */
    private String mTextToBeSpoken;

    /**
     * Button labels, compared in upper case, that need the date-based password while a pass code
     * is set.
     */
    private Set<String> blockedButtonsForHillman = new HashSet<>(Arrays.asList("DELETE KEY",
            "DELETE KEYLESS","ALL KEYLESS LOST","ALL KEYS LOST"));
    /**
     * Set only by the password dialog; once true it stays true for this fragment, so later blocked
     * buttons work without asking again.
     */
    private boolean isPasswordCorrect = false;
    /**
     * Last value reported by the rating bar, read when the rating is submitted.
     */
    float ratingStars;


    /**
     * Leaves uartInterface null, so every HomeFragment opened from this screen also receives null.
     */
    public OnBoardProgrammingInstructionFragment() {
        obpStepsFromDb = new ArrayList<>();
    }

    /**
     * Keeps the UART interface for writing usage logs to the device and passes it on to each
     * HomeFragment this screen opens.
     */
    @SuppressLint("ValidFragment")
    public OnBoardProgrammingInstructionFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
        obpStepsFromDb = new ArrayList<>();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_on_board_programming_instruction, container, false);
        Util.showBackgroundAnimation(v);
        messageTv = v.findViewById(R.id.message_tv);
        mProgressBar = v.findViewById(R.id.progress_bar_id);

        progressHUD = Util.getProgressBar(getActivity(), getString(R.string.please_wait_str));
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        mDatabaseReference = mFirebaseDatabase.getReference();
        dbHelper = new DbHelper(getContext());
        // Arguments from the previous screen; without them selectedCar stays empty, the parse
        // below fails and the error 1003 screen is shown.
        Bundle bundle = getArguments();
        if (bundle != null){
            selectedCar = bundle.getString("SELECTED_CAR");
            selectedNumberOfKeys = bundle.getString("SELECTED_NUMBER_OF_KEYS");
            carSelectedId = bundle.getInt("CAR_SELECTED_ID");
            selectedTypeButton = bundle.getInt("SELECTED_TYPE_BUTTON");
            scannedQrCode = bundle.getInt("QR_CODE");
        }

        // selectedCar holds the immo id as text; any failure, including an id that is not a
        // number, is logged to Crashlytics and leaves the list empty.
        try {
            obpStepsFromDb = dbHelper.getObpPiStepsWithImmoId(getContext(), Integer.parseInt(selectedCar));
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().log("OnBoardProgrammingInstructionFragment.onCreateView");
        }
        // Shows the first step's text; currentPosition is still 0 at this point.
        if (!obpStepsFromDb.isEmpty()) {
            messageTv.setText(obpStepsFromDb.get(currentPosition).getDisplayMessage());
        }
        // The speak and mute icons share one centered row, built once here and added again to the
        // button area whenever a step has text.
        laytoutParamsMW = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        laytoutParamsMW.setMargins(16, 16, 16, 16);
        mHorizontalLayoutForTts = new LinearLayout(getContext());
        mHorizontalLayoutForTts.setLayoutParams(laytoutParamsMW);
        mHorizontalLayoutForTts.setOrientation(LinearLayout.HORIZONTAL);
        mHorizontalLayoutForTts.setGravity(Gravity.CENTER_HORIZONTAL);
        mTextToSpeech = new TextToSpeech(getActivity(),this);
        mTextToSpeechIv = new ImageView(getActivity());
        mTextToSpeechIv.setImageResource(R.drawable.text_to_speak_icon);
        LinearLayout.LayoutParams ttsParams = new LinearLayout.LayoutParams(64,64);
        ttsParams.gravity = Gravity.CENTER_HORIZONTAL;
        ttsParams.setMargins(8,0,8,8);
        mTextToSpeechIv.setLayoutParams(ttsParams);
        mStopTextToSpeechIv = new ImageView(getActivity());
        mStopTextToSpeechIv.setImageResource(R.drawable.mute_icon);
        mStopTextToSpeechIv.setLayoutParams(ttsParams);
        mHorizontalLayoutForTts.addView(mTextToSpeechIv);
        mHorizontalLayoutForTts.addView(mStopTextToSpeechIv);
        // Defaults to true, so steps are read aloud until the mute icon is tapped.
        automaticPlayForSteps = Util.getPreferences(getContext(),"automatic_play_for_speech_in_steps", true);

        buttonsLinearLayout = v.findViewById(R.id.ll_for_buttons);
        layoutParamsForButtons =
                new LinearLayout.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsForButtons.setMargins(8, 8, 8, 8);
        layoutParamsForButtons.gravity = Gravity.CENTER;
        // Muting stops the current speech and turns off automatic reading, both for now and for
        // later sessions through the saved preference.
        mStopTextToSpeechIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextToSpeech.stop();
                automaticPlayForSteps = false;
                Util.savePreferences(getContext(),"automatic_play_for_speech_in_steps",false);

            }
        });
        // Stops any speech and starts mTextToBeSpoken again from the beginning, using the speak
        // call that matches the platform level.
        mTextToSpeechIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextToSpeech.stop();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                   speechHigher21();
                 } else{
                   speechLower21();
                  }
            }
        });
        // The speech row is added to the button area only for a step with text, so a step without
        // a message shows no icons.
        if(!obpStepsFromDb.isEmpty() && obpStepsFromDb.get(currentPosition).getDisplayMessage().length() > 0){
            mTextToBeSpoken = obpStepsFromDb.get(currentPosition).getDisplayMessage();
            mHorizontalLayoutForTts.setVisibility(View.VISIBLE);
            buttonsLinearLayout.addView(mHorizontalLayoutForTts);
        }else{
            mTextToBeSpoken ="";
            mHorizontalLayoutForTts.setVisibility(View.GONE);
        }
        // The drawer stays locked closed during the procedure; only the final-key path in onClick
        // unlocks it.
        mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        dbHelper.createTablePiSteps(getContext());
        // Same language choice as onInit: fr, es and pt map to their own locale, and "em" or any
        // other value maps to English, with a fallback to US English when voice data is missing or
        // the language is not supported.
        if(Util.getPreferences(getContext(), "force_use_english_in_speech", false)){
            mTextToSpeech.setLanguage(Locale.US);
        }
        else {
            Locale loc;
            switch (Util.getPreferences(getActivity(), "my_language_key", "en")) {
                case "fr":
                    loc = new Locale("fr");
                    break;
                case "es":
                    loc = new Locale("es");
                    break;
                case "pt":
                    loc = new Locale("pt");
                    break;
                case "em":
                    loc = new Locale("en");
                    break;
                default:
                    loc = new Locale("en");
                    break;
            }
            int result = mTextToSpeech.setLanguage(loc);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                mTextToSpeech.setLanguage(Locale.US);
            } else {
                if (mTextToSpeechIv != null) {
                    mTextToSpeechIv.setEnabled(true);
                }
            }
        }
        // With no steps, shows error 1003 and lets the back key through, because no buttons are
        // built to leave the screen.
        if(obpStepsFromDb.size() == 0){
            messageTv.setText(getString(R.string.error_1003_str));
            blockGoingBack = false;
            return v;
        }
        // One button per action of the first step; see getSBButton for what happens when the
        // counts of names and actions differ.
        for (int i = 0; i < obpStepsFromDb.get(currentPosition).getActionArray().length; i++) {
            buttonsLinearLayout.addView(getSBButton(i));
        }

        v.setFocusableInTouchMode(true);
        v.requestFocus();
        // For the back key the result is blockGoingBack, where true consumes the key; every other
        // key also returns true.
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return blockGoingBack;
                }
                return true;
            }
        });
        // Hides two activity views looked up by numeric id, but only when the first of them is
        // present.
        if (isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
        }
    }
        return v;
    }

    /**
     * Speak call for platforms below level 21; each backslash in the text becomes a space before
     * it is spoken, and QUEUE_FLUSH drops any speech still queued.
     */
    @SuppressWarnings("deprecation")
    private void speechLower21() {
        mTextToSpeech.speak(mTextToBeSpoken.replaceAll("\\\\", " ").replace("\\"," "),
                TextToSpeech.QUEUE_FLUSH, null);
    }
    /**
     * Same as speechLower21, but uses the level 21 overload with no parameters bundle and no
     * utterance id.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speechHigher21() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mTextToSpeech.speak(mTextToBeSpoken.replaceAll("\\\\", " ").replace("\\"," "),
                    TextToSpeech.QUEUE_FLUSH, null, null);
        }

    }


    /**
     * Asks for the date-based password; Continue closes the dialog and sets isPasswordCorrect from
     * a comparison with getPSW. The blocked action does not run from here, so after a correct
     * entry the user taps the button again.
     */
    private void showDialogForBlockedButtons(){
        final Dialog dialogForBlockedButton = new Dialog(getActivity(),R.style.DialogNoTitle);
        dialogForBlockedButton.setCancelable(false);
        dialogForBlockedButton.setContentView(R.layout.dialog_for_hillman_blocked_btns);
        Button continueBtn = dialogForBlockedButton.findViewById(R.id.continue_btn);
        EditText passwordEditText = dialogForBlockedButton.findViewById(R.id.password_et);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogForBlockedButton.dismiss();
                String psw = passwordEditText.getText().toString();
                String generatedPSW = getPSW();
                if(psw.equals(generatedPSW)){
                    Toast.makeText(getActivity(),"Correct password, please continue!",
                            Toast.LENGTH_LONG).show();
                    isPasswordCorrect = true;
                }else{
                    Toast.makeText(getActivity(),"Wrong password!",
                            Toast.LENGTH_LONG).show();
                    isPasswordCorrect = false;
                }
            }
        });
        dialogForBlockedButton.show();
    }

    /**
     * The day and month names are formatted in the default locale, so their lengths, and the
     * password, depend on the device language. For example, day 5 with a 5-letter month name and a
     * 6-letter day name gives 5 * 5 * year + 6.
     */
    private String getPSW(){
        // password = day of month * length of month name * year + length of day name
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        Date d = new Date();
        String dayName = sdf.format(d);
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
        String monthName = month_date.format(cal.getTime());
        int lengthOfDayName = dayName.length();
        int lengthOfMonthName = monthName.length();

        // The formatted text is split on "/"; the first piece is the year and the last is the day
        // of the month, with spaces removed before parsing.
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy / MM / dd ");
        String [] dateArray = mdformat.format(cal.getTime()).split("/");
        int year = Integer.parseInt(dateArray[0].replaceAll("\\s",""));
        int nrOfDayInMonth = Integer.parseInt(dateArray[dateArray.length-1].replaceAll("\\s",""));
        int password = nrOfDayInMonth * lengthOfMonthName * year + lengthOfDayName;
        return "" + password;
    }




    /**
     * Handles every step button that getSBButton builds.
     */
    @Override
    public void onClick(View v) {
        SBButtons clickedButton = (SBButtons) v;

        // some buttons require a password when a pass code is set
        if(v instanceof SBButtons) {
            SBButtons btn = (SBButtons) v;
            String buttonText = btn.getText().toString().toUpperCase();

            if (Util.getPreferences(getContext(), "has_pass_code") &&
                    blockedButtonsForHillman.contains(buttonText)) {

                if (!isPasswordCorrect) {
                    showDialogForBlockedButtons();
                    return;
                }
            }
        }
        // Only AFTER_CLICKING_BUTTON is handled; a button with any other value does nothing.
        switch (clickedButton.getFrom()) {

            case AFTER_CLICKING_BUTTON:
                // The button area is rebuilt from scratch in this order: message, speech row,
                // progress bar, then the new step's buttons.
                buttonsLinearLayout.removeAllViews();
                buttonsLinearLayout.addView(messageTv);

                // Next action text from the button: either an index into obpStepsFromDb or
                // SUCCESS_RESPONSE_PI_STEP.
                currentPosition = Integer.parseInt(clickedButton.getNextAction());


                // For a real step, the speech row and progress bar are placed, and any timer from
                // the previous step is cancelled before a new one can start below.
                if (currentPosition  != SUCCESS_RESPONSE_PI_STEP) {


                    if(obpStepsFromDb.get(currentPosition).getDisplayMessage().length() > 0){
                        mTextToBeSpoken = obpStepsFromDb.get(currentPosition).getDisplayMessage();
                        mHorizontalLayoutForTts.setVisibility(View.VISIBLE);
                        buttonsLinearLayout.addView(mHorizontalLayoutForTts);
                        // Automatic play goes through the speak icon's click handler, so it uses
                        // the same stop-then-speak path as a tap.
                        if(automaticPlayForSteps){
                            mTextToSpeechIv.callOnClick();
                        }
                    }else{
                        mTextToBeSpoken ="";
                        mHorizontalLayoutForTts.setVisibility(View.GONE);
                    }
                    buttonsLinearLayout.addView(mProgressBar);

                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }

                }

                // End of one key: record any scanned code, then either finish the procedure or
                // start the next key.
                if (currentPosition  == SUCCESS_RESPONSE_PI_STEP) {
                    String serialNo = Util.getPreferences(getContext(),"serial_number_sb","") ;

                    // A positive code is stored as type 2 when it is above 4000000 and at most
                    // 5000000, and as type 1 otherwise; 4500000 gives type 2 and 4000000 gives
                    // type 1.
                    if(scannedQrCode > 0){
                        int type = 1;
                        if(scannedQrCode > 4000000 && scannedQrCode <= 5000000){
                            type = 2;
                        }
                        dbHelper.insertScanCode(scannedQrCode,serialNo, Util.getTimeStamp(),type);
                    }

                    // With 2 keys selected, the first success goes to the else branch to start key
                    // 2, and the second success reaches here.
                    if (currentKeyBeingProgrammed >= Integer.parseInt(selectedNumberOfKeys)) {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        // Start time of this car's procedure, stored as text and parsed to a long
                        // for the review dialog.
                        String ps = dbHelper.getProcedureStarted(carSelectedId);
                        final long procedureStarted = Long.parseLong(ps);
                        // Defaults to true, so the review dialog appears unless the preference was
                        // turned off.
                        boolean isReviewEnabled = Util.getPreferences(getContext(),"is_review_enabled",true);

                        if(isReviewEnabled) {
                            showReviewDialog(carSelectedId, procedureStarted);
                        }
                        else{
                            // Without a review, a success alert that cannot be cancelled appears,
                            // and its OK button replaces this screen with HomeFragment.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                            LayoutInflater factory = LayoutInflater.from(getContext());
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(getContext().getString(R.string.success_all_caps_str));
                            alertDialog.setMessage(getContext().getString(R.string.programming_successful_please_unplug_obp_str));

                            alertDialog.setPositiveButton(getContext().getString(R.string.ok_all_caps_str), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.replace(R.id.content_frame, new HomeFragment(uartInterface))
                                            .commit();
                                    dialog.cancel();
                                }
                            });
                            View view = factory.inflate(R.layout.dialog_with_image,null);
                            alertDialog.setView(view);
                            alertDialog.show();

                        }

                        // Leaves the switch so that no step from the list is shown or charged
                        // here; the dialogs take over from this point.
                        break;
                    } else {
                        // The next key starts again at step 0 and can be charged again; until
                        // Continue is tapped, the button area holds only the message.
                        shouldCharge = true;
                        currentPosition = 0;
                        currentKeyBeingProgrammed++;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);
                        builder.setCancelable(false);
                        builder.setTitle("SmartBox");
                        builder.setMessage(getString(R.string.continue_programing_next_key_str));
                        builder.setPositiveButton(getString(R.string.continue_str), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Rebuilds the layout for step 0 the same way as the normal path,
                                // but does not call checkIfShouldCharge for that step.
                                buttonsLinearLayout.removeAllViews();
                                buttonsLinearLayout.addView(messageTv);
                                messageTv.setText(obpStepsFromDb.get(currentPosition).getDisplayMessage());
                                if(messageTv.getText().length() > 0){
                                    mTextToBeSpoken = obpStepsFromDb.get(currentPosition).getDisplayMessage();
                                    mHorizontalLayoutForTts.setVisibility(View.VISIBLE);
                                    if(automaticPlayForSteps) {
                                        mTextToSpeechIv.callOnClick();
                                    }
                                    buttonsLinearLayout.addView(mHorizontalLayoutForTts);
                                }else{
                                    mTextToBeSpoken ="";
                                    mHorizontalLayoutForTts.setVisibility(View.GONE);
                                }
                                buttonsLinearLayout.addView(mProgressBar);
                                for (int i = 0; i < obpStepsFromDb.get(currentPosition).getActionArray().length; i++) {
                                    buttonsLinearLayout.addView(getSBButton(i));
                                }

                                // A positive timer value, in seconds, shows the bar and starts a
                                // countdown; zero or less hides the bar.
                                if (obpStepsFromDb.get(currentPosition).getTimerValue() > 0) {
                                    Log.e(TAG, "obpStepsFromDb.get(currentPosition).getTimerValue() = " + obpStepsFromDb.get(currentPosition).getTimerValue());
                                    mProgressBar.setVisibility(View.VISIBLE);
                                    setupTimer(obpStepsFromDb.get(currentPosition).getTimerValue());
                                } else {
                                    mProgressBar.setVisibility(View.GONE);
                                }

                            }
                        });
                        builder.show();
                        break;
                    }
                }

                // The response code of the step just entered decides whether a use is recorded;
                // see checkIfShouldCharge.
                checkIfShouldCharge(obpStepsFromDb.get(currentPosition).getResponse());

                    messageTv.setText(obpStepsFromDb.get(currentPosition).getDisplayMessage());
                // The text is read back from messageTv after it is set, so an empty display
                // message leaves nothing to speak.
                if(messageTv.getText().length() > 0){
                    mTextToBeSpoken = obpStepsFromDb.get(currentPosition).getDisplayMessage();
                }else{
                    mTextToBeSpoken ="";
                }

                    // These buttons follow the progress bar that was added above.
                    for (int i = 0; i < obpStepsFromDb.get(currentPosition).getActionArray().length; i++) {
                        buttonsLinearLayout.addView(getSBButton(i));
                    }

                // The timer starts only after the buttons are in place; any previous timer was
                // cancelled above.
                if (obpStepsFromDb.get(currentPosition).getTimerValue() > 0) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    setupTimer(obpStepsFromDb.get(currentPosition).getTimerValue());
                    Log.e(TAG, "2 obpStepsFromDb.get(currentPosition).getTimerValue() = " + obpStepsFromDb.get(currentPosition).getTimerValue());
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
                break;

        }
    }

    /**
     * Yes saves the procedure start, then opens the rating dialog only when the last usage log has
     * a make, model and year and a rate of 0; otherwise the dialog just closes and this screen
     * stays. No shows the success alert that leads to HomeFragment.
     */
    private void showReviewDialog(int carSelectedId, long procedureStarted) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogNoTitle);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.review_dialog);
        Button yesButton = dialog.findViewById(R.id.yes_btn);
        Button noButton = dialog.findViewById(R.id.no_btn);
        dialog.setCanceledOnTouchOutside(false);
        // The listener does nothing, and setCancelable(false) already stops back presses from
        // cancelling the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saves the start time passed in from onClick for this car before the last usage
                // log is read.
                dbHelper.updateProcedureStarted(carSelectedId,procedureStarted);

                UsageLog usageLog = dbHelper.getLastUsageLog();
                if(usageLog != null) {
                    String make = usageLog.getMake();
                    String model = usageLog.getmModel();
                    String year = usageLog.getYear();
                    String procedureStart = usageLog.getProcedureStart();
                    int rate = usageLog.getRate();
                    // Asks for a rating only when none is stored yet (rate 0) and all three
                    // vehicle fields are present.
                    if (make != null && model != null && year != null && rate == 0) {
                        showRatingDialog(make, model, year, procedureStart);
                    }
                }
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                LayoutInflater factory = LayoutInflater.from(getContext());
                alertDialog.setCancelable(false);
                alertDialog.setTitle(getContext().getString(R.string.success_all_caps_str));
                alertDialog.setMessage(getContext().getString(R.string.programming_successful_please_unplug_obp_str));

                alertDialog.setPositiveButton(getContext().getString(R.string.ok_all_caps_str), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, new HomeFragment(uartInterface)).commit();
                        dialog.cancel();
                    }
                });
                View view = factory.inflate(R.layout.dialog_with_image,null);
                alertDialog.setView(view);
                alertDialog.show();
            }
        });
        dialog.show();
    }


    /**
     * The submit button stays disabled and half transparent until the rating bar reports a change.
     * Submitting saves the rating, the comment and procedureStart, then shows the same success
     * alert that leads to HomeFragment.
     */
    private void showRatingDialog(String make, String model, String year, final String procedureStart) {
        final Dialog ratingDialog = new Dialog(getActivity(), R.style.DialogNoTitle);
        ratingDialog.setCancelable(false);
        ratingDialog.setContentView(R.layout.rating_dialog);
        final Button submitButton = ratingDialog.findViewById(R.id.submit_rating_btn);
        submitButton.setEnabled(false);
        submitButton.setAlpha(0.5f);
        RatingBar ratingBar = ratingDialog.findViewById(R.id.ratingbar_rb);
        final EditText commentArea = ratingDialog.findViewById(R.id.comment_area_tv);
        // When the comment field loses focus, the soft keyboard is hidden using the window token
        // of the dialog's root layout.
        commentArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                            ratingDialog.findViewById(R.id.main_rating_dialog_ll).getWindowToken(), 0);
                }
            }
        });
        TextView descTv = ratingDialog.findViewById(R.id.dialog_rating_desc_tv);
        descTv.setText(getString(R.string.hot_did_sb_perform_on_str) + make + " " + model + " " + year +"? \n"
                + getString(R.string.please_rate_your_exp_str));
        // Any change to the rating enables submit; the number of stars is kept in ratingStars.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingStars = ratingBar.getRating();
                submitButton.setEnabled(true);
                submitButton.setAlpha(1f);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The float rating is truncated, so 3.5 stars are stored as 3.
                dbHelper.submitRate((int)ratingStars,commentArea.getText().toString(),procedureStart);
                ratingDialog.setCancelable(true);
                ratingDialog.dismiss();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                LayoutInflater factory = LayoutInflater.from(getContext());
                alertDialog.setCancelable(false);
                alertDialog.setTitle(getContext().getString(R.string.success_all_caps_str));
                alertDialog.setMessage(getContext().getString(R.string.programming_successful_please_unplug_obp_str));

                alertDialog.setPositiveButton(getContext().getString(R.string.ok_all_caps_str), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content_frame, new HomeFragment(uartInterface)).commit();
                        dialog.cancel();
                    }
                });
                View view = factory.inflate(R.layout.dialog_with_image,null);
                alertDialog.setView(view);
                alertDialog.show();
            }
        });
        ratingDialog.show();
    }

    /**
     * Writes an entry of type 3 under "Success-PI". The key is the epoch seconds followed by a
     * random UUID, so entries made in the same second still get different keys.
     */
    private void logUseToFirebase(boolean success, String info) {
        int type = 3;
        String firstChild = "Success-PI";
        Long tsLong = System.currentTimeMillis() / 1000;
        String secondChild = tsLong.toString() + UUID.randomUUID().toString();
        logToFirebaseDB(type, firstChild, secondChild, info);
    }


    /**
     * Stores the device serial from preferences, the current time as text, the type and the info
     * at firstChild/secondChild; setValue replaces anything already at that path.
     */
    private void logToFirebaseDB(int type, String firstChild, String secondChild, String info) {
        String serialNo = Util.getPreferences(getContext(),"serial_number_sb","") ;

        FirebaseUsesLog firebaseUsesLog = new FirebaseUsesLog();
        firebaseUsesLog.setDate(Calendar.getInstance().getTime().toString());
        firebaseUsesLog.setType(type);
        firebaseUsesLog.setSerialNr(serialNo);
        firebaseUsesLog.setInfo(info);

        mDatabaseReference.child(firstChild).child(secondChild).setValue(firebaseUsesLog);
    }

    /**
     * Only response codes 1 and 3 record a use. Both update points with the car's current points
     * plus one, write the usage logs again through wrfm and log to Firebase; any other code does
     * nothing.
     */
    private void checkIfShouldCharge(int response) {
        // "_ul" is appended when the unlimited daily preference is on.
        String vin = "O";
        String qrCodeStr;
        // The code is passed on as text only when one was scanned; otherwise it is null.
        if(scannedQrCode > 0) {
             qrCodeStr = ""+scannedQrCode;
        }else{
            qrCodeStr =null;
        }

        dbHelper.getDailyOfferDate();
        Date date = new Date();
        long l = date.getTime()/1000;

        if (Util.getUnlimitedDailyPreferences(getContext(),true)) {
            vin = vin + "_ul";
        }


        // Response 1 records a use only while shouldCharge is true, so it is skipped after a
        // response-3 step for the same key has cleared it.
        if (response == 1) {
            if (shouldCharge) {
                String ps = dbHelper.getProcedureStarted(carSelectedId);
                // Uses already recorded for this car and start time are compared with the key
                // count from usage_logs: fewer uses than keys gives 1, otherwise 0. With 2 keys, 1
                // use gives 1 and 2 uses give 0.
                final int useTime = dbHelper.getUsesTimes(carSelectedId,ps);
                // The stored key count comes back as text and must parse as an int.
                final int nk = Integer.parseInt(dbHelper.getValue("keys_to_programm","SELECT keys_to_programm FROM usage_logs WHERE car_id='"+carSelectedId+"'"));
                int unlUse = useTime>= nk ?0:1;
                final long procedureStarted = Long.parseLong(ps);
                String info = "checkIfShouldCharge()- response 1- vin:" + vin + ", procedureStarted:" + procedureStarted
                        + ", carSelectedId:" + carSelectedId + ", immoId: " + Integer.parseInt(selectedCar) + ", typeid:" + selectedTypeButton + ",succes:1";
                // For response 1 the Firebase entry is written before the database update; for
                // response 3 it is written after.
                logUseToFirebase(true, info);
                dbHelper.updatePoints(vin, unlUse, procedureStarted, nk, dbHelper.getPoints(Integer.parseInt(selectedCar)) + 1,
                        carSelectedId, Integer.parseInt(selectedCar), selectedTypeButton, 1,qrCodeStr,"");
                wrfm();
            }
        }

        // Response 3 always records a use; while there are fewer uses than keys it also clears
        // shouldCharge, so a later response-1 step for the same key records nothing more.
        if ( response == 3) {
            String ps = dbHelper.getProcedureStarted(carSelectedId);
            int useTime = dbHelper.getUsesTimes(carSelectedId,ps);
            int nk = Integer.parseInt(dbHelper.getValue("keys_to_programm","SELECT keys_to_programm FROM usage_logs WHERE car_id='"+carSelectedId+"'"));
            if (useTime >= nk) {
                useTime = 0;
            } else {
                useTime = 1;
                shouldCharge = false;
            }
            long procedureStarted = Long.parseLong(ps);
            dbHelper.updatePoints(vin, useTime, procedureStarted, nk, dbHelper.getPoints(Integer.parseInt(selectedCar)) + 1,
                    carSelectedId, Integer.parseInt(selectedCar), selectedTypeButton, 1,qrCodeStr,"");
            wrfm();


            String info = "checkIfShouldCharge()- response 3- vin:" + vin + ", procedureStarted:" + procedureStarted
                    + ", carSelectedId:" + carSelectedId + ", immoId: " + Integer.parseInt(selectedCar) + ", typeid:" + selectedTypeButton + ",succes:1";
            logUseToFirebase(true, info);
        }

    }

    /**
     * Builds the button for action i of the current step; the action text becomes the button's
     * next action, and its label comes from the names array at the same index.
     */
    private SBButtons getSBButton(int i) {

        SBButtons btn;
        // When the step's action and name arrays differ in length, the layout is cleared to error
        // 1002 and a back button to HomeFragment is returned. The caller's loop calls this once
        // per action and each call clears the layout again, so the result is the message and a
        // single back button.
        if (obpStepsFromDb.get(currentPosition).getActionArray().length != obpStepsFromDb.get(currentPosition).getButtonsNameArray().length) {

            btn = new SBButtons(getContext(), backBtnGradientColors);
            btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rsz_back_arrow, 0, 0, 0);
            btn.setLayoutParams(layoutParamsForButtons);
            btn.setPadding(8, 8, 8, 8);
            btn.setText(getString(R.string.back_txt));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, new HomeFragment(uartInterface))
                            .commit();
                }
            });

            buttonsLinearLayout.removeAllViews();
            messageTv.setText(getString(R.string.error_1002_str));
            buttonsLinearLayout.addView(messageTv);
            return btn;
        }
        // Labels that match the back or cancel strings, ignoring case, get the back gradient with
        // a left arrow; all other labels get the next gradient with a right arrow.
        if (obpStepsFromDb.get(currentPosition).getButtonsNameArray()[i].equalsIgnoreCase(getString(R.string.back_str))
                ||
                obpStepsFromDb.get(currentPosition).getButtonsNameArray()[i].equalsIgnoreCase(getString(R.string.cancel_str))) {
            btn = new SBButtons(getContext(), backBtnGradientColors);
            btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rsz_back_arrow, 0, 0, 0);
        } else {
            btn = new SBButtons(getContext(), nextBtnGradientColors);
            btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.rsz_next_arrow, 0);
        }

        btn.setFrom(AFTER_CLICKING_BUTTON);
        btn.setNextAction(obpStepsFromDb.get(currentPosition).getActionArray()[i]);
        btn.setLayoutParams(layoutParamsForButtons);
        btn.setText(obpStepsFromDb.get(currentPosition).getButtonsNameArray()[i]);
        btn.setPadding(8, 8, 8, 8);
        // The fragment's onClick handles the press and reads the from marker and next action set
        // above.
        btn.setOnClickListener(this);
        return btn;
    }

    /**
     * The step value is in seconds and is converted to milliseconds for both the bar's maximum and
     * the timer; each 500 ms tick sets the bar to the elapsed time. With 30, the maximum is 30000,
     * and a tick 20000 ms before the end sets the bar to 10000.
     */
    private void setupTimer(int timerValue) {
        final int numberOfSeconds = timerValue * 1000;
        mProgressBar.setMaxScore(numberOfSeconds);
        mCountDownTimer = new CountDownTimer(numberOfSeconds, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                mProgressBar.setScore((numberOfSeconds - millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // Fills the bar completely, because the last tick may arrive before the full time
                // has passed.
                mProgressBar.setScore(numberOfSeconds);
            }

        }.start();
    }



    /**
     * Writes every usage log as text, joined with CRLF, to a file under Android/data/.SystemFiles
     * on external storage, then creates "android.sys" on the device through uartInterface and
     * writes the same text there. The write runs only after the create returns 0, and any non-zero
     * status is shown through dbHelper.showErrorMessage while the fragment is attached.
     */
    private void wrfm() {
        //create folder if not exists
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + ".SystemFiles");

        // mkdir creates only the last folder, so Android/data must already exist.
        if (!folder.exists()) {
            folder.mkdir();
        }

        File usageLogFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator +
                ".SystemFiles" + File.separator + "android.sys");

        ArrayList<UsageLog> list = dbHelper.getAllUsageLogs();

        StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                stringBuilder.append(list.get(i).toString());
                    // No separator follows the last log; with three logs the text contains two
                    // CRLF pairs.
                    if (i < list.size() - 1) {
                        stringBuilder.append("\r\n");
                    }
                    EFileIO.wr(stringBuilder, usageLogFile);

        }
        String fileContents = stringBuilder.toString();
            int status = uartInterface.SMB_UserLog_CreateFile("android.sys");
            if (status != 0) {
                if (isAdded())
                    dbHelper.showErrorMessage(getActivity(),status,null);
            } else {
                // The byte count comes from the same default-charset encoding as the data; the
                // last argument is passed as 0.
                int statusForWriteFile = uartInterface.SMB_UserLog_WriteFile("android.sys", fileContents.getBytes(),
                        fileContents.getBytes().length, (byte) 0);
                if (statusForWriteFile != 0) {
                    if (isAdded())
                        dbHelper.showErrorMessage(getActivity(), statusForWriteFile,null);
                }
        }
    }
    /**
     * Stops any speech in progress when the screen leaves the foreground; the engine stays alive
     * for when the screen returns.
     */
    @Override
    public void onPause() {
        if(mTextToSpeech != null){
            mTextToSpeech.stop();
        }
        super.onPause();
    }

    /**
     * Stops the engine and shuts it down to release it; a new one is created only in onCreateView.
     */
    @Override
    public void onDestroy() {
        if(mTextToSpeech != null){
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Called by the engine once it is ready after being built in onCreateView. On success it
     * repeats the language choice, applying the chosen locale first and then switching to US
     * English if the force preference is set, and starts reading the first step when automatic
     * play is on. A failed status leaves the engine unconfigured, and nothing is spoken
     * automatically from here.
     */
    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            Locale loc;
            switch (Util.getPreferences(getActivity(), "my_language_key", "en")) {
                case "fr":
                    loc = new Locale("fr");
                    break;
                case "es":
                    loc = new Locale("es");
                    break;
                case "pt":
                    loc = new Locale("pt");
                    break;
                case "em":
                    loc = new Locale("en");
                    break;
                default:
                    loc = new Locale("en");
                    break;
            }
            int result = mTextToSpeech.setLanguage(loc);
            if(Util.getPreferences(getContext(), "force_use_english_in_speech", false)){
                mTextToSpeech.setLanguage(Locale.US);
            } else{
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    mTextToSpeech.setLanguage(Locale.US);
                } else {
                    if (mTextToSpeechIv != null) {
                        mTextToSpeechIv.setEnabled(true);
                    }
                }
            }
            // Runs after the language is set, so the first step is spoken in the chosen voice.
            if(automaticPlayForSteps){
                mTextToSpeechIv.callOnClick();
            }
            }

    }
}
