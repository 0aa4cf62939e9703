/*
 * Training menu with video and PDF buttons. Each click passes the clicked view's id to the host
 * activity, which must implement HomeFragment.OnHomeButtonClickedListener; onAttach binds it
 * before any view exists.
 */
package fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import utils.Util;

@SuppressWarnings("all")
public class TrainingFragment extends Fragment implements View.OnClickListener {
    private HomeFragment.OnHomeButtonClickedListener mCallback;

    @NonNull
    public static TrainingFragment newInstance() {
        return new TrainingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_training, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.training));
        Util.initBottomUI(getActivity(), v);
        Util.showBackgroundAnimation(v);

        v.findViewById(R.id.video_training_ib).setOnClickListener(this);
        v.findViewById(R.id.pdf_training_ib).setOnClickListener(this);

        if (isAdded()){
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704); //Title
            if (cbv != null) {
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        // mCallback is set in onAttach, which runs before onCreateView, so it is already bound
        // when the buttons can be clicked.
        mCallback.onHomeButtonClicked(view.getId());
    }

    @Override
    public void onAttach(Context context) {
        // The cast sits outside the try, so a context that is not an Activity throws a plain
        // ClassCastException here; only an Activity that lacks the listener gets the descriptive
        // message.
        final Activity activity = (Activity) context;
        super.onAttach(context);
        try {
            mCallback = (HomeFragment.OnHomeButtonClickedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHomeButtonClickedListener");
        }
    }
}
