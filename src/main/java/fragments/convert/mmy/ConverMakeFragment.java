/*
 * Lists vehicle makes from DbHelper.getMakeDataForConversion in a three-column grid, each row
 * showing the make's name and a logo found by drawable name. Tapping a row opens
 * ConvertModelFragment. Most makes pass their id as the int argument make_id, while the make whose
 * id is -999999 passes the String year_id "-999999" and no make_id. The inner adapter and its view
 * holders read the same list that the fragment fills, and the UART interface is only handed on to
 * the next screen.
 */
package fragments.convert.mmy;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.smartboxtesting.R;

import data.Make;

import java.util.ArrayList;
import java.util.List;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

public class ConverMakeFragment extends Fragment {

    /**
     * Filled once per onCreateView and shared with the adapter as mMakes.
     */
    private List<Make> makeList;
    private RecyclerView makesRecyclerView;
    private DbHelper helper;
    private FT311UARTInterface uartInterface;

    public ConverMakeFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }
    /**
     * With this constructor uartInterface stays null, and that null is what gets passed to
     * ConvertModelFragment on click.
     */
    public ConverMakeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_mmy, container,
                false);

        Util.showBackgroundAnimation(rootView);
        Util.initBottomUI(getActivity(), rootView);

        helper = new DbHelper(getActivity());
        makesRecyclerView = rootView.findViewById(R.id.unlocking_model_rv);
        // A new list is built on every view creation, so returning via the back stack reloads the
        // makes from the database.
        makeList = new ArrayList<>();
        makeList.addAll(helper.getMakeDataForConversion());

        ContactsAdapter adapter = new ContactsAdapter(makeList);
        makesRecyclerView.setAdapter(adapter);
        // Three columns, filled left to right, e.g. the fourth make starts the second row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        makesRecyclerView.setLayoutManager(gridLayoutManager);

        return rootView;
    }

    /**
     * Holds the list by reference. Nothing here calls the notify methods, so later changes to the
     * list would not be announced to the RecyclerView.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        private List<Make> mMakes;

        public ContactsAdapter(List<Make> makeList) {
            mMakes = makeList;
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

            // getContext() is the fragment's context, which is only present while the fragment is
            // attached.
            Resources res = getContext().getResources();

            Make make = mMakes.get(position);

            TextView nameTextView = viewHolder.nameTextView;
            nameTextView.setText(make.getName());

            ImageView image = viewHolder.makeImageView;

            // The drawable is looked up by name, e.g. "Land Rover" becomes "land_rover".
            // getIdentifier returns 0 when no such drawable exists, and the image view is then
            // cleared of a recycled row's logo.
            String drawableName = mMakes.get(position).getName().toLowerCase().replace(" ", "_");
            int resId = res.getIdentifier(drawableName , "drawable", getContext().getPackageName());
            if (resId >= 1) {
                image.setImageResource(resId);
            } else {
                image.setImageDrawable(null);
            }

            // Made visible on every bind, even when the drawable was cleared, so a row does not
            // depend on a visibility left behind by a recycled row.
            image.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return mMakes.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            public TextView nameTextView;
            public ImageView makeImageView;
            private Make make;

            /**
             * One click listener per holder. The clicked item is looked up at click time through
             * getAdapterPosition, not captured at bind time.
             */
            public ViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                nameTextView = itemView.findViewById(R.id.item_name_tv);
                makeImageView = itemView.findViewById(R.id.make_item_iv);
            }

            @Override
            public void onClick(View v) {
                make = mMakes.get(getAdapterPosition());
                int makeId = make.getId();

                // Both branches replace content_frame and add to the back stack, so Back returns
                // to this grid. They differ only in the bundle they send.
                if (makeId == -999999) {
                    Fragment fragment = new ConvertModelFragment(uartInterface);
                    Bundle bundle = new Bundle();
                    bundle.putString("year_id", "-999999");
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {

                    Fragment fragment = new ConvertModelFragment(uartInterface);
                    Bundle bundle = new Bundle();
                    bundle.putInt("make_id", makeId);
                    // Logged at error level, e.g. "onClick: makeid = 7".
                    Log.e("ConvertMakeFragment", "onClick: makeid = " + makeId);
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        }
    }


}
