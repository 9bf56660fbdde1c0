/*
 * Holds the SListItem rows of a list together with the index of its top visible row; clone shares
 * the row list reference and copies the index under the new control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import java.util.List;

public class SListItemValue extends SValue {
    private List<SListItem> values;
    private int currentTopItem;

    protected final void copyTo(SListItemValue obj) {
        super.copyTo(obj);
        obj.values = values;
        obj.setCurrentTopItem(currentTopItem);
    }

    public void setCurrentTopItem(int currentTopItem) {
        this.currentTopItem = currentTopItem;
    }

    @Override
    public SListItemValue clone (String controlId) {
        SListItemValue obj = new SListItemValue();
        copyTo(obj);
        obj.setControlId(controlId);
        return obj;
    }
}
