/*
 * SnappiiButton created from a control id that holds two lists of ListFieldControl, one for page
 * controls and one for cell controls.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.config.ListFieldControl;

import java.util.List;

public class ListItemControl extends SnappiiButton {
	
	/**
	 * Both lists stay null until their setters run, and the getters return the stored list object
	 * itself, so callers share it.
	 */
	private List<ListFieldControl> pageControls;
	private List<ListFieldControl> cellControls;
	
	public ListItemControl(String controlId) {
		setControlId(controlId);
	}

	public List<ListFieldControl> getCellControls() {
		return cellControls;
	}

	public void setCellControls(List<ListFieldControl> cellControls) {
		this.cellControls = cellControls;
	}

	public List<ListFieldControl> getPageControls() {
		return pageControls;
	}

	public void setPageControls(List<ListFieldControl> pageControls) {
		this.pageControls = pageControls;
	}
	
}
