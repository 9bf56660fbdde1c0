/*
 * A list view for an advanced control that hands the control and the selected item straight to
 * SBaseListView; createView only wraps the constructor.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;

import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;

public class SAdvancedListView extends SBaseListView implements SView {

    public SAdvancedListView(Context context, AdvancedControl advancedControl, DatasourceItem selectedItem) {
        super(context, advancedControl, selectedItem);
    }

    public static SView createView(Context context, AdvancedControl advancedControl, DatasourceItem selectedItem) {
        return new SAdvancedListView(context, advancedControl, selectedItem);
    }
}
