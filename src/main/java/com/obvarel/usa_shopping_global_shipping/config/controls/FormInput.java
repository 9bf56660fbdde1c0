/*
 * Base for form input controls, adding to the button settings whether input is required, a list of
 * validators, a parameter name, and flags for auto-fill and saving input history, both off by
 * default.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.interfaces.Validator;

import java.util.ArrayList;
import java.util.List;

public abstract class FormInput extends SnappiiButton {
    private static final String TAG = FormInput.class.getSimpleName();
    private boolean required;
    /**
     * The list is created with each input and returned directly by getValidators; there is no
     * setter, so callers add validators through the returned list.
     */
    private List<Validator> validators = new ArrayList<>();
    /**
     * Null until setParameterName is called.
     */
    private String parameterName;
    private boolean enableAutoFill = false;
    private boolean isSaveInputHistory = false;

    protected FormInput(SnappiiButton buttonCopy) {
        super(buttonCopy);
    }
    // This constructor is only for use in child classes.
    protected FormInput(){}

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<Validator> getValidators() {
        return validators;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public boolean isEnableAutoFill() {
        return enableAutoFill;
    }

    public void setEnableAutoFill(boolean enableAutoFill) {
        this.enableAutoFill = enableAutoFill;
    }

    public boolean isSaveInputHistory() {
        return isSaveInputHistory;
    }

    public void setSaveInputHistory(boolean saveInputHistory) {
        isSaveInputHistory = saveInputHistory;
    }
}
