/*
 * A white, left-aligned button with equal padding on all four sides whose background alpha gives
 * pressed and disabled feedback. A press drops the alpha to 70. Release restores it only while
 * enabled, and setEnabled sets 255 or 70 directly, so a disabled button looks the same as a
 * pressed one.
 */
package views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.example.smartboxtesting.R;

import utils.Util;

public class SBButtonSpinner extends AppCompatButton {
    private int spinnerId;
    public SBButtonSpinner(Context context) {
        super(context);
        // The alpha calls below act on the ColorDrawable that setBackgroundColor installs here.
        this.setBackgroundColor(Color.WHITE);
        this.setTextColor(ContextCompat.getColor(context, R.color.bottom_btn_color_focused));
        this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The converted dp value is cast to int, so any fractional pixel is dropped.
        int padding = (int)Util.dpToPx(context, 10);
        this.setPadding(padding, padding, padding, padding);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Dims the background while pressed. On release or cancel, full opacity comes back only if
        // the button is enabled.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            getBackground().setAlpha(70);
        }
        else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            if(isEnabled())
                getBackground().setAlpha(255);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {

        if(enabled){
            getBackground().setAlpha(255);
        }else{
            getBackground().setAlpha(70);
        }
        super.setEnabled(enabled);
    }
}
