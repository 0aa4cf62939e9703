/*
 * Takes a mode digit and up to four parameter texts, and on a button press writes the text that
 * the mode selects to the UART device on a background thread. The click handler checks the mode
 * and stores it in the shared mode field, then starts a PromptConvert thread. That thread reads
 * the field, copies the chosen text's characters into result, and runs the start-read call first.
 * It attempts the write only when that call returns 0, and reports the outcome with a toast posted
 * back to the UI thread.
 */
package fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import java.util.Arrays;

import utils.FT311UARTInterface;

public class ConvertFragment extends Fragment{
    private static final String TAG = ConvertFragment.class.getSimpleName();
    private FT311UARTInterface uartInterface;
    EditText modeEditText, p1EditText, p2EditText, p3EditText, p4EditText;
    Button mConvertButton;
    /**
     * Holds the characters of the last chosen parameter and keeps them between presses, so the
     * first log in run shows the previous value, or null before the first run.
     */
    char []result;
    public ConvertFragment(FT311UARTInterface uartInterface){
        this.uartInterface = uartInterface;
    }

    /**
     * With this constructor uartInterface stays null, so run skips both device calls and shows the
     * "startToReadFQZ not 0" toast.
     */
    public ConvertFragment() {
        // Required empty public constructor
    }
    /**
     * mode is set by the click handler on the UI thread and read by the worker thread; run
     * declares its own local status, which hides this field.
     */
    int status=0, mode=0;
    /**
     * Eight-byte buffer handed to the start-read call on every run.
     */
    byte [] errorbuf = new byte[8];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_convert, container, false);
        modeEditText = view.findViewById(R.id.mode_et);
        p1EditText = view.findViewById(R.id.p1_et);
        p2EditText = view.findViewById(R.id.p2_et);
        p3EditText = view.findViewById(R.id.p3_et);
        p4EditText = view.findViewById(R.id.p4_et);
        mConvertButton = view.findViewById(R.id.convert_btn);
        mConvertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String p1 = p1EditText.getText().toString();
                String p2 = p2EditText.getText().toString();
                String p3 = p3EditText.getText().toString();
                StringBuilder sb = new StringBuilder(64);
                sb.append(p1).append(p2).append(p3);
                // Modes 1 to 4 pick the parameter that is written; any other text writes none.
                if (!modeEditText.getText().toString().trim().matches("[1-4]")) {
                    Toast.makeText(getActivity(), "Mode must be 1, 2, 3 or 4", Toast.LENGTH_LONG).show();
                    return;
                }
                // The regex check above guarantees a single digit from 1 to 4 after trimming, so
                // this parse cannot fail; for example " 3 " gives 3.
                mode = Integer.parseInt(modeEditText.getText().toString().trim());
                String s = sb.toString();
                s=s.replaceAll("\\s+","");
                Toast.makeText(getActivity(), "Please Wait!!!", Toast.LENGTH_LONG).show();
                // Each press starts a new thread, so quick repeated presses run at the same time
                // and share mode and result.
                new PromptConvert().start();
            }
        });
        return view;
    }

    /**
     * run executes off the main thread, so the toast is posted to the UI thread through the
     * activity.
     */
    private void showToast(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    class PromptConvert extends Thread {

        public PromptConvert() {
        }

        @Override
        public void run() {
            Log.e(TAG, "run: result = " + Arrays.toString(result));
            Log.e(TAG, "run: mode = " + mode);
            // Only modes 1 to 4 reach this thread, so one branch is taken; for example, mode 2
            // with p2 text "AB" gives ['A','B'].
            if (mode==1) {
                result = p1EditText.getText().toString().toCharArray();
            } else if(mode==2){
                result = p2EditText.getText().toString().toCharArray();
            }else if(mode==3){
                result = p3EditText.getText().toString().toCharArray();
            }else if(mode==4){
                result = p4EditText.getText().toString().toCharArray();
            }
            Log.e(TAG, "onClick: result = " + Arrays.toString(result));

            int status = 0;
            if (uartInterface != null && errorbuf != null ){
                status = uartInterface.SMB_Process_StartToReadFQZ(errorbuf);
            }
            // Without an interface nothing was started and nothing can be written.
            if (uartInterface != null && status==0){
                // The mode value 1 to 4 is passed as a byte, together with the chosen characters.
                status = uartInterface.SMB_Key_write4D(result, (byte) mode);
                String message;
                // A non-zero status from the write is reported as failure, and zero as possible
                // success.
                if (status != 0) {
                    Log.e(TAG, "run: WRONGGGG " + status);
                    message = "Something went wrong!";
                } else {
                    Log.e(TAG, "run: GOOOOODDD " + status);
                    message = "Maybe it worked!";
                }
                showToast(message);
            }else {
                showToast("startToReadFQZ not 0");
            }
        }
    }

}
