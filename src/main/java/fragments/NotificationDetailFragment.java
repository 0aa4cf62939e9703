/*
 * Shows one notification's message and date. The notification travels in the fragment arguments
 * under the key "notification" and is read back in onCreateView. The message text is picked from
 * the saved "my_language_key" preference, falling back to the default message when a translation
 * is missing. The fragment also hides the activity views with ids 703 and 704 when they exist.
 */
package fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import data.Notification;

import utils.Util;

@SuppressWarnings("all")
public class NotificationDetailFragment extends Fragment {
    /**
     * Set by the one-argument constructor, but overwritten from the arguments in onCreateView, so
     * the arguments bundle is what the screen actually shows.
     */
    private Notification notification;

    /** The system uses this constructor when it recreates the fragment; the notification is in the arguments. */
    public NotificationDetailFragment() {
    }

    /**
     * Writes the notification into the arguments as well as the field, so an instance rebuilt
     * through the empty constructor still finds it in onCreateView.
     */
    public NotificationDetailFragment(Notification notification) {
        super();
        this.notification = notification;
        Bundle arguments = new Bundle();
        arguments.putSerializable("notification", notification);
        setArguments(arguments);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_detail_notification, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.notification_all_caps_str));
        Util.showBackgroundAnimation(view);
        // Requires arguments holding a "notification" entry; an instance made with the empty
        // constructor and given no arguments has none to read here.
        notification = (Notification) getArguments().getSerializable("notification");

        String messageText;
        String curLanguage = Util.getPreferences(getContext(), "my_language_key", "en");


        // An empty preference is treated the same as "en" and shows the untranslated message.
        if (curLanguage.equals("en") || curLanguage.isEmpty()){
            messageText = Html.fromHtml(notification.getMessage()).toString();
        }else{
            switch(curLanguage){
                case "es":
                    messageText = Html.fromHtml(notification.getMessageEs()).toString();
                    // A translation that renders to "" or to the literal text "null" counts as
                    // missing; for example, with "es" selected and an empty Spanish text, the
                    // default message is shown instead.
                    if (messageText.isEmpty() || messageText.equals("null")){
                        messageText = Html.fromHtml(notification.getMessage()).toString();
                    }
                    break;
                case "fr":
                    messageText = Html.fromHtml(notification.getMessageFr()).toString();
                    if (messageText.isEmpty() || messageText.equals("null")){
                        messageText = Html.fromHtml(notification.getMessage()).toString();
                    }
                    break;
                case "em":
                    messageText = Html.fromHtml(notification.getMessageEm()).toString();
                    if (messageText.isEmpty() || messageText.equals("null")){
                        messageText = Html.fromHtml(notification.getMessage()).toString();
                    }
                    break;
                case "pt":
                    messageText = Html.fromHtml(notification.getMessagePt()).toString();
                    if (messageText.isEmpty() || messageText.equals("null")){
                        messageText = Html.fromHtml(notification.getMessage()).toString();
                    }
                    break;
                // Any other code, such as "de", shows the default message without looking for a
                // translation.
                default:
                    messageText = Html.fromHtml(notification.getMessage()).toString();
                    break;
            }
        }

        String date = notification.getDate();

        TextView messageTV = view.findViewById(R.id.notification_detail_message);
        messageTV.setText(messageText);
        TextView dateTV = view.findViewById(R.id.notification_detail_date);
        dateTV.setText(date);

        if (isAdded()){
            // The views are looked up in the activity, not in this fragment's layout; only cbv is
            // null-checked, so when it exists the view with id 704 is expected to exist too.
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704); //Title
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }

        return view;
    }


}
