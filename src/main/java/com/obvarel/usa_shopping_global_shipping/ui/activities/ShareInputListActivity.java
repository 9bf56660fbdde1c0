/*
 * Lists items the user can pick for sharing, backed by ShareInputArrayAdapter. The launching
 * intent supplies the items ("shareItems") and a share button id; a header row with Share and
 * Select All buttons is shown only when there is at least one item. The Select All button's
 * Boolean tag holds its mode: true means the next press selects everything, false means it
 * deselects everything. A DataSetObserver on the adapter re-evaluates that mode after every
 * reported change, so the label follows the selection state.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.app.ListActivity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.ShareInputArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;

public class ShareInputListActivity extends ListActivity {
	
	public static final String TAG = ShareInputListActivity.class.getSimpleName();
	private ArrayList<SValue> shareItemsList = null;
	private String shareButtonId = null;
	private ShareInputArrayAdapter shareAdapter = null;
	private SystemButton selectAllButton = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView list = getListView();
		// Inflated with the list as parent for layout params but not attached, since it is added
		// as a header later only when items exist.
		ViewGroup header = (ViewGroup)getLayoutInflater().inflate(R.layout.share_list_header, list, false);

		SystemButton shareButton = (SystemButton)header.findViewById(R.id.share_btn);
		shareButton.setText(Utils.getLocalString("shareButton", "Share"));
		selectAllButton = (SystemButton)header.findViewById(R.id.selectAll_btn);
		selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
		// Starts in select-all mode.
		selectAllButton.setTag(new Boolean(true));

		Bundle extras = getIntent().getExtras();
		// Expects an ArrayList of SValue under "shareItems"; the cast is unchecked.
		this.shareItemsList = (ArrayList<SValue>) extras.getSerializable("shareItems");
		this.shareButtonId = extras.getString("shareButtonId");

		// With no items the user gets a toast and no header, so the share and select buttons are
		// never shown; the empty adapter is still installed below.
		if (shareItemsList.isEmpty()) {
			Toast.makeText(this, "No item for sharing", Toast.LENGTH_LONG).show();
		} else {
			list.addHeaderView(header);
		}

		shareAdapter = new ShareInputArrayAdapter(this, shareItemsList);
		shareAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
			    super.onChanged();
			    boolean isSelectAllMode = (Boolean)selectAllButton.getTag(); 
			    // Example: in select-all mode the user presses the button, every item becomes
			    // selected, and this branch switches the button to "Deselect All"; after a
			    // deselect-all press the mode is false, so the else branch restores "Select All".
			    if (isSelectAllMode && shareAdapter.isAllItemsSelected()) {
			    	// every item is selected, so offer to deselect them
			    	setSelectButtonMode(false);
			    } else {
			    	setSelectButtonMode(true);
			    }
			}
		});
		setListAdapter(shareAdapter);
		// The list background follows the app configuration colour.
		getListView().setBackgroundColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());
		
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The adapter shares its selected items using the button id passed in by the
				// caller.
				shareAdapter.share(shareButtonId);
			}
		});

		selectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the current mode from the tag kept up to date by setSelectButtonMode.
				boolean isSelectAllMode = (Boolean)v.getTag();
				shareAdapter.selectAll(isSelectAllMode);
			}
		});
		getListView().setDividerHeight(0);
	}

	/**
	 * Keeps the button label and its Boolean mode tag in step; false shows "Deselect All", true
	 * shows "Select All".
	 */
	private void setSelectButtonMode(boolean isSelectAllMode) {
    	if (!isSelectAllMode)
			selectAllButton.setText(Utils.getLocalString("deselectAllButton", "Deselect All"));
		else
			selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
		selectAllButton.setTag(new Boolean(isSelectAllMode));
    }

}
