/*
 * Lists unlocking entries from the local database in a four-column grid and sends the user onward.
 * Tapping an entry opens ProgrammingFragment for that entry, and the select_make button opens
 * UnlockingMakeFragment. Both moves replace content_frame and are added to the back stack, so Back
 * returns here. The UART interface given to the constructor, or the activity's when none was
 * given, is passed on to ProgrammingFragment.
 */
package fragments;

import adapters.UnlockingAdapter;

import android.os.Bundle;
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
import com.tsp.smartbox.MainActivity;

import data.Unlocking;

import fragments.unlocking.UnlockingMakeFragment;

import java.util.ArrayList;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

public class UnlockingFragment extends Fragment implements UnlockingAdapter.ItemClickListener {
    private FT311UARTInterface uartInterface;
    private DbHelper dbHelper;
    /**
     * Same list that is handed to UnlockingAdapter. onItemClick reads entries back through the
     * adapter by position.
     */
    private ArrayList<Unlocking> unlockings;
    private RecyclerView unlockingList;
    private UnlockingAdapter adapter;

    /** The system uses this constructor when it recreates the fragment; onCreateView takes the activity's interface. */
    public UnlockingFragment() {
    }

    public UnlockingFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unlocking, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.unlocking_str));
        Util.showBackgroundAnimation(view);
        dbHelper = new DbHelper(getActivity());
        // Covers the no-argument constructor path. The cast requires the host activity to be
        // MainActivity.
        if (uartInterface == null) {
            uartInterface = ((MainActivity) getActivity()).getUartInterface();
        }
        if (this.isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }
        // Reloaded from the database on every view creation, so returning from the back stack
        // shows current rows.
        unlockings = dbHelper.getUnlocking();
        int numberOfColumns = 4;
        unlockingList = view.findViewById(R.id.unblocking_code_rv);
        unlockingList.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns));
        adapter = new UnlockingAdapter(getActivity(), unlockings);
        unlockingList.setAdapter(adapter);
        // Registered after setAdapter, so taps call onItemClick on this fragment.
        adapter.setClickListener(this);

        view.findViewById(R.id.select_make).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new UnlockingMakeFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                // The back stack entry lets Back return to this grid.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        return view;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the same list that was bound to the adapter.
        Unlocking unlocking = adapter.getItem(position);

        // ProgrammingFragment receives the UART interface resolved in onCreateView, along with the
        // entry's id and file name.
        Fragment fragment = new ProgrammingFragment(uartInterface, unlocking.getId(), unlocking.getFileName());
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
