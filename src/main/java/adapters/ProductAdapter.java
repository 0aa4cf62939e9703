/*
 * Shows products as list rows with the distributor SKU, the FCC id and, where available, a picture
 * from the app's external files. getView inflates a new row on every call. The picture is loaded
 * only when the three-argument constructor supplied a file list that names "<code>.jpg". With the
 * two-argument constructor fileList stays null and no picture is shown.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.smartboxtesting.R;
import com.squareup.picasso.Picasso;

import data.Products;

import java.io.File;
import java.util.ArrayList;

/**
 * Class for adapting products in listviews.
 */
public class ProductAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Products> list;
    private LayoutInflater inflater;
    /**
     * Image file names expected in the sb_images folder, or null when the shorter constructor is
     * used.
     */
    private ArrayList<String> fileList;

    public ProductAdapter(Context applicationContext, ArrayList<Products> list) {
        inflater = ((LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.context = applicationContext;
        this.list = list;
    }

    public ProductAdapter(Context applicationContext, ArrayList<Products> list, ArrayList<String> fileList) {
        inflater = ((LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.context = applicationContext;
        this.list = list;
        this.fileList = fileList;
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = inflater.inflate(R.layout.product_item, null);
        ImageView productImage = view.findViewById(R.id.product_image_on_list_img);
        TextView dSku = view.findViewById(R.id.product_item_dist_sku);
        TextView fcc = view.findViewById(R.id.product_item_fcc);

        Products p = list.get(position);
        dSku.setText("DIST. SKU: " + p.getDistSku());

        // getFcc must not return null. An empty FCC hides the view with INVISIBLE, so its space in
        // the row is kept.
        if (!p.getFcc().isEmpty())
            fcc.setText("FCC: " + p.getFcc());
        else {
            fcc.setVisibility(View.INVISIBLE);
        }

        // display image on list
        if (fileList != null && fileList.contains(p.getCode() + ".jpg")) {
            // The path is the app's external files folder, then sb_images, then the product code
            // with ".jpg", e.g. "ABC1" gives sb_images/ABC1.jpg.
            File f = new File(context.getExternalFilesDir(null) + File.separator + "sb_images" +
                    File.separator + p.getCode() + ".jpg");
            // Picasso loads the file off the main thread and scales it to fit inside the image
            // view.
            Picasso.get().load(f).fit().centerInside().into(productImage);
        }

        return view;
    }
}
