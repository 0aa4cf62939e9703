package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import data.Terminal;

import java.util.ArrayList;

/**
 * The update screen's terminal: one line a row. It shows the caller's list itself, so lines added to
 * it appear after notifyDataSetChanged().
 */
public class TerminalAdapter extends ArrayAdapter<Terminal> {

    public TerminalAdapter(Context context, ArrayList<Terminal> lines) {
        super(context, android.R.layout.simple_list_item_1, lines);
    }
}
