/*
 * Fills a list with tab buttons, each row showing the tab's name in the tab's own font and an icon
 * requested through the shared drawable manager.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.DrawableManager;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.util.List;

public class TabListArrayAdapter extends ArrayAdapter<SnappiiButton> {
    private final Context context;
    private List<SnappiiButton> moreTabs;
    private DrawableManager drawableManager;

    public TabListArrayAdapter(Context context, List<SnappiiButton> values) {
        super(context, R.layout.simpletablistrowlayout, values);
        this.context = context;
        this.moreTabs = values;
        drawableManager = SnappiiApplication.getInstance().getDrawableManager();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Row inflating
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.simpletablistrowlayout, parent, false);

            // The background is the same for every row, so it is set only when a row is inflated,
            // not when a row is reused.
            rowView.setBackgroundDrawable(new ColorDrawable(SnappiiApplication.getConfig().getBackgroundColor().toColor()));
        }

        TextView textView = (TextView) rowView.findViewById(R.id.label);
        textView.setTextColor(SnappiiApplication.getConfig().getForegroundColor().toColor());

        SnappiiButton tab = moreTabs.get(position);

        textView.setText(tab.getName());
        textView.setTypeface(StylingUtils.getTypeFaceOneOf(tab.getCustomFontName()));

        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        // The placeholder is set first so that a reused row does not keep the previous tab's icon
        // until the manager supplies the new one.
        imageView.setImageResource(R.drawable.loadthemeicon);
        // Spaces in the image URL are encoded, so "tab icon.png" becomes "tab%20icon.png".
        String tabIcon = tab.getImageUrl().replace(" ", "%20");

        // The icon request goes through the drawable manager, with this row's image view as the
        // target.
        drawableManager.fetchDrawableOnThreadForMoteTab(tabIcon, imageView);

        return rowView;
    }
}
