/*
 * Lists the years for one model from DbHelper.getYearDataForConversion in a three-column grid.
 * When a year is tapped, it opens ChipConversionOptionsFragment with that year's id as the String
 * argument year_id. The model id comes from the model_id argument, and the UART interface is only
 * passed on.
 */
package fragments.convert.mmy;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.smartboxtesting.R;

import data.Year;

import java.util.ArrayList;
import java.util.List;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

public class ConvertYearFragment extends Fragment {

    private List<Year> yearList;
    private RecyclerView yearsRecyclerView;
    private DbHelper helper;
    private FT311UARTInterface uartInterface;

    public ConvertYearFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    /**
     * A fragment made this way has a null uartInterface, which is passed on unchanged.
     */
    public ConvertYearFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mmy, container,
                false);

        Util.initBottomUI(getActivity(), rootView);
        Util.showBackgroundAnimation(rootView);

        helper = new DbHelper(getActivity());

        // getArguments() must be non-null. A missing model_id reads as 0, which is passed to the
        // database query as is.
        int modelId = getArguments().getInt("model_id");

        yearsRecyclerView = rootView.findViewById(R.id.unlocking_model_rv);
        yearList = new ArrayList<>();
        // The adapter reads this same list instance, both as yearList and as mYears.
        yearList.addAll(helper.getYearDataForConversion(modelId));

        ContactsAdapter adapter = new ContactsAdapter(yearList);
        yearsRecyclerView.setAdapter(adapter);

        // Three columns, the same grid as the make screen, e.g. twelve years make four rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        yearsRecyclerView.setLayoutManager(gridLayoutManager);

        return rootView;
    }

    /**
     * Each row shows only the year text; this adapter sets no image.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        private List<Year> mYears;

        public ContactsAdapter(List<Year> yearList) {
            mYears = yearList;
        }


        @Override
        public ContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View contactView = inflater.inflate(R.layout.mmy_item, parent, false);

            ContactsAdapter.ViewHolder viewHolder = new ContactsAdapter.ViewHolder(contactView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ContactsAdapter.ViewHolder viewHolder, int position) {

            Year year = yearList.get(position);

            TextView nameTextView = viewHolder.nameTextView;
            // Only the text is set here; the larger text size comes from the view holder and is
            // kept across recycling.
            nameTextView.setText(year.getYear());

        }

        @Override
        public int getItemCount() {
            return mYears.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            public TextView nameTextView;
            private Year year;

            public ViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                nameTextView = itemView.findViewById(R.id.item_name_tv);
                // Set once when the holder is created, at 28 scaled pixels, so every recycled row
                // keeps this size without rebinding it.
                nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            }

            @Override
            public void onClick(View v) {
                // The year is read at click time from getAdapterPosition rather than stored during
                // bind; the field year is only written here.
                year = mYears.get(getAdapterPosition());
                int yearId = year.getId();

                Fragment fragment = new ChipConversionOptionsFragment(uartInterface);
                Bundle bundle = new Bundle();
                // The id is sent as text, e.g. id 42 becomes "42", so the next screen must read
                // year_id with getString.
                bundle.putString("year_id", yearId + "");
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.addToBackStack(null);
                // Kept on the back stack so Back returns to this year grid.
                fragmentTransaction.commit();

            }
        }
    }


}
