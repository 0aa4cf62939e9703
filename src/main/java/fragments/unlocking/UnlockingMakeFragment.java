/*
 * Walks the unlocking choice through one GridView. The three adapter labels come first, then the
 * makes, models, years and unlock functions that DbHelper returns for the chosen adapter type, and
 * each step swaps the grid's adapter and click listener. adapterType, set at the make step, is the
 * state that all the later queries share. The last tap replaces content_frame with
 * ProgrammingFragment for the car id and the function's type id, immo id and file name.
 */
package fragments.unlocking;

import adapters.CustomMakeAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;
import com.tsp.smartbox.MainActivity;

import data.Make;
import data.Model;
import data.UnlockingFunction;
import data.Year;

import fragments.ProgrammingFragment;

import java.util.ArrayList;
import java.util.Arrays;

import models.DbHelper;

import utils.Constant;
import utils.FT311UARTInterface;
import utils.Util;

/**
 * Unlocking by vehicle: the adapter the SmartBox is plugged in with, then make, model, year and unlock
 * function, which ProgrammingFragment runs.
 */
public class UnlockingMakeFragment extends Fragment {

    private FT311UARTInterface uartInterface;
    private DbHelper dbHelper;
    private GridView grid;
    /**
     * Set by chooseMake and read by every later query, so every step filters for the adapter
     * chosen first.
     */
    private Constant.AdapterType adapterType;

    public UnlockingMakeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programming, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.unlocking_str));
        Util.showBackgroundAnimation(view);
        Util.initBottomUI(getActivity(), view);
        if (isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }
        // The interface comes from the host rather than a constructor argument; the host must be
        // MainActivity, or the cast throws ClassCastException.
        uartInterface = ((MainActivity) getActivity()).getUartInterface();
        dbHelper = new DbHelper(getActivity());
        // The tapped label's position indexes Constant.AdapterType.values(), so the label list and
        // the enum's order must stay in step.
        grid = view.findViewById(R.id.make_gv);
        // in the order of Constant.AdapterType
        show(new ArrayList<>(Arrays.asList(getString(R.string.new_adapter_label), getString(R.string.old_adapter_label),
                getString(R.string.no_adapter_label))), (parent, v, position, id) -> chooseMake(Constant.AdapterType.values()[position]));
        return view;
    }

    private void chooseMake(Constant.AdapterType type) {
        adapterType = type;
        final ArrayList<Make> makes = dbHelper.getMakeDataForUnlocking(type);
        ArrayList<String> names = new ArrayList<>();
        for (Make make : makes) {
            names.add(make.getName());
        }
        // Makes use CustomMakeAdapter instead of show's ArrayAdapter, so this step sets the
        // adapter and listener itself.
        grid.setAdapter(new CustomMakeAdapter(getActivity(), names));
        grid.setOnItemClickListener((parent, v, position, id) -> chooseModel(makes.get(position).getId()));
    }

    private void chooseModel(int makeId) {
        // adapterType is set by now, because chooseModel is only reached from the make grid.
        final ArrayList<Model> models = dbHelper.getModelDataForUnlocking(makeId, adapterType);
        ArrayList<String> names = new ArrayList<>();
        for (Model model : models) {
            names.add(model.getName());
        }
        show(names, (parent, v, position, id) -> chooseYear(models.get(position).getId()));
    }

    private void chooseYear(int modelId) {
        final ArrayList<Year> years = dbHelper.getYearDataForUnlocking(modelId, adapterType);
        ArrayList<String> names = new ArrayList<>();
        for (Year year : years) {
            names.add(year.getYear());
        }
        show(names, (parent, v, position, id) -> chooseFunction(years.get(position).getId()));
    }

    private void chooseFunction(int carId) {
        // The year's id is passed as text and acts as the car id for both the query and
        // ProgrammingFragment.
        final ArrayList<UnlockingFunction> functions = dbHelper.getUnlockingFunctions(String.valueOf(carId), adapterType);
        ArrayList<String> names = new ArrayList<>();
        for (UnlockingFunction function : functions) {
            names.add(function.getName());
        }
        show(names, (parent, v, position, id) -> {
            UnlockingFunction function = functions.get(position);
            // A null type id becomes 0, while the immo id goes straight to Integer.parseInt, which
            // throws NumberFormatException on null or non-numeric text.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new ProgrammingFragment(uartInterface, carId,
                            function.getTypeId() == null ? 0 : Integer.parseInt(function.getTypeId()),
                            Integer.parseInt(function.getImmoId()), function.getFileName()))
                    .addToBackStack(null).commit();
        });
    }

    /**
     * The grid changes in place for every step, so the steps add no back-stack entries and Back
     * leaves the whole chooser at once.
     */
    private void show(ArrayList<String> names, AdapterView.OnItemClickListener listener) {
        grid.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.mmy_item, R.id.item_name_tv, names));
        grid.setOnItemClickListener(listener);
    }
}
