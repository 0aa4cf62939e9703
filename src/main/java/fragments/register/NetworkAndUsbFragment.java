/*
 * Shows a wizard page that reports whether the device has network access and whether a USB or
 * Bluetooth link is up, and tells the wizard listener whether page 1 counts as answered. While the
 * view is built, a distribution request is sent with a progress HUD showing, and its reply fills
 * the "distributed by" label. The network and USB/Bluetooth icons are set from checks made once,
 * at creation. checkForPageAnswer then repeats those checks to report the page state, so the page
 * state and the icons come from separate reads of the same conditions.
 */
package fragments.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import utils.BlutoothDriver;
import utils.OnRegisterNav;
import utils.RequestManager;
import utils.ResponseListener;
import utils.Util;

public class NetworkAndUsbFragment extends Fragment {

    private ImageView networkConnectedImageView;
    private ImageView usbConnectedImageView;
    private TextView distributedBy;
    private KProgressHUD progressHUD;
    /**
     * Wizard callback that receives pageAnswered(1) or pageUnAnswered(1); it must be set before
     * checkForPageAnswer runs, since that method calls it without a null check.
     */
    private OnRegisterNav listener;
    private TextView mUsbBtConnectedTv;

    public NetworkAndUsbFragment(OnRegisterNav listener) {
        this.listener = listener;

    }

    public NetworkAndUsbFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // recreated by the framework, with no listener: the wizard, the screen's content, is it
        if (listener == null)
            listener = (OnRegisterNav) getFragmentManager().findFragmentById(R.id.content_frame);

        View view = inflater.inflate(R.layout.fragment_network_and_usb, container, false);


        networkConnectedImageView = view.findViewById(R.id.network_connected_iv);
        usbConnectedImageView = view.findViewById(R.id.usb_connected_iv);

        distributedBy = view.findViewById(R.id.usb_and_network_distributed_by_tv);

        // The HUD is shown before the request is sent and is dismissed first thing in the reply
        // callback, on success and on failure alike.
        progressHUD = Util.getProgressBar(getActivity(), getString(R.string.please_wait_str));
        progressHUD.show();
        mUsbBtConnectedTv = view.findViewById(R.id.usb_bt_connected_tv);


        RequestManager.getDistribution(getActivity(), new ResponseListener() {
            @Override
            public void onResponse(String response, int method, boolean success) {
                progressHUD.dismiss();
                // A reply body that is not valid JSON throws here and is only logged, leaving the
                // label as it was; the HUD has already been dismissed by then.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (success) {
                        // The reply can arrive after the fragment has been detached; isAdded
                        // guards getString, which needs a host to resolve the string.
                        if (isAdded())
                            distributedBy.setText(getString(R.string.distributed_by_txt) + jsonObject.getString("distribution_name"));
                        // Only a successful reply stores distributor_id, through the view's context, which
                        // stays after a detach. A failed reply just clears the label.
                        Util.savePreferences(view.getContext(), "distributor_id", jsonObject.getString("distribution_id"));

                    } else {
                        if (isAdded())
                            distributedBy.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        if (Util.isNetworkAvailable(getContext())) {
            networkConnectedImageView.setImageResource(R.drawable.updatesuccess);

        } else {

            networkConnectedImageView.setImageResource(R.drawable.updatefail);
        }

        // USB is checked first, so with both USB and Bluetooth up, the label reads as USB
        // connected.
        if (Util.isUSBConnected(getActivity())) {
            usbConnectedImageView.setImageResource(R.drawable.updatesuccess);
            mUsbBtConnectedTv.setText(getString(R.string.usb_connected_str) + ": ");
        } else {
            if (BlutoothDriver.conn_stata) {
                usbConnectedImageView.setImageResource(R.drawable.updatesuccess);
                mUsbBtConnectedTv.setText(getString(R.string.bluetooth_connected));
            } else {
                mUsbBtConnectedTv.setText(getString(R.string.usb_connected_str) + ": ");
                usbConnectedImageView.setImageResource(R.drawable.updatefail);
            }

        }

        checkForPageAnswer();
        if (isAdded()) {
            // Views with ids 703 and 704 are looked up in the host activity's view tree and
            // hidden; only cbv is null-checked before both are used.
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
     * Answered when network and USB are both up, or whenever Bluetooth is connected. For example,
     * with no network but Bluetooth up, page 1 is still answered; with network but neither USB nor
     * Bluetooth, it is unanswered.
     */
    public void checkForPageAnswer(){
        if ((Util.isNetworkAvailable(getContext()) && Util.isUSBConnected(getContext()))|| BlutoothDriver.conn_stata)
            listener.pageAnswered(1);
        else listener.pageUnAnswered(1);
    }
}
