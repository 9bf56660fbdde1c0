/*
 * Builds list rows whose content is described by ListFieldControl cells. For each row a fresh
 * form_view_cell layout is inflated, and each Label or Image cell becomes a view placed at its
 * frame's position and size inside the row's RelativeLayout. Label text and image URLs are looked
 * up in the row's SListItem by the tag each cell names. Colors and typeface come from the app
 * config and styling utilities, and images are loaded through the shared DrawableManager.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.DrawableManager;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.ListFieldControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.ui.view.EllipsizingTextView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SListItem;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListItemArrayAdapter extends ArrayAdapter<SListItem> {
    private static final String TAG = ListItemArrayAdapter.class.getName();
    private final Context context;
    private final List<SListItem> values;
    private final List<ListFieldControl> cellControls;
    private DrawableManager dm = null;
    private Config config;

    public ListItemArrayAdapter(Context context, List<SListItem> values,
                                List<ListFieldControl> cellControls) {
        super(context, R.layout.form_view_cell, values);
        this.context = context;
        this.values = values;
        this.cellControls = cellControls;
        config = SnappiiApplication.getConfig();
        dm = SnappiiApplication.getInstance().getDrawableManager();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

	@Override
    public int getItemViewType(int position) {
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        try {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on each call and convertView is not reused, so the cell
            // container starts empty before the cells below add their views.
            rowView = inflater.inflate(R.layout.form_view_cell, parent, false);
            if (position % 2 == 0) {
                rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));
            } else {
                rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
            }

            RelativeLayout viewsContainer = (RelativeLayout) rowView.findViewById(R.id.cellContainer);

            Typeface tf = StylingUtils.getAppTypeFace();

            // Cells are added in list order; control types other than Label and Image add nothing.
            for (ListFieldControl ctrl: cellControls) {
                String controlType = ctrl.getControlType();
                SnappiiFrame frame = ctrl.getFrame();
                if ("Label".equals(controlType)) {
                    EllipsizingTextView textView = new EllipsizingTextView(this.context);
                    // The cell's text is a tag looked up in this row's item, so the same cell
                    // layout shows different data on each row.
                    textView.setText(values.get(position).getFieldByTag(ctrl.getText()));
                    textView.setGravity(Gravity.LEFT);
                    // Only a cell whose tag is exactly <Header1> uses the list header color; every
                    // other label uses the list text color.
                    if ("<Header1>".equals(ctrl.getText())) {
                        textView.setTextColor(config.getListHeaderColor().toColor());
                    } else {
                        textView.setTextColor(config.getListTextColor().toColor());
                    }
                    textView.setTypeface(tf);
                    // The font size is a string, scaled by 0.9 and applied in pixels; for example
                    // "20" gives 18 px. A non-numeric size throws and ends the row build in the
                    // catch below.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(ctrl.getFontSize()) * 0.9f);
                    int conv_width = (int) (frame.getWidth());
                    int conv_height = (int) (frame.getHeight());
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(conv_width, conv_height);
                    // Frame coordinates become margins from the container's top-left corner, which
                    // places each cell at a fixed position.
                    param.leftMargin = (int) (frame.getLeft());
                    param.topMargin = (int) (frame.getTop());
                    // The number of lines that fit is the frame height divided by the line height,
                    // rounded down, with a minimum of one. For example, a 50 px frame with 21 px
                    // lines allows 2 lines, and a 15 px frame still allows 1.
                    int maxLinesCount = (int) (ctrl.getFrame().getHeight() / textView.getLineHeight());
                    if (maxLinesCount == 0) {
                        maxLinesCount = 1;
                    }
                    textView.setMaxLines(maxLinesCount);
                    viewsContainer.addView(textView, param);
                } else if ("Image".equals(controlType)) {
                    ImageView imageView = new ImageView(this.context);
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Spaces in the looked-up URL become %20 before fetching. A blank URL leaves
                    // the image empty, but the view still takes up its frame.
                    String url = values.get(position).getFieldByTag(ctrl.getUrl()).replace(" ", "%20");
                    if (StringUtils.isNotBlank(url)){
                        dm.fetchDrawableOnThread(url, imageView);
                    }
                    int conv_width = (int) (frame.getWidth());
                    int conv_height = (int) (frame.getHeight());
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(conv_width, conv_height);
                    param.leftMargin = (int) (frame.getLeft());
                    param.topMargin = (int) (frame.getTop());
                    viewsContainer.addView(imageView, param);
                }

            }
        } catch (Exception ex) {
            // Failures are logged with details, and the method returns whatever row exists so far:
            // possibly partly filled, or null if inflation failed.
            Log.e(TAG, "List Item Adapter: Message = " + ex.getMessage() + "; "
                    + com.obvarel.usa_shopping_global_shipping.utils.Error.getExceptionDetails(ex));
        }

        return rowView;
    }
}
