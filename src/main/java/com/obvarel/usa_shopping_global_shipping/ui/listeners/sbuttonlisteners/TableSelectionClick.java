/*
 * Opens a form for a table-selection control and expects a result back. When the control reads
 * from a table input instead of data mapping, the rows picked in that table are copied into a
 * selection value that travels with the new form. In data-mapping mode the form is pushed without
 * it.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.STableInputValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.STableSelectionValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;

import java.util.List;

public class TableSelectionClick implements Executor {

    private SViewListener viewListener;
    private SView currentView;
    private SFormValue formValue;
    private String controlId;

	private static final String TAG = TableSelectionClick.class.getSimpleName();

    public TableSelectionClick(String controlId, SView currentView, SViewListener viewListener,
            SFormValue formValue) {
        this.controlId = controlId;
        this.currentView = currentView;
        this.viewListener = viewListener;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        SFormValue value = new SFormValue(controlId);

        // With no current form value, nothing is pushed.
        if (formValue != null) {
            value.setDatasourceItem(formValue.getDatasourceItem());
            try {
            	SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
	            if (TableSelectionControl.isTableSelectionControl(control)) {
	            	TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionControl(control);
	            	// In DATA_MAPPING mode the table input is not read and no selection value is
	            	// added.
	            	if (tableSelectionControl.getInputMode() != TableSelectionControl.InputMode.DATA_MAPPING) {
	            		STableInputValue tableValue =
	            				(STableInputValue)formValue.getValueByControlId(tableSelectionControl.getTableInputId());
	            		// This list runs parallel to rows: a non-null entry at index i marks row i
	            		// as selected and is passed along with it. For entries [null, 7, null],
	            		// only row 1 is added, together with 7.
	            		List<Integer> checkedItemIndexes = tableValue.getTableSelectionHashCodes();
	            		List<SFormValue> rowsValues = tableValue.getRows();

                        STableSelectionValue tableSelectionValue =
                                new STableSelectionValue(tableSelectionControl.getControlId());

                        for (int i = 0; i < checkedItemIndexes.size(); i++) {
                            if (checkedItemIndexes.get(i) != null) {
                                tableSelectionValue.add(rowsValues.get(i), checkedItemIndexes.get(i));
                            }
                        }
                        value.addControlValue(tableSelectionValue);
	            	}

                    // A form is pushed only when the configured control is a table-selection
                    // control.
                    SnappiiApplication.getFormManager().pushFormForResult(value,
                            FormManager.NavigationAction.ENTER_TABLE_SELECTION);
	            }
            } catch (Exception e) {
            	Log.e(TAG, e.toString());
            }
        }
    }

}
