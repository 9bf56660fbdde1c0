package com.obvarel.usa_shopping_global_shipping.ui.view.styled;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

/**
 * Spinner adapter whose rows, closed and dropped down, use the app typeface. The row layout's root
 * must be a TextView, as android.R.layout.simple_spinner_item is.
 */
public class SSpinnerAdapter extends ArrayAdapter<CharSequence> {

    public SSpinnerAdapter(Context context, int resource, CharSequence[] items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(StylingUtils.getAppTypeFace());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(StylingUtils.getAppTypeFace());
        return view;
    }
}
