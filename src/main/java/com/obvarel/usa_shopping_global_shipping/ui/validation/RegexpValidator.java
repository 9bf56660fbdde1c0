/*
 * Checks that every comma-separated entry in a text value fully matches a regular expression,
 * reporting NOT_VALID_EMAIL if any entry fails. The pattern is fixed by the constructor; the value
 * comes from setValue. validate() returns a default result when the validator is disabled or no
 * value has been stored.
 */
package com.obvarel.usa_shopping_global_shipping.ui.validation;

import com.obvarel.usa_shopping_global_shipping.interfaces.Validator;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RegexpValidator implements Validator {

    private SValue value;

    private boolean isEnabled = true;

    private Pattern pattern;

    public RegexpValidator(Pattern pattern) {
        this.pattern = pattern;
    }

    public ValidationResult validate(Pattern pattern, SValue value) {
        ValidationResult result = new ValidationResult();
        if (!value.isEmpty() && StringUtils.isNotBlank(value.getTextValue())) {
            String[] emails = value.getTextValue().split(",");

            for (String email : emails) {
                // matches() needs the whole trimmed entry to fit the pattern; one failing entry is
                // enough, and the status never returns to the default.
                if (!pattern.matcher(email.trim()).matches()){
                    result.setStatus(ValidationStatus.NOT_VALID_EMAIL);
                }
            }

        }

        return result;
    }

    @Override
    public ValidationResult validate() {
        //@formatter:off
        return !isEnabled()
                ? new ValidationResult()
                : value != null
                        ? validate(pattern, value)
                        : new ValidationResult();
        //@formatter:on
    }

    @Override
    public void setValue(SValue value) {
        // The instanceof test is false for null, so passing null keeps the previously stored
        // value.
        if (value instanceof SValue) {
            this.value = value;
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

}
