/*
 * Shows Category items as list rows from the view_cell layout, each with the category's name and
 * icon, and reuses convertView when one is given. Every bind resets the alternating background
 * from the config's list colors, the app typeface, and the label text in the list header color,
 * then requests the icon through the shared drawable manager, so a recycled row shows only the
 * current category.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.Category;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.util.List;

public class NearbyCategoryArrayAdapter  extends ArrayAdapter<Category> {
    private final Context context;
    private final List<Category> values;
    private Config config;

    public NearbyCategoryArrayAdapter(Context context, List<Category> values) {
        super(context, R.layout.view_cell, values);
        this.context = context;
        this.values = values;
        config = SnappiiApplication.getConfig();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.view_cell, parent, false);
        }

        // Even positions use the list background color and odd ones the alternate color. It is set
        // every time because a recycled row may come from the other parity.
        if (position % 2 == 0) {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));
        } else {
            rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
        }

        Typeface tf = StylingUtils.getAppTypeFace();

        TextView textView = (TextView) rowView.findViewById(R.id.label);
        textView.setTypeface(tf);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.cellImage);
        textView.setText(values.get(position).getName());
        textView.setTextColor(config.getListHeaderColor().toColor());

        String icon = values.get(position).getIcon();
        // The icon reference and the target view go to the drawable manager, which sets the image
        // on that view.
        SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(icon, imageView);

        return rowView;
    }
}
