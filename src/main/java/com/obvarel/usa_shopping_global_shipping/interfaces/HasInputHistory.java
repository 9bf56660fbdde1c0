/*
 * Contract for an input whose history can be switched on or off: read the current value, list
 * history items, add one, remove one by position, and attach a FilteredItemsAdapterBase.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

import com.obvarel.usa_shopping_global_shipping.ui.adapters.FilteredItemsAdapterBase;

import java.util.List;

public interface HasInputHistory {
    boolean isHistoryEnabled();

    void setHistoryEnabled(boolean value);

    String getCurrentValue();

    List<String> getHistoryItems();

    void addHistoryItem(String item);

    void removeHistoryItem(int position);

    void setHistoryAdapter(FilteredItemsAdapterBase adapter);
}
