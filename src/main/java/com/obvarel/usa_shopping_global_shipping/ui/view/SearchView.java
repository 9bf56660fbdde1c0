/*
 * Search panel for a configured search button, made of a text field, a search button and a result
 * list. createView builds the panel and wires in the requestor, control id and frame. setValue
 * fills the field and runs the search at once when there is text to search for. onClick sends the
 * query as either a business search or a site-restricted web search, and the asynchronous result
 * is rendered into the list. Tapping a row pushes a new form carrying either the business or its
 * URL. The requestor and control id must be set before setValue, and the value must be set before
 * onClick, because onClick writes the query into it.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.config.controls.SearchButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.NearbyListArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, SView<SValue>
{
	private static final String TAG = SearchView.class.getName();
	private NewSnappiiRequestor requestor;

	private String controlId;

	private SnappiiFrame frame;

	public SearchView(Context context)
	{
		super(context);
		Activity activity = (Activity) getContext();
		LayoutInflater inflater = activity.getLayoutInflater();
		inflater.inflate(R.layout.search_view, this, true);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		btnSearch = (SystemButton) findViewById(R.id.btnSearch);
		txtSearch = (EditText) findViewById(R.id.edTxtSearch);
		btnSearch.setOnClickListener(this);
		// Replaces the search button's label with the localized text for key "searchButton".
		localize(this);
	}

	public static SView createView(Context context, SearchButton searchButtonConfig, NewSnappiiRequestor requestor)
	{
		SView view = new SearchView(context);
		((SearchView) view).setRequestor(requestor);
		view.setControlId(searchButtonConfig.getControlId());
		view.setFrame(searchButtonConfig.getFrame());
		// The top panel is hidden only when all three hold: the online switch is "No", the search
		// bar is "No" and the search type is the business type. A web search type always keeps the
		// panel visible.
		if (searchButtonConfig.getShowOnlineSwitch().equals("No") && searchButtonConfig.getShowSearchBar().equals("No")
				&& searchButtonConfig.getSearchType().equals(SearchButton.BUSINESS_SEARCH_TYPE))
		{
			((RelativeLayout)((SearchView) view).findViewById(R.id.nearbyTopPanel)).setVisibility(View.GONE);
		}
		return view;
	}

	private void localize(View view)
	{
		Utils.localizeView(view, R.id.btnSearch, "searchButton");
	}

	@Override
	public SnappiiFrame getFrame()
	{
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public SValue getValue()
	{
		return value;
	}

	@Override
	public void setValue(SValue value)
	{
		this.value = value;
		SearchButton control = (SearchButton) SnappiiApplication.getConfig().getControlById(controlId);
		// A configured forced match takes precedence over the value's own text.
		if (StringUtils.isNotEmpty(control.getForceResultMatch()))
		{
			txtSearch.setText(control.getForceResultMatch());
		}
		else
		{
			txtSearch.setText(value.getTextValue());
		}
		// isNotBlank skips the automatic search when the field is empty or holds only whitespace.
		if (StringUtils.isNotBlank(txtSearch.getText()))
		{
			// This view is passed as the clicked view; onClick ignores its argument, so this runs
			// the same search as pressing the button.
			SearchView.this.onClick(this);
		}
	}

	public NewSnappiiRequestor getRequestor()
	{
		return requestor;
	}

	public void setRequestor(NewSnappiiRequestor requestor)
	{
		this.requestor = requestor;
	}

	@Override
	public String getControlId()
	{
		return controlId;
	}

	@Override
	public void setControlId(String controlId)
	{
		this.controlId = controlId;
	}

	@Override
	public void setSViewListener(SViewListener viewListener)
	{
	}

	private ListView listView;

	private SValue value;

	private SystemButton btnSearch;

	private EditText txtSearch;

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// The new form is keyed by the bound value's control id and gets exactly one control value
		// built from the tapped row.
		SFormValue formValue = new SFormValue(getValue().getControlId());
		SearchButton control = (SearchButton) SnappiiApplication.getConfig().getControlById(getControlId());
		// Adapter rows are the Business objects passed to renderView, so the position maps
		// directly to a result.
		Business business = (Business) listView.getAdapter().getItem(position);
		// The business search type carries the whole business as a nearby item; any other type
		// carries only its URL as a web item.
		if (SearchButton.BUSINESS_SEARCH_TYPE.equals(control.getSearchType()))
		{
			SBusinessValue controlValue = new SBusinessValue();
			controlValue.setControlId(Config.ADDITIONAL_CONTROL_NEARBY_ITEM);
			controlValue.setBusiness(business);
			formValue.addControlValue(controlValue);
		}
		else
		{
			SWebViewValue controlValue = new SWebViewValue();
			controlValue.setControlId(Config.ADDITIONAL_CONTROL_WEB_ITEM);
			controlValue.setUrl(business.getUrl());
			formValue.addControlValue(controlValue);
		}
		// The built form is handed to the application-wide form manager.
		SnappiiApplication.getFormManager().pushForm(formValue);
	}

	@Override
	public void onClick(View view)
	{
		final SearchButton control = (SearchButton) SnappiiApplication.getConfig().getControlById(getControlId());
		// The typed text is copied into the bound value first, so both request branches and later
		// getValue calls see the current query.
		value.setTextValue(txtSearch.getText().toString());
		BaseAsyncHandler<List<Business>> callback = new BaseAsyncHandler<List<Business>>()
		{
			@Override
			public void onSuccess(List<Business> data)
			{
				SearchView.this.renderView(data);
			}

		};
		// Business searches are sent even for blank text, while web searches below are skipped
		// when blank and the list keeps its previous results.
		if (SearchButton.BUSINESS_SEARCH_TYPE.equals(control.getSearchType()))
		{
			requestor.getBusinessesListFromGoogle(value.getTextValue(), callback);
		}
		else
		{
			if (StringUtils.isNotBlank(value.getTextValue()))
			{
				// restrict the web search to the configured site
				String webSearchText = value.getTextValue() + " site:" + control.getWebsiteUrl();
				requestor.getSiteFromGoogle(webSearchText, callback);
			}
		}
	}

	private void renderView(List<Business> businessesList)
	{
		final SearchButton control = (SearchButton) SnappiiApplication.getConfig().getControlById(getControlId());
		StringBuilder toastTextBuilder = new StringBuilder();
		// With 3 results and the business search type, the toast reads "3 business loaded"; for
		// any other type it reads "3 items loaded".
		toastTextBuilder.append(businessesList.size())
				.append(SearchButton.BUSINESS_SEARCH_TYPE.equals(control.getSearchType()) ? " business " : " items ").append("loaded");
		Toast.makeText(getContext(), toastTextBuilder.toString(), Toast.LENGTH_LONG).show();
		NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(), businessesList);
		// Each render installs a new adapter, which replaces the previous result list entirely.
		listView.setAdapter(adapter);
	}

}
