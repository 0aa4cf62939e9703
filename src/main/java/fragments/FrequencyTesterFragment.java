/*
 * Shows a live frequency reading from a device reached through the UART interface and tracks
 * whether a signal is being received. onCreateView records an activity row, locks the drawer
 * closed and starts a background reader thread. The thread opens a read session, shows a first
 * reading, then keeps polling and updates the label and signal icon through the UI thread. The
 * back key and onPause both set onExitRequest, and the thread reacts at its next check by popping
 * the back stack. Without a UART interface, the back stack is popped at once and a lost-connection
 * dialog is shown.
 */
package fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.example.smartboxtesting.R;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

public class FrequencyTesterFragment extends Fragment {
	public static final String TAG = FrequencyTesterFragment.class.getSimpleName();
	
	private View view;
	private DbHelper dbHelper;
	private FT311UARTInterface uartInterface;

	private DrawerLayout mDrawerLayout;
	private ReadFrequencyTester reader;
	/**
	 * Error buffer of 8 bytes that is filled only by SMB_Process_StartToReadFQZ.
	 */
	byte[] errorbuf = new byte[8];
	/**
	 * Written on the UI thread by the key listener and onPause, and read by the reader thread, so
	 * volatile makes each write visible to the reader.
	 */
	private volatile boolean onExitRequest = false;
	/**
	 * Set once state has been saved and never cleared here; the reader checks it so it does not
	 * pop the back stack after that point.
	 */
	private boolean saveInstanceCalled = false;
	
	public FrequencyTesterFragment(){}

	/**
	 * A fragment rebuilt by the system uses the no-argument constructor, so uartInterface stays
	 * null and onCreateView takes the pop-and-dialog branch.
	 */
	public FrequencyTesterFragment(FT311UARTInterface uartInterface){
		this.uartInterface = uartInterface;
	}

