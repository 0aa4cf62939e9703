/*
 * Lets the user pick a country for wizard page 0 from a dialog list and stores the choice in the
 * "country" preference, which other pages read. On creation the button shows the saved country if
 * there is one. Tapping the button opens the dialog; choosing an entry updates the button, marks
 * page 0 answered, saves the name and closes the dialog. Cancel closes the dialog and changes
 * nothing.
 */
package fragments.register;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.OnRegisterNav;
import utils.Util;

public class RegisterCountryFragment extends Fragment {

    private OnRegisterNav listener;
    /**
     * Rebuilt each time the dialog opens; the item click handler indexes into it, so it must hold
     * the same list the adapter shows.
     */
    private ArrayList<String> countryData;

    public RegisterCountryFragment(OnRegisterNav listener) {
        this.listener = listener;
    }

    public RegisterCountryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // recreated by the framework, with no listener: the wizard, the screen's content, is it
        if (listener == null)
            listener = (OnRegisterNav) getFragmentManager().findFragmentById(R.id.content_frame);

        View view = inflater.inflate(R.layout.fragment_register_country, container, false);

        Button countryBtn = view.findViewById(R.id.register_country_btn);

        countryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog((Button)v);
            }
        });

        // With a null default, no saved country, or an empty one, the button keeps its text from
        // the layout.
        String countryName = Util.getPreferences(getContext(), "country", null);

        // A saved country only sets the button label here; page 0 is marked answered only by a
        // pick in the dialog.
        if (countryName != null && !countryName.isEmpty()) {
            countryBtn.setText(countryName);
        }
        Util.changeFontSize(getContext(), view);

        // Hides the host activity's views with ids 703 and 704 while this page is shown.
        if (isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }

        return view;
    }

    public void showCountryDialog(final Button countryBtn) {
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogNoTitle);
        dialog.setContentView(R.layout.programming_custom_dialog);
        ListView countryLV = dialog.findViewById(R.id.programming_custom_dialog_lv);
        countryLV.setDivider(new ColorDrawable(Color.WHITE));
        countryLV.setDividerHeight(1);

        countryData = new ArrayList<>();


        try {
            // Names are read in array order from a fixed JSON literal, giving three entries at
            // positions 0 to 2.
            JSONArray jsonArray = new JSONArray("[ { \"name\": \"United States\"}, { \"name\": \"Canada\"}, { \"name\": \"Mexico\"}]");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                countryData.add(jsonObject.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter shows countryData itself, so the clicked position i maps straight to
        // countryData.get(i); for example, tapping the second row picks "Canada".
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getActivity(), R.layout.imobilizer_adapter, android.R.id.text1, countryData);
        countryLV.setAdapter(countryAdapter);

        TextView countryTitle = dialog.findViewById(R.id.programming_custom_dialog_title_tv);
        countryTitle.setText(getString(R.string.select_country_str));
        countryLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                countryBtn.setText(countryData.get(i));
                listener.pageAnswered(0);
                // The display name is what gets saved, and the billing page compares this exact
                // string to "Canada".
                Util.savePreferences(getContext(), "country", countryData.get(i));
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.programming_custom_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
