/*
 * Shows the categories of a nearby-search control as a list and opens a business list for the
 * tapped category. createView sets the control id, frame and requestor. setValue asks the
 * requestor for the categories of that control and app database id, and installs an adapter when
 * they arrive. onItemClick reads the tapped Category and pushes a new form whose value carries the
 * category's query. setValue must run before any click, since the click handler reads the stored
 * value's control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.Category;
import com.obvarel.usa_shopping_global_shipping.config.controls.NearbyButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.NearbyCategoryArrayAdapter;

import java.util.List;

public class NearbyView extends ListView implements AdapterView.OnItemClickListener, SView<SListCategoriesValue> {

	private static final String TAG = NearbyView.class.getName();

	private SnappiiFrame frame;
	private NewSnappiiRequestor requestor;
	private SListCategoriesValue sValue;
	protected String controlId;

	public NearbyView(Context context) {
		super(context);
		// The view is its own click listener, so taps reach onItemClick.
		this.setOnItemClickListener(this);
	}

	@Override
	public void setSViewListener(SViewListener sViewListener) {}

	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public SListCategoriesValue getValue() {
		return sValue;
	}

	@Override
	public void setValue(SListCategoriesValue value) {
		this.sValue = value;
		try {
			// controlId must already be set by createView or setControlId, because it selects
			// which categories are fetched.
			getRequestor().getNearbyCategories(controlId,SnappiiApplication.getConfig().getAppDbId(), new BaseAsyncHandler<List<Category>>(){
				@Override
				public void onSuccess(List<Category> result) {
					// A long toast reports the count, e.g. "5 categories loaded.", and then the
					// new adapter replaces whatever list was shown.
					Toast.makeText(getContext(), result.size()+" categories loaded.", Toast.LENGTH_LONG).show();
					NearbyCategoryArrayAdapter adapter = new NearbyCategoryArrayAdapter(getContext(), result);
					setAdapter(adapter);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View view,final int index, long l) {
		// index is a position in the adapter set by setValue, so the item is a Category.
		final Category cat = (Category)getAdapter().getItem(index);
		SValue value = new SValue();
		// The value is addressed to the fixed nearby-business-list control and carries the
		// category's query as its text.
		value.setControlId(Config.ADDITIONAL_CONTROL_NEARBY_BISINESS_LIST);
		value.setTextValue(cat.getQuery());
		// The form is keyed by the control id held in the current value, so getValue() must not be
		// null here.
		SFormValue formValue = new SFormValue(getValue().getControlId());
		formValue.addControlValue(value);


		// Navigation goes through the form manager with the category-enter action.
		SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_CATEGORY_ENTER);
	}

	public static SView createView(Context context,NearbyButton nearbyButton, NewSnappiiRequestor requestor){
		NearbyView view = new NearbyView(context);
        view.setControlId(nearbyButton.getControlId());
		view.setFrame(nearbyButton.getFrame());
		view.setRequestor(requestor);
		return view;
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}
	
	public NewSnappiiRequestor getRequestor() {
		return requestor;
	}

	public void setRequestor(NewSnappiiRequestor requestor) {
		this.requestor = requestor;
	}
	
}
