/*
 * Runs key programming in one screen by swapping the contents of menuDisplay and a choice grid.
 * Without a file name, the user picks make, model and year through showChoices. chooseType then
 * lists the car's notes, products and key-type buttons, and a key type opens a dialog of
 * immobilizer options. start either hands an OBP car to the on-board instructions screen or sets
 * immoId and fileName and runs the procedure. runProcedure starts ReadVin on a worker thread,
 * which posts the first step, the VIN entry or an early end. Each step button goes through press
 * on another thread, and end logs the use or the failure.
 */
package fragments;

import adapters.CustomMakeAdapter;
import adapters.DTCAdapter;
import adapters.PreferredOptionsAdapter;
import adapters.ProductAdapter;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import data.CarNoteImage;
import data.DTC;
import data.Immos;
import data.ImmoTypes;
import data.Make;
import data.Model;
import data.PreferredOption;
import data.Step;
import data.Year;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

import views.SBButtons;
import views.SBTextView;

/**
 * Key programming: the make, model and year of the car, its key type and immobilizer option, then the
 * immobilizer's procedure on the SmartBox (an OBP car goes to OnBoardProgrammingInstructionFragment). Opened
 * with an immobilizer id and file name, it runs that procedure at once (unlock functions, the OBD-II scan).
 * The procedure loads the program on the box (ReadVin), asks for the VIN when the box read none, then shows
 * the immobilizer's steps: each button sends its value and the box's answer moves the procedure on.
 */
public class ProgrammingFragment extends Fragment implements View.OnClickListener {

    /** The immobilizer of the OBD-II trouble-code scan: its procedure ends with the codes the box read. */
    private static final int SCAN_CODES_ID = 400;
    /**
     * Each SBButtons carries one of these tags through setFrom, and onClick switches on it.
     * BACK_BUTTON matches no case and falls to the default, which pops the back stack.
     */
    private static final int TYPE_BUTTON = 1;
    private static final int STEP_BUTTON = 2;
    private static final int BACK_BUTTON = 3;
    /**
     * onClick answers this tag by checking the entered VIN's length against limitText and then
     * showing the first step.
     */
    static final int VIN_CONTINUE = 250;

    LinearLayout menuDisplay;
    Context global_context;
    LinearLayout.LayoutParams layoutParams;
    /**
     * The VIN length that the continue button requires; onClick rejects input of any other length.
     */
    int limitText;
    /**
     * The VIN input field, built once per view and kept so that onClick can read it.
     */
    EditText pinRead;
    /**
     * One back button that every ending screen adds. A view can have only one parent, so showMenu
     * must clear menuDisplay before the button is added again.
     */
    SBButtons vinBack;
    final int[] nextBtnGradientColors = {0xB2A7E6ED, 0xB259A0D9};
    private final int[] backBtnGradientColors = {0xB259A0D9, 0xB2A7E6ED};

    private FT311UARTInterface uartInterface;
    private DbHelper dbHelper;
    private GridView makeGrid;
    private Year car;
    /**
     * carId and typeId stay 0 when the fragment opens straight into a procedure, and they are
     * passed to the usage log as they are.
     */
    private int carId, typeId, immoId;
    private String fileName;
    /**
     * Empty until ReadVin stores what the box read or the user types a VIN; end logs it either
     * way.
     */
    private String vin = "";
    /**
     * Timestamp taken when ReadVin starts; end logs it as the procedure's start.
     */
    private long procedureStarted;
    /**
     * ReadVin replaces this list on its worker thread before it posts anything, so showStep reads
     * the loaded steps.
     */
    private ArrayList<Step> steps = new ArrayList<>();
    /**
     * Index into steps of the step on screen; press uses it to recognise the last step.
     */
    private int currentStep;

    /**
     * This form leaves fileName null, so the screen starts at the make list.
     */
    public ProgrammingFragment() {
    }

    public ProgrammingFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    /**
     * Opens straight into an immobilizer's procedure with no chosen car or key type, so both are
     * logged as 0.
     */
    public ProgrammingFragment(FT311UARTInterface uartInterface, int immoId, String fileName) {
        this(uartInterface, 0, 0, immoId, fileName);
    }

