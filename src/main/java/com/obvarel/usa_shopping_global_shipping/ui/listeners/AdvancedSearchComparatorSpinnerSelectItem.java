package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.obvarel.usa_shopping_global_shipping.config.WhereItem;

/**
 * Stores the chosen "AND"/"OR" on the where item; it joins this item to the next one.
 */
public class AdvancedSearchComparatorSpinnerSelectItem implements AdapterView.OnItemSelectedListener {
    private WhereItem item;

    public AdvancedSearchComparatorSpinnerSelectItem(WhereItem item) {
        this.item = item;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        item.setComparator(((CharSequence) parent.getItemAtPosition(position)).toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
