/*
 * SnappiiButton subclass that adds a settable location field id; each constructor forwards to the
 * SnappiiButton constructor with the same arguments.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;

public class GetDirectionsButton extends SnappiiButton {

	/**
	 * Starts empty rather than null, so getLocationFieldId returns null only after
	 * setLocationFieldId(null).
	 */
	private String locationFieldId = "";
	private SLocationValue location = null;
	
	public GetDirectionsButton() {
		super();
	}
	
	public GetDirectionsButton(SnappiiButton sb) {
		super(sb);
	}

	public String getLocationFieldId() {
		return locationFieldId;
	}

	public void setLocationFieldId(String locationFieldId) {
		this.locationFieldId = locationFieldId;
	}

}
