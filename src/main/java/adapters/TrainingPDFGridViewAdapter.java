/*
 * Lists training PDF names in a grid and opens one on tap. ArrayAdapter fills each row's text from
 * its name. getView then attaches a listener that resolves the name under Smartbox/training_pdf in
 * external storage, turns it into a content Uri through FileProvider, and starts a viewer for it.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * The training PDFs by file name (in Smartbox/training_pdf). layoutId is a layout whose root is a
 * TextView. A tap opens the file in a PDF viewer.
 */
public class TrainingPDFGridViewAdapter extends ArrayAdapter<String> {

    public TrainingPDFGridViewAdapter(Context context, ArrayList<String> fileNames, int layoutId) {
        super(context, layoutId, fileNames);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the listener of the position it showed before, so the
        // listener is replaced on every call.
        View row = super.getView(position, convertView, parent);
        final String fileName = getItem(position);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File pdf = new File(Environment.getExternalStorageDirectory() + File.separator + "Smartbox" + File.separator + "training_pdf" + File.separator + fileName);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.example.smartboxtesting.fileprovider", pdf), "application/pdf");
                // The grant lets the receiving viewer read the content Uri it is handed.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(intent);
            }
        });
        return row;
    }
}
