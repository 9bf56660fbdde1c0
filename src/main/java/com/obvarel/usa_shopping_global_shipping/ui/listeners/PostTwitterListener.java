/*
 * Shares a text through the app with package id com.twitter.android, or shows a toast and opens
 * that app's market page when the package is missing. It follows the same steps as the other share
 * listener, with its own package id and message.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class PostTwitterListener implements Executor {

private String text;
private Context context;

public PostTwitterListener(Context context, String text) {
super();
this.text = text;
this.context = context;
}

public void execute() {
// The package check runs on every execute call, so installing the app between taps changes the
// path that is taken.
if (Utils.isPackageExists("com.twitter.android")) {
Intent intent = new Intent(android.content.Intent.ACTION_SEND);
intent.setType("text/plain");
intent.setPackage("com.twitter.android");
intent.putExtra(Intent.EXTRA_TEXT, text);
context.startActivity(intent);
}
else {
Toast.makeText(context, "You must install \"Twitter\" app. Redirecting...", Toast.LENGTH_SHORT).show();
// bad case
Uri marketUri = Uri.parse("market://details?id=com.twitter.android");
Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
context.startActivity(marketIntent);
}
}

}
