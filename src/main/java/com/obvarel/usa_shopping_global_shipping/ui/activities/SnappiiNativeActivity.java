/*
 * Tabbed home screen with three tabs, "myapps", "demo" and "finishedapps", each backed by a root
 * fragment and its own fragment stack from SnappiiTabActivity. onCreate registers every tab's root
 * fragment and empty stack before adding any tab, because the base class's onTabChanged looks both
 * up by tab tag. Every tab's content is the shared tabcontent frame, so fragments are swapped into
 * one container. onResume resets the PreferencesListener singleton, and the back key is replaced
 * by a quit confirmation.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.DemoAppsFragment;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.FinishedAppsFragment;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.MyAppsFragment;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesListener;

import java.util.Stack;

public class SnappiiNativeActivity extends SnappiiTabActivity{
	
	private static final String TAG = SnappiiNativeActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Entries must exist before the first addTab below, since onTabChanged reads tabMap and
		// stacks by the same tags.
		tabMap.put("myapps", new MyAppsFragment());
		tabMap.put("demo", new DemoAppsFragment());
		tabMap.put("finishedapps", new FinishedAppsFragment());
		stacks.put("myapps", new Stack<Fragment>());
		stacks.put("demo", new Stack<Fragment>());
		stacks.put("finishedapps", new Stack<Fragment>());

		TabHost.TabSpec spec = tabHost.newTabSpec("myapps");
		// Every tab returns the same tabcontent view; the base class replaces the fragment shown
		// inside it.
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return findViewById(android.R.id.tabcontent);
			}
		});
		// Inflated against the tab widget for layout params but not attached; setIndicator takes
		// ownership.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		((TextView)tabIndicator.findViewById(R.id.title)).setText("My Apps");
		ImageView icon = (ImageView)tabIndicator.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.auth_myapps));
		spec.setIndicator(tabIndicator);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("demo");
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return findViewById(android.R.id.tabcontent);
			}
		});
		tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		((TextView)tabIndicator.findViewById(R.id.title)).setText("Demo Apps");
		icon = (ImageView)tabIndicator.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.auth_taskboard));
		spec.setIndicator(tabIndicator);
		tabHost.addTab(spec);
		
		spec = tabHost.newTabSpec("finishedapps");
		spec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return findViewById(android.R.id.tabcontent);
			}
		});
		tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
		((TextView)tabIndicator.findViewById(R.id.title)).setText("Apps in Google Play"); 
		icon = (ImageView)tabIndicator.findViewById(R.id.icon);
		icon.setImageDrawable(getResources().getDrawable(R.drawable.store));

		spec.setIndicator(tabIndicator);
		tabHost.addTab(spec);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PreferencesListener.getInstance().reset();
	}
	
	@Override
	public void onBackPressed() {
		// Replaces the base class's back handling entirely, so back here never pops a tab's
		// fragment stack and always asks whether to close.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must answer Yes or No.
		builder.setMessage("Do you want close app?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();	
	}

}
