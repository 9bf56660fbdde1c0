/*
 * SnappiiButton created from a control id alone, carrying a tab id and a tab type that start empty
 * and change only through their setters.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class ListButton extends SnappiiButton {
	private String tabId = "";
	private String tabType = "";
	
	public ListButton(String controlId) {
		setControlId(controlId);
	}

	public void setTabId(String tabId) {
		this.tabId = tabId;
	}
	
	public void setTabType(String tabType) {
		this.tabType = tabType;
	}

}
