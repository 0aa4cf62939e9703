/*
 * Reads a key chip over the UART link and prints its decoded description in a scrolling text area.
 * Opening the screen records a chip-reader entry through DbHelper and locks the navigation drawer
 * closed. Each press of the read button starts a ChipReader thread, which starts a copy, fetches
 * the raw chip data, converts it to bytes and passes them to Smartbox_Chip_Infro for decoding.
 * Every text the thread produces goes through showMessage, which posts it to the UI thread.
 */
package fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import java.util.Arrays;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Smartbox_Chip_Infro;
import utils.Util;

public class ChipReaderFragment extends Fragment{
    public static final String TAG = ChipReaderFragment.class.getSimpleName();
    private TextView mCodeArea;
    private Button mReadChipBtn;
    private DrawerLayout mDrawerLayout;
    /**
     * Shared with the ChipReader thread. A press starts one unless a read is still running.
     */
    int status = 0;
    byte[] errorbuf = new byte[8];
    char[] copydata = new char[2080];

    private FT311UARTInterface uartInterface;

    private Fragment currentFragment;

    private DbHelper helper;

    private ChipReader chipReader;

    public ChipReaderFragment() {
    }


    public ChipReaderFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chip_reader, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.chip_reader));

        Util.initBottomUI(getActivity(), view);
        Util.showBackgroundAnimation(view);
        // The drawer stays locked closed from here on; nothing in this class unlocks it.
        mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mCodeArea = view.findViewById(R.id.code_area);
        mCodeArea.setMovementMethod(new ScrollingMovementMethod());

        helper = new DbHelper(getActivity());

        // Record the chip reader activity
        if (helper.valueExistsInTable(2 , "user_activity")){
            helper.updateIpAddressToDB(2 , "0" , Util.getTimeStamp());
        }else {
            helper.saveIpAddressToDB(2 , "0" , Util.getTimeStamp());
        }



        mCodeArea.setText(getString(R.string.put_key_in_coil_no_move_str));

        mReadChipBtn = view.findViewById(R.id.read_chip_btn);
        mReadChipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A press while a read thread is still alive is ignored, so this button never runs
                // two reads against the shared buffers at once.
                if (chipReader != null && chipReader.isAlive()) {
                    return;
                }
                mCodeArea.setText("");
                chipReader = new ChipReader();
                showMessage(getActivity().getString(R.string.please_wait_str));
                chipReader.start();
            }
        });

        // Captured once here; the 0x24 branch of the thread shows its message only while this
        // fragment is visible and is a ChipReaderFragment.
        currentFragment = getFragmentManager().findFragmentById(R.id.content_frame);

        if (isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null){
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }

        }
        return view;
    }

    /**
     * Text sent after detach is dropped, because no runnable is posted when the fragment is not
     * added.
     */
    void showMessage(final String message) {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCodeArea.setText(message);
                }
            });
        }
    }

    class ChipReader extends Thread {

        @Override
        public void run() {
            if (uartInterface != null && errorbuf != null) {
                // A nonzero status stops the read after DbHelper.showErrorMessage has reported it,
                // and the text area keeps the wait message.
                status = uartInterface.SMB_Process_StartTOCopy(errorbuf);
                if (status != 0) {
                    helper.showErrorMessage(getActivity(), status, null);
                    return;
                }

                Log.e(TAG, "run: Before calling SMB_Key_GetInfro copyData = " + Arrays.toString(copydata));
                // The status is cast to byte, so only its low 8 bits count: a return of 0x100
                // becomes 0 and continues as success.
                status = (byte) uartInterface.SMB_Key_GetInfro(copydata);
                Log.e(TAG, "run: After calling SMB_Key_GetInfro copyData = " + Arrays.toString(copydata));
                if ((byte)status != 0) {

                    if ((byte)status == (byte)0x24){
                        //In cases where the coil is not precisely located in case of an electrical key, we get this error.
                        if (currentFragment != null && currentFragment.isVisible() && currentFragment instanceof ChipReaderFragment && isAdded()){
                            showMessage(getString(R.string.failed_identify_chip) + "\n" + getString(R.string.put_key_correct_position_all_caps_str));

                        }
                    }else {
                        if (isAdded()) {
                            showMessage(getString(R.string.communication_error_str));
                        }
                    }
                    return;
                }

                // The loops below copy chars up to the first '\0' into bytes, keeping each char's
                // low 8 bits, and set len to that index. For copydata beginning 'A','B','\0', the
                // bytes start 0x41 0x42 and len is 2. When no '\0' appears in the first 512 chars,
                // all 512 are copied and len stays 0.
                byte[] bytechipdata = new byte[512];
                byte chiptype[] = new byte[1];
                int len = 0;

                for (int i = 0; i < 512; i++) {
                    bytechipdata[i] = 0;
                }
                for (int i = 0; i < 512; i++) {
                    if(copydata[i] == '\0'){
                        len = i;
                        break;
                    }
                    bytechipdata[i] = (byte) copydata[i];
                }


                Log.e(TAG, "run: before calling Smartbox_Chip_Infro bytechipdata = " + Arrays.toString(bytechipdata));
                // chiptype is a one-element array passed for the call to fill; this class does not
                // use its value afterwards.
                String cr = Smartbox_Chip_Infro.SMB_Key_Infro_Change(bytechipdata , len ,  chiptype);
                Log.e(TAG, "run: after calling Smartbox_Chip_Infro cr = " + cr);
                showMessage(cr);
            }
        }
    }


}
