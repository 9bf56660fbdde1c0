/*
 * Submits a form without showing it, by building its value from auto-fill data, running the
 * default-value and value formulas, and sending once every formula field has a value. Formula
 * results come back through the listener callbacks, which store each value and strike the field
 * from the pending map. Data-source calculated fields first get a throwaway view, whose change
 * callback finishes them. When nothing is pending, the record is compiled, saved to the outgoing
 * store and sent, after an optional format choice, or a notice is shown when offline. The result
 * is reported by toast or error dialog and passed to the invalidate listener.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.config.controls.CalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.DSCalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TextInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUtils;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskRecord;
import com.obvarel.usa_shopping_global_shipping.interfaces.InvalidateListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.ui.activities.ActionResult;
import com.obvarel.usa_shopping_global_shipping.ui.activities.AsyncFormSubmit;
import com.obvarel.usa_shopping_global_shipping.ui.activities.AutoFiller;
import com.obvarel.usa_shopping_global_shipping.ui.activities.FormLevelAutoFiller;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.VisibleReportListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.ControlValueFormulasManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.DSCalculatedFieldView;
import com.obvarel.usa_shopping_global_shipping.ui.view.DefaultValueFormulasManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;
import com.obvarel.usa_shopping_global_shipping.utils.SubmitUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * This object serves as every formula listener, so all recalculation results land in
 * valueRecalculated.
 */
public class InvisibleSubmitListener implements Executor, ControlValueFormulasManager.OnDefaultValueRecalculatedListener, ControlValueFormulasManager.OnEnableRecalculatedListener, ControlValueFormulasManager.OnShowRecalculatedListener, ControlValueFormulasManager.OnValueRecalculatedListener {
	
	private UniversalFormControl control;
	
	private Context context;
	
	private DatasourceItem datasourceItem;
	
	private SFormValue formValue;
	
	private DefaultValueFormulasManager defaultValueFormulasManager;
	
	private ControlValueFormulasManager formulasManager;
	
	private List<SnappiiButton> controls;
	
	private InvalidateListener invalidateListener;
	
	/**
	 * Pending calculated fields keyed by control id; it is refilled on each execute and shrinks as
	 * values arrive.
	 */
	private Map<String, CalculatedField> calculatedControls = new ConcurrentHashMap<String, CalculatedField>();

	/**
	 * Set once every formula has run and cleared when submission starts, so a form submits once,
	 * after all its values are in.
	 */
	private boolean recalculated;

	public InvisibleSubmitListener(Context context, UniversalFormControl control, DatasourceItem datasourceItem) {
		this.control = control;
		this.context = context;
		this.datasourceItem = datasourceItem;
	}

	@Override
	public void execute() {
		// Order matters: both formula managers are null until prepareFormValue creates them, and
		// default values are computed before the value formulas.
		prepareFormValue();
		defaultValueFormulasManager.recalculateAll();
		formulasManager.recalculateAll();
		// The flag is raised only after both passes, so fields finishing inside recalculateAll
		// cannot submit early. The next call submits if everything has already finished; otherwise
		// the last stub callback does.
		recalculated = true;
		submitWhenComplete();
	}

	private void submitWhenComplete() {
		// Clearing the flag first makes any later stub callback or repeat call do nothing until
		// execute runs again.
		if (recalculated && calculatedControls.isEmpty()) {
			recalculated = false;
			beginSubmission();
		}
	}

	private void prepareFormValue() {
		// A fresh form value per execute, so values from an earlier run are not carried over.
		formValue = new SFormValue(control.getControlId());
		FormAction dsAction = control.getDataSourceAction(); 
		if (dsAction != null){
			formValue.setDatasourceItem(datasourceItem);
			// UPDATE sets mode 2 and ADD mode 1. Other submission types keep the default mode.
			switch(dsAction.getSubmissionType()) {
			case UPDATE:
				formValue.setMode(2);
				break;
			case ADD:
				formValue.setMode(1);
				break;
			default:
				break;
			}
		}
	    
	    // Flattens every page into one list, which the auto-fill loop, the pending map and both
	    // formula managers all use.
	    controls = new ArrayList<SnappiiButton>();
	    for (List<SnappiiButton> page : control.getPages()) {
	    	controls.addAll(page);
	    }
	    
	    // Form-level auto-fill goes in first; the data-source auto-fill below only fills controls
	    // still without a value, so these take precedence.
	    List<SValue> formAutoFill = new FormLevelAutoFiller().getAutoFillValues(control);
	    formValue.addControlValues(formAutoFill);
	    
	    DatasourceItem autoFillItem = new AutoFiller(FormView.Type.DEFAULT).getAutoFillItem(control, formValue);
	    // Example: with controls A and B where A was filled above, only B is looked up in the
	    // item, and only a non-null result is stored, tagged with B's id.
	    if (autoFillItem != null) {
			for (SnappiiButton c : controls) {
				if (formValue.getValueByControlId(c.getControlId()) == null) {
					SValue value = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, c);
					if (value != null) {
						value.setControlId(c.getControlId());
						formValue.addControlValue(value);
					}
				}
			}
	    }
	    
