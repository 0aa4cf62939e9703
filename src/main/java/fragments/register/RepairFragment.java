/*
 * A registration screen re-pairs the tablet with a SmartBox device over the UART link and the
 * server. When online, onCreateView first restores rows into the local database, from the two sys
 * files in a hidden external-storage folder or, if a file is missing or empty, from the same-named
 * files read off the device; it then fetches a distribution id. On submit, the form goes to the
 * server, and a chain of InsertData tasks runs the returned SQL and fetches each table in
 * Constant.TABLES in turn. It then writes the returned value to the device and shows a dialog that
 * opens UpdatesFragment; counterForGetTable, dbName and encryptedImeiHax carry the state between
 * these steps.
 */
package fragments.register;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.andreabaccega.widget.FormEditText;
import com.example.smartboxtesting.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tsp.smartbox.MainActivity;

import data.DownloadData;

import fragments.UpdatesFragment;

import java.io.File;
import java.util.ArrayList;

import models.DbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Constant;
import utils.EFileIO;
import utils.FT311UARTInterface;
import utils.RequestManager;
import utils.ResponseListener;
import utils.UpdateListener;
import utils.Util;

public class RepairFragment extends Fragment implements UpdateListener {

    /**
     * Prefix for log lines and for the crash-report text built in InsertData.
     */
    private final static String TAG = RepairFragment.class.getSimpleName();
    /**
     * The four form inputs; allValid checks every one of them before a submit is sent.
     */
    private FormEditText repairEmail, repairPinCode, repairZipCode, repairSmartBoxCode;
    /**
     * Serial link to the device: set by the one-argument constructor, or taken from MainActivity
     * in onCreateView when the no-argument constructor was used.
     */
    private FT311UARTInterface uartInterface;
    private DbHelper dbHelper;
    /**
     * Result of the last SMB_WriteIMEI call; zero means success, any other value is passed to
     * showErrorMessage.
     */
    private int status;
    private ImageView smarBoxCodeBtn;
    /**
     * Progress display for the download queue; onDownloadComplete advances it and onDownloadFail
     * hands it to showMessage.
     */
    private KProgressHUD pHud;
    /**
     * Main spinner, shown while the screen loads and while a submit is pending, and dismissed by
     * the distribution reply, the offline branch, error messages or the success dialog.
     */
    private KProgressHUD progressHUD;
    /**
     * Download queue consumed from its head, one item per onDownloadComplete call.
     */
    private ArrayList<DownloadData> downloadList;
    private int progressCounter = 0;
    /**
     * Guards showSuccessMessage so the dialog, the saved flags and the navigation happen at most
     * once, even if both writeSMB and onDownloadComplete report success.
     */
    private boolean dialogHasBeenShown = false;
    /**
     * Set from the server answer in InsertData's background step and read on the main thread by
     * writeSMB after the table chain ends; stays null if no answer carried a non-empty value.
     */
    private String encryptedImeiHax;

    /**
     * Stays empty until a successful answer carries a non-empty excrypted_imei_hax; while it is
     * empty, onPostExecute skips all table requests and goes straight to writeSMB.
     */
    private String dbName = "";
    private File androidSysFile;
    private File android2SysFile;
    /**
     * Also names the device-side file, so the local path and the UART calls both use
     * "android.sys"; android2Prefix gives "android2.sys" in the same way.
     */
    private final String androidPrefix = "android.";

    /**
     * Index into Constant.TABLES of the next table to request; it is shared by every chained
     * InsertData and goes up by one per table reply.
     */
    private int counterForGetTable = 0;

    private final String android2Prefix = "android2.";

    /** The system uses this constructor when it recreates the fragment; onCreateView takes the activity's interface. */
    public RepairFragment() {
    }

    /**
     * Lets the caller supply the UART link; onCreateView then skips the lookup on the activity.
     */
    public RepairFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    /**
     * Scratch buffer handed to each SMB_EnterPosition call.
     */
    byte[] errorbuf = new byte[8];

