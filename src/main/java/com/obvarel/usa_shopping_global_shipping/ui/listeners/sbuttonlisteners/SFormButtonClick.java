/*
 * Opens a new form for a button. It builds a fresh form value keyed by the button's control id,
 * copies over the current form's datasource item and control values, and pushes it with the
 * default navigation action.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;

public class SFormButtonClick implements Executor {

    private SFormValue formValue;
    private String controlId;

	private static final String TAG = SFormButtonClick.class.getSimpleName();

    public SFormButtonClick(String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // DEFAULT is fixed here, and no other navigation action is chosen for this button.
        FormManager.NavigationAction navigationAction = FormManager.NavigationAction.DEFAULT;
        SFormValue value = new SFormValue(controlId);

        if (formValue != null) {
            value.setDatasourceItem(formValue.getDatasourceItem());
        }

        /*
            add values of parent controls into pushing value
         */
        value.addControlValue(formValue);

        SnappiiApplication.getFormManager().pushForm(value, navigationAction);
    }

}
