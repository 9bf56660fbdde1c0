/*
 * SnappiiButton subclass built from a control id with no added state.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class NotificationItemControl extends SnappiiButton {
	public NotificationItemControl(String controlId) {
		setControlId(controlId);
	}
}
