/*
 * Decides whether a form value counts as empty, using a different test for each kind of value. The
 * value comes from setValue and is read by validate(), which returns an IS_EMPTY result or one
 * left at its default status. While the validator is enabled, setValue must be called before
 * validate(), because the stored value is dereferenced without a null check. The public overloads
 * can also be called directly with a value, bypassing the enabled flag.
 */
package com.obvarel.usa_shopping_global_shipping.ui.validation;

import com.obvarel.usa_shopping_global_shipping.interfaces.Validator;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCalendarValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFileValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SListValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.STableInputValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmptyValidator implements Validator {

    /**
     * Set only through setValue, which stores whatever it is given.
     */
    private SValue value;

    /**
     * Starts true; when false, validate() skips every check.
     */
    private boolean isEnabled = true;

    public ValidationResult validate(SValue value) {
        ValidationResult result = new ValidationResult();
        // isBlank treats null, "" and whitespace-only text alike, so "   " is reported as
        // IS_EMPTY.
        if (StringUtils.isBlank(value.getTextValue())) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    public ValidationResult validate(SLocationValue value) {
        ValidationResult result = new ValidationResult();
        // Only the exact point (0, 0) counts as unset; a location such as (0, 12.5) passes.
        if (value
                .getLatitude() == 0 && value.getLongitude() == 0) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    public ValidationResult validate(SFileValue value) {
        ValidationResult result = new ValidationResult();
        if (StringUtils.isBlank(value.getPath())) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    public ValidationResult validate(STableInputValue value) {
        ValidationResult result = new ValidationResult();
        List<SFormValue> rows = value.getRows();
        // A null list and an empty list both count as empty; existing rows are not inspected, so a
        // table with one blank row passes.
        if (rows == null || rows.isEmpty()) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }

        return result;
    }

    public ValidationResult validate(SCalendarValue value) {
        ValidationResult result = new ValidationResult();
        if (value.getCalendar() == null) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    public ValidationResult validate(SListValue value) {
        ValidationResult result = new ValidationResult();
        // Same null-or-empty rule as table rows, applied to the list's data.
        if (value.getData() == null || value.getData().isEmpty()) {
            result.setStatus(ValidationStatus.IS_EMPTY);
        }
        return result;
    }

    /**
     * A disabled validator returns a fresh default result. Otherwise the value's own isEmpty() is
     * checked first, then the specific types are tested before the general SValue branch, so a
     * calendar value is judged only by whether its calendar is null and never by its text.
     */
    @Override
    public ValidationResult validate() {
        //@formatter:off
        return !isEnabled()
                ? new ValidationResult()
                : value.isEmpty()
                        ? new ValidationResult(ValidationStatus.IS_EMPTY)
                        : value instanceof SCalendarValue
                                ? validate(((SCalendarValue) value))
                                : value instanceof SListValue
                                        ? validate((SListValue) value)
                                        : value instanceof  SLocationValue
                                                ? validate((SLocationValue) value)
                                                :  value instanceof STableInputValue
                                                        ? validate(((STableInputValue)value))
                                                        : value instanceof SFileValue
                                                                ? validate(((SFileValue)value))
                                                                : value instanceof SValue
                                                                        ? validate(((SValue) value))
                                                                        : new ValidationResult(ValidationStatus.IS_EMPTY);
        //@formatter:on
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

}