    /**
     * Everything here, including the UART reads and the parsing of the restored data, runs on the
     * main thread before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_repair, container, false);
        // Null after the system recreates the fragment through the empty constructor; the cast
        // requires the host activity to be MainActivity.
        if (uartInterface == null) {
            uartInterface = ((MainActivity) getActivity()).getUartInterface();
        }
        Log.e(TAG, "onCreateView");
        Util.showBackgroundAnimation(view);

        repairEmail = view.findViewById(R.id.repair_email_et);
        repairPinCode = view.findViewById(R.id.repair_pin_code_et);
        repairZipCode = view.findViewById(R.id.repair_zip_code_et);
        repairSmartBoxCode = view.findViewById(R.id.smartbox_code_et);
        smarBoxCodeBtn = view.findViewById(R.id.smartbox_code_info_btn);

        smarBoxCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.showDialog(getContext(), getContext().getString(R.string.smartbox_code_btn_description));
            }
        });

        progressHUD = Util.getProgressBar(getActivity(), getActivity().getString(R.string.registering_pairing));

        dbHelper = new DbHelper(getContext());

        downloadList = new ArrayList<>();

        // The spinner stays up until the distribution reply arrives, or is dismissed at once in
        // the offline branch.
        progressHUD.show();

        // These schema checks run before the restore below, which writes through the same helper.
        if (!dbHelper.checkIfChipCodeColumnExistsInTableUsageLogs(15))
            dbHelper.addChipCodeColumnInUsageLogs();
        if (!dbHelper.checkIfTypeColumnsExistForTable(8))
            dbHelper.addTypeColumnInImmobilizers();
        if(!dbHelper.checkIfQrCodeColumnsExistForTable(15)) {
            dbHelper.addQrCodeColumnInUsageLogs();
        }

        // The restore from files or device and the distribution request only happen with a
        // network; offline, the user sees a dialog and nothing is restored.
        if (Util.isNetworkAvailable(getContext())) {
            final File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" +
                    File.separator + "data" + File.separator + ".SystemFiles");

            if (!folder.exists()) {
                folder.mkdir();
            }

            androidSysFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" +
                    File.separator + "data" + File.separator + ".SystemFiles" + File.separator + androidPrefix + "sys");
            String content = "";
            // A missing file leaves content empty, which sends control to the device read in the
            // else branch.
            if (androidSysFile.exists()) {
                content = EFileIO.rf(androidSysFile);
            }

            if (!content.isEmpty()) {
                // Records are separated by CRLF and fields by '-'. A record with 9 fields passes
                // "" as the last argument, one with 10 passes data[9], and other counts are
                // skipped; fields 0–2 and 4–7 must parse as numbers.
                String[] arr = content.split("\r\n");
                for (int index = 0; index < arr.length; index++) {
                    String[] data = arr[index].split("-");

                    if (data.length == 9) {
                        dbHelper.insertUL(Integer.parseInt(data[0]), Integer.parseInt(data[1]), Long.parseLong(data[2]),
                                data[3], Long.parseLong(data[4]), Integer.parseInt(data[5]),
                                Integer.parseInt(data[6]), Integer.parseInt(data[7]), data[8], "");
                    } else if (data.length == 10) {
                        dbHelper.insertUL(Integer.parseInt(data[0]), Integer.parseInt(data[1]), Long.parseLong(data[2]),
                                data[3], Long.parseLong(data[4]), Integer.parseInt(data[5]),
                                Integer.parseInt(data[6]), Integer.parseInt(data[7]), data[8], data[9]);
                    }
                }
            } else {
                // no local copy: read the log file from the device
                int enterPositionStatus = uartInterface.SMB_EnterPosition((byte) 0x02, errorbuf);
                if (enterPositionStatus != 0) {
                    if (isAdded())
                        dbHelper.showErrorMessage(getActivity(), enterPositionStatus, null);
                } else {
                    // Only len[0] is used: GetFileLength stores the byte count there, and ReadFile
                    // gets the same array.
                    int[] len = new int[64];
                    int checkExistStatus = uartInterface.SMB_UserLog_CheckExist(androidPrefix + "sys");
                    if (checkExistStatus != 0) {
                        if (isAdded())
                            dbHelper.showErrorMessage(getActivity(), checkExistStatus, null);
                    } else {
                        int getFileLengthStatus = uartInterface.SMB_UserLog_GetFileLength(androidPrefix + "sys", len);

                        // The buffer is sized before the status check; if the length call fails,
                        // nothing is read.
                        byte[] sb = new byte[len[0]];
                        if (getFileLengthStatus == 0) {
                            int readFileStatus = uartInterface.SMB_UserLog_ReadFile(androidPrefix + "sys", sb, len);
                            // Decoded with the platform default charset.
                            String strFromSb = new String(sb);
                            if (readFileStatus != 0) {
                                if (isAdded())
                                    dbHelper.showErrorMessage(getActivity(), readFileStatus, null);
                            } else {
                                if (!strFromSb.isEmpty()) {
                                    String[] _arr = strFromSb.split("\r\n");
                                    for (int index = 0; index < _arr.length; index++) {
                                        String[] data = _arr[index].split("-");
                                        if (data.length == 9) {
                                            // Device data goes through replaceAll("\\D+", "")
                                            // before parsing, which drops every non-digit, so a
                                            // field such as "0042\0" becomes "0042" and parses as
                                            // 42.
                                            dbHelper.insertUL(Integer.parseInt(data[0].replaceAll("\\D+", "")),
                                                    Integer.parseInt(data[1].replaceAll("\\D+", "")), Long.parseLong(data[2].replaceAll("\\D+", "")),
                                                    data[3], Long.parseLong(data[4].replaceAll("\\D+", "")), Integer.parseInt(data[5].replaceAll("\\D+", "")),
                                                    Integer.parseInt(data[6].replaceAll("\\D+", "")), Integer.parseInt(data[7].replaceAll("\\D+", "")),
                                                    data[8], "");
                                        } else if (data.length == 10) {
                                            dbHelper.insertUL(Integer.parseInt(data[0].replaceAll("\\D+", "")),
                                                    Integer.parseInt(data[1].replaceAll("\\D+", "")), Long.parseLong(data[2].replaceAll("\\D+", "")),
                                                    data[3], Long.parseLong(data[4].replaceAll("\\D+", "")), Integer.parseInt(data[5].replaceAll("\\D+", "")),
                                                    Integer.parseInt(data[6].replaceAll("\\D+", "")), Integer.parseInt(data[7].replaceAll("\\D+", "")),
                                                    data[8], data[9]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            android2SysFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" +
                    File.separator + "data" + File.separator + ".SystemFiles" + File.separator + android2Prefix + "sys");
            String content2 = "";
            if (android2SysFile.exists()) {
                content2 = EFileIO.rf(android2SysFile);
            }

            if (!content2.isEmpty()) {
                String[] _arr2 = content2.split("\r\n");
                for (int index = 0; index < _arr2.length; index++) {
                    String[] data = _arr2[index].split("-");
                    // A record is kept only if its second field equals the first eight characters
                    // of the stored serial (default "99999999"). For example, a stored
                    // "12345678AB" keeps records whose data[1] is "12345678". Kept records need at
                    // least nine fields.
                    if (Util.getPreferences(getContext(), "serial_number_sb", "99999999")
                            .substring(0, 8).equals(data[1])) {
                        dbHelper.insertCC(data[0], data[1],
                                data[2], data[3], data[4], data[5], data[6], data[7]
                                , data[8]);
                    }
                }
            } else {
                // The same device read as for the first file, for android2.sys, with each record
                // going through the serial filter and insertCC.
                int enterPositionStatus = uartInterface.SMB_EnterPosition((byte) 0x02, errorbuf);
                if (enterPositionStatus != 0) {
                    if (isAdded())
                        dbHelper.showErrorMessage(getActivity(), enterPositionStatus, null);
                } else {
                    int[] len2 = new int[64];
                    int checkExistStatus = uartInterface.SMB_UserLog_CheckExist(android2Prefix + "sys");
                    if (checkExistStatus != 0) {
                        if (isAdded())
                            dbHelper.showErrorMessage(getActivity(), checkExistStatus, null);
                    } else {
                        int getFileLengthStatus = uartInterface.SMB_UserLog_GetFileLength(android2Prefix + "sys", len2);

                        byte[] sb2 = new byte[len2[0]];
                        if (getFileLengthStatus == 0) {
                            int readFileStatus = uartInterface.SMB_UserLog_ReadFile(android2Prefix + "sys", sb2, len2);
                            String strFromSb2 = new String(sb2);
                            if (readFileStatus != 0) {
                                if (isAdded())
                                    dbHelper.showErrorMessage(getActivity(), readFileStatus, null);
                            } else {
                                if (!strFromSb2.isEmpty()) {
                                    String[] _arr2 = strFromSb2.split("\r\n");
                                    for (int index = 0; index < _arr2.length; index++) {
                                        String[] data = _arr2[index].split("-");
                                        if (Util.getPreferences(getContext(), "serial_number_sb", "99999999")
                                                .substring(0, 8).equals(data[1])) {
                                            dbHelper.insertCC(data[0], data[1],
                                                    data[2], data[3], data[4], data[5], data[6], data[7]
                                                    , data[8]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The spinner is dismissed on any reply; distribution_id is saved only on success, and
            // a body that is not JSON is only printed.
            RequestManager.getDistribution(getActivity(), new ResponseListener() {
                @Override
                public void onResponse(String response, int method, boolean success) {
                    progressHUD.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (success) {
                            Util.savePreferences(view.getContext(), "distributor_id", jsonObject.getString("distribution_id"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            progressHUD.dismiss();
            Util.showDialog(getContext(), getString(R.string.connect_to_internet_to_register_str));
        }


        // Nothing is sent unless allValid passes; the spinner is then dismissed by the success
        // dialog or an error message.
        view.findViewById(R.id.repair_submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allValid()) {
                    progressHUD.show();
                    String email = repairEmail.getText().toString();
                    String pinCode = repairPinCode.getText().toString();
                    String zipCode = repairZipCode.getText().toString();
                    String smartBoxCode = repairSmartBoxCode.getText().toString();

                    // The schema steps below run on every reply, successful or not, and before
                    // InsertData starts. The server's queries therefore meet the added tables and
                    // columns.
                    submit(email, zipCode, pinCode, smartBoxCode, new ResponseListener() {
                        @Override
                        public void onResponse(String response, int method, boolean success) {
                            try { // a refused or failed repair keeps the tablet's data
                                if (new JSONObject(response).getString("success").equals("true"))
                                    dbHelper.execSQL("delete from smartbox_data");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (!dbHelper.checkIfImageColumnExistsInSteps())
                                dbHelper.addImageColumnToSteps();
                            if (!dbHelper.checkIfLanguageColumnsExistForTable("error_code", 8))
                                dbHelper.addLanguageColumnsInErrorCode();

                            dbHelper.createTableChipConversions(getContext());
                            dbHelper.createTableChipCars(getContext());
                            dbHelper.createTableChipRelated(getContext());
                            dbHelper.createTableUnlimitedDaily(getContext());
                            dbHelper.createTableChipCreated(getContext());
                            dbHelper.createTablePiSteps(getContext());
                            dbHelper.createTableChipLogs(getContext());
                            dbHelper.createTableDashboardCodes(getContext());

                            if (!dbHelper.checkIfLanguageColumnsExistForTable("cars", 11))
                                dbHelper.addLanguageColumnsInCars();
                            if (!dbHelper.checkIfLanguageColumnsExistForTable("notifications", 4))
                                dbHelper.addLanguageColumnsInNotifications();
                            if (!dbHelper.checkIfLanguageColumnsExistForTable("programming_instruction", 9))
                                dbHelper.addLanguageColumnsInProgrammingInstructions();
                            if (!dbHelper.checkIfLanguageColumnsExistForTable("types", 6))
                                dbHelper.addLanguageColumnsInTypes();
                            if (!dbHelper.checkIfLanguageColumnsExistForTable("steps", 11))
                                dbHelper.addLanguageColumnsInSteps();
                            // The "" argument is ignored; InsertData reads only the response given
                            // to its constructor.
                            new InsertData(response).execute("");
                        }
                    });
                }
            }
        });

        view.findViewById(R.id.repair_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });
        // Wires keyboard hiding on touch across the whole inflated tree.
        setupUI(view);
        // Hides two activity-level views by id when present; only the first lookup is checked for
        // null.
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

    /** Sends the form to the server; its answer starts the pairing. */
    protected void submit(String email, String zipCode, String pinCode, String smartBoxCode, ResponseListener listener) {
        RequestManager.repair(getContext(), email, zipCode, pinCode, smartBoxCode, listener);
    }

