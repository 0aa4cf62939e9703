/*
 * Lists the stored notifications from DbHelper.getNotifications in a ListView. The same list backs
 * both the adapter and the click handler, so a click position indexes it directly. Clicking an
 * item calls updateNotification with its id, then replaces the content with a
 * NotificationDetailFragment on the back stack. An empty list shows the placeholder layout instead
 * of the list.
 */
package fragments;

import adapters.NotificationListAdapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import data.Notification;

import java.util.ArrayList;

import models.DbHelper;

import utils.Util;

@SuppressWarnings("all")
public class NotificationFragment extends Fragment {

    private ArrayList<Notification> notifications;
    private ListView nlv;
    private DbHelper dbHelper;
    private LinearLayout noUnreadNotificationLinearLayout;
    private NotificationListAdapter notificationListAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        Util.showBackgroundAnimation(view);

        dbHelper = new DbHelper(getActivity());
        nlv =  view.findViewById(R.id.notification_lv);
        noUnreadNotificationLinearLayout =  view.findViewById(R.id.no_unread_notificaiton_ll);
        // Loaded once per view creation; coming back from the detail screen through the back stack
        // recreates the view and reloads the list, so changes made by updateNotification are
        // picked up.
        notifications = dbHelper.getNotifications();

        notificationListAdapter = new NotificationListAdapter(getActivity(), R.layout.notification_list_item, notifications);
        nlv.setAdapter(notificationListAdapter);
        nlv.setDivider(new ColorDrawable(Color.GRAY));
        nlv.setDividerHeight(1);

        nlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The database update runs before navigating, so it has finished before the list
                // is rebuilt on return.
                dbHelper.updateNotification(notifications.get(position).getId());

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, new NotificationDetailFragment(notifications.get(position)))
                        .addToBackStack(null)
                        .commit();
            }
        });

        // A size of zero swaps in the placeholder; any other size shows the list.
        if(notifications.size() < 1){
            showNoUnreadNotification();
        }else{
            showNotification();
        }

        if (isAdded()){
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704); //Title
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * This method and showNotification set the two views to opposite visibilities, so exactly one
     * of them is shown.
     */
    public void showNoUnreadNotification(){
        noUnreadNotificationLinearLayout.setVisibility(View.VISIBLE);
        nlv.setVisibility(View.GONE);
    }

    public void showNotification(){
        noUnreadNotificationLinearLayout.setVisibility(View.GONE);
        nlv.setVisibility(View.VISIBLE);
    }
}
