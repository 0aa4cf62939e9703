/*
 * Lists the chips related to one car in a three-column grid, loaded by DbHelper.getChipRelated
 * from the car_id argument. Tapping a chip turns its action text into a function byte. It then
 * opens ChipConvertNoteFragment when an intro message was supplied, or
 * ChipConvertMainScreenFragment directly when it was not. Both targets get the chip id, its type
 * as btn_action, the success message and the function byte. Only the note screen also gets the
 * intro text, and it forwards the rest to the main screen on Continue.
 */
package fragments.convert.mmy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.smartboxtesting.R;

import data.ChipConversion;

import fragments.convert.ChipConvertMainScreenFragment;

import java.util.ArrayList;
import java.util.List;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

public class RelatedChipFragment extends Fragment {

    int btnAction = 0;
    String carId = "";
    private List<ChipConversion> chipList;
    private RecyclerView chipsRecyclerView;
    private DbHelper helper;
    /**
     * Both messages stay null when the arguments omit them; a null or empty intro skips the note
     * screen.
     */
    String mIntroMsg = null;
    String mSuccessMsg = null;

    LinearLayout m46Options, m48Options, m70Options;
    private FT311UARTInterface uartInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public RelatedChipFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_chip_related, container,
                false);

        Util.initBottomUI(getActivity(), rootView);
        Util.showBackgroundAnimation(rootView);

        // getArguments() must be non-null. car_id is read with no default, so a missing key passes
        // null to getChipRelated.
        Bundle bundle = getArguments();
        carId = bundle.getString("car_id");
        mIntroMsg = bundle.getString("intro_msg", null);
        mSuccessMsg = bundle.getString("success_msg", null);

        helper = new DbHelper(getActivity());

        chipsRecyclerView = rootView.findViewById(R.id.chip_related_rv);
        // Rebuilt on each view creation, so coming back through the back stack queries the
        // database again.
        chipList = new ArrayList<>();
        chipList.addAll(helper.getChipRelated(carId));

        ContactsAdapter adapter = new ContactsAdapter(chipList);
        chipsRecyclerView.setAdapter(adapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        chipsRecyclerView.setLayoutManager(gridLayoutManager);

        return rootView;
    }

    /**
     * Keeps the list by reference. onBindViewHolder reads chipList and getItemCount reads mChips,
     * and both are this same list.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        private List<ChipConversion> mChips;

        public ContactsAdapter(List<ChipConversion> chipList) {
            mChips = chipList;
        }


        @Override
        public ContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View contactView = inflater.inflate(R.layout.unlocking_year_item, parent, false);

            ContactsAdapter.ViewHolder viewHolder = new ContactsAdapter.ViewHolder(contactView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ContactsAdapter.ViewHolder viewHolder, int position) {

            ChipConversion chip = chipList.get(position);

            TextView nameTextView = viewHolder.nameTextView;
            // Concatenating with "" turns the name into a String for setText, and a null name
            // shows as "null".
            nameTextView.setText("" + chip.getName());



        }

        @Override
        public int getItemCount() {
            return mChips.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            public TextView nameTextView;
            private ChipConversion chipConversion;

            public ViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                nameTextView = itemView.findViewById(R.id.year_item_name_tv);

            }

            @Override
            public void onClick(View v) {
                chipConversion = mChips.get(getAdapterPosition());

                // -128 is the value sent when the chip has no action text. Byte.decode accepts
                // decimal, 0x or # hex, and leading-zero octal, e.g. "0x21" gives 33 and "12"
                // gives 12. It throws NumberFormatException for text that is not numeric or falls
                // outside -128..127.
                byte function = -128;

                if (chipConversion.getAction() != null && !TextUtils.isEmpty(chipConversion.getAction())) {
                    function = Byte.decode(chipConversion.getAction());
                }

                Log.e("Adapter", "onClick: type = "+ chipConversion.getType() + " action = " + function );
                // Choice of screen: any non-empty intro goes to the note first, while null or ""
                // goes straight to the conversion screen.
                if (mIntroMsg != null && !TextUtils.isEmpty(mIntroMsg)) {
                    Fragment fragment = new ChipConvertNoteFragment(uartInterface);
                    Bundle bundle = new Bundle();
                    bundle.putInt("chip_id", chipConversion.getId());
                    bundle.putString("btn_action", chipConversion.getType());
                    bundle.putString("note_msg_intro", mIntroMsg);
                    bundle.putString("note_msg_success", mSuccessMsg);
                    bundle.putByte("function", function);
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {

                    // Same keys as the note branch minus note_msg_intro, so the main screen sees
                    // the same values whether or not the note was shown.
                    Fragment fragment = new ChipConvertMainScreenFragment(uartInterface);
                    Bundle bundle = new Bundle();
                    bundle.putInt("chip_id", chipConversion.getId());
                    bundle.putString("btn_action", chipConversion.getType());
                    bundle.putString("note_msg_success", mSuccessMsg);
                    bundle.putByte("function", function);
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.addToBackStack(null);
                    // Both branches add to the back stack, so Back returns to this chip list.
                    fragmentTransaction.commit();
                }

            }
        }
    }


}
