/*
 * Builds and stores pending form submissions. compileSubmitTask makes an unfinished task record
 * from a clone of the form value and, for universal form controls, the control's actions.
 * saveFormToOutgoing then adds that record through FormSubmitTaskHelper.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.content.Context;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskHelper;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskRecord;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubmitUtils {
	public static final String TAG = SubmitUtils.class.getSimpleName();

	public static void saveFormToOutgoing(Context mContext, FormSubmitTaskRecord task) {
		FormSubmitTaskHelper formSubmitTaskHelper = FormSubmitTaskHelper.getHelper(mContext);
		try {
			formSubmitTaskHelper.add(task);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// The helper is closed even when adding fails; a SQLException is only logged, so the
			// caller gets no sign that the task was not stored.
			formSubmitTaskHelper.close();
		}
	}

	public static FormSubmitTaskRecord compileSubmitTask(Context mContext, SnappiiButton currentControl, SFormValue formValue) {
		FormSubmitTaskRecord task = new FormSubmitTaskRecord();

		// Created and last-update times start equal.
		Date currentDate = Calendar.getInstance().getTime();

		task.setFinished(false);
		task.setCreatedAt(currentDate);
		task.setLastUpdateAt(currentDate);
		// The task holds the clone, not the formValue passed in.
		task.setFormValue(formValue.clone(formValue.getControlId()));

		if (currentControl instanceof UniversalFormControl) {
			UniversalFormControl control = (UniversalFormControl) currentControl;

			List<FormAction> actions = control.getActions();

			// When report sharing is on and there is no email action, one is appended to the list
			// returned by getActions before that list is copied into the task.
			if (control.isEnableFormReportSharing() && control.getEmailAction() == null) {
				FormAction data = new FormAction();
				data.setActionType(FormAction.ACTION_TYPE_EMAIL);
				actions.add(data);
			}

			task.getActions().getList().addAll(actions);
		}

		return task;
	}
}
