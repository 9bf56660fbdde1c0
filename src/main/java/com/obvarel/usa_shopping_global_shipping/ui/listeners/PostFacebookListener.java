/*
 * Shares a text through the app with package id com.facebook.katana, or sends the user to that
 * app's market page when it is not installed. The text is fixed at construction, and execute is
 * the only action.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class PostFacebookListener implements Executor {

	private String text;
	private Context context;
	
	public PostFacebookListener (Context context, String text) {
		this.text = text;
		this.context = context;
	}


	
	@Override
	public void execute() {
		if (Utils.isPackageExists("com.facebook.katana")) {
			// With the app present, the ACTION_SEND plain-text intent is pinned to that package
			// with setPackage, so only that app can receive the text.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setPackage("com.facebook.katana"); 
			intent.putExtra(Intent.EXTRA_TEXT, text);
			context.startActivity(intent);
		}
		else {
			Toast.makeText(context, "You must install \"Facebook\" app. Redirecting...", Toast.LENGTH_SHORT).show();  
			 // bad case
			 Uri marketUri = Uri.parse("market://details?id=com.facebook.katana");
			 Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
			 context.startActivity(marketIntent);
		}
		
		
	}

}
