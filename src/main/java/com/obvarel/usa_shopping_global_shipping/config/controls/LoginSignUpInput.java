/*
 * Abstract FormInput base that adds a login field string, null until setLoginField is called; its
 * protected constructors forward to the matching FormInput constructors.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public abstract class LoginSignUpInput extends FormInput {
	
	private static final String TAG = LoginSignUpInput.class.getSimpleName();
	private String loginField;

	protected LoginSignUpInput() {
		super();
	}

	protected LoginSignUpInput(SnappiiButton sb) {
		super(sb);
	}

	public String getLoginField() {
		return loginField;
	}

	public void setLoginField(String loginField) {
		this.loginField = loginField;
	}
	
}
