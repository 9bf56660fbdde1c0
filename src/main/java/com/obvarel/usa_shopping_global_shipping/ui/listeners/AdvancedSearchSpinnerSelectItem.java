/*
 * Reacts when a search-condition spinner changes. It shows or hides the input views tied to one
 * where item, then stores the chosen condition on that item. The three constructors cover a single
 * text field, a from/to text pair, and a text field with a location picker. Views that were not
 * given stay null and are skipped.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.ui.view.SEditTextView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationInputView;

public class AdvancedSearchSpinnerSelectItem implements AdapterView.OnItemSelectedListener {
    private WhereItem item;
    private SEditTextView singleEditText;
    private SEditTextView toEditText;
    private SLocationInputView mapView;

    public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText) {
        this.item = item;
        this.singleEditText = singleEditText;
    }

    public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText, SEditTextView toEditText) {
        this(item, singleEditText);
        this.toEditText = toEditText;
    }

    public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText, SLocationInputView mapView) {
        this(item, singleEditText);
        this.mapView = mapView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's adapter must hold AdvancedSearchCondition items, or this cast fails.
        AdvancedSearchCondition condition = (AdvancedSearchCondition)parent.getItemAtPosition(position);
        // The default condition means no filter, so every input is hidden. Any other condition
        // shows all supplied inputs, and the next block then corrects the second field.
        if (AdvancedSearchCondition.DEFAULT_VALUE.equals(condition)) {
            if (singleEditText != null)
                singleEditText.setVisibility(View.GONE);
            if (toEditText != null)
                toEditText.setVisibility(View.GONE);
            if (mapView != null)
                mapView.setVisibility(View.GONE);
        } else {
            if (singleEditText != null)
                singleEditText.setVisibility(View.VISIBLE);
            if (toEditText != null)
                toEditText.setVisibility(View.VISIBLE);
            if (mapView != null)
                mapView.setVisibility(View.VISIBLE);
        }
        // Only RANGE needs a second bound, so this check overrides the earlier setting for
        // toEditText. For example, RANGE shows both text fields, while any other non-default
        // condition shows only the first.
        if (AdvancedSearchCondition.RANGE.equals(condition)) {
            if (toEditText != null)
                toEditText.setVisibility(View.VISIBLE);
        } else {
            if (toEditText != null)
                toEditText.setVisibility(View.GONE);
        }
        // The condition is stored even when it is the default, so picking the default again clears
        // an earlier choice on the item.
        item.setCondition(condition);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
