/*
 * Recomputes the form fields that a calculate button lists when the button is executed. A formula
 * manager is built over the form's controls and current values. Each listed field is recalculated
 * in the order the button gives, and results come back through a value-recalculated callback.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.content.Context;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.config.controls.CalculateButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.ControlValueFormulasManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;

import java.util.List;

public class CalculateButtonListener implements Executor, ControlValueFormulasManager.OnValueRecalculatedListener {

    private Context context;

    private CalculateButton calculateButton;
    private View parentView;
    private List<SnappiiButton> controls;
    private SFormValue formValue;

    public CalculateButtonListener(Context context, CalculateButton calculateButton, View parentView, List<SnappiiButton> controls, SFormValue formValue) {
        this.context = context;
        this.calculateButton = calculateButton;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    /**
     * Fallback callback used when the parent view is not a FormView. It writes the computed text
     * into the form value and marks it non-empty. getValueByControlId must return a value for
     * every recalculated control id.
     */
    @Override
    public void valueRecalculated(String controlId, String value) {
        if (formValue != null) {
            SValue sValue = formValue.getValueByControlId(controlId);
            sValue.setEmpty(false);
            sValue.setTextValue(value);
        }
    }

    @Override
    public void execute() {
        // A new manager is built on every execute, so it always works from the current controls
        // and form value.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue, true);
        // A FormView parent handles results itself, which assumes it implements the listener
        // interface. Any other parent lets this object write the results.
        if (parentView instanceof FormView) {
            formulasManager.setValueRecalculatedListener((ControlValueFormulasManager.OnValueRecalculatedListener) parentView);
        } else {
            formulasManager.setValueRecalculatedListener(this);
        }

        for (String fieldId : calculateButton.getCalculatedFieldsId()) {
            formulasManager.recalculateControl(fieldId);
        }
    }
}
