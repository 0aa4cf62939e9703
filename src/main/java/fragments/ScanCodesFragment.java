/*
 * Shows a scan-codes screen whose read-codes button replaces the content with a
 * ProgrammingFragment, built from the UART interface, 400 and "K_SPECAIL_OBDII_DIAG", and adds it
 * to the back stack. It also defines DashboardCodeReader, a thread that starts programming on the
 * UART interface, waits up to 5000 ms for data in a 2080-byte buffer and logs each byte. Both rely
 * on uartInterface, which is null when the empty constructor is used.
 */
package fragments;

import adapters.DTCAdapter;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.smartboxtesting.R;

import data.DTC;

import java.util.ArrayList;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

import views.SBButtons;

public class ScanCodesFragment extends Fragment {
    private static final String TAG = ScanCodesFragment.class.getSimpleName();

    private DTCAdapter adapter;
    private ArrayList<DTC> codes;
    private ListView nlv;
    private DbHelper dbHelper;
    private FT311UARTInterface uartInterface;
    /**
     * Receives the data read by DashboardCodeReader; its length sets how many bytes are requested
     * and logged.
     */
    byte[] rebuf2 = new byte[2080];

    public ScanCodesFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }


    public ScanCodesFragment() {

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_codes, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.scan_codes_str));
        Util.showBackgroundAnimation(view);

        dbHelper = new DbHelper(getActivity());
        nlv = view.findViewById(R.id.notification_lv);

        if (isAdded()){
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704); //Title
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }

        SBButtons btn = view.findViewById(R.id.read_codes_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UART interface is passed on as it stands, including null when this fragment
                // was built with the empty constructor.
                Fragment programmingFragment = new ProgrammingFragment(uartInterface, 400,  "K_SPECAIL_OBDII_DIAG");
                FragmentManager programmingFragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction programmingTransaction = programmingFragmentManager.beginTransaction();
                programmingTransaction.replace(R.id.content_frame, programmingFragment);
                programmingTransaction.addToBackStack(null);
                programmingTransaction.commit();
            }
        });


        return view;
    }

    class DashboardCodeReader extends Thread{

        @Override
        public void run() {
            // A nonzero status from starting the program is reported without a progress HUD and
            // ends the thread before any data is read.
            int status = uartInterface.SMB_StartOnProgram();
            if (status != 0) {
                dbHelper.showErrorMessage(getActivity(), status, null);
                Log.e(TAG, "run: Errorrrrr!!!!!!");
                return;
            }

            Log.e(TAG, "run: ");

            if (uartInterface != null && rebuf2 != null ) {

                Log.e(TAG, "run: uartInterface != null && rebuf2 != null");

                // Only a return value of 0 counts as a successful read, and then every one of the
                // 2080 bytes is logged on its own line.
                if (uartInterface.User_ReceiveData(rebuf2, 5000L) == 0) {
                    for (int i = 0; i < rebuf2.length; i++) {
                        Log.e(TAG, "run: rebuf2[" + i + "] = " + rebuf2[i]);
                    }
                    Log.e(TAG, "run: ");
                }
            }
        }
    }
}
