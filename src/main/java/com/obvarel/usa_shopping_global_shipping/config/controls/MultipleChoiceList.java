/*
 * Choice-list input whose options come either from a static list of strings or from a
 * ChoiceFromDBOptions, as chosen by ChoiceListSource. Its settings cover single or multiple
 * selection, standard or extended view, a placeholder, whether options may be added, and a
 * delimiter. As a ServerFilteredControl it returns the server search conditions of its current
 * dbOptions, so replacing dbOptions changes the conditions it reports.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.interfaces.ServerFilteredControl;
import com.obvarel.usa_shopping_global_shipping.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.List;

public class MultipleChoiceList extends LoginSignUpInput implements HasFieldId, ServerFilteredControl {
	public enum SelectionType {
		SINGLE,
		MULTIPLE
	}
	
	public static enum ViewMode {
		STANDARD,
		EXTENDED
	}
	
	public static enum ChoiceListSource {
		DATA_SOURCE,
		STATIC_LIST
	}
	
	@SuppressWarnings("unused")
	private static final String TAG = MultipleChoiceList.class.getName();
	/**
	 * Defaults are single selection, a static list source and standard view.
	 */
	private SelectionType selectionType = SelectionType.SINGLE;
	private List<String> options;
	private String fieldId = "";
	private String placeHolder = "";
	private boolean allowAddOptions;
	/**
	 * Null until setDelimiter runs; once set, any non-empty value ends in a space.
	 */
	private String delimiter;
	private ChoiceFromDBOptions dbOptions = new ChoiceFromDBOptions();
	private ChoiceListSource choiceListSource = ChoiceListSource.STATIC_LIST;
	private ViewMode viewMode = ViewMode.STANDARD;
	
	public MultipleChoiceList(SnappiiButton sb) {
		super(sb);
		
		// Starts as an empty mutable list; setOptions replaces this list object rather than
		// copying into it.
		options = new ArrayList<String>();
	}
	
	public String getPlaceHolder() {
		return placeHolder;
	}
	
	public void setPlaceHolder(String text) {
		placeHolder = text;
	}
	
	public SelectionType getSelectionType() {
		return selectionType;
	}

	public void setSelectionType(SelectionType selectionType) {
		this.selectionType = selectionType;
	}

	public List<String> getOptions() {
		return options;
	}

	public void setOptions(List<String> options) {
		this.options = options;
	}

	public boolean isAllowAddOptions() {
		return allowAddOptions;
	}

	public void setAllowAddOptions(boolean allowAddOptions) {
		this.allowAddOptions = allowAddOptions;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public String getFieldId() {
		return fieldId;
	}
	
	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		// The delimiter must not be null, since length() is called on it. A non-empty value gets a
		// trailing space unless it already ends with one, so "," becomes ", " and "; " stays as it
		// is; an empty value is stored unchanged.
		if (delimiter.length() > 0 && !delimiter.endsWith(" "))
			delimiter += " ";
		
		this.delimiter = delimiter;
	}

	public ChoiceFromDBOptions getDbOptions() {
		return dbOptions;
	}

	public void setDbOptions(ChoiceFromDBOptions dbOptions) {
		this.dbOptions = dbOptions;
	}
	
	public void setChoiceListSource(ChoiceListSource choiceListSource) {
		this.choiceListSource = choiceListSource;
	}
	
	public ChoiceListSource getChoiceListSource() {
		return choiceListSource;
	}
	
	public ViewMode getViewMode() {
		return viewMode;
	}
	
	public void setViewMode(ViewMode viewMode) {
		this.viewMode = viewMode;
	}
	
	@Override
	public ParsingUtils.ServerSearchConditions getServerSearchConditions() {
		// Delegates to dbOptions, so the result follows whichever options object was set last.
		return dbOptions.getServerSearchConditions();
	}
	
}
