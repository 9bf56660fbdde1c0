package com.obvarel.usa_shopping_global_shipping.utils;

import android.view.View;

import com.obvarel.usa_shopping_global_shipping.interfaces.HasInputHistory;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.InputHistoryItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the input history of a control in the preferences and hands it to the control's view.
 */
public class InputHistoryManager {

    /**
     * Loads the stored history into an adapter for the view. Removing a row in the drop-down also
     * removes it from the stored history.
     */
    public static void setInputHistory(final String controlId, final HasInputHistory view) {
        List<String> history = new ArrayList<String>(PreferencesDelegate.getInstance().getHistoryForControl(controlId));
        InputHistoryItemAdapter adapter = new InputHistoryItemAdapter(((View) view).getContext(), history);
        adapter.setOnRemoveItemListener(new InputHistoryItemAdapter.onRemoveItemListener() {
            @Override
            public void itemRemoved(InputHistoryItemAdapter adapter, int position) {
                view.removeHistoryItem(position);
                PreferencesDelegate.getInstance().setHistoryForControl(controlId, view.getHistoryItems());
            }
        });
        view.setHistoryAdapter(adapter);
    }

    /**
     * Puts the current value first in the history, unless it is blank or already there, and
     * stores the history. Does nothing while history is off for the view.
     */
    public static void addInputHistory(String controlId, HasInputHistory view) {
        String value = view.getCurrentValue();
        if (!view.isHistoryEnabled() || StringUtils.isBlank(value)) {
            return;
        }
        if (!view.getHistoryItems().contains(value)) {
            view.addHistoryItem(value);
        }
        PreferencesDelegate.getInstance().setHistoryForControl(controlId, view.getHistoryItems());
    }
}
