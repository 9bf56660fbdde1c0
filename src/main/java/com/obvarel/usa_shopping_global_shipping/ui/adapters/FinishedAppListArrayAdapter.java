/*
 * Renders each Application in a list as a row from the finished_app_list_item layout, showing its
 * name and loading its icon through the application's drawable manager. A passed convertView is
 * reused. Every bind resets the background, the hidden version and status fields, and the label
 * text and color, so a recycled row keeps nothing from an earlier item.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Application;

import java.util.List;

public class FinishedAppListArrayAdapter extends ArrayAdapter<Application> {
    private static final String TAG = FinishedAppListArrayAdapter.class.getName();
	private final Context context;

	public FinishedAppListArrayAdapter(Context context, List<Application> values) {
		super(context, R.layout.finished_app_list_item, values);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
        try {
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	rowView = inflater.inflate(R.layout.finished_app_list_item, parent, false);
            } else {
            	rowView = convertView;
            }

            // Even and odd positions get two different fixed background colors, giving striped
            // rows. The color is set on every call because a recycled row may carry the other one.
            if (position % 2 == 0) {
            	rowView.setBackgroundColor(0xFFDEDEDE);
            } else {
            	rowView.setBackgroundColor(0xFFF0F0F0);
            }

            TextView textViewAppLabel = (TextView) rowView.findViewById(R.id.textViewAppLabel);
            TextView textViewAppVersion = (TextView) rowView.findViewById(R.id.textViewAppVersion);
            TextView textViewAppStatus = (TextView) rowView.findViewById(R.id.textViewAppStatus);
            // The shared layout has version and status views, but this list hides both and shows
            // only the name and icon.
            textViewAppVersion.setVisibility(View.GONE);
            textViewAppStatus.setVisibility(View.GONE);

            ImageView imageViewAppIcon = (ImageView) rowView.findViewById(R.id.imageViewAppIcon);
            Application item = getItem(position);
            textViewAppLabel.setText(item.getName());
            textViewAppLabel.setTextColor(0xFFF48E1B);

            String icon = item.getIcon();
            // Hands the icon reference and the target view to the drawable manager, which sets the
            // image on that view.
            SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(icon, imageViewAppIcon);
        } catch (Exception exc) {
            // Any failure while binding is logged, and the method then returns null instead of a
            // row.
            Log.e(TAG, "On app list item render", exc);
            rowView = null;
        }

		return rowView;
	}
}