    /** The procedure for the car and key type that the user chose (an unlock function): its usage log names them. */
    public ProgrammingFragment(FT311UARTInterface uartInterface, int carId, int typeId, int immoId, String fileName) {
        this.uartInterface = uartInterface;
        this.carId = carId;
        this.typeId = typeId;
        this.immoId = immoId;
        this.fileName = fileName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programming, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.programming_label));
        Util.showBackgroundAnimation(view);
        Util.initBottomUI(getActivity(), view);
        // Hides the toolbar's box view and home title, which MainActivity added under ids 703 and
        // 704.
        if (isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }
        dbHelper = new DbHelper(getActivity());
        global_context = getActivity();
        menuDisplay = view.findViewById(R.id.menu_display);
        makeGrid = view.findViewById(R.id.make_gv);
        // 500 px wide and centred. The VIN field and every button share these params, so they line
        // up in one column.
        layoutParams = new LinearLayout.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(8, 8, 8, 8);
        layoutParams.gravity = Gravity.CENTER;
        pinRead = new EditText(global_context);
        pinRead.setLayoutParams(layoutParams);
        vinBack = createSBButton(global_context, backBtnGradientColors, new int[]{8, 8, 8, 8}, layoutParams, false,
                getString(R.string.back_txt), BACK_BUTTON, this);

        // A file name from the constructor skips the car selection.
        if (fileName != null) {
            runProcedure();
        } else {
            final ArrayList<Make> makes = dbHelper.getMakeData();
            ArrayList<String> names = new ArrayList<>();
            for (Make make : makes) {
                names.add(make.getName());
            }
            // One GridView serves every list. Each click handler indexes the list captured here,
            // which is in the same order as the adapter's names.
            showChoices(new CustomMakeAdapter(getActivity(), names), (parent, v, position, id) -> chooseModel(makes.get(position)));
        }
        return view;
    }

    private void chooseModel(Make make) {
        final ArrayList<Model> models = dbHelper.getModelData(make.getId());
        ArrayList<String> names = new ArrayList<>();
        for (Model model : models) {
            names.add(model.getName());
        }
        showChoices(new ArrayAdapter<>(getActivity(), R.layout.mmy_item, R.id.item_name_tv, names),
                (parent, v, position, id) -> chooseYear(models.get(position)));
    }

    private void chooseYear(Model model) {
        final ArrayList<Year> years = dbHelper.getYearData(model.getId());
        ArrayList<String> names = new ArrayList<>();
        for (Year year : years) {
            names.add(year.getYear());
        }
        showChoices(new ArrayAdapter<>(getActivity(), R.layout.mmy_item, R.id.item_name_tv, names),
                (parent, v, position, id) -> chooseType(years.get(position)));
    }

    /** The car's notes, image, instructions and compatible products, and a button for each key type. */
    private void chooseType(Year year) {
        // Kept so that start can check the car's OBP flag after the option dialog closes.
        car = year;
        carId = year.getId();
        showMenu();
        for (CarNoteImage noteImage : dbHelper.getData(carId, getContext())) {
            addText(noteImage.getNote());
            addImage(noteImage.getImage());
        }
        addText(dbHelper.getDescriptionFromProgrammingInstruction(getContext(), carId));
        for (ImmoTypes type : dbHelper.getTypeButtons(getContext(), carId)) {
            SBButtons button = createSBButton(global_context, nextBtnGradientColors, new int[]{8, 8, 8, 8}, layoutParams,
                    true, type.getName(), TYPE_BUTTON, this);
            button.setTypeId(type.getId());
            menuDisplay.addView(button);
        }
        // list() returns null when the folder is missing, and that null is passed on to the
        // product adapter.
        String[] images = new File(getActivity().getExternalFilesDir(null), "sb_images").list();
        // Products are filtered by the saved distributor_id, which defaults to "0" when none is
        // saved.
        addRows(new ProductAdapter(getActivity(), dbHelper.getAllProducts(carId, Util.getPreferences(getContext(), "distributor_id", "0")),
                images == null ? null : new ArrayList<>(Arrays.asList(images))));
    }

    /** The immobilizer options of the key type, best first. */
    private void chooseOption(int type) {
        typeId = type;
        final ArrayList<Immos> immos = dbHelper.getAllImmos(carId, type);
        ArrayList<PreferredOption> options = new ArrayList<>();
        for (Immos immo : immos) {
            // Each option shows its immobilizer file name. The click position maps back into immos
            // because both lists share one order.
            options.add(new PreferredOption(immo.getfName()));
        }
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogNoTitle);
        dialog.setContentView(R.layout.programming_custom_dialog);
        ((TextView) dialog.findViewById(R.id.programming_custom_dialog_title_tv)).setText(R.string.option_str);
        ListView optionsList = dialog.findViewById(R.id.programming_custom_dialog_lv);
        optionsList.setAdapter(new PreferredOptionsAdapter(getActivity(), options));
        optionsList.setOnItemClickListener((parent, v, position, id) -> {
            dialog.dismiss();
            start(immos.get(position));
        });
        dialog.findViewById(R.id.programming_custom_dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void start(Immos immo) {
        // An OBP car runs no box procedure here. It opens a session and passes the car,
        // immobilizer and type to the instructions screen.
        if (car.getObp() == 1) {
            // the session that the on-board programming charges
            dbHelper.startSessionVIN("O", 0, Util.getTimeStamp(), 1, carId, immo.getImmosId(), typeId);
            Fragment fragment = new OnBoardProgrammingInstructionFragment(uartInterface);
            Bundle args = new Bundle();
            args.putString("SELECTED_CAR", String.valueOf(immo.getImmosId()));
            args.putString("SELECTED_NUMBER_OF_KEYS", "1");
            args.putInt("CAR_SELECTED_ID", carId);
            args.putInt("SELECTED_TYPE_BUTTON", typeId);
            args.putInt("QR_CODE", -1);
            fragment.setArguments(args);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                    .addToBackStack(null).commit();
        } else {
            immoId = immo.getImmosId();
            fileName = immo.getfName();
            runProcedure();
        }
    }

    private void runProcedure() {
        showMenu();
        addText(getString(R.string.please_wait_str));
        // The box calls block, so they run off the UI thread.
        new ReadVin().start();
    }

    /** Loads the immobilizer's program on the box, which reads the car's VIN; asks for the VIN when it read none. */
    class ReadVin extends Thread {
        final ProgrammingFragment programmingFragment = ProgrammingFragment.this;

        @Override
        public void run() {
            procedureStarted = Util.getTimeStamp();
            steps = dbHelper.getAllSteps(global_context, immoId);
            char[] vinRead = new char[20];
            // The box fills vinRead with the VIN. trim strips the spaces and NULs around it, so an
            // empty string means no VIN was read.
            final int status = uartInterface.SMB_Process_LoadVehincle(fileName, vinRead, new byte[8]);
            vin = new String(vinRead).trim();
            // Views may change only on the UI thread, so the outcome is posted. A nonzero status
            // ends with that error, an empty VIN asks for one, and otherwise step 0 shows.
            menuDisplay.post(status != 0 ? () -> end(status, "") : vin.isEmpty() ? new VinEntryRunnable(this) : () -> showStep(0));
        }
    }

    private void showStep(int index) {
        // The post can arrive after the user has left the screen; without this check, getString
        // and the views would be used while the fragment is detached.
        if (!isAdded()) {
            return;
        }
        showMenu();
        // When the immobilizer has no steps, the screen shows error 1003 and only the back button.
        if (steps.isEmpty()) {
            addText(getString(R.string.error_1003_str));
            menuDisplay.addView(vinBack);
            return;
        }
        currentStep = index;
        Step step = steps.get(index);
        addText(step.getDisplayMessage());
        addImage(step.getImage());
        // Action names are comma separated and must pair one to one with the send values; "Yes,No"
        // with two values gives two buttons.
        String[] names = step.getActionNames().split(",");
        if (step.getSendValue() == null || names.length != step.getSendValue().length) {
            addText(getString(R.string.error_1002_str));
            menuDisplay.addView(vinBack);
            return;
        }
        for (int i = 0; i < names.length; i++) {
            SBButtons button = createSBButton(global_context, nextBtnGradientColors, new int[]{8, 8, 8, 8}, layoutParams,
                    true, names[i], STEP_BUTTON, this);
            button.setSendValue(step.getSendValue()[i]);
            // Every button of a step expects the same answer, the step's response narrowed to a
            // byte.
            button.setCmdValue((byte) step.getResponse());
            menuDisplay.addView(button);
        }
    }

    /** Sends the button's value; the step's response moves on, another answer is the box's error code. */
    private void press(SBButtons button) {
        final byte value = button.getSendValue();
        final byte expected = button.getCmdValue();
        // Computed before the worker starts, so it reflects the step that was pressed.
        final boolean last = currentStep == steps.size() - 1;
        showMenu();
        addText(getString(R.string.please_wait_str));
        new Thread(() -> {
            byte[] answer = new byte[1];
            int status = uartInterface.SMB_SendStepValue(value, answer);
            // An answer other than the expected byte becomes the status, read unsigned; an answer
            // of 0xF0 gives status 240.
            if (status == 0 && answer[0] != expected) {
                status = answer[0] & 0xFF;
            }
            String codes = "";
            // Only a successful last step of the scan immobilizer reads trouble codes.
            if (status == 0 && last && immoId == SCAN_CODES_ID) {
                // the trouble codes the box read, e.g. "P0300,B1600"
                status = uartInterface.SMB_StartOnProgram();
                byte[] data = new byte[2080];
                if (status == 0) {
                    // Waits up to 5000 ms for the code list.
                    status = uartInterface.User_ReceiveData(data, 5000L);
                }
                // ISO-8859-1 maps each byte to one char, and trim drops the zero bytes left in the
                // unused part of the buffer.
                codes = new String(data, StandardCharsets.ISO_8859_1).trim();
            }
            final int result = status;
            final String dtc = codes;
            menuDisplay.post(() -> {
                // Any failure, or success on the last step, ends the procedure; otherwise the next
                // step shows.
                if (result != 0 || last) {
                    end(result, dtc);
                } else {
                    showStep(currentStep + 1);
                }
            });
        }).start();
    }

    /** Records the use, or the failure and its message. */
    private void end(int status, String codes) {
        if (!isAdded()) {
            return;
        }
        showMenu();
        if (status == 0) {
            // A success stores one more point than the immobilizer's current count; with 4 points
            // it stores 5.
            dbHelper.updatePoints(vin, 1, procedureStarted, 1, dbHelper.getPoints(immoId) + 1, carId, immoId, typeId, 1, null, "");
            addText(getString(R.string.success_all_caps_str));
            // When there are trouble codes, the code list appears instead, and it adds the back
            // button itself.
            if (!codes.isEmpty()) {
                showCodes(codes);
                return;
            }
        } else {
            dbHelper.usageLogFail(vin, 0, procedureStarted, 1, carId, immoId, typeId, 0);
            dbHelper.showErrorMessage(getActivity(), status, null);
            addText(getString(R.string.failed_str));
        }
        menuDisplay.addView(vinBack);
    }

    /** The codes' descriptions; codes that differ by make ask for the car's make first. */
    private void showCodes(String reported) {
        final String[] read = reported.split(",");
        // The codes are quoted and comma joined for an SQL IN list: P0300,B1600 becomes
        // 'P0300','B1600'.
        final String codes = "'" + TextUtils.join("','", read) + "'";
        ArrayList<String> makeIds = dbHelper.getMakesForDtcCodes(codes);
        // Id "0" is dropped, so the make list appears only if another make id remains.
        makeIds.remove("0");
        if (makeIds.isEmpty()) {
            // With no make to choose, the descriptions of make id 0 are listed.
            listCodes(read, codes, 0);
            return;
        }
        final ArrayList<Make> makes = dbHelper.getMakeDataWithId(TextUtils.join(",", makeIds));
        ArrayList<String> names = new ArrayList<>();
        for (Make make : makes) {
            names.add(make.getName());
        }
        showChoices(new CustomMakeAdapter(getActivity(), names), (parent, v, position, id) -> listCodes(read, codes, makes.get(position).getId()));
    }

    /** Every code that the box read, in its order, with its descriptions; a code that dashboard_codes does not describe shows alone. */
    private void listCodes(String[] read, String codes, int makeId) {
        showMenu();
        ArrayList<DTC> described = dbHelper.getDashboardCodesWithMakeId(codes, makeId);
        ArrayList<DTC> listed = new ArrayList<>();
        // Walking the codes the box read keeps their order and lists a code once for each matching
        // description.
        for (String code : read) {
            int before = listed.size();
            for (DTC dtc : described) {
                if (code.equals(dtc.getDtcCode())) {
                    listed.add(dtc);
                }
            }
            // An empty piece, such as one left by a trailing comma, adds no row.
            if (listed.size() == before && !code.isEmpty()) {
                listed.add(new DTC(code, ""));
            }
        }
        addRows(new DTCAdapter(getActivity(), listed));
        menuDisplay.addView(vinBack);
    }

    SBButtons createSBButton(Context context, int[] colors, int[] padding, ViewGroup.LayoutParams params, boolean next,
                             String text, int action, ProgrammingFragment listener) {
        SBButtons button = new SBButtons(context, colors);
        // Next buttons carry an arrow on the right, back buttons one on the left.
        button.setCompoundDrawablesWithIntrinsicBounds(next ? 0 : R.drawable.rsz_back_arrow, 0, next ? R.drawable.rsz_next_arrow : 0, 0);
        button.setLayoutParams(params);
        button.setPadding(padding[0], padding[1], padding[2], padding[3]);
        button.setText(text);
        button.setFrom(action);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    public void onClick(View v) {
        SBButtons button = (SBButtons) v;
        switch (button.getFrom()) {
            case TYPE_BUTTON:
                chooseOption(button.getTypeId());
                break;
            case STEP_BUTTON:
                press(button);
                break;
            case VIN_CONTINUE:
                if (pinRead.getText().length() != limitText) {
                    pinRead.setError(getString(R.string.enter_vin));
                    break;
                }
                vin = pinRead.getText().toString();
                showStep(0);
                break;
            default:
                // The back button, and any other tag without a case, leaves the screen by popping
                // the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }

    private void showChoices(ListAdapter choices, AdapterView.OnItemClickListener listener) {
        makeGrid.setAdapter(choices);
        makeGrid.setOnItemClickListener(listener);
        makeGrid.setVisibility(View.VISIBLE);
        ((View) menuDisplay.getParent()).setVisibility(View.GONE);
    }

    private void showMenu() {
        // Clearing also detaches the shared back button, so it can be added again.
        menuDisplay.removeAllViews();
        makeGrid.setVisibility(View.GONE);
        ((View) menuDisplay.getParent()).setVisibility(View.VISIBLE);
    }

    private void addText(String text) {
        // Null or empty text adds nothing, so a missing note or description leaves no blank row.
        if (text != null && !text.isEmpty()) {
            SBTextView textView = new SBTextView(global_context);
            textView.setText(text);
            menuDisplay.addView(textView);
        }
    }

    /** A picture of car_images (downloaded with the product images), if it is there. */
    private void addImage(String name) {
        // Images are PNG files named by the note's or step's image name, under car_images in the
        // app's external files folder.
        File file = new File(getActivity().getExternalFilesDir(null), "car_images" + File.separator + name + ".png");
        if (name != null && file.exists()) {
            ImageView image = new ImageView(global_context);
            image.setImageURI(Uri.fromFile(file));
            menuDisplay.addView(image);
        }
    }

    private void addRows(Adapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built once, with no view recycling, and added straight to menuDisplay.
            menuDisplay.addView(adapter.getView(i, null, menuDisplay));
        }
    }
}
