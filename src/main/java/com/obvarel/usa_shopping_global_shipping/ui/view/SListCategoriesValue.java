/*
 * Holds a list of Category objects as a form value; clone builds a new instance, copies the base
 * state and the same list reference through copyTo, then applies the given control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.config.controls.Category;

import java.util.List;

public class SListCategoriesValue extends SValue {
    private List<Category> data;

    protected final void copyTo(SListCategoriesValue obj) {
        super.copyTo(obj);
        obj.data = data;
    }

    @Override
    public SListCategoriesValue clone (String controlId) {
        SListCategoriesValue obj = new SListCategoriesValue();
        copyTo(obj);
        obj.setControlId(controlId);
        return obj;
    }


}
