/*
 * Loads the business list for a nearby-search control that has no category list, choosing the
 * source from the control's configured data source. createView builds the view and copies the
 * control id, frame and requestor into it. setValue looks the control up again in the app config
 * and sends either a Google query or a database request. On success it hands the result to setData
 * and renderList from the parent view.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.config.controls.NearbyNoCategoriesButton;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;

import java.util.List;

public class NearbyNoCategoryBusinessListView extends NearbyBusinessListView {

	private static final String TAG = NearbyNoCategoryBusinessListView.class.getName();


	public NearbyNoCategoryBusinessListView(Context context) {
		super(context);
	}


	public static SView createView(Context context, NearbyNoCategoriesButton catControl, NewSnappiiRequestor requestor) {
		NearbyNoCategoryBusinessListView view = new NearbyNoCategoryBusinessListView(context);
		// The frame comes from the control registered in the app config under the same id, not
		// from the control object passed in.
		NearbyNoCategoriesButton tempnearbyButton = ((NearbyNoCategoriesButton) SnappiiApplication.getConfig().getControlById(catControl.getControlId()));
		view.setControlId(catControl.getControlId());
		view.setFrame(tempnearbyButton.getFrame());
		view.setRequestor(requestor);
		return view;
	}

	@Override
	public void setValue(final SValue value) {
		this.value = value;
		final NearbyNoCategoriesButton tempnearbyButton = ((NearbyNoCategoriesButton) SnappiiApplication.getConfig().getControlById(getControlId()));

		// Google needs a non-null value because its text is the search query. The Database branch
		// runs even when value is null, and any other data source loads nothing.
		if (value != null && "Google".equals(tempnearbyButton.getDataSource())) {
			// The exclusion term is appended with a leading minus, so a value of "pizza" with
			// exclusion "chains" sends "pizza -chains".
			getRequestor().getBusinessesListFromGoogle(value.getTextValue() + " -" + tempnearbyButton.getExcludeFromSearch(), new BaseAsyncHandler<List<Business>>() {
				@Override
				public void onSuccess(List<Business> result) {
					setData(result);
					renderList();
				}
			});
		} else if ("Database".equals(tempnearbyButton.getDataSource())) {
			// Only exceptions thrown while the request is issued are caught here; results arrive
			// later through the handler.
			try{
				getRequestor().getNearbyList(getControlId(), new BaseAsyncHandler<List<Business>>() {
					@Override
					public void onSuccess(List<Business> result) {
						setData(result);
						renderList();
					}
				});
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

		}
	}
}
