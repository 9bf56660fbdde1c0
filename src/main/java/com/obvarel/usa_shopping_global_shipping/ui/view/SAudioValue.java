/*
 * An audio file value whose clone creates a new instance, copies the fields through SFileValue,
 * and then assigns the given control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

public class SAudioValue extends SFileValue{

	protected final void copyTo(SAudioValue v) {
		super.copyTo(v);
	}

	public SAudioValue() {

	}
	
	public SAudioValue(String controlId) {
		super(controlId);
	}

	@Override
	public SAudioValue clone(String controlId) {
		final SAudioValue v = new SAudioValue();
		copyTo(v);
		v.setControlId(controlId);
		return v;
	}
	
}
