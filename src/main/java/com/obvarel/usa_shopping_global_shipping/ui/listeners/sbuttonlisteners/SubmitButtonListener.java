/*
 * Submits the form that holds a submit button, and does nothing when the parent view is not a
 * FormView. In general mode the form is submitted as configured. Otherwise, for a form whose
 * control is a UniversalFormControl, its actions are swapped for one data-source action carrying
 * the button's custom command. The form is then submitted and the old action list put back.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SubmitButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormView;

import java.util.ArrayList;
import java.util.List;

public class SubmitButtonListener implements Executor {

    private Context context;
    private SubmitButton control;
    private View parentView;

    public SubmitButtonListener(Context context, SubmitButton control, View parentView) {
        this.context = context;
        this.control = control;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        if (parentView instanceof FormView) {
            FormView formView = (FormView) parentView;

            // General mode ignores the custom command and the data source entirely.
            if (control.isGeneralMode()) {
                formView.formSubmit();
            } else if (formView.getControl() instanceof UniversalFormControl) {
                // A form whose control is of another type gets no submission in non-general mode.
                UniversalFormControl searchFormControl = (UniversalFormControl) formView.getControl();

                // Stays -1 unless the form's parent control is an advanced control, in which case
                // that control's data source id is used.
                int datasourceId = -1;
                String controlId = formView.getParentControlId();
                SnappiiButton parentControl = SnappiiApplication.getConfig().getControlById(controlId);
                if (parentControl instanceof AdvancedControl) {
                    datasourceId = ((AdvancedControl)parentControl).getDataSourceId();
                }

                List<FormAction> tempActions = searchFormControl.getActions();

                /* submit with a single data-source action running the custom command, then restore the original actions */
                List<FormAction> actions = new ArrayList<>();
                FormAction action = new FormAction(FormAction.ACTION_TYPE_DATA_SOURCE);
                action.setCommand(control.getCustomCommand());
                action.setDataSourceId(datasourceId);
                actions.add(action);

                // The replacement must be in place before formSubmit runs, since the submission is
                // what carries out the form's actions.
                searchFormControl.setActions(actions);
                // The button's own showMessages decides the result message. It is not put back,
                // because the form reads it only when the submission ends, after this returns.
                searchFormControl.setShowMessages(control.isShowMessages());
                formView.formSubmit();
                searchFormControl.setActions(tempActions);
            }
        }
    }


}
