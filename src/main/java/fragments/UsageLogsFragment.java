/*
 * Shows usage log rows from the local database in a list with a header, or a no-logs message when
 * the query returns none. The title is set from the account_balance string resource. Two activity
 * views with ids 703 and 704 are hidden when they are present.
 */
package fragments;

import adapters.UsageListViewAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import data.UsageLog;

import java.util.ArrayList;

import models.DbHelper;

import utils.Util;

public class UsageLogsFragment extends Fragment {
    private LinearLayout logsLinerLayout;
    private Button loadMoreButton;
    private TextView noLogsMsg;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment UsageLogsFragment.
     */
    public static UsageLogsFragment newInstance() {
        UsageLogsFragment fragment = new UsageLogsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_usage_logs, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.account_balance));
        Util.initBottomUI(getActivity(), view);

        ListView lstview = view.findViewById(R.id.usage_logs_lv);
        logsLinerLayout=view.findViewById(R.id.logs_ll);
        loadMoreButton=view.findViewById(R.id.load_more_btn);
        noLogsMsg=view.findViewById(R.id.no_logs_msg_tv);
        Util.showBackgroundAnimation(view);
        // Inflated against the list to get layout params but not attached. It is added only when
        // there are rows.
        ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.usage_logs_list_header, lstview, false);

        DbHelper dbhelper = new DbHelper(getActivity());
       // Loaded once per view creation through getUsageLogToDisplay.
       ArrayList<UsageLog> items = dbhelper.getUsageLogToDisplay();
       // An empty result hides the list container and the load-more button and shows the message,
       // and no adapter is set.
       if(items.size()==0)
           showNoLogsMsg();
        else{UsageListViewAdapter adapter = new UsageListViewAdapter(getActivity(), R.layout.usage_logs_list_item, items);
           // Added before setAdapter, as older ListView versions require. Passing false makes the
           // header non-selectable.
           lstview.addHeaderView(header, null, false);
           lstview.setAdapter(adapter);
       }

        if (this.isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv=getActivity().findViewById(704);
            if (cbv != null) {

                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);

            }
        }
       return  view;
    }

    /**
     * Needs onCreateView to have bound all three views first, or it throws a NullPointerException.
     */
    public void showNoLogsMsg(){
        logsLinerLayout.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.GONE);
        noLogsMsg.setVisibility(View.VISIBLE);
    }



}
