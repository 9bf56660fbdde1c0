/*
 * UniversalFormControl subclass adding a default-form flag, false unless set, that subclasses read
 * directly as a protected field and other code reads through isDefaultForm.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class LoginControl extends UniversalFormControl {
	
	protected boolean isDefaultForm;

	public LoginControl() {
		super();
	}

	public LoginControl(SnappiiButton snappiiButton) {
		super(snappiiButton);
	}

	public boolean isDefaultForm() {
		return isDefaultForm;
	}

	public void setDefaultForm(boolean isDefaultForm) {
		this.isDefaultForm = isDefaultForm;
	}
	
}
