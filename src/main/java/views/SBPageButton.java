/*
 * A plain button that adds only an int page index for click handlers to read. The index is 0 until
 * setPageIndex is called.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class SBPageButton extends AppCompatButton {
    private int pageIndex;
    public SBPageButton(Context context) {
        super(context);
    }
    public SBPageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The three constructors mirror View's, for creation from code and from XML.
     */
    public SBPageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPageIndex(int index){
        this.pageIndex = index;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
