/*
 * Backs a RecyclerView of unlocking entries, each row showing a name and a PNG picture from the
 * car_images folder in the app's external files. onCreateViewHolder inflates the row, the
 * ViewHolder finds its views and registers itself as click handler, and onBindViewHolder fills it
 * for a position. Clicks go to the listener set through setClickListener, together with the
 * holder's adapter position, and are ignored until one is set.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.smartboxtesting.R;
import com.squareup.picasso.Picasso;

import data.Unlocking;

import java.io.File;
import java.util.ArrayList;

public class UnlockingAdapter extends RecyclerView.Adapter<UnlockingAdapter.ViewHolder> {
    /**
     * The constructor replaces this initial list with its argument, so the adapter uses the
     * caller's list object itself.
     */
    private ArrayList<Unlocking> mData = new ArrayList<Unlocking>();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;

    // data is passed into the constructor
    public UnlockingAdapter(Context context, ArrayList<Unlocking> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
        mContext = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.unblocking_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Unlocking unlocking = mData.get(position);
        holder.myTextView.setText(unlocking.getName());
        // Pictures are scaled to fit 250 by 200 pixels, and a missing or unreadable file shows the
        // sbicon drawable instead.
        Picasso.get().load(new File(mContext.getExternalFilesDir(null) + File.separator + "car_images" +
                File.separator + unlocking.getFileName() + ".png")).centerInside().resize(250, 200).error(R.drawable.sbicon).into(holder.imageView);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Indexes the list by position, the same value the click listener receives.
     */
    public Unlocking getItem(int id) {
        return mData.get(id);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = itemView.findViewById(R.id.info_text);
            imageView = itemView.findViewById(R.id.unlocking_iv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return NO_POSITION (-1) while the adapter is updating, and
            // that value is passed on unchanged.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback to respond to item click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
