/*
 * Two preset styles with white 24sp text. One is a centered label on a fixed colored background.
 * The other is a horizontally centered label with vertical padding and the default background.
 */
package views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class SBTextView extends AppCompatTextView {
    public SBTextView(Context context, int[] colors) {
        super(context);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        gd.setCornerRadius(3f);
        this.setBackgroundColor(Color.parseColor("#697186"));

        // These padding values are raw pixels, not dp, so their visual size varies with screen
        // density.
        this.setPadding(16,8,16,8);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
        this.setGravity(Gravity.CENTER);
        this.setTextColor(Color.WHITE);

    }

    public SBTextView(Context context) {
        super(context);
        this.setTextColor(Color.WHITE);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
        this.setPadding(0,10,0,10);

    }


}
