/*
 * Lists the models of make_id in a three-column grid from DbHelper.getModelDataConversion, and a
 * tap opens ConvertYearFragment with that model's id. When the arguments hold year_id instead, no
 * list is built. Once the view is posted, this screen is popped from the back stack and
 * ChipConversionOptionsFragment is pushed with the same arguments. Every screen it opens gets the
 * same uartInterface.
 */
package fragments.convert.mmy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.smartboxtesting.R;

import data.Model;

import java.util.List;

import models.DbHelper;

import utils.FT311UARTInterface;
import utils.Util;

/**
 * Model step of the chooser: the models of make_id that have chips, in a three-column grid; a tap opens
 * ConvertYearFragment. The make -999999 (args year_id) has no models: its chips follow the make directly.
 */
public class ConvertModelFragment extends Fragment {

    private FT311UARTInterface uartInterface;

    public ConvertModelFragment(FT311UARTInterface uartInterface) {
        this.uartInterface = uartInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mmy, container, false);

        Util.initBottomUI(getActivity(), rootView);
        Util.showBackgroundAnimation(rootView);

        // The presence of year_id, whatever its value, selects the forwarding path.
        if (getArguments().containsKey("year_id")) {
            final Fragment fragment = new ChipConversionOptionsFragment(uartInterface);
            fragment.setArguments(getArguments());
            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // post runs the swap on a later pass of the main loop, after this fragment's own
            // transaction has finished; until then the empty layout shows.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // In this screen's place, so that Back returns to the makes.
                    fragmentManager.popBackStack();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
                }
            });
            // On this path the grid is left without a layout manager or adapter.
            return rootView;
        }

        // getInt gives 0 when make_id is absent, and that 0 is what the query then receives.
        final List<Model> models = new DbHelper(getActivity()).getModelDataConversion(getArguments().getInt("make_id"));
        RecyclerView modelsRecyclerView = rootView.findViewById(R.id.unlocking_model_rv);
        // Three columns, so seven models fill rows of 3, 3 and 1.
        modelsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        modelsRecyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps each
                // inflated mmy_item.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mmy_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.item_name_tv)).setText(models.get(position).getName());
                // The listener is set again on every bind, because holders are recycled across
                // positions.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = new ConvertYearFragment(uartInterface);
                        Bundle bundle = new Bundle();
                        // The position is read when the tap happens rather than at bind time, so
                        // the model matches the item the holder shows at that moment.
                        bundle.putInt("model_id", models.get(holder.getAdapterPosition()).getId());
                        fragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                                .addToBackStack(null).commit();
                    }
                });
            }

            @Override
            public int getItemCount() {
                // An empty model list gives an empty grid, with nothing to tap.
                return models.size();
            }
        });
        return rootView;
    }
}
