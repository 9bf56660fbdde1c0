/*
 * SnappiiButton subclass built only from a control id, adding no state.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class NearbyBusinessListControl extends SnappiiButton {
	public NearbyBusinessListControl(String controlId) {
		setControlId(controlId);
	}
}
