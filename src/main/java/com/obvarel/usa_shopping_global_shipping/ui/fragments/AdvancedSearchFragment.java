/*
 * Shows a dialog where the user sets a search filter for each searchable field of the data source
 * behind an advanced-search control, then writes the completed filters back to that control.
 * onCreate builds or restores a map from field id to WhereItem. onStart clears the dialog's rows
 * and rebuilds them from that map through generateLayout, which picks one input builder per field
 * type. Each row's condition spinner and value inputs get listeners tied to the same WhereItem. A
 * location pick goes out to LocationInActivity, and the chosen field id is kept in imageItemId so
 * onActivityResult can store the result on the right item. Search, Clear and Cancel act on the map
 * and on the control.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;
import com.obvarel.usa_shopping_global_shipping.ui.activities.LocationInActivity;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.AdvancedSearchSpinnerAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.AdvancedSearchComparatorSpinnerSelectItem;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.AdvancedSearchSpinnerSelectItem;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SearchValueChangeListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCalendarValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SDateInputView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SEditTextView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationInputView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SSpinnerAdapter;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AdvancedSearchFragment extends DialogFragment {

	public static final String TAG = AdvancedSearchFragment.class.getSimpleName();

	/**
	 * Conditions offered for text and address fields. Every list in this class starts with
	 * DEFAULT_VALUE, and the builders hide a field's value inputs while that condition is
	 * selected.
	 */
	private static final AdvancedSearchCondition[] ARRAY_TEXT_SPINNER = {
		AdvancedSearchCondition.DEFAULT_VALUE,
		AdvancedSearchCondition.EQUALS,		
		AdvancedSearchCondition.NOT_EQUALS,
		AdvancedSearchCondition.CONTAINS,		
		AdvancedSearchCondition.DOES_NOT_CONTAIN,
	};

	/**
	 * Conditions shared by numeric and date/time fields. Only RANGE shows the second "to" input.
	 */
	private static final AdvancedSearchCondition[] ARRAY_TIME_NUMBER_SPINNER = {
		AdvancedSearchCondition.DEFAULT_VALUE,
		AdvancedSearchCondition.EQUALS,
		AdvancedSearchCondition.NOT_EQUALS,
		AdvancedSearchCondition.GREATER,
		AdvancedSearchCondition.LESS,
		AdvancedSearchCondition.GREATER_OR_EQUAL,
		AdvancedSearchCondition.LESS_OR_EQUAL,
		AdvancedSearchCondition.RANGE
	};
	/**
	 * Distance conditions for location fields. The number entered is stored under "distance", with
	 * the unit stored under "distanceUnit".
	 */
	private static final AdvancedSearchCondition[] ARRAY_LOCATION_SPINNER = {
		AdvancedSearchCondition.DEFAULT_VALUE,
		AdvancedSearchCondition.BEYOND_X_MILES,
		AdvancedSearchCondition.WITHIN_X_MILES
	};
	/**
	 * Conditions for boolean fields, whose value is chosen from a true/false pop-up instead of
	 * being typed.
	 */
	private static final AdvancedSearchCondition[] ARRAY_BOOLEAN_SPINNER = {	
		AdvancedSearchCondition.DEFAULT_VALUE,
		AdvancedSearchCondition.EQUALS,
		AdvancedSearchCondition.NOT_EQUALS,
	};

	private Config config;
	/**
	 * Control whose where items are loaded at creation, replaced by Search and set to null by
	 * Clear. It is looked up by the "guid" argument.
	 */
	private AdvancedControl advancedControl;

	/**
	 * Container that generateLayout fills with one set of rows per searchable field. onStart,
	 * Clear and onActivityResult empty it before rebuilding so rows are not duplicated.
	 */
	private LinearLayout mainVerticalLayout;

	/**
	 * Filter items keyed by data field id. Each searchable field has an entry once
	 * initQueryItemMap has run, and generateLayout depends on that for its lookups.
	 */
	private Map<String, WhereItem> searchQueryItemMap;
	/**
	 * Optional callback run after a successful Search. When it is null, the dialog just closes.
	 */
	private Refreshable refreshable;
	/**
	 * Field id of the location item whose picker was opened last. onActivityResult uses it to know
	 * which item receives the result, and it is kept in the saved state so it survives recreation.
	 */
	private String imageItemId;
	private Button buttonCancel;
	private Button buttonClear;
	private Button buttonSearch;
	private View view;
	/**
	 * Unit string read from the application on every onStart and copied onto each location item
	 * when its row is built.
	 */
	private String distanceUnit;
	/**
	 * True only when the fragment was restored from a saved Bundle. onActivityResult rebuilds the
	 * rows itself only in that case.
	 */
	private boolean fromSavedState = false;
	private DataSource dataSource;
	private DisplayMetrics displayMetrics;

	@Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // The map is copied into a HashMap so that a Serializable value goes into the Bundle.
	        // The key strings must match the ones read back in onCreate.
	        HashMap<String, WhereItem> serializationCopy = new HashMap<>(this.searchQueryItemMap);
	        outState.putSerializable("search-query-tems-map", serializationCopy);
	        outState.putString("image-item-id", this.imageItemId);
	    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.config = SnappiiApplication.getConfig();
		this.displayMetrics = getResources().getDisplayMetrics();
		// The dialog needs a "guid" argument naming an AdvancedControl. The control's data source
		// is then used to find the searchable fields.
		String guid = getArguments().getString("guid");
		this.advancedControl = (AdvancedControl) this.config.getControlById(guid);
		this.dataSource = this.config.getDataSourceById(advancedControl.getDataSourceId());
		    
		// A restored fragment takes its map and selected location field from the Bundle. A new one
		// builds the map from the control's current where items.
		if (savedInstanceState != null) {
			this.fromSavedState = true;
	    	this.searchQueryItemMap = (HashMap<String, WhereItem>) savedInstanceState.getSerializable("search-query-tems-map");
	    	this.imageItemId = savedInstanceState.getString("image-item-id", "");
	    } else if (this.searchQueryItemMap == null) {
            this.searchQueryItemMap = this.initQueryItemMap(advancedControl, this.dataSource);
	    }
	}
	//copy fields from datasource to advanced control
    private Map<String, WhereItem> initQueryItemMap(AdvancedControl advancedControl,  DataSource dataSource){
	    Map<String, WhereItem> searchQueryItemMap = new LinkedHashMap<String, WhereItem>();
	    //copy search query items
	    List<WhereItem> searchQueryItems = advancedControl.getWhereItems();
	    if(searchQueryItems!=null) {
		    for (WhereItem item : searchQueryItems) {
		    	//id of the data field is kept in field id of the control
		        searchQueryItemMap.put(item.getField().getId(), item);
		    }
		}
	    //add any missing fields
	    for (DataField field : dataSource.getSearchableFields()) {
	        if (searchQueryItemMap.get(field.getId()) == null) {
	        	String key = field.getId();
	            searchQueryItemMap.put(key, new WhereItem(field));
	        }
	    }
	    return searchQueryItemMap;
   }	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.view = inflater.inflate(R.layout.activity_advanced_search, container, false);
		this.view.setBackgroundColor(config.getBackgroundColor().toColor());
		this.view.findViewById(R.id.advancedSearchButtonsLayout).setBackgroundColor(this.config.getNavBarColor().toColor());

		this.buttonCancel = (Button)this.view.findViewById(R.id.button_cancel);
		this.buttonClear = (Button)this.view.findViewById(R.id.button_clear);
		this.buttonSearch = (Button)this.view.findViewById(R.id.button_search);

		// The title bar is removed here, while the dialog window is being set up and before its
		// content is shown.
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return this.view;
	}

	@Override
	public void onStart() {

		super.onStart();

		// onStart can run many times over the fragment's life, so the old rows are removed before
		// generateLayout adds a new set.
		if (this.mainVerticalLayout != null) {
			this.mainVerticalLayout.removeAllViews();
		}

		// The distance unit is read again on every start so that location rows pick up the current
		// setting.
		this.distanceUnit = SnappiiApplication.getInstance().getDistanceUnits();

		this.generateLayout();
	}

	/**
	 * Builds a single-line text filter. The spinner starts on the item's stored condition, and the
	 * text box starts with the item's "single" value. The box is hidden while the condition is
	 * DEFAULT_VALUE. The spinner listener is given the box, and the text watcher is given the item
	 * with the "single" key.
	 */
	private void createTextInput(final Spinner spinner, final WhereItem item,
			RelativeLayout fieldValueLayout) {

		ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
				getActivity(), android.R.layout.simple_spinner_item,
				ARRAY_TEXT_SPINNER);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(adapter.getPosition(item.getCondition()));

		// Unlike the other builders, this one sets LinearLayout params on a child of a
		// RelativeLayout. The box therefore keeps its default RelativeLayout position, the
		// top-left corner.
		final SEditTextView valueTxt = new SEditTextView(getActivity());
		valueTxt.setTypeface(StylingUtils.getAppTypeFace());
		valueTxt.setRequired(true);
		LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		valueTxt.setLayoutParams(editTextParams);
		valueTxt.setInputType(InputType.TYPE_CLASS_TEXT);
		valueTxt.setText(item.getQueryVarValue("single"));
		valueTxt
			.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE
				.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
		valueTxt.addTextChangedListener(new SearchValueChangeListener(item,
			"single"));
		fieldValueLayout.addView(valueTxt);

		spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, valueTxt));
	}

	/**
	 * Builds a numeric filter with a "single" box and a "to" box placed under it. The "to" box is
	 * shown only for RANGE.
	 */
	private void createNumberInput(final Spinner spinner, final WhereItem item,
			RelativeLayout fieldValueLayout) {

		ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
				getActivity(), android.R.layout.simple_spinner_item,
				ARRAY_TIME_NUMBER_SPINNER);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		final SEditTextView valueTxt = new SEditTextView(getActivity());
		valueTxt.setRequired(true);
		// A generated id is needed because the "to" box is placed with a BELOW rule that points to
		// this view's id.
		valueTxt.setId(View.generateViewId());
		valueTxt.setTypeface(StylingUtils.getAppTypeFace());
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		valueTxt.setLayoutParams(editTextParams);
		fieldValueLayout.addView(valueTxt);

		final SEditTextView valueToTxt = new SEditTextView(getActivity());
		valueToTxt.setRequired(true);
		valueToTxt.setTypeface(StylingUtils.getAppTypeFace());
		RelativeLayout.LayoutParams valueToParams = new RelativeLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		valueToParams.addRule(RelativeLayout.BELOW, valueTxt.getId());
		valueToTxt.setLayoutParams(valueToParams);
		fieldValueLayout.addView(valueToTxt);

		valueTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
		valueToTxt.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Both boxes are filled from the item before their text watchers are attached, so loading
		// the stored values is not reported to the watchers.
		valueTxt.setText(item.getQueryVarValue("single"));
		valueToTxt.setText(item.getQueryVarValue("to"));

		valueTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE
				.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
		valueToTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE
				.equals(item.getCondition()) ? View.GONE : View.VISIBLE);

		valueTxt.addTextChangedListener(new SearchValueChangeListener(item,
			"single"));
		valueToTxt.addTextChangedListener(new SearchValueChangeListener(item,
			"to"));

		// This check runs after the general visibility rule and overrides it for the "to" box.
		// With DEFAULT_VALUE both boxes are hidden, with EQUALS only the first shows, and with
		// RANGE both show.
		if (!AdvancedSearchCondition.RANGE
				.equals(item.getCondition()))
			valueToTxt.setVisibility(View.GONE);

		spinner.setSelection(adapter.getPosition(item.getCondition()));
		spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, valueTxt, valueToTxt));
	}

	/**
	 * Builds a date, time or datetime filter with the same single/to layout as numeric fields. The
	 * values come from tap-to-pick SDateInputView widgets instead of typed text. dateType is the
	 * field's type string and selects the picker format.
	 */
	private void createDateInput(final Spinner spinner, final WhereItem item,
			RelativeLayout fieldValueLayout, final String dateType) {

		ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
				getActivity(), android.R.layout.simple_spinner_item,
				ARRAY_TIME_NUMBER_SPINNER);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// A 5dp margin, converted to pixels for this screen's density, goes around each date box.
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
		
		final SDateInputView valueTxt = new SDateInputView(getActivity());
		valueTxt.setRequired(true);
		valueTxt.setBackgroundResource(android.R.drawable.edit_text);
		valueTxt.setId(View.generateViewId());
		valueTxt.setTypeface(StylingUtils.getAppTypeFace());
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		editTextParams.setMargins(padding, padding, padding, padding);
		valueTxt.setLayoutParams(editTextParams);
		fieldValueLayout.addView(valueTxt);

		final SDateInputView valueToTxt = new SDateInputView(getActivity());
		valueToTxt.setRequired(true);
		valueToTxt.setBackgroundResource(android.R.drawable.edit_text);
		valueToTxt.setTypeface(StylingUtils.getAppTypeFace());
		RelativeLayout.LayoutParams valueToParams = new RelativeLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		valueToParams.addRule(RelativeLayout.BELOW, valueTxt.getId());
		valueToParams.setMargins(padding, padding, padding, padding);
		valueToTxt.setLayoutParams(valueToParams);
		fieldValueLayout.addView(valueToTxt);

		// With TYPE_NULL input and no focus, no keyboard opens, and a tap goes to the view's own
		// click listener set in createDateTimeOnClickListener.
		valueTxt.setInputType(InputType.TYPE_NULL);
		valueToTxt.setInputType(InputType.TYPE_NULL);
		
		valueTxt.setFocusable(false);
		valueToTxt.setFocusable(false);
		// createDateTimeOnClickListener gives each view a new empty calendar value. It therefore
		// has to run before the stored dates are loaded below, or it would wipe them.
		createDateTimeOnClickListener(valueTxt, dateType);
		createDateTimeOnClickListener(valueToTxt, dateType);
		
		String variable = item.getQueryVarValue("single");
		String fieldType = item.getField().getFieldType(); 
		// A missing stored value is treated as an empty string before parsing. If the parse
		// returns null, the view keeps the empty value set above.
		if(variable==null){
			variable = "";
		}
			
		Calendar calendar = Utils.parceUTCDateTime(fieldType, variable);
		if(calendar != null) {
			SCalendarValue value = valueTxt.getValue();
			value.setEmpty(false);
			value.setCalendar(calendar);
			valueTxt.setValue(value);
		}
	
		variable = item.getQueryVarValue("to");
		fieldType = item.getField().getFieldType();
		if(variable==null){
			variable = "";
		}
		calendar = Utils.parceUTCDateTime(fieldType, variable);
		if(calendar != null) {
			SCalendarValue value = valueToTxt.getValue();
			value.setEmpty(false);
			value.setCalendar(calendar);
			valueToTxt.setValue(value);
		}

		valueTxt.addTextChangedListener(new SearchValueChangeListener(item,
			"single"));
		valueToTxt.addTextChangedListener(new SearchValueChangeListener(item,
			"to"));

		valueTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE
				.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
		valueToTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE
				.equals(item.getCondition()) ? View.GONE : View.VISIBLE);

		if (!AdvancedSearchCondition.RANGE
				.equals(item.getCondition()))
			valueToTxt.setVisibility(View.GONE);
		
		spinner.setSelection(adapter.getPosition(item.getCondition()));
		spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, valueTxt, valueToTxt));
	}

	/**
	 * Builds a location filter. A 100dp-wide number box for the distance sits on the left, and a
	 * 150x200dp location view sits to its right. Tapping the location view opens the map picker
	 * for this field.
	 */
	private void createLocationInput(final Spinner spinner, final WhereItem item,
			RelativeLayout fieldValueLayout) {

		ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
				getActivity(), android.R.layout.simple_spinner_item,
				ARRAY_LOCATION_SPINNER);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		final SEditTextView valueTxt = new SEditTextView(getActivity());
		valueTxt.setRequired(true);
		valueTxt.setId(View.generateViewId());
		valueTxt.setTypeface(StylingUtils.getAppTypeFace());
		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
			width, LayoutParams.WRAP_CONTENT);
		editTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		editTextParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		editTextParams.topMargin = padding;
		editTextParams.rightMargin = padding;
		valueTxt.setLayoutParams(editTextParams);
		valueTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
		fieldValueLayout.addView(valueTxt);

		valueTxt.setText(item.getQueryVarValue("distance"));

		valueTxt.addTextChangedListener(new SearchValueChangeListener(item,
			"distance"));
		// The current distance unit is written onto the item every time the row is built, not only
		// when the user edits it.
		item.setQueryVarValue("distanceUnit", this.distanceUnit);

		final SLocationInputView location = new SLocationInputView(getActivity());
		location.setRequired(true);
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, displayMetrics);
		width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
			width, height);
		imageParams.addRule(RelativeLayout.RIGHT_OF, valueTxt.getId());
		imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		imageParams.topMargin = padding;

		location.setLayoutParams(imageParams);

		// Add the location view to the relative layout.
		fieldValueLayout.addView(location);

		location.setOnClickListener(new LocationViewListener(item.getField().getId()));
		
		// Only latitude and longitude are copied from the stored "location" string into an empty
		// value. When nothing is stored, the view shows an empty location.
		SLocationValue locationValue = SLocationValue.createEmpty();
		if(!StringUtils.isEmpty(item.getQueryVarValue("location"))){
			SLocationValue fieldLocation = LocationUtils.parseLocation(item.getQueryVarValue("location"), null);
			double lat = fieldLocation.getLatitude();
			double lng = fieldLocation.getLongitude();
			locationValue.setLatitude(lat);
			locationValue.setLongitude(lng);
			locationValue.setEmpty(false);
		}
		location.setValue(locationValue);
		
		//Hide location and distance if search condition is empty 
		valueTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE
				.equals(item.getCondition()) ? View.GONE : View.VISIBLE);
		location.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE
				.equals(item.getCondition()) ? View.GONE : View.VISIBLE);

		spinner.setSelection(adapter.getPosition(item.getCondition()));
		spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item, valueTxt, location));

	}

	/**
	 * Builds a boolean filter. The value box cannot be typed in; tapping it opens a true/false
	 * chooser that writes "true" or "false" into the box.
	 */
	private void createBooleanInput(final Spinner spinner, final WhereItem item,
			RelativeLayout fieldValueLayout) {

		ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter(
				getActivity(), android.R.layout.simple_spinner_item,
				ARRAY_BOOLEAN_SPINNER);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(adapter.getPosition(item.getCondition()));

		final SEditTextView valueTxt = new SEditTextView(getActivity());
		valueTxt.setRequired(true);
		valueTxt.setTypeface(StylingUtils.getAppTypeFace());
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		valueTxt.setLayoutParams(editTextParams);
		valueTxt.setInputType(InputType.TYPE_NULL);
		valueTxt.setFocusable(false);
		fieldValueLayout.addView(valueTxt);

		valueTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE
				.equals(item.getCondition()) ? View.GONE : View.VISIBLE);

		valueTxt.setText(item.getQueryVarValue("single"));

		valueTxt.addTextChangedListener(new SearchValueChangeListener(item,
				"single"));

		spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(
				item, valueTxt));

		connectBooleanOnClickListener(valueTxt);
	}

	/**
	 * For each searchable field, adds a row with a label on the left and a condition spinner on
	 * the right, then a row for value inputs. Between two fields it adds an AND/OR spinner. It
	 * then labels and wires the Search, Clear and Cancel buttons. Any exception is logged and ends
	 * the build, so the rows added before the error stay on screen.
	 */
	private void generateLayout() {

		final Typeface appTypeFace = StylingUtils.getAppTypeFace();

		try {

			this.mainVerticalLayout = (LinearLayout)this.view.findViewById(R.id.advancedSearchMainLayout);
			this.mainVerticalLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			float initTextSize = this.config.getInitTextSize();
			Iterator<DataField> iterator = this.dataSource.getSearchableFields().iterator();
			while (iterator.hasNext()) {
			    DataField field = iterator.next();
			    // This lookup finds an item for each field, because initQueryItemMap adds an entry
			    // for every searchable field.
			    WhereItem item = this.searchQueryItemMap.get(field.getId());
				RelativeLayout fieldConditionLayout = new RelativeLayout(
						getActivity());
				fieldConditionLayout.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				TextView txt = new TextView(getActivity());
				txt.setTypeface(appTypeFace);
				txt.setTextColor(this.config.getForegroundColor().toColor());
				txt.setText(field.getName() + ":");
				// The label size is given in pixels: the configured base size times the vertical
				// scale factor. For example, 16 times 1.5 gives 24px.
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(initTextSize * this.config.getScaleY()));
				txt.setTextColor(this.config.getForegroundColor().toColor());

				RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				txtParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				txtParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				txt.setLayoutParams(txtParams);
				fieldConditionLayout.addView(txt);
				
				Spinner conditionSpinner = new Spinner(getActivity());
				RelativeLayout.LayoutParams spinnerParams = 
						new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				conditionSpinner.setLayoutParams(spinnerParams);
				fieldConditionLayout.addView(conditionSpinner);

				// Relative layout holding the value inputs.
				RelativeLayout fieldValueLayout = new RelativeLayout(
						getActivity());
				fieldValueLayout.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				// Added view to the layout.
				this.mainVerticalLayout.addView(fieldConditionLayout);
				this.mainVerticalLayout.addView(fieldValueLayout);
				// create AND/OR spinner
				if (iterator.hasNext()) {
					RelativeLayout comparatorValueLayout = new RelativeLayout(getActivity());
					comparatorValueLayout.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					Spinner comparatorSpinner = new Spinner(getActivity());
					RelativeLayout.LayoutParams comparatorSpinnerParams =
							new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					comparatorSpinnerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					comparatorSpinnerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					comparatorSpinner.setLayoutParams(comparatorSpinnerParams);

					ArrayAdapter<CharSequence> adapterComparator = new SSpinnerAdapter(getActivity(),
							android.R.layout.simple_spinner_item, new CharSequence[]{"AND", "OR"});
					comparatorSpinner.setAdapter(adapterComparator);
					comparatorSpinner.setSelection(adapterComparator.getPosition(item.getComparator()));
					comparatorSpinner.setOnItemSelectedListener(new AdvancedSearchComparatorSpinnerSelectItem(item));
					comparatorValueLayout.addView(comparatorSpinner);
					this.mainVerticalLayout.addView(comparatorValueLayout);
				}

				// The field type string decides which builder fills the row. A type matching none
				// of these cases leaves a label, an empty condition spinner and an empty value
				// row.
				if (field.getFieldType().equals("text")
						|| field.getFieldType().equals("address"))
					this.createTextInput(conditionSpinner, item, fieldValueLayout);
				else if (field.getFieldType().equals("numeric"))
					this.createNumberInput(conditionSpinner, item, fieldValueLayout);
				else if ("datetime".equals(field.getFieldType())
						|| "date".equals(field.getFieldType())
						|| "time".equals(field.getFieldType()))
					this.createDateInput(conditionSpinner, item, fieldValueLayout, field.getFieldType());
				else if (field.getFieldType().equals("location"))
					this.createLocationInput(conditionSpinner, item, fieldValueLayout);
				else if (field.getFieldType().equals("boolean")) {
					this.createBooleanInput(conditionSpinner, item, fieldValueLayout);
				}
			}

			// Create a new LinearLayout and added to the view.
			LinearLayout clearSearchLayout = new LinearLayout(getActivity());
			// An empty horizontal layout with weight 2 is added after all field rows.
			clearSearchLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 2.0f));
			clearSearchLayout.setOrientation(LinearLayout.HORIZONTAL);

			this.buttonSearch.setText(Utils.getLocalString("searchButton", "Search"));
			this.buttonSearch.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {

					try {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						// isDefault is set when the check fails, and it stops the control from
						// being updated.
						boolean isDefault = false;
						ArrayList<WhereItem> fullReadyItemsList = new ArrayList<WhereItem>();
						// Items that are fully filled in are collected. An item left on
						// DEFAULT_VALUE is skipped quietly. The first item that has a real
						// condition but is not fully filled in shows a "fill all required fields"
						// alert, and the loop stops.
						for(WhereItem item: searchQueryItemMap.values()) {
							if(item.isFullReady()){
								fullReadyItemsList.add(item);
							}else if(!AdvancedSearchCondition.DEFAULT_VALUE.equals(item.getCondition())){
								AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
								builder.setMessage(
										Utils.getLocalString("filledMAndatoryFields", "Please fill all required fields"))
									.setCancelable(false)
									.setPositiveButton(
										Utils.getLocalString("okButton", "OK"),
										new DialogInterface.OnClickListener() {

											public void onClick(
													final DialogInterface dialog,
													final int which) {

												dialog.cancel();
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
								isDefault = true;
								break;
							}			
						}
						if(!isDefault) {
							// If no filter is complete, null is stored on the control, which is
							// the same as what Clear stores.
							if(fullReadyItemsList.isEmpty()) {
								fullReadyItemsList = null;
							}
							AdvancedSearchFragment.this.advancedControl.setWhereItems(fullReadyItemsList);
							// The control is updated before the callback runs, so the refresh sees
							// the new where items. The dialog closes only on this success path.
							if (AdvancedSearchFragment.this.refreshable != null) {
				    			AdvancedSearchFragment.this.refreshable.refresh();
				    		}
							AdvancedSearchFragment.this.dismiss();
						}
					} catch (Exception exc) {
						Log.e(TAG,	"AdvancedSearchActivity on Search button clicked:",	exc);
					}
				}
			});

			this.buttonClear.setText(Utils.getLocalString("clearButton", "Clear"));
			this.buttonClear.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(final View v) {
					// Clear changes the control at once, without waiting for Search, so a later
					// Cancel still leaves the control cleared. Since the control now has no where
					// items, initQueryItemMap returns a fresh item for every searchable field.
					AdvancedSearchFragment.this.advancedControl.setWhereItems(null);
					AdvancedSearchFragment.this.searchQueryItemMap.clear();
					AdvancedSearchFragment.this.searchQueryItemMap = AdvancedSearchFragment.this.initQueryItemMap(
							AdvancedSearchFragment.this.advancedControl, 
							AdvancedSearchFragment.this.dataSource);
					AdvancedSearchFragment.this.mainVerticalLayout.removeAllViews();
					AdvancedSearchFragment.this.generateLayout();
				}
			});

			this.buttonCancel.setText(Utils.getLocalString("cancelButton", "Cancel"));
			this.buttonCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					// Cancel closes the dialog without calling setWhereItems.
					AdvancedSearchFragment.this.dismiss();
				}
			});

			this.mainVerticalLayout.addView(clearSearchLayout);

		} catch (Exception exc) {
			Log.e(TAG, exc.getMessage(), exc);
		}
	}

	/**
	 * Gives a date input view a new empty value and sets its data type and display format from the
	 * field type string: "datetime", "date" or "time". Any other string leaves the type unset. The
	 * view is registered as its own click handler.
	 */
	private void createDateTimeOnClickListener(
			final SDateInputView inputView, String fieldType) {
		inputView.setValue(SCalendarValue.createEmpty());
		if (fieldType.equals("datetime")) {
			inputView.setDataType(DataType.DATETIME);
			inputView.getValue().setFormat(DataType.DATETIME);
		} else if (fieldType.equals("date")) {
			inputView.setDataType(DataType.DATE);
			inputView.getValue().setFormat(DataType.DATE);
		} else if (fieldType.equals("time")) {
			inputView.setDataType(DataType.TIME);
			inputView.getValue().setFormat(DataType.TIME);
		}
		inputView.setOnClickListener(inputView);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Makes a non-typing text box act as a boolean chooser. The pop-up marks the current choice
	 * only when the text is exactly "true" or "false"; otherwise nothing is preselected (index
	 * -1). A pick closes the pop-up and writes the chosen word into the box.
	 */
	private void connectBooleanOnClickListener(final SEditTextView editText) {
		//Here, we connect the onClick method to view to display a list
		//of selectable items in a pop-up
		editText.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				final CharSequence[] boolArr = {	
					"true",	"false"};
				int checkedItem = -1;
				if (editText.getText().toString().equals("true")) {
					checkedItem = 0;
				} else if (editText.getText().toString().equals("false")) {
					checkedItem = 1;
				}
				builder.setSingleChoiceItems(boolArr, checkedItem,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int item) {
								dialog.dismiss();
								editText.setText(boolArr[item]
										.toString());
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Click handler for a location view. It records which field was tapped and opens
	 * LocationInActivity with that field's current coordinates, if it has any.
	 */
	class LocationViewListener implements View.OnClickListener {

		/**
		 * Data field id of the location item this listener belongs to.
		 */
		private String id;

		LocationViewListener(final String id) {
			this.id = id;
		}
		public void onClick(final View v) {

			try {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// The field id is stored on the fragment before the picker starts, because the
				// result comes back through onActivityResult, which gets no field id.
				AdvancedSearchFragment.this.imageItemId  = this.id;
				WhereItem imageItem = AdvancedSearchFragment.this.searchQueryItemMap.get(this.id);
				Intent intent = new Intent(v.getContext(), LocationInActivity.class);
				// Coordinates are passed only when the item already has a location, so a first
				// pick starts with no latitude or longitude extras.
				if(!StringUtils.isEmpty(imageItem.getQueryVarValue("location"))){
					SLocationValue fieldLocation = LocationUtils.parseLocation(imageItem.getQueryVarValue("location"), null);
					intent.putExtra("latitude", (double) fieldLocation.getLatitude());
					intent.putExtra("longitude", (double) fieldLocation.getLongitude());
				}
				// onActivityResult does not compare the request code against 1452; it acts on any
				// RESULT_OK.
				startActivityForResult(intent, 1452);	
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result code, such as a cancelled pick, leaves the item unchanged.
		if (resultCode == Activity.RESULT_OK) {

			// The picked coordinates are joined as "latitude,longitude". For example, 40.5 and
			// -73.25 become "40.5,-73.25", the same form that createLocationInput and
			// LocationViewListener parse back.
			String value = (double) data.getExtras().getDouble("latitude")
				+ "," + (double) data.getExtras().getDouble("longitude");
			this.searchQueryItemMap.get(this.imageItemId).setQueryVarValue("location", value);
			// The rows are rebuilt here only for a fragment restored from saved state.
			if(this.fromSavedState){//refresh the list of items
				this.mainVerticalLayout.removeAllViews();
				this.generateLayout();
			}
		}
	}

	/**
	 * Sets the callback run after a successful Search. It can be set to null, in which case
	 * nothing is refreshed.
	 */
	public void setRefreshable(Refreshable refreshable) {
		this.refreshable = refreshable;
	}
}
