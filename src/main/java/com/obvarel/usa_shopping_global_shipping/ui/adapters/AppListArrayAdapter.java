/*
 * Supplies rows for a list of Application entries. Each row is inflated from app_list_view_item or
 * recycled, then shaded by row parity and filled with the application's name. When details are on,
 * the row also shows the version and status. Each row first gets a placeholder icon, which the
 * shared DrawableManager then replaces on another thread from the application's icon value. The
 * details flag is read inside getView, so a change reaches a row only when that row is bound
 * again.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.DrawableManager;
import com.obvarel.usa_shopping_global_shipping.config.Application;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;

import java.util.List;

public class AppListArrayAdapter extends ArrayAdapter<Application> {
	private final Context context;
	/**
	 * Shared drawable loader taken from the application singleton at construction; every row's
	 * icon request goes through it.
	 */
	private DrawableManager dm;
	private boolean showDetails = false;
	
	public AppListArrayAdapter(Context context, List<Application> values) {
		super(context, R.layout.app_list_view_item, values);
		this.context = context;
		dm = SnappiiApplication.getInstance().getDrawableManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so only a null convertView costs an inflate.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.app_list_view_item, parent, false);
		}
		
		// Alternates the row shade by parity: positions 0, 2, 4 get the first color and 1, 3, 5
		// the second, so neighbouring rows always differ.
		int backGroundColor = position % 2 == 0 ? 0xFFDEDEDE : 0xFFF0F0F0;
		convertView.setBackgroundColor(backGroundColor);
		
		TextView textViewAppLabel = (TextView) convertView.findViewById(R.id.textViewAppLabel);
		TextView textViewAppVersion = (TextView) convertView.findViewById(R.id.textViewAppVersion);
		TextView textViewAppStatus = (TextView) convertView.findViewById(R.id.textViewAppStatus);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewAppIcon);
		
		Application application = getItem(position);
		textViewAppLabel.setText(application.getName());
		textViewAppLabel.setTextColor(0xFFF48E1B);
		
		if (showDetails) {
			textViewAppVersion.setText(application.getVersion());
			textViewAppVersion.setTextColor(0xFF888888);
			textViewAppStatus.setText(application.getStatus());
			textViewAppStatus.setTextColor(0xFF888888);
		}
		else {
			// With details off, both lines are set to GONE, which takes them out of the layout so
			// the row shows only the label and icon.
			textViewAppVersion.setVisibility(View.GONE);
			textViewAppStatus.setVisibility(View.GONE);
		}

		String icon = application.getIcon();
		// The placeholder goes in before the fetch so a recycled row does not keep the previous
		// application's image while this one loads.
		imageView.setImageResource(R.drawable.binary);
		SnappiiFrame frame = new SnappiiFrame(35.0, 35.0);
		// Hands the icon key, the target view and the frame built above to the loader, which fills
		// the image asynchronously.
		dm.fetchDrawableOnThread(icon, imageView, frame);

		return convertView;
	}
	
	/**
	 * Only stores the flag; rows pick it up the next time getView binds them.
	 */
	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
	}
}
