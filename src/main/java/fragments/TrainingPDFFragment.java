/*
 * Shows a grid of the file names found in the Smartbox/training_pdf folder of external storage, or
 * a no-PDF message when that folder yields nothing. onCreateView binds the layout and creates an
 * empty list that it shares with TrainingPDFGridViewAdapter. Only then does it call getFiles,
 * which fills that same list and notifies the adapter. It also hides two activity-level text
 * views, found by ids 703 and 704, when they are present.
 */
package fragments;

import adapters.TrainingPDFGridViewAdapter;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.smartboxtesting.R;

import java.io.File;
import java.util.ArrayList;

import utils.Util;

public class TrainingPDFFragment extends Fragment {
    private TrainingPDFGridViewAdapter adapter;
    private GridView mTrainingPdfGridView;
    /**
     * Backing list owned by this fragment and handed to the adapter. getFiles changes it in place,
     * so the adapter sees new names after notifyDataSetChanged.
     */
    private ArrayList<String> files;
    private LinearLayout pdfTrainingLinearLayout;
    private LinearLayout noPdfToDisplayLinearLayout;

    public static TrainingPDFFragment newInstance(String param1, String param2) {
        TrainingPDFFragment fragment = new TrainingPDFFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_training_pdf, container, false);
        Util.setFragmentTitle(getContext(), getString(R.string.pdf_training));
        Util.initBottomUI(getActivity(), view);
        Util.showBackgroundAnimation(view);
        pdfTrainingLinearLayout=view.findViewById(R.id.pdf_training_ll);
        noPdfToDisplayLinearLayout=view.findViewById(R.id.no_pdf_ll);
        mTrainingPdfGridView = view.findViewById(R.id.pdf_training_gridview);
        files = new ArrayList<>();
        adapter = new TrainingPDFGridViewAdapter(getActivity(), files, R.layout.training_pdf_row_grid);
        mTrainingPdfGridView.setAdapter(adapter);
        // Must run after the adapter and both layouts are assigned, because getFiles and
        // noPdfToDisplayMsg use all of them.
        getFiles();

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

    public void getFiles() {
        // Only bare names are kept, not full paths, and entries are not filtered by extension, so
        // a subfolder's name is listed too.
        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "training_pdf");
        File[] files1 = f.listFiles();
        // listFiles() returns null when the directory is missing or unreadable
        if(files1==null)
            files1 = new File[0];
        // A missing or empty folder swaps the grid container for the message, and the loop below
        // then adds nothing.
        if(files1.length<1)
            noPdfToDisplayMsg();
        // Appends without clearing, so calling this twice on the same list repeats every name.
        for (int i = 0; i < files1.length; i++) {
            files.add(files1[i].getName());
        }
        adapter.notifyDataSetChanged();
    }

    private void noPdfToDisplayMsg(){
        pdfTrainingLinearLayout.setVisibility(View.GONE);
        noPdfToDisplayLinearLayout.setVisibility(View.VISIBLE);

    }

}
