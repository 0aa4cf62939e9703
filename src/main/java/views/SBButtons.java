/*
 * A button that carries data along with its label: a command byte, a send value, a type id, an
 * origin int, a prompt and a next-action string. These are plain fields, set and read by the code
 * that builds and handles the button. Touch and enable changes adjust the background alpha for
 * feedback: 70 while pressed, 190 while disabled and 255 otherwise. toString lists every field for
 * logging.
 */
package views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class SBButtons extends AppCompatButton {

    private int from;
    private byte sendValue;
    private byte cmd;
    private int typeId;
    private String prompt;
    private String nextAction;

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /**
     * The cmd field is exposed under the CmdValue name and reads 0 until set.
     */
    public byte getCmdValue() {
        return cmd;
    }

    public void setCmdValue(byte value) {
        this.cmd = value;
    }

    /**
     * Default style: a fixed background color with white text. The ColorDrawable this creates is
     * what the alpha calls change.
     */
    public SBButtons(Context context) {
        super(context);
        this.setBackgroundColor(Color.parseColor("#FF519DB7"));
        this.setTextColor(Color.WHITE);
    }
    /**
     * An alternate fixed background color, also with white text.
     */
    public SBButtons(Context context, int[] colors) {
        super(context);
        this.setBackgroundColor(Color.parseColor("#697186"));
        this.setTextColor(Color.WHITE);

    }

    /**
     * Used for XML inflation. It applies no colors, so the background comes from the layout
     * attributes or the theme.
     */
    public SBButtons(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The background alpha drops to 70 on press and goes back on release or cancel: to 255
        // while enabled, to the disabled 190 otherwise.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            getBackground().setAlpha(70);
        }
        else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            if(isEnabled())
                getBackground().setAlpha(255);
            else
                getBackground().setAlpha(190);
        }
        // Calling the superclass keeps the standard press handling and the click dispatch on
        // release.
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {

        // The alpha is set before the enabled flag changes. At 190 a disabled button is more
        // transparent than normal but less faded than the 70 press state.
        if(enabled){
            getBackground().setAlpha(255);
        }else{
            getBackground().setAlpha(190);
        }
        super.setEnabled(enabled);
    }


    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public byte getSendValue() {
        return sendValue;
    }

    public void setSendValue(byte sendValue) {
        this.sendValue = sendValue;
    }



    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getNextAction() {
        return nextAction;
    }

    public void setNextAction(String nextAction) {
        this.nextAction = nextAction;
    }

    @Override
    public String toString() {
        return "SBButtons{" +
                "from=" + from +
                ", sendValue=" + sendValue +
                ", cmd=" + cmd +
                ", typeId=" + typeId +
                ", prompt='" + prompt + '\'' +
                ", nextAction='" + nextAction + '\'' +
                '}';
    }
}
