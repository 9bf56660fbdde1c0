/*
 * Value of one deal notification that can be copied under another control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

/**
 * One deal notification: its name, text, image URL and link URL.
 */
public class SDealValue extends SValue {
	private String name;
	private String notificationText;
	private String notificationImage;
	private String notificationURL;

	/**
	 * Copies the base fields first, then the four deal fields; the strings are shared with the
	 * copy.
	 */
	protected final void copyTo(SDealValue to) {
		super.copyTo(to);
		to.name = name;
		to.notificationText = notificationText;
		to.notificationImage = notificationImage;
		to.notificationURL = notificationURL;
	}

	public SDealValue() {
		super();
	}

	@Override
	public SDealValue clone(String controlId) {
		SDealValue to = new SDealValue();
		copyTo(to);
		to.setControlId(controlId);
		return to;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotificationText() {
		return notificationText;
	}

	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText;
	}

	public String getNotificationImage() {
		return notificationImage;
	}

	public void setNotificationImage(String notificationImage) {
		this.notificationImage = notificationImage;
	}

	public String getNotificationURL() {
		return notificationURL;
	}

	public void setNotificationURL(String notificationURL) {
		this.notificationURL = notificationURL;
	}
}
