/*
 * A value carrying a single Business, such as one opened from a map marker. clone gives a re-keyed
 * copy that shares the same Business object.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.config.controls.Business;

public class SBusinessValue extends SValue {
    private Business business;

    protected final void copyTo(SBusinessValue other) {
        super.copyTo(other);
        other.business = business;
    }

    @Override
    public SBusinessValue clone(String newControlId) {
        SBusinessValue cloned = new SBusinessValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }
}
