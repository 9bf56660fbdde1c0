/*
 * Cognito identity provider for the S3 credentials: refresh puts the device id in the logins map
 * under this provider's name, asks NewSnappiiRequestor for a token response, parses it into an
 * identity id and token, and stores and returns them.
 */
package com.obvarel.usa_shopping_global_shipping.network;

import android.util.Log;
import android.util.Pair;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.obvarel.usa_shopping_global_shipping.database.JsonResponseParser;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.IOException;

import org.json.JSONException;

class SnappiiIdentityProvider extends AWSAbstractCognitoIdentityProvider {
	private static final String TAG = SnappiiIdentityProvider.class.getSimpleName();

	private NewSnappiiRequestor requestor;

	public SnappiiIdentityProvider(String accountId, String identityPoolId,
								   NewSnappiiRequestor requestor) {
		super(accountId, identityPoolId);
		this.requestor = requestor;
	}

	@Override
	public String getProviderName() {
		return "login.snappii.";
	}

	@Override
	public String refresh() {
		Log.d(TAG, "refresh()");

		String identityId = "";
		String token = "";

		// Set before the network call, so the login entry is in place even when fetching the token
		// fails.
		loginsMap.put(getProviderName(), Utils.getDeviceId());

		// On IOException or JSONException the failure is only logged, so an empty identity id and
		// token are stored and returned.
		try {
			String result = requestor.getAmazonCognitoToken();
			Pair<String, String> pair = JsonResponseParser.parseAmazonToken(result);
			identityId = pair.first;
			token = pair.second;

			Log.d(TAG, "refresh() " + identityId);
		} catch (IOException e) {
			Log.d(TAG, "on getAmazonToken", e);
		} catch (JSONException e) {
			Log.d(TAG, "on getAmazonToken", e);
		}
		setIdentityId(identityId);
		setToken(token);
		update(identityId, token);
		return token;
	}

}
