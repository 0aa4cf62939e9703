/*
 * Shows notifications in a list, each row holding the notification's date and a message chosen by
 * the saved "my_language_key" preference. getView creates a row and a ViewHolder only when no
 * recycled view is given, and otherwise reads the holder back from the view's tag, so recycled
 * views must carry that tag. Unseen notifications, whose seen flag is "0", are drawn in white and
 * all others in the hint color. Messages are converted from HTML to plain text and shortened when
 * long.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.smartboxtesting.R;

import data.Notification;

import java.util.ArrayList;

import utils.Util;

/**
 * Adapter for notification list activity.
 */
public class NotificationListAdapter extends BaseAdapter {
    /**
     * Must be an Activity, because getView casts it to get the layout inflater, and any other
     * Context type throws ClassCastException there.
     */
    Context context;
    private int layoutId;
    private ArrayList<Notification> notifications;

    public NotificationListAdapter(Context context, int layoutId, ArrayList<Notification> notifications) {
        this.context = context;
        this.layoutId = layoutId;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot be used to tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
            // well set up the ViewHolder
            holder = new ViewHolder();
            holder.messageTextView = convertView.findViewById(R.id.notification_message_tv);

            holder.dateTextView = convertView.findViewById(R.id.notification_date_tv);
            // store the holder with the view.
            convertView.setTag(holder);
        } else {
            // we've just avoided calling findViewById() on resource everytime
            // just use the viewHolder
            holder = (ViewHolder) convertView.getTag();
        }
        Notification notification = notifications.get(position);
        if (notification != null && holder != null) {

            holder.dateTextView.setText(notification.getDate());
            // getSeen must not return null here, since equals is called on it directly.
            if (notifications.get(position).getSeen().equals("0")) {
                holder.messageTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.dateTextView.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                holder.messageTextView.setTextColor(ContextCompat.getColor(context, R.color.hint_color));
                holder.dateTextView.setTextColor(ContextCompat.getColor(context, R.color.hint_color));
            }

            // based on the preferred language we will show the appropriate message
            String languageInitial = Util.getPreferences(context, "my_language_key", "en");
            String messageText ;
            // An "en" or empty preference shows the default message without checking any
            // translation.
            if (languageInitial.equals("en") || languageInitial.isEmpty()) {
                 messageText = Html.fromHtml(notification.getMessage()).toString();
            } else {
                 messageText = switch (languageInitial) {
                    case "fr": {
                        String temp = Html.fromHtml(notification.getMessageFr()).toString();
                        // A translation that is empty or the literal text "null" falls back to the
                        // default message, and the other language cases below apply the same rule.
                        if(temp.isEmpty() || temp.equals("null")) {
                            temp = Html.fromHtml(notification.getMessage()).toString();
                        }
                        yield temp;
                    }
                    case "em": {
                        String temp = Html.fromHtml(notification.getMessageEm()).toString();
                        if(temp.isEmpty() || temp.equals("null")) {
                            temp =  Html.fromHtml(notification.getMessage()).toString();
                        }
                        yield  temp;
                    }
                    case "pt": {
                        String temp = Html.fromHtml(notification.getMessagePt()).toString();
                        if(temp.isEmpty() || temp.equals("null")) {
                            temp =  Html.fromHtml(notification.getMessage()).toString();
                        }
                        yield  temp;
                    }
                    case "es": {
                        String temp = Html.fromHtml(notification.getMessageEs()).toString();
                        if(temp.isEmpty() || temp.equals("null")) {
                            temp = Html.fromHtml(notification.getMessage()).toString();
                        }
                        yield  temp;
                    }
                     // Any other language code shows the default message.
                     default: yield Html.fromHtml(notification.getMessage()).toString();
                };

            }
            // Texts over 126 characters are cut to their first 120 plus "...", so a 130-character
            // message shows 123 characters, while messages of 121 to 126 characters are shown
            // whole.
            if (messageText.length() > 126) {
                holder.messageTextView.setText(messageText.substring(0, 120) + "...");
            } else {
                holder.messageTextView.setText(messageText);
            }
        }

        return convertView;
    }

    /**
     * Holds the row's two text views so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public TextView dateTextView;
        public TextView messageTextView;
    }
}
