/*
 * SnappiiButton subclass built from a control id that carries search settings: a data source,
 * search text and an exclude-from-search string.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class NearbyNoCategoriesButton extends SnappiiButton {
	/**
	 * Has a preset non-empty default, so getDataSource is never empty before setDataSource runs;
	 * searchText starts empty, while excludeFromSearch stays null until set.
	 */
	private String dataSource = "Google";
	private String searchText = "";
	private String excludeFromSearch;

	public NearbyNoCategoriesButton(String controlId) {
		setControlId(controlId);
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	
	public String getDataSource() {
		return dataSource;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
	
	public String getSearchText() {
		return searchText;
	}

	public String getExcludeFromSearch() {
		return excludeFromSearch;
	}

	public void setExcludeFromSearch(String excludeFromSearch) {
		this.excludeFromSearch = excludeFromSearch;
	}

}
