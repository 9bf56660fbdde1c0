/*
 * Keeps one navigation stack of form entries per tab plus the id of the current tab, and announces
 * each move through a local broadcast carrying the target control id, a direction of 1 (forward)
 * or -1 (back), the navigation actions and any start extras. Tabs must be registered with addTab
 * before changeTab selects them. Pop and reset are deferred through executeAction, which lets the
 * main form fragment save its data first and runs the step from its callback.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.FormFragment;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class FormManager {

	private static final String TAG = FormManager.class.getName();

	public enum NavigationAction {
		DEFAULT, CHANGE_TAB, NAVIGATION_BUTTON_CLICK, ENTER_TABLE_ADD_FORM, ENTER_TABLE_EDIT_FORM, ENTER_TABLE_SELECTION, ADVANCED_CONTROL_ENTER_DETAIL_VIEW, ADVANCED_CONTROL_ADD_OR_EDIT, NEAR_BY_CATEGORY_ENTER, NEAR_BY_ITEM_ENTER, NEAR_BY_MAP_VIEW_ENTER, NEAR_BY_REVIEW_LIST_ENTER
	};

	/**
	 * One stack entry: the form value shown, how it was reached, the arguments it was started
	 * with, and whether popping it returns its value to the form beneath.
	 */
	public static class NavigationStackItem implements Serializable {

		public NavigationStackItem(SFormValue formValue, NavigationAction action, Bundle startArguments, boolean isForResult) {
			this.formValue = formValue;
			this.action = action;
			this.isForResult = isForResult;
			this.extras = startArguments;
		}

		public SFormValue formValue;
		public NavigationAction action;
		public boolean isForResult;
		public Bundle extras;
	}

	/**
	 * Keyed by the tab button's control id; the bottom entry of each stack is the tab's root form,
	 * which pop and reset never remove.
	 */
	protected Map<String, Stack<NavigationStackItem>> stacks = new HashMap<String, Stack<NavigationStackItem>>();
	protected String currentTab;

	public void popForm(final SFormValue formValue, final boolean result) {
		// More than one entry is required so the root form stays and popFormAction always has an
		// entry left to peek at as its target.
		if (currentTab != null && stacks.get(currentTab).size() > 1) {
			// The top entry gets a clone of the submitted value before the pop, so the back
			// broadcast can send it as resultValue.
			stacks.get(currentTab).peek().formValue = formValue.clone(formValue.getControlId());
			executeAction(new Executor() {
				@Override
				public void execute() {
					popFormAction(result);
				}
			});
		}
	}

	public void pushForm(final SFormValue sFormValue) {
		pushForm(sFormValue, NavigationAction.DEFAULT);
	}

	public void pushForm(final SFormValue sFormValue, final NavigationAction action) {
		pushForm(sFormValue, action, null, false);
	}
	
	public void pushForm(final SFormValue sFormValue, final NavigationAction action, Bundle startArguments) {
		pushForm(sFormValue, action, startArguments, false);
	}

	
	public void pushFormForResult(final SFormValue sFormValue, final NavigationAction action) {
		pushForm(sFormValue, action, null, true);
	}
	
	public void pushFormForResult(final SFormValue sFormValue, final NavigationAction action, Bundle startArguments) {
		pushForm(sFormValue, action, startArguments, true);
	}

	public void changeTab(String tabId) {
		currentTab = tabId;
		// The tab needs a stack from addTab, otherwise get returns null here. An empty stack means
		// a first visit, so the root form is created from the tab id; otherwise the top entry is
		// announced again so the tab reopens where it was left.
		if (stacks.get(currentTab).size() == 0) {
			pushForm(new SFormValue(tabId), NavigationAction.CHANGE_TAB);
		} else {
			NavigationStackItem currentItem = stacks.get(currentTab).peek();
			sendForwardBroadcastMessage(currentItem);
		}
	}

	public boolean isFirstFormForTab(String tabId) {
		// True only when the tab holds exactly its root form; a blank, unknown or still empty tab
		// gives false.
		return StringUtils.isNotBlank(tabId) && stacks.containsKey(tabId) && stacks.get(tabId).size() == 1;
	}

	public boolean containsTab(String tabId) {
        return stacks.containsKey(tabId);
    }

	public void resetCurrentForm() {
		if (currentTab != null && stacks.get(currentTab).size() > 1) {
			executeAction(new Executor() {
				@Override
				public void execute() {
					resetCurrentFormAction();
				}
			});
		}
	}

	public int getCurrentTabSize() {
		return currentTab != null ? stacks.get(currentTab).size() : 0;
	}

	public SFormValue getCurrentValue() {
		return currentTab != null ? stacks.get(currentTab).peek().formValue : null;
	}

	public void addTab(SnappiiButton snappiiButton) {
		Stack<NavigationStackItem> stack = new Stack<NavigationStackItem>();
		// Put replaces any earlier stack for the same id, so adding a tab twice discards its
		// history.
		stacks.put(snappiiButton.getControlId(), stack);
	}

	public void resetTabs() {
		stacks.clear();
	}

	private TabBottomAppActivity activity;

	public void setActivity(TabBottomAppActivity activity) {
		this.activity = activity;
	}

	public void executeAction(final Executor executor) {
		if (activity != null) {
			try {
				// The step runs as the callback of saveFormData, so it happens only once the
				// fragment calls back after saving.
				FormFragment fragment = (FormFragment) activity.getFragmentManager().findFragmentByTag("mainFragment");
				fragment.saveFormData(new Executor() {
					@Override
					public void execute() {
						executor.execute();
					}
				});
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
				executor.execute();
			}
		} else {
			executor.execute();
		}
	}

	private void pushForm(final SFormValue sFormValue, final NavigationAction action, Bundle startArguments, boolean isForResult) {
		// Without a current tab the entry is neither stored nor announced.
		if (currentTab != null) {
			NavigationStackItem item = new NavigationStackItem(sFormValue, action, startArguments, isForResult);
			stacks.get(currentTab).push(item);
			sendForwardBroadcastMessage(item);
		}
	}

	private void sendBackBroadcastMessage(NavigationStackItem from, NavigationStackItem to, boolean resultIsSuccess) {
		Intent intent = new Intent("com.obvarel.usa_shopping_global_shipping.SNAPPII_ACTION");
		intent.putExtra("controlId", to.formValue.getControlId());
		intent.putExtra("navigationDirection", -1);
		intent.putExtra("navigation_action_to", to.action);
		intent.putExtra("navigation_action_from", from.action);
		// The popped value goes back only when its form was opened for a result and the caller
		// passed true, together with the extras that form was started with, if any.
		if (from.isForResult && resultIsSuccess) {
			intent.putExtra("resultValue", from.formValue);
			if (from.extras != null && !from.extras.isEmpty()) {
				intent.putExtra("return_start_extras", from.extras);
			}
		}
		if (to.extras != null && !to.extras.isEmpty()) {
			intent.putExtra("start_extras", to.extras);
		}
		LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).sendBroadcast(intent);
	}

	private void sendForwardBroadcastMessage(NavigationStackItem navigationStackItem) {
		Intent intent = new Intent("com.obvarel.usa_shopping_global_shipping.SNAPPII_ACTION");
		intent.putExtra("controlId", navigationStackItem.formValue.getControlId());
		intent.putExtra("navigationDirection", 1);
		intent.putExtra("navigation_action_to", navigationStackItem.action);
		if (navigationStackItem.extras != null && !navigationStackItem.extras.isEmpty()) {
			intent.putExtra("start_extras", navigationStackItem.extras);
		}
		LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).sendBroadcast(intent);
	}

	private void popFormAction(boolean result) {
		NavigationStackItem from = stacks.get(currentTab).pop();
		NavigationStackItem to = stacks.get(currentTab).peek();
	
		sendBackBroadcastMessage(from, to, result);
	}

	private void resetCurrentFormAction() {
		// Entries above the root are discarded without back messages; a single forward message for
		// the root is sent.
		while (stacks.get(currentTab).size() > 1) {
			stacks.get(currentTab).pop();
		}
		sendForwardBroadcastMessage(stacks.get(currentTab).peek());
	}
}
