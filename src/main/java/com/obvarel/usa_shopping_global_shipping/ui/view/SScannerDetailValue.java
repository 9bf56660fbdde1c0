/*
 * Holds data for a scanner detail screen: content stored as the base text value, a coupon, and a
 * flag that hides actions. clone copies the base fields, the coupon and the flag through copyTo,
 * then assigns the given control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

public class SScannerDetailValue extends SValue {
	
	private boolean notShowActions;
	private String coupon;

	protected final void copyTo(SScannerDetailValue to) {
		super.copyTo(to);
		to.notShowActions = notShowActions;
		to.coupon = coupon;
	}

	@Override
	public SScannerDetailValue clone(String controlId) {
		SScannerDetailValue to = new SScannerDetailValue();
		copyTo(to);
		to.setControlId(controlId);
		return to;
	}

	/**
	 * Content has no field of its own; it reads and writes through the base text value.
	 */
	public String getContent() {
		return getTextValue();
	}

	public void setContent(String content) {
		setTextValue(content);
	}

	public boolean isNotShowActions() {
		return notShowActions;
	}

	public void setNotShowActions(boolean notShowActions) {
		this.notShowActions = notShowActions;
	}

	public String getCoupon() {
		return coupon;
	}

	public void setCoupon(String coupon) {
		this.coupon = coupon;
	}
}
