/*
 * Resets the owning form: when the parent view is a FormView, reset runs and then saved data is
 * dropped. Unlike the clear action it calls reset rather than formClear, and other parents are
 * ignored.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.ui.view.FormView;

public class ResetButtonListener implements Executor {
	
	private Context context;
	
	private View parentView;

	public ResetButtonListener(Context context, View parentView) {
		this.context = context;
		this.parentView = parentView;
	}

	@Override
	public void execute() {
		if(parentView instanceof FormView) {
			((FormView)parentView).reset();
			((FormView)parentView).resetSavedData();
		}
	}

}
