/*
 * Shows a single push notification on screen. onCreate reads the id, url, image and text extras
 * from the launching intent, copies image, text and URL into a new SDealValue and passes it to
 * renderForm, which paints the layout in the stored "colortheme" colors. The text becomes
 * linkified, the image is loaded through ImageLoader or hidden, a "see more" button opens the URL,
 * and an optional "open the app" button relaunches this package's launcher activity. Any exception
 * while reading the extras or rendering is only logged, so the screen keeps whatever state the
 * layout had reached.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.ui.view.SDealValue;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class NotificationViewActivity extends Activity {
	private static final String TAG = NotificationViewActivity.class.getName();
	private SDealValue deal = null;
	private String notificationId = "";
	/**
	 * Stays -1 unless a real user is logged in.
	 */
	private Integer userId = -1;
	private String url = "";
	private String image = "";
	private String text = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 setContentView(R.layout.notification_view_activity);
	 try{
		 // If the intent has no extras, bundle is null and the first containsKey call throws,
		 // which the catch below only logs.
		 Bundle bundle = this.getIntent().getExtras();
		 // EMPTY_USER is compared by reference, as a sentinel object, not by content.
		 if(SnappiiApplication.getInstance().getUserInfo()!=SnappiiApplication.EMPTY_USER){
				userId = SnappiiApplication.getInstance().getUserInfo().getId();
		 }
		 // Each missing key falls back to an empty string rather than null.
		 notificationId = bundle.containsKey("id")?bundle.getString("id"):"";
		 url = bundle.containsKey("url") ? bundle.getString("url") : "";
		 image = bundle.containsKey("image")? bundle.getString("image"): "";
		 text = bundle.containsKey("text")? bundle.getString("text"):"";
		 // The deal's name is never set here, so the title shows whatever a fresh SDealValue
		 // returns for getName.
		 deal = new SDealValue();
		 deal.setNotificationImage(image);
		 deal.setNotificationText(text);
		 deal.setNotificationURL(url);
		 renderForm(deal);	
	 } catch(Exception e){
		 Log.e(TAG,"On notification view", e);
	 }
	}
	
	private void renderForm(SDealValue deal){
		
	 //Background colors	
		SharedPreferences settings = PreferencesDelegate.getSharedPreferences("colortheme");
		// Black background and white text are the defaults when no theme colors have been stored.
		int background = settings.getInt("background", Color.BLACK);
		int foreground = settings.getInt("foreground", Color.WHITE);
		RelativeLayout dealsLayout = (RelativeLayout) findViewById(R.id.deallayouts);
		// The parent is painted too, so the area around the deal layout matches; the cast assumes
		// the parent is a View.
		View parentView = (View)dealsLayout.getParent();
		dealsLayout.setBackgroundColor(background);	
		parentView.setBackgroundColor(background);
		
		//title
		TextView txtTitle = (TextView) findViewById(R.id.DealTitle);
		txtTitle.setTextColor(foreground);
		txtTitle.setText(deal.getName());
		//text
		TextView txtText = (TextView) findViewById(R.id.DealTextView);
		txtText.setTextColor(foreground);
		txtText.setText(deal.getNotificationText());
		txtText.setLinksClickable(true);
		// Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the text
		// into tappable links.
		Linkify.addLinks(txtText, Linkify.ALL);
		//image
		ImageView img = (ImageView) findViewById(R.id.DealImageView);
		img.setAdjustViewBounds(true);
		// Only null hides the image; an empty string is still handed to the loader.
		if (deal.getNotificationImage()!=null){
			ImageLoader.getInstance().displayImage(deal.getNotificationImage(), img);
		}
		else {
			img.setVisibility(View.GONE);
		}
		//url button
		Button btn = (Button) findViewById(R.id.openSeeMoreBtn);
		if (deal.getNotificationURL()== null || deal.getNotificationURL().length()==0){
			btn.setVisibility(View.GONE);
		}else{
			String label = Utils.getLocalString("offersLinkText", "See more at")+" "+deal.getNotificationURL();
			// Caps the label at 40 characters: for example "See more at " (12 chars) plus a
			// 50-char URL is 62, which becomes the first 37 chars plus "...", exactly 40.
			if (label.length()>40) label = label.substring(0, 37)+"...";
			btn.setText(label);
			// The URL is stored on the button so the click handler can read it back from the
			// clicked view.
			btn.setTag(deal.getNotificationURL());
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
			        startActivity(myIntent);			
				}
			});
		}		
		//open app button
		Button goToAppBtn = (Button) findViewById(R.id.goToApp);
		// The layout may not contain this button, so it is only wired up when present.
		if (goToAppBtn!=null){
			goToAppBtn.setText(Utils.getLocalString("openTheApp", "Open the app"));
			goToAppBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					PackageManager manager = NotificationViewActivity.this.getPackageManager(); 
					final NotificationViewActivity activity = NotificationViewActivity.this;
					try {
					    Intent intent = manager.getLaunchIntentForPackage( getApplicationContext().getPackageName());
					    // A null launch intent means the package has no launcher activity;
					    // throwing sends that case to the same error dialog as any other failure.
					    if (intent == null) {
					        throw new PackageManager.NameNotFoundException();
					    }
					    intent.addCategory(Intent.CATEGORY_LAUNCHER);
					    // setFlags replaces any flags on the launch intent; REORDER_TO_FRONT
					    // brings an existing instance of the launcher activity forward instead of
					    // stacking a new one.
					    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					    // This screen is finished before the launch, so it does not remain under
					    // the app in the back stack.
					    finish();
					    startActivity(intent);
					} catch (Exception e) {
						// A plain error dialog whose single OK button only dismisses it.
						AlertDialog error = new AlertDialog.Builder(activity).setMessage(
								Utils.getLocalString("cannotOpenTheApp", "Cannot open the app")).setPositiveButton(
								R.string.button_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Do nothing.
									}
								}).setTitle(Utils.getLocalString("error", "Error")).create();
						error.show();
					}
				}
			});
		}
		
	}

}
