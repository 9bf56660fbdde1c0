/*
 * Binds sort options to rows, each with a checkbox that includes or excludes the field and a
 * toggle for ascending or descending order. Both controls write straight back into the shared
 * option list, at the position stored in their tag. Drag-and-drop reorders that same list, and
 * getSortOptionList returns it to the caller. Rows are inflated fresh on every call instead of
 * reusing convertView.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.SortOption;
import com.obvarel.usa_shopping_global_shipping.ui.view.draganddrop.DropListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.draganddrop.RemoveListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.util.ArrayList;

public class SortItemArrayAdapter extends ArrayAdapter<SortOption> implements DropListener, RemoveListener {
	private static final String TAG = SortItemArrayAdapter.class.getName();

	private Context context = null;
	private ArrayList<SortOption> sortOptionList = null;
	private DataSource dataSource = null;
	private Config config = null;

	public SortItemArrayAdapter(Context context, DataSource ds, ArrayList<SortOption> sortOptionList) {
		super(context, R.layout.simplesortrowlayout, sortOptionList);
		this.context = context;
		this.dataSource = ds;
		this.config = SnappiiApplication.getConfig();
		this.sortOptionList = sortOptionList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;

		try {
			Typeface appTypeFace = StylingUtils.getAppTypeFace();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.simplesortrowlayout, parent, false);

			SortOption sortOption = sortOptionList.get(position);

			final CheckBox fieldCheckBox = (CheckBox) rowView.findViewById(R.id.cbTabName);
			fieldCheckBox.setTypeface(appTypeFace);
			fieldCheckBox.setTag(position);
			fieldCheckBox.setText(dataSource.getFieldById(sortOption.getFieldId()).getName());
			// The text size is the configured base size scaled by the vertical scale factor,
			// applied in raw pixels.
			fieldCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleY()));
			fieldCheckBox.setTextColor(config.getForegroundColor().toColor());
			fieldCheckBox.setChecked(sortOption.isChecked());
			// Unchecked options are drawn at 70% opacity so they look inactive.
			fieldCheckBox.setAlpha(fieldCheckBox.isChecked() ? 1.0f : 0.7f);

			final ToggleButton sortTypeBtn = (ToggleButton) rowView.findViewById(R.id.tbSortType);
			sortTypeBtn.setTypeface(appTypeFace);
			sortTypeBtn.setTag(position);
			sortTypeBtn.setTextOn("ASC");
			sortTypeBtn.setTextOff("DESC");
			// Only the exact string "ASC" shows as on; any other sort type is shown as DESC.
			sortTypeBtn.setChecked(sortOption.getSortType().equals("ASC"));
			sortTypeBtn.setAlpha(fieldCheckBox.isChecked() ? 1.0f : 0.7f);

			// The listeners are attached after the initial checked states are set, so binding the
			// row does not fire them and rewrite the option.
			sortTypeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					int pos = Integer.parseInt(buttonView.getTag().toString());
					// Choosing a direction also checks the field. This fires the checkbox listener
					// below, which marks the option checked and restores full opacity.
					fieldCheckBox.setChecked(true);
					sortOptionList.get(pos).setSortType(isChecked ? "ASC" : "DESC");
				}
			});

			fieldCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					int pos = Integer.parseInt(buttonView.getTag().toString());
					sortOptionList.get(pos).setChecked(isChecked);
					fieldCheckBox.setAlpha(isChecked ? 1.0f : 0.7f);
					sortTypeBtn.setAlpha(isChecked ? 1.0f : 0.7f);
				}
			});
		} catch (Exception exc) {
			Log.e(TAG, "On SortItemArrayAdapter(GetView):", exc);
		}

		return rowView;
	}

	public ArrayList<SortOption> getSortOptionList() {
		return sortOptionList;
	}

	@Override
	public void onDrop(int from, int to) {
		// Moves one entry: with [A, B, C, D], moving from 0 to 2 first removes A to give [B, C,
		// D], then inserts it at index 2, giving [B, C, A, D].
		SortOption temp = sortOptionList.get(from);
		sortOptionList.remove(from);
		sortOptionList.add(to, temp);
	}
}
