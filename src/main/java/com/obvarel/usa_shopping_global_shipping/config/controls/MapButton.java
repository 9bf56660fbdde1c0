/*
 * Map control that extends MapNearbyControl with a location field id, a pin field id and an
 * SLocationValue location. The two ids start empty, while the location stays null until
 * setLocation is called, so getLocation can return null.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;

public class MapButton extends MapNearbyControl {

	private String locationFieldId = "";
	private String pinFieldId = "";
	private SLocationValue location;
	
	public MapButton(String controlId) {
		super(controlId);
	}
	
	public SLocationValue getLocation() {
		return location;
	}

	public void setLocation(SLocationValue location) {
		this.location = location;
	}
	
	public String getPinFieldId() {
		return pinFieldId;
	}

	public void setPinFieldId(String pinFieldId) {
		this.pinFieldId = pinFieldId;
	}

	public String getLocationFieldId() {
		return locationFieldId;
	}

	public void setLocationFieldId(String locationFieldId) {
		this.locationFieldId = locationFieldId;
	}

}