	    // Holds the calculated fields with a formula that still wait for a value. Submission starts
	    // once every formula has run and this map is empty.
	    calculatedControls.clear();
	    // Only CalculatedField controls with a non-blank formula are waited for; the rest never
	    // block submission.
	    for (SnappiiButton c : controls) {
	    	if (c instanceof CalculatedField && StringUtils.isNotBlank(((CalculatedField) c).getFormula())) {
	    		calculatedControls.put(c.getControlId(), (CalculatedField)c);
	    	}
	    }

	    // Default-value formulas get only the controls returned by getControlsWithoutValues for
	    // the form-level auto-fill list, while the value formulas cover all controls.
	    List<SnappiiButton> controlsWODefaultValues = DefaultValueFormulasManager.getControlsWithoutValues(controls, formAutoFill);
	    defaultValueFormulasManager = new DefaultValueFormulasManager(controlsWODefaultValues, formValue);
	    defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
	    
	    formulasManager = new ControlValueFormulasManager(controls, formValue);
	    formulasManager.setListeners(this, this, this, this);
	}

	/**
	 * Enable changes are ignored; only values go into the submission.
	 */
	@Override
	public void enableRecalculated(String controlId, boolean enable) {
	}

	@Override
	public void defaultValueRecalculated(String controlId, String value) {
		// Default values are handled exactly like computed ones, so they are stored and can clear
		// a pending field.
		valueRecalculated(controlId, value);
	}

	@Override
	public void valueRecalculated(String controlId, String value) {
		//update form value
		if (formValue != null) {
			// formValue is still null only if this arrives before the first prepareFormValue, in
			// which case nothing is stored.
			SValue sValue = new SValue(controlId);
			sValue.setTextValue(value);
			formValue.addControlValue(sValue);
		}
  
        //calculate value for stub
        CalculatedField cf = calculatedControls.get(controlId);
        // A DSCalculatedField stays pending until its stub view reports a value. Any other id,
        // including one not in the map, is removed at once; removing an absent id does nothing.
        if (cf instanceof DSCalculatedField) {
        	// The stub starts with an empty value tagged with the control id and gets its listener
        	// before refresh produces the real value.
        	DSCalculatedFieldView stub = (DSCalculatedFieldView)DSCalculatedFieldView.createView(context, (DSCalculatedField)cf);
    	    SValue stubValue = SValue.createEmpty();
    	    stubValue.setControlId(controlId);
    	    stub.setValue(stubValue);
  		
    	    stub.setSViewListener(new SViewListener() {
				
				@Override
				public void onValueChanged(SView view) {
					// The stub's value goes into the form value after the text stored above, then
					// submission is retried, so the last field to finish starts it.
					calculatedControls.remove(view.getControlId());
					formValue.addControlValue(view.getValue());
					submitWhenComplete();
					
				}
				
				@Override
				public boolean wantReceive() {
					// Returning true asks for every change notification.
					return true;
				}
			});
    	    stub.refresh();
        } else {
        	calculatedControls.remove(controlId);
        }
	}

	private void beginSubmission() {
		// The record is saved to the outgoing store before the network check, so it exists in both
		// branches.
		final FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(context, control, formValue);
    	SubmitUtils.saveFormToOutgoing(context, formSubmitTaskRecord);
	    if(Utils.isConnected()) {
	    	if(needUserFormatChoice()) {
	    		askFormatAndStart(formSubmitTaskRecord);
	    	} else {
	    		startSubmission(formSubmitTaskRecord);
	    	}
	    } else {
	    	// Offline, the dialog cannot be cancelled and must be confirmed with OK.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	builder
	    		.setMessage(Utils.getLocalString("submitFormInOfflineMode", "No Internet Connection. Data will be sent automatically next time you run the app."))
	    		.setCancelable(false)
	    		.setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
				
	    			public void onClick(DialogInterface dialog, int id) {
	    				// This two-argument AsyncFormSubmit has no result handler here, unlike
	    				// startSubmission.
	    				new AsyncFormSubmit(context, formSubmitTaskRecord).execute();
	    				dialog.cancel();
				}
			});
	    	final AlertDialog alert = builder.create();
	    	alert.show();
	    }
		
	}
	
	private boolean needUserFormatChoice() {
		boolean userChooseFormat = false;
		// A format choice is needed when the control allows choosing and has report sharing on.
		// Otherwise it is needed when any email TextInput marked to send a data copy has a
		// non-empty value.
		if(control.isAllowUserChooseFormat()) {
			userChooseFormat = control.isEnableFormReportSharing();
		}
		if(!userChooseFormat) {
			for(SnappiiButton controlItem : controls) {
				if(controlItem instanceof TextInput) {
					TextInput textInputControl = (TextInput)controlItem;
					if(textInputControl.getDataType() == DataType.EMAIL && textInputControl.isSendDataCopy()) {
						String emailCtrlId = controlItem.getControlId();
						SValue emailvalue = formValue.getValueByControlId(emailCtrlId);
						if(emailvalue != null && !emailvalue.isEmpty()) {
							userChooseFormat = true;
							break;
						}
					}
				}
			}
		}
		return userChooseFormat;
	}

	private void askFormatAndStart(final FormSubmitTaskRecord formSubmitTaskRecord) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report"));
		final CharSequence[] variants = new CharSequence[] {
				Utils.getLocalString("xlsFormat", "Excel"),
				Utils.getLocalString("pdfFormat", "PDF"),
				Utils.getLocalString("bothFormat", "Both")
		};
		// Index 2 (Both) is checked at start. The click listener is null because the choice is
		// read only when OK is pressed.
		builder.setSingleChoiceItems(variants, 2, null);
		builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                // List positions 0 to 2 become report values 1 to 3: Excel 1, PDF 2, Both 3.
                formSubmitTaskRecord.setUserChosenReportType(FormSubmitTaskRecord.UserChosenReportType.fromValue(selectedPosition + 1));
                startSubmission(formSubmitTaskRecord);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	private void startSubmission(FormSubmitTaskRecord formSubmitTaskRecord) {
		new AsyncFormSubmit(context, formSubmitTaskRecord, false, new VisibleReportListener(context, control, formValue)) {
			@Override
			public void onFormSubmitted(List<ActionResult> result) {
				//show result
				boolean success = true;
				ActionResult failedAate = null;
				for (ActionResult aate : result) {
					if (!aate.isSuccess()) {
						success = false;
						failedAate = aate;
					}
				} 
				if (success) {
					// The success toast appears only when the control shows messages, but a
					// failure always opens a non-cancelable dialog with the failing result's text.
					if (InvisibleSubmitListener.this.control.isShowMessages()) {
						Toast.makeText(InvisibleSubmitListener.this.context, Utils.getLocalString("formSubmissionSuccessMessage"), Toast.LENGTH_LONG).show();
					}
				} else {
					AlertDialog.Builder resultDialog = new AlertDialog.Builder(InvisibleSubmitListener.this.context).setCancelable(false);
			        resultDialog
			        		.setTitle(Utils.getLocalString("formSubmissionErrorTitle", "Submission Error"))
			        		.setMessage(failedAate.getResult()).setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                        dialog.dismiss();
			                    }
			                });
			        resultDialog.create().show();
				}
				if (InvisibleSubmitListener.this.invalidateListener != null) {
					// Here this is the AsyncFormSubmit instance, not the listener, so the
					// invalidate listener receives the finished task.
					InvisibleSubmitListener.this.invalidateListener.invalidated(this);
				}
			}
		}.execute();
	}
	
	@Override
	public void showRecalculated(String controlId, boolean visible) {
	}

	/**
	 * Optional: when unset, nothing is notified after submission.
	 */
	public void setInvalidateListener(InvalidateListener invalidateListener) {
		this.invalidateListener = invalidateListener;
	}

}
