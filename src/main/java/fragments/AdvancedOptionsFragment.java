/*
 * Shows the advanced options screen with scan-codes and unlocking buttons, and forwards each press
 * to the host activity's OnHomeButtonClickedListener as the clicked view's id. onAttach stores
 * that listener before the view exists, so onClick can call it without a null check, and a host
 * without the interface fails at attach. As on the other screens, two activity views looked up by
 * id are hidden when present.
 */
package fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import utils.FT311UARTInterface;
import utils.Util;

public class AdvancedOptionsFragment extends Fragment implements View.OnClickListener {

    private HomeFragment.OnHomeButtonClickedListener mCallback;

    public AdvancedOptionsFragment() {
    }

    public AdvancedOptionsFragment(FT311UARTInterface uartInterface) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_options, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.advanced_options));
        Util.initBottomUI(getActivity(), view);
        Util.showBackgroundAnimation(view);
        view.findViewById(R.id.scan_codes_btn).setOnClickListener(this);
        view.findViewById(R.id.unclokcing_btn).setOnClickListener(this);

        if (isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv = getActivity().findViewById(704);
            if (cbv != null){
                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);
            }

        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // The host decides the action from the id alone; this fragment does no navigation of its
        // own.
        mCallback.onHomeButtonClicked(view.getId());
    }

    @Override
    public void onAttach(Context context) {
        // The cast to Activity comes before super.onAttach, so a context that is not an Activity
        // throws ClassCastException here, outside the try.
        Activity activity = (Activity) context;
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (HomeFragment.OnHomeButtonClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHomeButtonClickedListener");
        }
    }
}
