/*
 * Forwards each click to the hosting MainActivity, passing the clicked view's id to
 * displayViewForItem; the context must be that activity or the cast fails.
 */
package utils;

import android.content.Context;
import android.view.View;

import com.tsp.smartbox.MainActivity;

public class BottomClickListener implements View.OnClickListener {

    private Context context;

    public BottomClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        ((MainActivity) context).displayViewForItem(view.getId());
    }
}
