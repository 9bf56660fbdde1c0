package com.obvarel.usa_shopping_global_shipping.ui.activities;

/**
 * Outcome of one form action. result holds the server's answer or an error text, responseType
 * tells how a server request's answer is shown, and login marks a login or sign-up that logged a
 * user in. success stays false until it is set.
 */
public class ActionResult {
	private boolean success;
	private String result;
	private String responseType;
	private boolean login;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResponseType() {
		return responseType;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}
}
