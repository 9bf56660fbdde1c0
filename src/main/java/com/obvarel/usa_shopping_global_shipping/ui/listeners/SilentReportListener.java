/*
 * Handles shared reports without asking the user. For each report it looks up the form control by
 * the report's form id and decides from that control's sharing mode whether the report should be
 * saved. Saving runs a SharedReportDownloader with only the SAVE action, the application context
 * and the last flag false.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.asynctask.SharedReportDownloader;
import com.obvarel.usa_shopping_global_shipping.config.controls.BooleanInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl.FormReportSharingMode;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SharedReport;
import com.obvarel.usa_shopping_global_shipping.ui.view.SharedReport.Action;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SilentReportListener implements SharedReportListener {
	private final SFormValue data;

	public SilentReportListener(SFormValue data) {
		this.data = data;
	}

	@Override
	public void shareReportReceived(List<SharedReport> reports) {
		for (SharedReport report : reports) {
			SnappiiButton control =	SnappiiApplication.getConfig().getControlById(report.formId);
			// Reports whose form id does not resolve to a UniversalFormControl are skipped.
			if (control instanceof UniversalFormControl) {
				UniversalFormControl formControl = (UniversalFormControl) control;
				boolean needSave = false;

				FormReportSharingMode mode = formControl.getFormReportSharingMode();
				// ALWAYS and SAVE both lead only to saving here; modes without a case, such as
				// BY_USER_CHOICE, leave needSave false, so nothing is saved.
				switch(mode) {
				case ALWAYS:
				case SAVE:
					needSave = true;
					break;

				case BY_INPUT_CHOICE:
					String booleanInputId = formControl.getBooleanInputForChoiceId();
					SnappiiButton booleanControl =	SnappiiApplication.getConfig().getControlById(booleanInputId);
					if (booleanControl instanceof BooleanInput) {
						// Saves only when the submitted text of the boolean input equals its yes
						// value; with yes value "Yes", an entered "Yes" saves and "No" does not.
						String value = data.getValueByControlId(booleanInputId).getTextValue();
						String positiveValue = ((BooleanInput) booleanControl).getYesValue();
						if (positiveValue.equals(value)) {
							needSave = true;
						}
					}
					break;
				}

				if (needSave) {
					Set<Action> actions = new HashSet<>();
					actions.add(Action.SAVE);
					new SharedReportDownloader(SnappiiApplication.getContext(), report, actions, false).execute();
				}
			}
		}
	}
}
