/*
 * Validator contract: setValue supplies the SValue to check, validate returns a ValidationResult,
 * and setEnabled switches the validator on or off.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

import com.obvarel.usa_shopping_global_shipping.ui.validation.ValidationResult;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;

public interface Validator {
    void setValue(SValue sValue);

    ValidationResult validate();

    void setEnabled(boolean enabledValue);
}
