/*
 * Stores a signed-in user's details in the user SharedPreferences and keeps SnappiiApplication's
 * in-memory user info in step with them. loginUser writes the fields and sets the in-memory user.
 * getUserLoginInfo rebuilds a UserLoginInfo from the same keys and replaces the in-memory user
 * with it, or with null. logout clears both. All three methods share the preference key strings,
 * so renaming a key in one method means renaming it in the others.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.UserTypeSettings;

import org.apache.commons.lang3.StringUtils;

public class LoginUtils {
	public static void loginUser(UserLoginInfo loginInfo, Context context, String password) {
		SnappiiApplication.getInstance().setUserInfo(loginInfo);
		SharedPreferences settings = PreferencesDelegate.getUserSettings();
		settings.getString("usertype", UserTypeSettings.USER_TYPE_ANONYMOUS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", loginInfo.getName());
		editor.putInt("userid", loginInfo.getId());
		editor.putString("useremail", loginInfo.getEmail());
		editor.putString("userpass", password);
		editor.putString("memberid", loginInfo.getMemberId());
		editor.putString("usertype", loginInfo.getUserType());
		editor.putString("companyId", loginInfo.getCompanyId());
		editor.putString("company", loginInfo.getCompany());
		editor.putBoolean("externalSystemUser", false);
		// commit writes the values synchronously before returning.
		editor.commit();
	}

	public static UserLoginInfo getUserLoginInfo(Context context) {
		SharedPreferences settings = PreferencesDelegate.getUserSettings();
		UserLoginInfo uinfo = new UserLoginInfo();
		uinfo.setEmail(settings.getString("useremail", StringUtils.EMPTY));
		uinfo.setId(settings.getInt("userid", -1));
		uinfo.setName(settings.getString("username", StringUtils.EMPTY));
		uinfo.setMemberId(settings.getString("memberid", StringUtils.EMPTY));
		uinfo.setUserType(settings.getString("usertype", StringUtils.EMPTY));
		uinfo.setCompanyId(settings.getString("companyId", StringUtils.EMPTY));
		uinfo.setCompany(settings.getString("company", StringUtils.EMPTY));
		uinfo.setExternalSystemUser(settings.getBoolean("externalSystemUser", false));
		// A user with no stored email counts as logged out unless flagged as an external system
		// user. For example, after logout, "useremail" is empty and "externalSystemUser" is false,
		// so this returns null.
		if (StringUtils.isBlank(uinfo.getEmail()) && !uinfo.isExternalSystemUser()) {
			uinfo = null;
		}
		// The in-memory user is overwritten even when the result is null, so calling this after a
		// logout leaves the application with no user.
		SnappiiApplication.getInstance().setUserInfo(uinfo);
		return uinfo;
	}

	public static void logout(boolean sessionIsExpired, Context context) {
		String msg;
		// When no user is held in memory, nothing is cleared and no toast is shown, even if values
		// are still stored in preferences.
		if (SnappiiApplication.getInstance().getUserInfo() != null) {
			if (sessionIsExpired) {
				msg = "Session is expired.";
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
			SnappiiApplication.getInstance().setUserInfo(null);
			SharedPreferences settings = PreferencesDelegate.getUserSettings();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("username", StringUtils.EMPTY);
			// The user id is reset to 0, not the -1 default that getUserLoginInfo uses. The
			// "companyId" and "company" keys are left as they were.
			editor.putInt("userid", 0);
			editor.putString("useremail", StringUtils.EMPTY);
			editor.putString("userpass", StringUtils.EMPTY);
			editor.putString("usertype", StringUtils.EMPTY);
			editor.putString("memberid", StringUtils.EMPTY);
			editor.putBoolean("externalSystemUser", false);
			editor.commit();
			msg = "Logout is successfull";
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
