package com.obvarel.usa_shopping_global_shipping.network.transferobjects;

/**
 * Email and password read from the inputs of a login form.
 */
public class LoginValue {
	private String email;
	private String password;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