    /**
     * Runs on the main thread from the last onPostExecute. A null or empty value writes nothing
     * and shows nothing, so the spinner stays up; a failed write shows the device error and
     * dismisses it through showErrorMessage.
     */
    private void writeSMB(String encryptedImeiHax) {
        byte buf[];

        int i;

        if (encryptedImeiHax != null && encryptedImeiHax.length() > 0) {
            buf = encryptedImeiHax.getBytes();
            status = uartInterface.SMB_WriteIMEI(buf);
            if (status != 0) {
                StringBuilder s = new StringBuilder();
                for (i = 0; i < buf.length; i++)
                    s.append(buf[i]);
                Log.d("RepairFragment", "show Error 302");
                dbHelper.showErrorMessage(getActivity(), status, progressHUD);
                return;
            } else {
                showSuccessMessage(getActivity().getString(R.string.write_imei_succeed));
            }
        }
    }

    /**
     * testValidity() is called before the && on each pass, so every field is checked and shows its
     * own error even after one has failed; putting allValid first would skip the later fields.
     */
    public boolean allValid() {
        // validation for all the repair fields
        FormEditText[] allFields = {repairEmail, repairPinCode, repairZipCode, repairSmartBoxCode};
        boolean allValid = true;
        for (FormEditText field : allFields) {
            allValid = field.testValidity() && allValid;
        }

        return allValid;


    }


