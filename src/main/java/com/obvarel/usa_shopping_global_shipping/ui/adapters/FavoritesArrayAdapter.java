/*
 * Shows saved favourite businesses as rows with a title, an address line and a remove button, all
 * colored from the app Config. A ViewHolder kept in each row's tag means the child views are
 * looked up only when the row is inflated. The remove button stores its row position in its own
 * tag. Tapping it drops that business from the backing list, rewrites the "favorites" preferences
 * as a count plus one JSON string per index, and refreshes the list. setDeletingMode decides
 * whether the remove buttons show on the next bind.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;

import java.util.List;

public class FavoritesArrayAdapter extends ArrayAdapter<Business> {

	private final Context context;
	/**
	 * Same list that is handed to the ArrayAdapter superclass, so removing from it in the click
	 * handler also changes what the adapter shows.
	 */
	private final List<Business> values;
	private static final String TAG = FavoritesArrayAdapter.class.getName();
	private Config config;
	
	public FavoritesArrayAdapter(Context context, List<Business> values) {
		super(context, R.layout.favorite_item, values);
		this.context = context;
		this.values = values;
		// Config is read once here; every color used below comes from it.
		config = SnappiiApplication.getConfig();
	}

	/**
	 * Holds a row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView txtTitle;
		TextView txtAddress;
		ImageView imgRemove;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.favorite_item, parent, false);

			holder = new ViewHolder();

			holder.txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
			// Text colors depend only on config, not on position, so they are set once when the
			// row is created.
			holder.txtTitle.setTextColor(config.getListHeaderColor().toColor());
			
			holder.txtAddress = (TextView) rowView.findViewById(R.id.txtAddress);
			holder.txtAddress.setTextColor(config.getListTextColor().toColor());
			
			holder.imgRemove = (ImageView) rowView.findViewById(R.id.imgRemove);

			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		// The background is set on every bind because a recycled row may have been used for the
		// other parity before.
		if (position % 2 == 0) {
			rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()));			
		}
		else {
			rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
		}

		Business biz = values.get(position);

		holder.txtTitle.setText(biz.getName());
		// The subtitle is the first address when the business has one, otherwise its URL.
		if (biz.getAddresses().size() > 0) {
			String address = biz.getAddresses().get(0).toString();
			holder.txtAddress.setText(address);
		}
		else {
			holder.txtAddress.setText(biz.getUrl());
		}
		// Stores the position on the button so the listener below knows which row was tapped;
		// rebinding a recycled row overwrites it.
		holder.imgRemove.setTag(position);
		
		if (deletingMode) {
			holder.imgRemove.setVisibility(View.VISIBLE);
		}
		else {
			holder.imgRemove.setVisibility(View.GONE);
		}
		
		holder.imgRemove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the position from the tapped view's tag, which the latest bind set.
				int position = Integer.valueOf(v.getTag().toString());
				SharedPreferences settings = PreferencesDelegate.getSharedPreferences("favorites");
		        SharedPreferences.Editor editor = settings.edit();
		        for (int i = 0; i < values.size(); i++) {
		        	editor.remove("biz" + position);
		        }
		        // Removing shifts later businesses down one index, so the keys are rewritten from
		        // 0 in list order; e.g. removing index 1 of 3 writes biz0 and biz1 and sets
		        // bizcount to 2.
		        values.remove(position);
				editor.putInt("bizcount", values.size());
			    for (int i = 0; i < values.size(); i++) {
			    	editor.putString("biz" + i, values.get(i).getJson());			    	
			    }
			    // commit writes synchronously, so the store is updated before the list is
			    // refreshed.
			    editor.commit();
			    notifyDataSetChanged();
			}
		});

		return rowView;
	}
	
	/**
	 * Controls whether remove buttons show; it is read in getView, so a change shows only after
	 * rows are bound again.
	 */
	private boolean deletingMode = false;
	
	public void setDeletingMode(boolean deletingMode) {
		this.deletingMode = deletingMode;
	}
	
	public boolean isDeletingMode() {
		return deletingMode;
	}

}
