/*
 * SnappiiButton subclass built from a control id that adds nothing else.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class MoreTabControl extends SnappiiButton {

	public MoreTabControl(String controlId) {
		setControlId(controlId);
	}
	
}
