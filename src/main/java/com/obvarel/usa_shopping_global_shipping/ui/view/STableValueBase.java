/*
 * Base for row-based form values: subclasses supply getRows, and the value is empty when that list
 * is null or has no rows.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import java.io.Serializable;
import java.util.List;

public abstract class STableValueBase extends SValue implements Serializable {
    public STableValueBase(String controlId) {
        super(controlId);
    }

    @Override
    public boolean isEmpty() {
        return getRows() == null || getRows().isEmpty();
    }

    public abstract List<SFormValue> getRows();
}
