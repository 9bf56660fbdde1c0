/*
 * SnappiiButton whose only setup is storing the given control id.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class MapNearbyControl extends SnappiiButton {

	public MapNearbyControl(String controlId) {
		setControlId(controlId);
	}

}