    /**
     * "Yes" pops this fragment off the back stack; "No" only closes the dialog.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.sure_to_exit_str));
        builder.setNegativeButton(getString(R.string.no_all_caps_str), null);
        builder.setPositiveButton(getString(R.string.yes_all_caps_str), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getFragmentManager().popBackStack();
            }
        });
        builder.show();
    }

    /**
     * Each finished download starts the next one from the head of the queue and advances pHud by
     * one; when the queue is empty, the success dialog is shown.
     */
    @Override
    public void onDownloadComplete() {
        if (downloadList.size() > 0) {
            Util.download(getContext(), downloadList.get(0).getmUrl(), downloadList.get(0).getImmoName(),
                    downloadList.get(0).getFileName(), downloadList.get(0).getType(), this);
            downloadList.remove(0);
            pHud.setProgress(++progressCounter);
        } else {
            showSuccessMessage(getActivity().getString(R.string.write_imei_succeed));
        }
    }

    @Override
    public void onDownloadFail() {
        // A single failed download shows the contact-admin message and does not start the rest of
        // the queue.
        Util.showMessage(getActivity(), getString(R.string.download_fail_contact_admin), pHud);
    }

    /**
     * The remaining UpdateListener callbacks are left empty, so progress, upload, firmware, sync
     * and token events have no effect on this screen.
     */
    @Override
    public void onDownloadProgress(String progress) {

    }

