/*
 * Clears the form that owns the button: when the parent view is a FormView, formClear empties its
 * fields and then its saved data is dropped; any other parent is ignored.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.ui.view.FormView;

public class ClearButtonListener implements Executor {
	
	private Context context;
	
	private View parentView;

	public ClearButtonListener(Context context, View parentView) {
		this.context = context;
		this.parentView = parentView;
	}

	@Override
	public void execute() {
		if(parentView instanceof FormView) {
			((FormView)parentView).formClear();
			((FormView)parentView).resetSavedData();
		}
	}

}
