/*
 * Handles shared reports for a form the user is looking at. When the parent control's sharing mode
 * is BY_USER_CHOICE, a dialog lets the user pick view and save, save only, or nothing; in other
 * modes the actions follow from the mode itself. Each report is then handed to a
 * SharedReportDownloader with the chosen actions and the last flag true, unless the action set is
 * empty.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.asynctask.SharedReportDownloader;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.BooleanInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl.FormReportSharingMode;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SharedReport;
import com.obvarel.usa_shopping_global_shipping.ui.view.SharedReport.Action;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VisibleReportListener implements SharedReportListener {
	private final Context context;
	private final UniversalFormControl parentControl;
	private final SFormValue formValue;

	public VisibleReportListener(Context context, UniversalFormControl parentControl, SFormValue formValue) {
		this.context = context;
		this.parentControl = parentControl;
		this.formValue = formValue;
	}

	@Override
	public void shareReportReceived(final List<SharedReport> reports) {
		FormReportSharingMode mode = parentControl.getFormReportSharingMode();
		if (mode == FormReportSharingMode.BY_USER_CHOICE) {
			showChooseReportActionDialog(reports);
		} else {
			// The same action set is used for every report in the list.
			Set<Action> actions = getReportsActions();
			for (SharedReport report : reports) {
				downloadReport(report, actions);
			}
		}
		
	}

	/**
	 * Maps the sharing mode to actions: ALWAYS gives VIEW and SAVE, SAVE gives SAVE,
	 * BY_INPUT_CHOICE gives both only when the boolean input holds its yes value, and any other
	 * mode gives an empty set.
	 */
	private Set<Action> getReportsActions() {
		Set<Action> result = new HashSet<>();
		FormReportSharingMode mode = parentControl.getFormReportSharingMode();
		switch (mode) {
		case ALWAYS:
			result.add(Action.VIEW);
			result.add(Action.SAVE);
			break;

		case SAVE:
			result.add(Action.SAVE);
			break;

		case BY_INPUT_CHOICE:
			String inputId = parentControl.getBooleanInputForChoiceId();
			Config config	= SnappiiApplication.getConfig();
			// Unlike the silent listener, this cast is unchecked, so the configured id must name a
			// BooleanInput.
			BooleanInput input = (BooleanInput) config.getControlById(inputId);
			String value = formValue.getValueByControlId(inputId).getTextValue();
			boolean needSaveAndView = input.getYesValue().equals(value);
			if (needSaveAndView) {
				result.add(Action.VIEW);
				result.add(Action.SAVE);
			}
			break;
		}

		return result;
	}

	private void showChooseReportActionDialog(final List<SharedReport> reports) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(parentControl.getReportDialogText());

		CharSequence[] variants = new CharSequence[] {
				Utils.getLocalString("viewAndSaveReport", "View and save"),
				Utils.getLocalString("justSaveReport", "Just save"),
				Utils.getLocalString("nothingDoWithReport", "Nothing") };

		// Position 0 starts checked and no item listener is set; the choice is read from the list
		// view when OK is pressed.
		builder.setSingleChoiceItems(variants, 0, null);
		builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Set<Action> actions = new HashSet<>();

				// 0 means view and save and 1 means save only; 2, "Nothing", adds no actions and
				// downloads nothing.
				int selectedPosition = ((AlertDialog)dialogInterface).getListView().getCheckedItemPosition();

				if (selectedPosition == 0) {
					actions.add(Action.VIEW);
					actions.add(Action.SAVE);
					for(SharedReport report: reports) {
						downloadReport(report, actions);
					}
				} else if (selectedPosition == 1)	{
					actions.add(Action.SAVE);
					for(SharedReport report: reports) {
						downloadReport(report, actions);
					}
				}
				dialogInterface.dismiss();
			}
		});

		builder.show();
	}

	private void downloadReport(SharedReport report, Set<Action> postActions) {
		// An empty set, as from a mode or input choice that selects nothing, starts no download.
		if (!postActions.isEmpty()) {
			new SharedReportDownloader(context, report, postActions, true).execute();
		}
	}

}