    @Override
    public void onUploadFileSucceed() {

    }

    @Override
    public void onUploadProgress(String type, String s) {

    }

    @Override
    public void onUploadFileFail(int code) {

    }

    @Override
    public void onUpdateFirmwareSucceed() {

    }

    @Override
    public void onUpdateFirmwareFail(int code) {

    }

    @Override
    public void onSyncComplete() {

    }

    @Override
    public void onWriteTokkenComplete() {

    }

    @Override
    public void onWriteTokkenFail(int code) {

    }

    /**
     * Posted to the UI thread, so the dialogHasBeenShown check and set both happen on one thread.
     * The first call saves three true flags, dismisses the spinner and shows the message; OK swaps
     * content_frame for UpdatesFragment and adds the swap to the back stack.
     */
    private void showSuccessMessage(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!dialogHasBeenShown) {
                    Util.savePreferences(getActivity(), "f_u_a2", true);
                    Util.savePreferences(getActivity(), "register_first_time", true);
                    Util.savePreferences(getActivity(), "can_postpone_apk_download", true);
                    progressHUD.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SelectKeyAlertDialogStyle);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage(message);
                    builder.setPositiveButton(RepairFragment.this.getString(R.string.ok_all_caps_str), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            FragmentManager fragmentManager = RepairFragment.this.getFragmentManager();
                            fragmentManager.beginTransaction().replace(R.id.content_frame, new UpdatesFragment(uartInterface)).addToBackStack(null).commit();
                        }
                    });
                    builder.show();
                    dialogHasBeenShown = true;
                }
            }
        });
    }

    /**
     * Walks the view tree depth-first. Each view that is not an EditText gets a listener that
     * hides the keyboard and returns false, so the touch still goes on to the view's own handling;
     * any earlier OnTouchListener on those views is replaced.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Util.hideKeyboard(getActivity());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Applies one server answer on a worker thread, then moves the chain on in onPostExecute on
     * the main thread. The first instance gets the repair reply, and each later one gets one
     * table's reply.
     */
    private class InsertData extends AsyncTask {
        private String response = "";

        public InsertData(String response) {
            this.response = response;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // A body that is not JSON is logged to Crashlytics with the stored serial and
            // firmware, and the user is told to contact the admin.
            if (Util.isJSONValid(response)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Table replies are parsed the same way, so a successful reply of either kind
                    // must carry "queries" and "excrypted_imei_hax", or the JSONException branch
                    // runs.
                    if (jsonObject.getString("success").equals("true")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("queries");
                        // Queries run in the order sent, each with ";" appended.
                        for (int index = 0; index < jsonArray.length(); index++) {
                            dbHelper.execSQL(jsonArray.getString(index) + ";");
                        }

                        // An empty value leaves encryptedImeiHax and dbName as they were, so a
                        // later empty answer does not clear them.
                        if (!jsonObject.getString("excrypted_imei_hax").equals("")) {
                            encryptedImeiHax = jsonObject.getString("excrypted_imei_hax");
                            dbName = dbHelper.getDbName();
                        }
                    } else {
                        // A refused answer only shows the server's message; onPostExecute still
                        // runs, and with dbName empty it goes to writeSMB.
                        Util.showMessage(getActivity(), jsonObject.getString("message"), progressHUD);
                    }
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().log(TAG + ".java, InsertData.doInBackground: " +
                            "SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") +
                            "FM: " + Util.getPreferences(getContext(), "firmware_version", "noFMonFile") +
                            " onResponse (r): " + response + ", error: " + e);
                    Util.showMessage(getActivity(), getString(R.string.error_fetching_data_contact_admin), progressHUD);
                    e.printStackTrace();
                }
            } else {
                FirebaseCrashlytics.getInstance().log(TAG + ".java, InsertData.doInBackground: " +
                        "SN:" + Util.getPreferences(getContext(), "serial_number_sb", "noSNonFile") +
                        "FM: " + Util.getPreferences(getContext(), "firmware_version", "noFMonFile") +
                        " onResponse (r): " + response);
                if (isAdded())
                    Util.showMessage(getActivity(), getString(R.string.error_fetching_data_contact_admin), progressHUD);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // the tables of the database that a successful answer named, one at a time; after the last, the pairing
            if (counterForGetTable < Constant.TABLES.length && !dbName.isEmpty()) {
                // Each reply clears the current table, except chip_logs, whose rows are kept, then
                // advances the counter and feeds the reply to a new InsertData, whose
                // onPostExecute requests the next table. With three tables: TABLES[0], [1] and [2]
                // are fetched in turn, the counter reaches 3, and the following onPostExecute
                // calls writeSMB.
                RequestManager.getTableData(getContext(), Constant.TABLES[counterForGetTable], dbName, new ResponseListener() {
                    @Override
                    public void onResponse(String response, int method, boolean success) {
                        // The bound is checked again before indexing, because the counter is read
                        // here in a later callback.
                        if (counterForGetTable < Constant.TABLES.length &&
                                !Constant.TABLES[counterForGetTable].equals("chip_logs")) {
                            dbHelper.clearTable(Constant.TABLES[counterForGetTable]);
                        }
                        counterForGetTable++;
                        new InsertData(response).execute("");
                    }
                });
            } else {
                writeSMB(encryptedImeiHax);
            }
        }
    }
}
