/*
 * Rebuilds the ProgrammingFragment menu area into a VIN entry screen. It adds a title, the shared
 * pinRead input limited to 17 characters, a continue button carrying
 * ProgrammingFragment.VIN_CONTINUE with the fragment as listener, and the shared vinBack button.
 * It changes views, so it has to run on the UI thread.
 */
package fragments;

import com.example.smartboxtesting.R;

import views.SBButtons;
import views.SBTextView;

class VinEntryRunnable implements Runnable {
    final ProgrammingFragment.ReadVin readVin;
    VinEntryRunnable(ProgrammingFragment.ReadVin readVin) {
        this.readVin = readVin;
    }

    @Override
    public void run() {
        // clear menu
        readVin.programmingFragment.menuDisplay.removeAllViews();

        // enter vin title
        SBTextView t = new SBTextView(readVin.programmingFragment.global_context);
        // All the new views share the fragment's layoutParams, so the title, input and buttons lay
        // out alike.
        t.setLayoutParams(readVin.programmingFragment.layoutParams);
        t.setText(R.string.enter_vin);
        readVin.programmingFragment.menuDisplay.addView(t);

        // VIN input field
        readVin.programmingFragment.limitText = 17; // vin is 17 characters
        // limitText is set before the shared input is added; removing all views first lets pinRead
        // and vinBack be added again if they were children of menuDisplay before.
        readVin.programmingFragment.menuDisplay.addView(readVin.programmingFragment.pinRead);

        // continue button
        SBButtons s = readVin.programmingFragment.createSBButton(
                readVin.programmingFragment.global_context,
                readVin.programmingFragment.nextBtnGradientColors,
                new int[]{8,8,8,8},
                readVin.programmingFragment.layoutParams,
                true,
                readVin.programmingFragment.getString(R.string.continue_str),
                ProgrammingFragment.VIN_CONTINUE,
                readVin.programmingFragment);
        // The continue button is added before vinBack, so it appears above the back button.
        readVin.programmingFragment.menuDisplay.addView(s);
        // back button
        readVin.programmingFragment.menuDisplay.addView(readVin.programmingFragment.vinBack);
    }
}
