package com.obvarel.usa_shopping_global_shipping.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Recalculates the listed calculated fields when clicked. The id list starts empty and is filled
 * in place.
 */
public class CalculateButton extends SnappiiButton {

    private List<String> calculatedFieldsId = new ArrayList<String>();

    public CalculateButton(SnappiiButton button) {
        super(button);
    }

    public List<String> getCalculatedFieldsId() {
        return calculatedFieldsId;
    }
}
