package adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.smartboxtesting.R;

import java.util.ArrayList;

/**
 * Custom adapter, which shows car makes with their logos
 */
public class CustomMakeAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final ArrayList<String> carSelectionData;

    /**
     * The same list object backs both the superclass and getView, so both always see the same
     * makes.
     */
    public CustomMakeAdapter(Activity context, ArrayList<String> carSelectionData) {
        super(context, R.layout.make_list_item, carSelectionData);

        this.context = context;
        this.carSelectionData = carSelectionData;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Resources resources = context.getResources();
        // A new row is inflated on every call and the recycled view is ignored. With a null root,
        // the attach flag has no effect.
        View rowView = context.getLayoutInflater().inflate(R.layout.make_list_item, null, true);
        TextView txtTitle = rowView.findViewById(R.id.make_name);
        ImageView imageView = rowView.findViewById(R.id.make_logo_iv);
        txtTitle.setText(carSelectionData.get(position));

        // derive the drawable name from the make name (lower case, spaces replaced by underscores)
        int resourceId = resources.getIdentifier(carSelectionData.get(position).toLowerCase().replace(" ", "_"),
                "drawable", context.getPackageName());

        //if a drawable for the make was found, set icon
        if (resourceId >= 1) {
            // getIdentifier returns 0 when no drawable matches, so a make without a logo keeps the
            // layout's default image. For example, "Land Rover" looks up land_rover.
            imageView.setImageResource(resourceId);
        }

        return rowView;
    }
}
