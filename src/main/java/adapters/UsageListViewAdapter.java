/*
 * Shows usage log entries as rows with date, make, model, year and type, plus a badge for entries
 * whose VIN contains "_ul". getView inflates the layout given at construction on every call and
 * ignores convertView. The ViewHolder built each time is therefore never stored and only groups
 * the looked-up views. The layout must contain all six ids used here.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.smartboxtesting.R;

import data.UsageLog;

import java.util.ArrayList;

public class UsageListViewAdapter extends BaseAdapter {

    /**
     * Layout resource inflated for every row. It is package-private, unlike the other fields.
     */
    int layoutId;
    private ArrayList<UsageLog> list;
    private LayoutInflater inflater;

    public UsageListViewAdapter(Context applicationContext, int layoutId, ArrayList<UsageLog> list) {
        this.inflater = ((LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.layoutId = layoutId;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder = new ViewHolder();

        // getVin must not return null, since the badge check calls contains on it. A VIN such as
        // "1ABC_ul" shows the badge, and all others hide it with INVISIBLE, which keeps its space.
        UsageLog usageLog = list.get(position);
        // With a null parent, layout parameters declared on the row's root view are not applied.
        rowView = inflater.inflate(layoutId, null);

        // TEXT VIEWS
        holder.dateTextView = rowView.findViewById(R.id.date_tv);
        holder.makeTextView = rowView.findViewById(R.id.make_tv);
        holder.modelTextView = rowView.findViewById(R.id.model_tv);
        holder.yearTextView = rowView.findViewById(R.id.year_tv);
        holder.typeTextView = rowView.findViewById(R.id.type_tv);
        holder.ulBadgeLinearLayout = rowView.findViewById(R.id.ul_badge);

        // SET TEXT
        holder.dateTextView.setText(usageLog.getDate());
        holder.makeTextView.setText(usageLog.getMake());
        holder.modelTextView.setText(usageLog.getModel());
        holder.yearTextView.setText(usageLog.getYear());
        holder.typeTextView.setText(usageLog.getType());

        // SHOW UL BADGE IF THIS LOG WAS A UL
        if(usageLog.getVin().contains("_ul"))
            holder.ulBadgeLinearLayout.setVisibility(View.VISIBLE);
        else
            holder.ulBadgeLinearLayout.setVisibility(View.INVISIBLE);

        return rowView;
    }

    static class ViewHolder {
        public TextView dateTextView;
        public TextView makeTextView;
        public TextView modelTextView;
        public TextView yearTextView;
        public TextView typeTextView;
        public LinearLayout ulBadgeLinearLayout;
    }
}
