/*
 * SnappiiButton subclass built only from a control id, adding no state.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class NotificationsControl extends SnappiiButton {
	public NotificationsControl(String controlId) {
		setControlId(controlId);
	}
}
