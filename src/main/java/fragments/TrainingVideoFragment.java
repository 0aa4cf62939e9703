/*
 * Shows a grid of training videos read from the local database as YoutubeData rows, or a no-video
 * message when there are none. onCreateView fetches the list through DbHelper, switches the layout
 * when the list is empty, and then binds it to TrainingVideoGridViewAdapter. It also hides the
 * activity's views with ids 703 and 704 when they are present.
 */
package fragments;

import adapters.TrainingVideoGridViewAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import data.YoutubeData;

import java.util.ArrayList;

import models.DbHelper;

import utils.Util;

public class TrainingVideoFragment extends Fragment {
    private TrainingVideoGridViewAdapter adapter;
    private GridView mTrainingVideoGridView;
    private ArrayList<YoutubeData> files;
    private LinearLayout videoTrainingLinearLayout;
    private LinearLayout noVideoToDisplayLinearLayout;

    public static TrainingVideoFragment newInstance(String param1, String param2) {
        TrainingVideoFragment fragment = new TrainingVideoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_training_video, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.video_training));
        Util.initBottomUI(getActivity(), view);
        Util.showBackgroundAnimation(view);
        videoTrainingLinearLayout=view.findViewById(R.id.video_training_ll);
        noVideoToDisplayLinearLayout=view.findViewById(R.id.no_video_ll);
        mTrainingVideoGridView = view.findViewById(R.id.video_training_gridview);

        DbHelper dbHelper=new DbHelper(getContext());
        // Loaded once per view creation, so coming back to this screen rebuilds the list from the
        // database.
        files=dbHelper.getYoutubeData();
        // With zero rows the grid container is hidden, but the adapter is still attached to the
        // empty list below.
        if(files.size()==0){
            noVideoToDisplayMsg();
        }

        adapter = new TrainingVideoGridViewAdapter(getActivity(), files, R.layout.training_vid_row_grid);
        mTrainingVideoGridView.setAdapter(adapter);


        // The activity lookup returns null when there is no view with that id, and then nothing is
        // hidden.
        if (this.isAdded()) {
            TextView cbv = getActivity().findViewById(703);
            TextView homteTitleTv=getActivity().findViewById(704);
            if (cbv != null) {

                cbv.setVisibility(View.GONE);
                homteTitleTv.setVisibility(View.GONE);

            }
        }

        return view;

    }

    private void noVideoToDisplayMsg(){
        videoTrainingLinearLayout.setVisibility(View.GONE);
        noVideoToDisplayLinearLayout.setVisibility(View.VISIBLE);
    }
}
