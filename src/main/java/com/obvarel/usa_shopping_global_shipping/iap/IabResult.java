/*
 * Holds an in-app billing response code with a readable message; only code 0 counts as success.
 */
package com.obvarel.usa_shopping_global_shipping.iap;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// A null or whitespace-only message is replaced by the code's description; otherwise the
		// description is appended in parentheses after the given message.
		if (message == null || message.trim().length() == 0)
			mMessage = PurchaseHelper.getResponseDesc(response);
		else
			mMessage = message + " (response: " + PurchaseHelper.getResponseDesc(response) + ")";
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		// response code 0 means OK
		return mResponse == 0;
	}

	public String toString() {
		return "IabResult: " + getMessage();
	}
}
