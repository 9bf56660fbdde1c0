/*
 * Handles a navigation button press by working out which control to open and pushing a form for
 * it. The referred id goes through getControlIdToOpen, which swaps an advanced control's id for
 * the id of the control that directly holds it in the tab tree. If the control has pages and a
 * parent form exists, the parent's data is saved first and the next form is pushed from the save
 * callback. Otherwise the form is pushed at once.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.NavigationButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;

import java.util.List;

public class SNavigationButtonClick implements Executor {

    private Context context;
    private NavigationButton navigationButton;
    private FormView parentFormView;

    public SNavigationButtonClick(Context context, NavigationButton navigationButton, FormView parentFormView) {
        this.context = context;
        this.navigationButton = navigationButton;
        this.parentFormView = parentFormView;
    }

    @Override
    public void execute() {
        final Config config = SnappiiApplication.getConfig();
        final String referControlId = navigationButton.getReferControlId();
        final String controlId = getControlIdToOpen(referControlId);
        SnappiiButton control = config.getControlById(controlId);
        // hasEvents turns false only when the control has no pages. The press then takes the
        // direct branch even when a parent form exists.
        boolean hasEvents = true;

        if (control == null) {
            Toast.makeText(context, "Control not found", Toast.LENGTH_LONG).show();
            return;
        }

        if (control.getPages().isEmpty()) {
            hasEvents = false;
        }

        if (hasEvents && (parentFormView != null)) {
            // saving form data and after go to next screen
            parentFormView.saveFormData(new Executor() {
                @Override
                public void execute() {
                    parentFormView.formClear();
                    SFormValue value = new SFormValue(getControlIdToOpen(referControlId));
                    SnappiiApplication.getFormManager().pushForm(value,
                            FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK);
                }
            });
        } else {
            SFormValue value = new SFormValue(navigationButton.getControlId());
            navigationButton.setControl(control);

            SnappiiApplication.getFormManager().pushForm(value,
                    FormManager.NavigationAction.NAVIGATION_BUTTON_CLICK);
        }
    }

    /**
     * Depth-first search below parent for a direct child whose id equals controlId. It returns the
     * id of the control holding that child, or null when no branch has it. Example: tab T has
     * child G, and G has child X. A search for X checks T's children, recurses into G, finds X and
     * returns G's id.
     */
    private String findControlParent(SnappiiButton parent, String controlId) {
        List<SnappiiButton> childs = parent.getControls();
        if (childs != null) {
            for (SnappiiButton b : childs) {
                if (b.getControlId().equals(controlId)) {
                    return parent.getControlId();
                } else {
                    String ctrl = findControlParent(b, controlId);
                    if (ctrl != null) {
                        return ctrl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only an advanced control is redirected, to the first containing control found while walking
     * the tabs in order. Any other control keeps its own id, and so does an advanced control found
     * under no tab.
     */
    private String getControlIdToOpen(String controlId) {
        Config config = SnappiiApplication.getConfig();
        SnappiiButton control = config.getControlById(controlId);
        if (control instanceof AdvancedControl) {
            List<SnappiiButton> tabs = config.getTabs();
            String ctrlId;
            for (SnappiiButton b : tabs) {
                ctrlId = findControlParent(b, controlId);
                if (ctrlId != null) {
                    return ctrlId;
                }
            }
        }
        return controlId;
    }
}
