/*
 * Receives the UserLoginInfo after a login and, through a separate method, after a signup.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;

public interface LoginSignupListener {
	void onLogin(UserLoginInfo loginInfo);

	void onSignup(UserLoginInfo loginInfo);
}
