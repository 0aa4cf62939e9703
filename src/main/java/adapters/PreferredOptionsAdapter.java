/*
 * Lists preferred options as rows, each with a button text built from the option_str string, the
 * 1-based position and the type, and a description derived from the last underscore-separated part
 * of the type. getView inflates a new row on every call and ignores the recycled view. Each letter
 * found in that part adds a localized string, and the last two characters of the combined text are
 * removed unless it contains "Only". Types without an underscore get an empty description and a
 * Crashlytics log entry with the stored serial number and firmware version.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.smartboxtesting.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import data.PreferredOption;

import java.util.ArrayList;

import utils.Util;

/**
 * Adapter for the preferred options list.
 */
public class PreferredOptionsAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<PreferredOption> list;


    public PreferredOptionsAdapter(Context applicationContext, ArrayList<PreferredOption> list) {
        this.mContext = applicationContext;
        // The inflater is fetched once here and reused by every getView call.
        inflater = ((LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.list = list;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;
        // Inflating with a null parent and no convertView reuse builds a fresh row for every call.
        view = inflater.inflate(R.layout.preferred_option_item, null);
        TextView preferredOptionBtn = view.findViewById(R.id.preferred_option_btn);
        TextView optionTypeTv = view.findViewById(R.id.preferred_option_type_tv);
        PreferredOption preferredOption = list.get(position);

        final String type = preferredOption.getType();

        // Position 0 is shown as option 1.
        int pos = position + 1;
        // Types longer than 12 characters, such as the 13-character "ABCDEFGHIJKLM", put the
        // parenthesized type on a second line.
        if (type.length() > 12){
            preferredOptionBtn.setText(this.mContext.getString(R.string.option_str) + " " + pos + "\n (" + type + ")  ");
        }else {
            preferredOptionBtn.setText(this.mContext.getString(R.string.option_str) + " " + pos + " (" + type + ")  ");
        }

        StringBuilder typeToDisplay = new StringBuilder();
        String lastPartOfType = "";
        if (type.contains("_")) {
            // Takes the text after the last underscore, so "X_AK12" gives "AK12", and its last two
            // characters, or the whole part where it is shorter, as with "X_" or "X_5".
            lastPartOfType = type.substring(type.lastIndexOf("_") + 1, type.length());
            // When these last two characters are not all digits, the description view keeps
            // whatever text the inflated layout gave it.
            String lastTwoDigits = lastPartOfType.substring(Math.max(0, lastPartOfType.length() - 2), lastPartOfType.length());

            // check if the two last characters of the lastPart are numbers.
            if (TextUtils.isDigitsOnly(lastTwoDigits)) {

                // "A" shows transponder, "K" transponder and remote, "B" proximity,
                // "R" remote and "P" pincode
                if (lastPartOfType.contains("A")){
                    // Letters are checked independently and appended in this order, so "X_AK12"
                    // gives the transponder text, then the transponder text again followed by the
                    // remote text.
                    typeToDisplay.append(this.mContext.getString(R.string.tansponder_preferred_opt_str));
                }
                if (lastPartOfType.contains("K")){
                    typeToDisplay.append(this.mContext.getString(R.string.tansponder_preferred_opt_str)).append(this.mContext.getString(R.string.remote_preferred_opt_str));
                }
                if (lastPartOfType.contains("B")){
                    typeToDisplay.append(this.mContext.getString(R.string.proximity_preferred_opt_str));
                }
                if (lastPartOfType.contains("R")){
                    typeToDisplay.append(this.mContext.getString(R.string.remote_preferred_opt_str));
                }
                if (lastPartOfType.contains("P")){
                    typeToDisplay.append(this.mContext.getString(R.string.pincode_preferred_opt_str));
                }

                //now remove the last two characters unless the text contains "Only"

                if (typeToDisplay.length() > 2){
                    if(typeToDisplay.toString().contains("Only"))
                        optionTypeTv.setText(typeToDisplay.toString());
                    else
                        optionTypeTv.setText(typeToDisplay.substring(0, typeToDisplay.length() - 2));
                }else{
                    // A combined length of 2 or less, as when no letter matched, clears the
                    // description.
                    optionTypeTv.setText("");
                }

            }
        }

        else /* if the type does not contain  any _ at all */{
            optionTypeTv.setText("");
            // The log also carries the position and the still-empty lastPartOfType and
            // typeToDisplay, with fallback texts when the serial or firmware preference is
            // missing.
            FirebaseCrashlytics.getInstance().log("PreferredOptionsAdapter on getView(), DbHelper.showErrorMessage: SN:"+
                    Util.getPreferences(this.mContext,"serial_number_sb","noSNonFile")+
                    "FM: " + Util.getPreferences(this.mContext,"firmware_version","noFMonFile") +
                    " position: " + position + " lastPartOfType: " + lastPartOfType + " typeToDisplay: " + typeToDisplay);
        }

        return view;
    }
}
