/*
 * Shows the details of one business in a scrolling screen, with buttons that hand actions to other
 * apps. If the business has a non-blank Google reference, setValue first fetches details through
 * the requestor; otherwise it renders the business as given. renderView fills in the text and
 * logo, and shows or hides buttons based on phones, emails, URL and the favorites-tab setting. It
 * gives each button a listener that holds the rendered Business, then loads reviews in the
 * background. Each listener calls a private helper that starts an intent, shows a choice dialog or
 * writes favorites to shared preferences. The reviews area pushes a review-list form for the
 * business in the stored value.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.config.controls.NearbyItemControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class NearbyItemView extends ScrollView implements SView<SBusinessValue> {
	
	private static final String TAG = NearbyItemView.class.getName();

	/**
	 * Titles are set by localize in the constructor; click listeners and visibility are set in
	 * renderView.
	 */
	private SystemButton callButton, smsButton, emailButton, addToContactsButton,
			shareButton, favoritesButton, mapButton, btnBrowse;

	private LinearLayout reviewsLayout;
	private RatingBar averageRatingBar;
	private TextView reviewCountTextView;

	/**
	 * Read once in the constructor; gives the text and background colours and the favorites-tab
	 * flag.
	 */
	Config config;

	private TextView txtTitle;
	private TextView txtDesc;
	private TextView txtAddress;
	private ImageView img;

	private SnappiiFrame frame;
	private NewSnappiiRequestor requestor;

	/**
	 * Needs an Activity context: the layout is inflated through the Activity's inflater and
	 * attached to this ScrollView, and any other context type fails the cast.
	 */
	public NearbyItemView(Context context) {
		super(context);
		
		((Activity) getContext()).getLayoutInflater().inflate(
				R.layout.nearby_item_layout, this, true);

		// Colours and typeface are applied once here, so renderView only has to set text and
		// visibility.
		config = SnappiiApplication.getConfig();
		final Typeface appTypeFace= StylingUtils.getAppTypeFace();
		
		txtTitle = (TextView) findViewById(R.id.nearbyTitle);
		txtTitle.setTextColor(config.getForegroundColor().toColor());
		txtTitle.setTypeface(appTypeFace);
				
		txtDesc = (TextView) findViewById(R.id.nearbyDescription);
		txtDesc.setTextColor(config.getForegroundColor().toColor());
		txtDesc.setTypeface(appTypeFace);
		
		txtAddress = (TextView) findViewById(R.id.nearbyAddress);
		txtAddress.setTextColor(config.getForegroundColor().toColor());
		txtAddress.setTypeface(appTypeFace);
		
		img = (ImageView) findViewById(R.id.nearbyIcon);
		
		final RelativeLayout baseLayout= (RelativeLayout)findViewById(R.id.nearby_baselayout);
        baseLayout.setBackgroundColor(config.getBackgroundColor().toColor());

		callButton = (SystemButton) findViewById(R.id.nearbyCall);
		smsButton = (SystemButton) findViewById(R.id.nearbySms);
		emailButton = (SystemButton) findViewById(R.id.nearbyEmail);
		addToContactsButton = (SystemButton) findViewById(R.id.nearbyAddToContacts);
		shareButton = (SystemButton) findViewById(R.id.nearbyShare);
		favoritesButton = (SystemButton) findViewById(R.id.nearbyFavorites);
		mapButton = (SystemButton) findViewById(R.id.nearbyOpenMap);
		btnBrowse = (SystemButton) findViewById(R.id.nearbyOpenBrowser);

		reviewsLayout = (LinearLayout)findViewById(R.id.nearbyReviewsLayout);
		averageRatingBar = (RatingBar)findViewById(R.id.nearbyAverageRatingBar);
		// Indicator mode makes the bar show the average only; the user cannot change it.
		averageRatingBar.setIsIndicator(true);
		averageRatingBar.setClickable(false);

		reviewCountTextView = (TextView)findViewById(R.id.nearbyReviewCountTextView);

		// Runs after every button is looked up, because it sets their titles by view id from
		// localized string keys.
		localize(this);
	}
	
	/**
	 * Set by setValue; loadReviews and RatingClickListener read the business from here, not from
	 * the Business passed to renderView.
	 */
	private SBusinessValue value;

	@Override
	public void setValue(SBusinessValue value) {
		this.value = (SBusinessValue) value;
		
		// With a Google reference, rendering waits for the details request's onSuccess; otherwise
		// it happens at once. Only this branch needs the requestor.
		if (StringUtils.isNotBlank(value.getBusiness().getGoogleReference())) {
			requestor.getBusinessDetailsFromGoogle(value.getBusiness(),
					new BaseAsyncHandler<Business>() {

						@Override
						public void onSuccess(Business result) {
							renderView(result);
						}
					});
		} else {
			renderView(this.value.getBusiness());
		}
	}
	
	private void renderView(final Business value) {
		
		txtTitle.setText(value.getName());
		txtDesc.setText(value.getDescription());

		// Only the first address is shown; a null or empty list leaves the address text as it was.
		if (value.getAddresses() != null && !value.getAddresses().isEmpty()) {
			txtAddress.setText(value.getAddresses().get(0).toString());
		}
		
		// A non-blank logo is fetched in the background into img; a blank one hides the image.
		if (StringUtils.isNotBlank(value.getLogo())) {
			SnappiiApplication.getInstance().getDrawableManager()
					.fetchDrawableOnThread(value.getLogo(), img);
		} else {
			img.setVisibility(View.GONE);
		}
				
		// Call and SMS share one test: they are visible only when the phone list is non-null and
		// non-empty.
		callButton.setVisibility(value.getPhones() != null && value.getPhones().size() != 0 ?
				View.VISIBLE : View.GONE);

		// A listener is attached only to a visible button, so hidden buttons keep whatever
		// listener they had before.
		if (callButton.getVisibility() == View.VISIBLE) {
			callButton.setOnClickListener(new CallButtonListener(value));
		}

		smsButton.setVisibility(value.getPhones() != null && value.getPhones().size() != 0 ?
				View.VISIBLE : View.GONE);

		if (smsButton.getVisibility() == View.VISIBLE) {
			smsButton.setOnClickListener(new SMSButtonListener(value));
		}
		
		emailButton.setVisibility(value.getEmails() != null && value.getEmails().size() != 0 ?
				View.VISIBLE : View.GONE);
		
		if (emailButton.getVisibility() == View.VISIBLE) {
			emailButton.setOnClickListener(new EmailButtonListener(value));
		}
		
		// Contacts, share and map always get listeners; their handlers deal with missing phones or
		// addresses themselves.
		addToContactsButton.setOnClickListener(new ContactButtonListener(value));
		shareButton.setOnClickListener(new ShareButtonListener(value));
		// Favorites appears only when the app config has a favorites tab.
		if (!config.isHasFavoritesTab()) {
			favoritesButton.setVisibility(View.GONE);
		} else {
			favoritesButton.setVisibility(View.VISIBLE);
			favoritesButton.setOnClickListener(new FavoritesButtonListener(value));
		}
		mapButton.setOnClickListener(new MapButtonListener(value));
		
		if (StringUtils.isBlank(value.getUrl())) {
			btnBrowse.setVisibility(View.GONE);
		} else {
			btnBrowse.setVisibility(View.VISIBLE);
			btnBrowse.setOnClickListener(new BrowserButtonListener(value));
		}

		// The listener reads the value field when clicked, not when it is created.
		reviewsLayout.setOnClickListener(new RatingClickListener());

		//download reviews
		loadReviews();
	}

	/**
	 * ReviewListView.loadReviews runs on a background thread, and onPostExecute updates the bar
	 * and count on the UI thread. A null result leaves both unchanged. It loads reviews for the
	 * stored value's business, not for the fetched details.
	 */
	private void loadReviews() {

		new AsyncTask<Void, Void, BusinessReviews>(){

			@Override
			protected BusinessReviews doInBackground(Void... params) {
				return ReviewListView.loadReviews(value.getBusiness());
			}

			@Override
			protected void onPostExecute(BusinessReviews reviews) {
				super.onPostExecute(reviews);

				if(reviews != null){

					averageRatingBar.setRating((float)reviews.getAverageRating());
					reviewCountTextView.setText(String.valueOf(reviews.getTotalReviews()));
				}
			}
		}.execute();
	}
	
	/**
	 * Looks up the nearby item control by its fixed id for the frame. setControlId ignores its
	 * argument, so the id always stays that constant.
	 */
	public static SView createView(Context context,
			NewSnappiiRequestor requestor) {
		NearbyItemView view = new NearbyItemView(context);
		NearbyItemControl nearbyItemControl = (NearbyItemControl) SnappiiApplication
				.getConfig().getControlById(
						Config.ADDITIONAL_CONTROL_NEARBY_ITEM);
		
		view.setControlId(nearbyItemControl.getControlId());
		view.setFrame(nearbyItemControl.getFrame());
		view.setRequestor(requestor);

		return view;
	}
	
	private void localize(View view) {
		Utils.localizeView(view, R.id.nearbyCall, "callButtonTitle");
		Utils.localizeView(view, R.id.nearbyOpenBrowser, "browseButtonTitle");
		Utils.localizeView(view, R.id.nearbySms, "QRCodeSMSAction");
		Utils.localizeView(view, R.id.nearbyEmail, "discussionFilterEmailHeader");
		Utils.localizeView(view, R.id.nearbyAddToContacts, "addToContactsButtonTitle");
		Utils.localizeView(view, R.id.nearbyFavorites, "addToFavoritesButtonTitle");
		Utils.localizeView(view, R.id.nearbyShare, "postToTextButtonTitle");
		Utils.localizeView(view, R.id.nearbyOpenMap, "mapAndDirectionsButtonTitle");
	}
	
	/**
	 * Builds a Google Maps directions URL from the device location to the first address, for
	 * example saddr=40.7,-74.0&daddr=40.8,-73.9. Any exception, such as a null or empty address
	 * list or no app to open it, is caught and shown as "No business location point".
	 */
	private void showMap(Business value) {
		Intent intent;
		String saddr = null;
		String daddr = null;

		try {
			if (SnappiiApplication.getInstance().getLocation() != null) {
				final Location location = SnappiiApplication.getInstance()
						.getLocation();
				saddr = location.getLatitude() + "," + location.getLongitude();
				daddr = value.getAddresses().get(0).getLatitude() + ","
						+ value.getAddresses().get(0).getLongitude();

				intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?saddr=" + saddr
								+ "&daddr=" + daddr));
				getContext().startActivity(intent);
			} else {
				Toast.makeText(getContext(), "No current location point",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(getContext(), "No business location point",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Favorites are kept in the "favorites" preferences as biz0…biz(n-1) JSON strings plus a
	 * bizcount. The duplicate check compares JSON text exactly. For example, with bizcount 2 a new
	 * entry goes to biz2 and bizcount becomes 3. commit writes synchronously.
	 */
	private void addToFavorites (Business business){
		String biz = business.getJson();
		SharedPreferences settings = PreferencesDelegate.getSharedPreferences("favorites"); //file name
		SharedPreferences.Editor editor;
		int bizCount = settings.getInt("bizcount", 0);
		boolean isExists = false;
		for(int i = 0; i < bizCount; i++){ //Avoid adding already added item
			if (biz.equals(settings.getString("biz" + i, ""))) {
				isExists = true;
				break;
			}
		}
		if (isExists) {
			Toast.makeText(getContext(), "item already added to favorites",
					Toast.LENGTH_LONG).show();
		} else {
			editor = settings.edit();
			editor.putString("biz" + bizCount, biz);
			editor.putInt("bizcount", ++bizCount);
			editor.commit();
			Toast.makeText(
					getContext(),
					Utils.getLocalString("addToFavoritesSuccess",
							"The item was added to favorites successfully."),Toast.LENGTH_LONG).show();
		}
	}
	
	private void share(Business value) {
		// getAddresses is joined through the list's toString, and any null field shows as "null"
		// in the shared text.
		String text =   value.getName()
						+ " "
						+ value.getAddresses()
						+ " "
						+ value.getDescription()
						+ " "
						+ value.getUrl()
						+ " "
						+ value.getLogo();
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	    sendIntent.setType("text/plain");
	    getContext().startActivity(Intent.createChooser(sendIntent, "Send mail..."));
	}
	
	private void call(String number) {
		try {
			// ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than
			// placing the call. If no app handles it, the failure is only logged.
			final Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number));
			getContext().startActivity(callIntent);
		} catch (ActivityNotFoundException exc) {
		    Log.e(TAG, "Call", exc);
		}
	}
	
	/**
	 * Opens the messaging app for the number; if no app handles it, the failure is only logged.
	 */
	private void sms(String number) {
		try {
			final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setData(Uri.parse("sms:" + number));
			getContext().startActivity(smsIntent);
		} catch (ActivityNotFoundException exc) {
		    Log.e(TAG, "SMS", exc);
		}
	}
	
	/**
	 * Offers a chooser with the single address as the only recipient and no subject or body.
	 */
	private void sendEmail(String email) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
		getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	/**
	 * Opens the contacts insert screen with the name and one phone filled in; the user finishes
	 * saving there.
	 */
	private void addToContact(String phone, String name) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		getContext().startActivity(intent);
	}
	
	/**
	 * The URL is parsed as given; if no app can open it, the error is logged and shown in a toast.
	 */
	private void openBrowser(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, e.toString());
			Toast.makeText(getContext(), "Inavlid url " + url, Toast.LENGTH_LONG).show();
		}		
	}
	
	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public SBusinessValue getValue() {
		return value;
	}

	/**
	 * Always returns the nearby item constant, whatever was passed to setControlId.
	 */
	@Override
	public String getControlId() {
		return Config.ADDITIONAL_CONTROL_NEARBY_ITEM;
	}

	@Override
	public void setControlId(String controlId) {
		
	}
	
	@Override
	public void setSViewListener(SViewListener listener) {
		//do nothing
	}

	/**
	 * With one phone it calls at once. With several it lists "type: number", or just the number
	 * when the type is empty, and the dialog's index maps back to the same phone. Each phone's
	 * type must be non-null for length to work.
	 */
	private class CallButtonListener implements OnClickListener {
		
		private Business business;

		private CallButtonListener(Business business) {
			this.business = business;
		}
		
		@Override
		public void onClick(final View v) {
			if (business != null && business.getPhones() != null && business.getPhones().size() > 0) {
				if (business.getPhones().size() == 1) {
					call(business.getPhones().get(0).getNumber());
				} else {
					String[] phoneStrings = new String[business.getPhones().size()];
					for (int i = 0; i < phoneStrings.length; i++) {
						phoneStrings[i] = business.getPhones().get(i).getType().length() > 0 ?
								business.getPhones().get(i).getType() + ": " + business.getPhones().get(i).getNumber() :
									business.getPhones().get(i).getNumber();
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle(Utils.getLocalString("phoneCallsTitle"));
					builder.setItems(phoneStrings, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String callNum = business.getPhones().get(which).getNumber();
							call(callNum);
							dialog.dismiss();
						}
					});
					
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			} else {
				Toast.makeText(v.getContext(), 
						Utils.getLocalString("phoneNumberIsNotAvailable", "Phone number is not available"), 
						Toast.LENGTH_LONG)
				.show();
			}
		}
	}
	
	/**
	 * Passes the business URL to openBrowser; renderView attaches it only when the URL is not
	 * blank.
	 */
	private class BrowserButtonListener implements OnClickListener {
		
		private Business business;

		public BrowserButtonListener(Business business) {
			this.business = business;
		}
		
		@Override
		public void onClick(View v) {
			openBrowser(business.getUrl());
		}
	}
	
	/**
	 * Passes the business held by this listener to showMap, which handles a missing location or
	 * address.
	 */
	private class MapButtonListener implements OnClickListener {
		
		private Business business;

		public MapButtonListener(Business business) {
			this.business = business;
		}
		
		@Override
		public void onClick(View v) {
			showMap(business);
		}
	}
	
	/**
	 * Attached only when the config has a favorites tab; saves the business held by this listener.
	 */
	private class FavoritesButtonListener implements OnClickListener {
		
		private Business business;

		public FavoritesButtonListener(Business business) {
			this.business = business;
		}
		
		@Override
		public void onClick(View v) {
			addToFavorites(business);
		}
	}
	
	/**
	 * Shares the business captured when renderView ran.
	 */
	private class ShareButtonListener implements OnClickListener {
		
		private Business business;

		public ShareButtonListener(Business business) {
			this.business = business;
		}
		
		@Override
		public void onClick(View v) {
			share(business);
		}
	}
	
	/**
	 * Uses only the first phone together with the business name.
	 */
	private class ContactButtonListener implements OnClickListener {
		
		private Business business;

		public ContactButtonListener(Business business) {
			this.business = business;
		}
		
		@Override
		public void onClick(View v) {
			if (business.getPhones() != null && business.getPhones().size() > 0) {
				addToContact(business.getPhones().get(0).getNumber(), business.getName());
			} else {
				Toast.makeText(getContext(), "Phone number is not available", 
						Toast.LENGTH_LONG)
				.show();
			}
		}
	}
	
	/**
	 * Uses only the first email address.
	 */
	private class EmailButtonListener implements OnClickListener {
		
		private Business business;

		public EmailButtonListener(Business business) {
			this.business = business;
		}
		
		@Override
		public void onClick(View v) {
			if (business.getEmails() != null && business.getEmails().size() > 0) {
				sendEmail(business.getEmails().get(0).getEmail());
			} else {
				Toast.makeText(v.getContext(), "Email address is not available", 
						Toast.LENGTH_LONG)
				.show();
			}
		}
	}
	
	/**
	 * Same flow as CallButtonListener, but it sends to sms; the dialog reuses the phone-calls
	 * title key.
	 */
	private class SMSButtonListener implements OnClickListener {
		
		private Business business;

		public SMSButtonListener(Business business) {
			this.business = business;
		}
		
		@Override
		public void onClick(View v) {
			if (business.getPhones() != null && business.getPhones().size() > 0) {
				if (business.getPhones().size() == 1) {
					sms(business.getPhones().get(0).getNumber());
				} else {
					String[] phoneStrings = new String[business.getPhones().size()];
					for (int i = 0; i < phoneStrings.length; i++) {
						phoneStrings[i] = business.getPhones().get(i).getType().length() > 0 ?
								business.getPhones().get(i).getType() + ": " + business.getPhones().get(i).getNumber() :
									business.getPhones().get(i).getNumber();
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder.setTitle(Utils.getLocalString("phoneCallsTitle"));
					builder.setItems(phoneStrings, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String callNum = business.getPhones().get(which).getNumber();
							sms(callNum);
							dialog.dismiss();
						}
					});
					
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			} else {
				Toast.makeText(v.getContext(), 
						Utils.getLocalString("phoneNumberIsNotAvailable", "Phone number is not available"), 
						Toast.LENGTH_LONG)
				.show();
			}
		}
	}

	/**
	 * Takes the business from the outer value field before the local value below hides that name,
	 * then pushes the review-list form for it.
	 */
	private class RatingClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			Business business = value.getBusiness();
			SBusinessValue value = new SBusinessValue();
			value.setControlId(Config.ADDITIONAL_CONTROL_REVIEW_LIST);
			value.setBusiness(business);
			SFormValue formValue = new SFormValue(Config.ADDITIONAL_CONTROL_REVIEW_LIST_WRAPPER);
			formValue.addControlValue(value);
			SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_REVIEW_LIST_ENTER);
		}
	}

	public NewSnappiiRequestor getRequestor() {
		return requestor;
	}

	/**
	 * Must be set before setValue whenever the business has a Google reference.
	 */
	public void setRequestor(NewSnappiiRequestor requestor) {
		this.requestor = requestor;
	}
}
