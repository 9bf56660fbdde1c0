/*
 * A form value whose text is read as a boolean by comparing it with the owning control's
 * configured yes value, looked up by control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.BooleanInput;

import org.apache.commons.lang3.StringUtils;

public class SBooleanValue extends SValue {
    /**
     * True only when the text is non-blank and equals the control's yes value. With yes value "Y",
     * text "Y" gives true, while "y" or "" gives false. If no control is found for the id, only
     * the literal text "true" counts.
     */
    public boolean asBoolean() {
        boolean result = true;
        BooleanInput control = (BooleanInput) SnappiiApplication.getConfig().getControlById(getControlId());
        String currentTextValue = getTextValue();

        if (control != null) {
            if (!StringUtils.isNotBlank(currentTextValue) || (control.getYesValue() == null || !control.getYesValue().equals(getTextValue()))) {
                result = false;
            }
        } else {
            if(!(StringUtils.isNotBlank(currentTextValue) && currentTextValue.equals("true"))) {
                result=false;
            }
        }

        return result;
    }

    public static SBooleanValue createEmpty() {
        SBooleanValue val = new SBooleanValue();
        val.setEmpty(true);
        return val;
    }

    @Override
    public SBooleanValue clone(String newControlId) {
        // copyTo fills the new object, then it is re-keyed to the given control id.
        SBooleanValue cloned = new SBooleanValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
