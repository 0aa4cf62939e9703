package adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import data.YoutubeData;

import java.util.ArrayList;

/**
 * The training videos by title. layoutId is a layout whose root is a TextView. A tap opens the
 * video's url.
 */
public class TrainingVideoGridViewAdapter extends ArrayAdapter<YoutubeData> {

    public TrainingVideoGridViewAdapter(Context context, ArrayList<YoutubeData> videos, int layoutId) {
        super(context, layoutId, videos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        final YoutubeData video = getItem(position);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.getVideoUrl())));
            }
        });
        return row;
    }
}