	/**
	 * One buffer reused by the first reading and by every poll, so each new String(frqbuf) copies
	 * all 1024 chars, including ones left from earlier reads.
	 */
	char[] frqbuf = new char[1024];
	private TextView mFrequencyTesterMhz;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_frequency_tester,
				container, false);
		Util.setFragmentTitle(getContext(), getString(R.string.frequency_tester));
		Util.initBottomUI(getActivity(), view);
		Util.showBackgroundAnimation(view);
		dbHelper = new DbHelper(getActivity());
		setHasOptionsMenu(true);

		// Keeps one row with key 3 in user_activity, updating it if present and inserting it
		// otherwise, each time with "0" and the current timestamp.
		if (dbHelper.valueExistsInTable(3, "user_activity")) {
			dbHelper.updateIpAddressToDB(3, "0", Util.getTimeStamp());
		} else {
			dbHelper.saveIpAddressToDB(3, "0", Util.getTimeStamp());
		}

		mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
		mDrawerLayout
				.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// Cleared on each view creation because an earlier onPause on this instance may have left
		// it true.
		onExitRequest = false;

		mFrequencyTesterMhz = view.findViewById(R.id.frequency_tester_mhz);
		if(uartInterface != null && !mFrequencyTesterMhz.getText().toString().equals(getString(R.string.closing_str))) {

			reader = new ReadFrequencyTester();
			reader.start();
		}else{
			// Clears every entry, and the dialog then tells the user to reconnect the device.
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			Util.showDialog(getContext(),getString(R.string.comm_lost_with_sb_unplug_plug_str));
		}

		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// The key is consumed and the screen does not close here. The closing text is
				// shown before the flag is set, because showMessage ignores calls once the flag is
				// true. The reader thread sees the flag and does the actual pop.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					showMessage(getString(R.string.closing_str));
					onExitRequest = true;
					return true;
				}

				return false;

			}
		});
		showFrequencyOn(false);
		if(isAdded()) {
			// Hides the activity's views with ids 703 and 704 when they exist; HomeFragment's
			// battery thread makes them visible again.
			TextView cbv = getActivity().findViewById(703);
			TextView homteTitleTv = getActivity().findViewById(704);
			if(cbv!=null) {
				cbv.setVisibility(View.GONE);
				homteTitleTv.setVisibility(View.GONE);
			}
		}
		return view;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		saveInstanceCalled =true;
	};
	@Override
	public void onPause() {
		super.onPause();
		// The reader loop tests only this flag and ignores the interrupt status, so setting it is
		// what ends the polling.
		onExitRequest = true;
		if(reader!=null) {
			reader.interrupt();
		}
	}

	/**
	 * Called from the reader thread, so the view change is posted to the UI thread. Once exit is
	 * requested it does nothing.
	 */
	private void showFrequencyOn(final boolean isOn) {

		if(onExitRequest)
			return;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(isOn){
					view.findViewById(R.id.frequency_tester_received_msg_tv).setVisibility(View.VISIBLE);
					((ImageView)view.findViewById(R.id.frequency_tester_signal_icon_img)).setImageResource(R.drawable.wifion);
				}else{
					view.findViewById(R.id.frequency_tester_received_msg_tv).setVisibility(View.GONE);	
					((ImageView)view.findViewById(R.id.frequency_tester_signal_icon_img)).setImageResource(R.drawable.wifi);
				}
			}
		});
	}

	private void showMessage(final String message) {

		if(onExitRequest)
			return;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mFrequencyTesterMhz.setText(message);
			}
		});
	}
	
	/**
	 * Each blocking UART call is followed by a flag check, so an exit requested during a call is
	 * handled before any result is shown.
	 */
	private class ReadFrequencyTester extends Thread {
		@Override
		public void run() {
			if(onExitRequest){

				if (isAdded() && getActivity()!=null && getFragmentManager().getBackStackEntryCount() > 0 && !saveInstanceCalled ) {
					getFragmentManager().popBackStack(
							null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				return;
			}

			if(uartInterface != null && errorbuf != null) {
				int status = uartInterface.SMB_Process_StartToReadFQZ(errorbuf);

				if(onExitRequest){

					if (isAdded() && getActivity()!=null  && getFragmentManager().getBackStackEntryCount() > 0 && !saveInstanceCalled ) {
						getFragmentManager().popBackStack(
								null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
					return;
				}
				// A failed start shows the error through DbHelper and ends the thread without
				// popping the back stack.
				if (status != 0) {
					if (isAdded())
						dbHelper.showErrorMessage(getActivity(), status, null);
					return;
				}

				int s = uartInterface.SMB_Key_TRF(frqbuf);

				if(onExitRequest){

					if (isAdded() && getActivity()!=null  && getFragmentManager().getBackStackEntryCount() > 0 && !saveInstanceCalled ) {
						getFragmentManager().popBackStack(
								null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
					return;
				}
				// Drops the first three chars: a 1024-char buffer gives a 1021-char label.
				if (s == 0) {
					String fqzValue = new String(frqbuf);
					if (isAdded())
						showMessage(fqzValue.substring(3, fqzValue.length()));
				}
				while (!onExitRequest) {

					status = uartInterface.SMB_Key_ReciveFrz(frqbuf);

					// Checked again after the blocking receive so a reading that arrives after
					// exit is not displayed.
					if(!onExitRequest) {

						// A failed receive shows "0.00 MHZ" with the no-signal icon. A success
						// shows the reading with the signal icon.
						if (status != 0) {
							showMessage("0.00 MHZ");

							showFrequencyOn(false);
						} else {
							String fqzValue = new String(frqbuf);
							showMessage(fqzValue.substring(3, fqzValue.length()));

							showFrequencyOn(true);
						}
					}else{

						if (isAdded() && getActivity()!=null  && getFragmentManager().getBackStackEntryCount() > 0 && !saveInstanceCalled ){
							try {
								getFragmentManager().popBackStack(
										null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}catch (Exception e){
								e.printStackTrace();
							}
						}

						return;
					}
				}

				if (isAdded() && getActivity()!=null  && getFragmentManager().getBackStackEntryCount() > 0 && !saveInstanceCalled ) {
					getFragmentManager().popBackStack(
							null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				return;
			}

		}
	}
}
