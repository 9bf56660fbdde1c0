/*
 * Base activity for tab screens where each tab keeps its own back stack of fragments. Subclasses
 * call this onCreate first, then fill tabMap with a root fragment and stacks with an empty Stack
 * for every tab tag, then add tabs. When a tab is selected its root fragment is pushed on first
 * visit, or the top of its stack is redisplayed on later visits; every fragment is shown by
 * replacing the contents of android.R.id.tabcontent. Back pops within the current tab until only
 * the root is left, then falls through to the default behaviour.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TabHost;

import com.obvarel.usa_shopping_global_shipping.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public abstract class SnappiiTabActivity extends Activity implements TabHost.OnTabChangeListener {
	
	private static final String TAG = SnappiiTabActivity.class.getName();
	protected TabHost tabHost;
	protected String currentTab;
	/**
	 * Keyed by tab tag; the bottom element of each stack is that tab's root fragment from tabMap.
	 */
	protected HashMap<String, Stack<Fragment>> stacks;
	protected Map<String, Fragment> tabMap;
	/**
	 * When true, pushes use left-slide animations; onCreate sets it to false.
	 */
	private boolean isAnimate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_layout);
		stacks = new HashMap<String, Stack<Fragment>>();
		tabMap = new HashMap<String, Fragment>();
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(this);
		// setup must run before any tab is added.
		tabHost.setup();
		isAnimate = false;
	}
	
	@Override
	public void onTabChanged(String tabId) {
		currentTab = tabId;
		// Every tab tag needs a stack entry, otherwise this lookup is null and throws.
		if (stacks.get(currentTab).size() == 0) {
			// Example: the first visit to "demo" finds an empty stack and pushes its root;
			// returning later shows the stack's top without pushing again.
			pushFragments(tabMap.get(tabId), true);
		} else {
			pushFragments(stacks.get(tabId).lastElement(), false);
		}
	}
	
	/**
	 * shouldAdd is false when redisplaying a fragment already on the stack, so it is not pushed
	 * twice.
	 */
	private void pushFragments(Fragment fragment, boolean shouldAdd) {
		if (shouldAdd) stacks.get(currentTab).push(fragment);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if(isAnimate){
			ft.setCustomAnimations(R.anim.in_left, R.anim.out_left);
		}
		// replace leaves only this fragment in the shared tab container.
		ft.replace(android.R.id.tabcontent, fragment);
		ft.commit();
	}
	
	@Override
	public void onBackPressed() {
		// Before any tab has been selected currentTab is null, so the default back behaviour
		// applies.
		if (stacks == null || stacks.isEmpty() || stacks.get(currentTab) == null) {
			super.onBackPressed();
		} else if(stacks.get(currentTab).size() == 1){
			super.onBackPressed();
		}else{
			popFragments();
		}
	}
	
	/**
	 * Callers must ensure the current stack holds at least two fragments, otherwise peek on the
	 * emptied stack throws EmptyStackException; right-slide animations mark going back.
	 */
	public void popFragments() {
		stacks.get(currentTab).pop();
		Fragment fragment = stacks.get(currentTab).peek();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.in_right, R.anim.out_right);
		ft.replace(android.R.id.tabcontent, fragment);
		ft.commit();
	}

	/**
	 * Throws when the current tab has no stack or its stack is empty.
	 */
	public Fragment peekCurrentFragment() {
		return stacks.get(currentTab).peek();
	}
	
}
