/*
 * Fills each list row with a trouble code and its message. The row reuses the view the list passes
 * in, and only inflates dtc_layout_adapter when none is given.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.smartboxtesting.R;

import data.DTC;

import java.util.List;

public class DTCAdapter extends ArrayAdapter<DTC> {

    public DTCAdapter(Context context, List<DTC> dtcList) {
        // Passes 0 as the layout resource because getView inflates its own layout and never uses
        // the base adapter's default row creation.
        super(context, 0, dtcList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DTC dtc = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dtc_layout_adapter, parent, false);
        }

        TextView dtcCodeTv = convertView.findViewById(R.id.dtc_code_tv);
        TextView dtcCodeMessageTv = convertView.findViewById(R.id.dtc_code_description_tv);

        if (dtc != null) {
            dtcCodeTv.setText(dtc.getDtcCode());
            dtcCodeMessageTv.setText(dtc.getDtcCodeMessage());
        }

        return convertView;
    }
}
