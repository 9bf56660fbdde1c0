/*
 * SnappiiButton built from a control id that stores a data source, a tab id and a tab type, each
 * empty until its setter is called.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class NearbyButton extends SnappiiButton {
	private String dataSource = "";
	private String tabId = "";
	private String tabType = "";
	
	public NearbyButton(String controlId) {
		setControlId(controlId);
	}
	
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}
	
	public void setTabType(String tabType) {
		this.tabType = tabType;
	}

}
