/*
 * Builds the user-info settings name: plain "userinfo" before any config is loaded, otherwise
 * "userinfo" followed by the config's app database id.
 */
package com.obvarel.usa_shopping_global_shipping.common;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;

public class Codes
{
	public static String getUserInfoSettingsName()
	{
		Config config = SnappiiApplication.getConfig();
		if(config == null)
			return "userinfo";
		else
			return "userinfo" + config.getAppDbId();
	}
}
