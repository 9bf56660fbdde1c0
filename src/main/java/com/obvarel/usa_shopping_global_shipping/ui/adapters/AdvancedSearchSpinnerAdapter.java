package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

/**
 * Condition spinner of the advanced search. Each row shows a readable label instead of the enum
 * name. The row layout's root must be a TextView, as android.R.layout.simple_spinner_item is.
 */
public class AdvancedSearchSpinnerAdapter extends ArrayAdapter<AdvancedSearchCondition> {

	public AdvancedSearchSpinnerAdapter(Context context, int resource, AdvancedSearchCondition[] conditions) {
		super(context, resource, conditions);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setLabel((TextView) super.getView(position, convertView, parent), getItem(position));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setLabel((TextView) super.getDropDownView(position, convertView, parent), getItem(position));
	}

	private TextView setLabel(TextView view, AdvancedSearchCondition condition) {
		view.setTypeface(StylingUtils.getAppTypeFace());
		view.setText(getLabel(condition));
		return view;
	}

	/**
	 * DEFAULT_VALUE means no condition on the field. The distance conditions compare with the
	 * distance entered beside them, in the app's distance unit.
	 */
	private static String getLabel(AdvancedSearchCondition condition) {
		switch (condition) {
			case EQUALS:
				return "Equals";
			case NOT_EQUALS:
				return "Not equals";
			case CONTAINS:
				return "Contains";
			case DOES_NOT_CONTAIN:
				return "Does not contain";
			case GREATER:
				return "Greater than";
			case LESS:
				return "Less than";
			case GREATER_OR_EQUAL:
				return "Greater or equal";
			case LESS_OR_EQUAL:
				return "Less or equal";
			case RANGE:
				return "Range";
			case WITHIN_X_MILES:
				return "Within distance";
			case BEYOND_X_MILES:
				return "Beyond distance";
			default:
				return "Any";
		}
	}
}
