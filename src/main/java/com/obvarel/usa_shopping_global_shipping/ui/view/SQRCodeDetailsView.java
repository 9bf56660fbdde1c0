/*
 * Renders the decoded contents of a scanned QR code, with action buttons that depend on the code's
 * kind. setValue is the entry point: a plain code gets its type as the title, its formatted text
 * and buttons built by addButtons. A coupon code is resolved from stored JSON or a network request
 * and then drawn by showCoupon with coupon buttons. A coupon that needs more scans offers a scan
 * button that starts a capture activity; the result comes back through onActivityResult, which
 * looks the coupon up again and redraws it. Each lookup also writes the coupon JSON into the scan
 * history entry whose text matches.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.ScannerDetailControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.UserInputListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.QRCodeUtils;
import com.obvarel.usa_shopping_global_shipping.utils.QRCodeUtils.QRCodeType;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SQRCodeDetailsView extends RelativeLayout
		implements SCanBeChanged, SView<SScannerDetailValue>, WaitActivityResult{
	public static final String TAG = SQRCodeDetailsView.class.getSimpleName();
	private SnappiiFrame frame;
	/**
	 * Starts as DUMMY so setValue can call it without a null check, unless setSViewListener is
	 * later given null.
	 */
	private SViewListener sViewListener = SViewListener.DUMMY;
	private String controlId;
	private TextView title;
	private TextView text;
	private LinearLayout buttonsContainer;
	private UserInputListener userInputListener;
	/**
	 * Read by showCoupon to decide whether to add buttons, so it must be set before a scan result
	 * arrives through onActivityResult.
	 */
	private SScannerDetailValue value;
	private NewSnappiiRequestor requestor; 
	private Activity activity;
	/**
	 * Assigned only in setValue, and kept between calls.
	 */
	private QRCodeCoupon coupon;
	
	public SQRCodeDetailsView(Context context, String controlId, NewSnappiiRequestor requestor) {
		super(context);
		Config config = SnappiiApplication.getConfig();
		Typeface appTypeFace = StylingUtils.getAppTypeFace();
		this.requestor = requestor;
		this.controlId = controlId;
		ScannerDetailControl scannerDetailControl = (ScannerDetailControl) config.getControlById(controlId);
		frame = scannerDetailControl.getFrame();
		// The context must be an Activity, both for the layout inflater and for
		// startActivityForResult in the scan button.
		activity = (Activity)getContext();
		
		// The layout is attached to this view, which is why the findViewById calls below can find
		// its children.
		activity.getLayoutInflater().inflate(R.layout.scannedinfo, this, true);
		
		title = (TextView) findViewById(R.id.scanneddetailstitle);
		title.setTextColor(config.getForegroundColor().toColor());
		title.setTypeface(appTypeFace);
		
		text = (TextView) findViewById(R.id.scanneddetailstext);
		text.setTextColor(config.getForegroundColor().toColor());
		text.setLinksClickable(true);
		text.setClickable(true);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		// Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the shown
		// text into links, and LinkMovementMethod lets taps on them work.
		text.setAutoLinkMask(Linkify.ALL);
		text.setTypeface(appTypeFace);
		
		buttonsContainer = (LinearLayout) findViewById(R.id.buttonscontainer);
	}
	
	/**
	 * Builds the coupon lookup URL from the scanned content, the app database id, the user id and
	 * the device id, then fetches it. A failed request is only logged, leaving the JSON null. The
	 * history update and the parsing still run with that result.
	 */
	private QRCodeCoupon getQrCodeCoupon(String content) {
		Config config = SnappiiApplication.getConfig();
		UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
		String url = QRCodeUtils.combineCouponUrl(content, config.getAppDbId(), 
				userInfo.getId(), Utils.getDeviceId(), "1");
		String couponJson = null;
		try {
			couponJson = requestor.doEncodedGetRequest(url, null, null);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		updateHistory(content, couponJson);
		QRCodeCoupon coupon = QRCodeCoupon.getCouponFromString(couponJson);
		return coupon;
	}
	
	/**
	 * Walks the scan history and attaches the coupon JSON to the first item whose text equals the
	 * content exactly. Later duplicates are left unchanged because of the break.
	 */
	private void updateHistory(String content, String couponJson){
		HistoryManager historyManager = new HistoryManager(activity);
		List<HistoryItem> historyItems = historyManager.buildHistoryItems();
		for(HistoryItem item : historyItems){
			Result result = item.getResult();
			if(content.equals(result.getText())) {
				historyManager.setHistoryItemDetails(item.getResult().getText(), couponJson);
				break;
			}
		}
	}
	
	/**
	 * Adds nothing for a coupon whose redeemed flag is the string "1". Otherwise a scansToUnlock
	 * of exactly zero gets a redeem button. Any other value, including a negative one, gets a scan
	 * button.
	 */
	private void addCouponButtons(LinearLayout container, final QRCodeCoupon coupon) {
		final Config config = SnappiiApplication.getConfig();
		final QRCodeCoupon oldCoupon = coupon;
		if (!"1".equals(coupon.getRedeemed())){
			if (coupon.getScansToUnlock() == 0) {
				SystemButton redeemBtn = createButton(Utils.getLocalString("QRCodeRedeemCouponAction", "Redeem Coupon"), 
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							        builder.setMessage(Utils.getLocalString("RedeemCouponMessage"))
							               .setCancelable(false)
							               .setPositiveButton(Utils.getLocalString("yesButton"), new DialogInterface.OnClickListener() {
							                   public void onClick(DialogInterface dialog, int id) {
							                	   try {
													// Redeeming repeats the same lookup used by
													// getQrCodeCoupon for the original content, records
													// the answer in history and redraws with the
													// returned coupon. Any failure is logged and leaves
													// the view as it was.
													String content = oldCoupon.getContent();
									   				String url = QRCodeUtils.combineCouponUrl(content, config.getAppDbId(), 
									   						SnappiiApplication.getInstance().getUserInfo().getId(), Utils.getDeviceId(), "1");
									   				String couponJson = requestor.doEncodedGetRequest(url, null, null);
									   				updateHistory(content, couponJson);
									   				QRCodeCoupon coupon = QRCodeCoupon.getCouponFromString(couponJson);
									   				showCoupon(coupon);
												} catch (Exception exc) {
													Log.e(TAG, "On redeem coupon button", exc);
												}
							               }
							           }).setNegativeButton(Utils.getLocalString("noButton"), new DialogInterface.OnClickListener() {
							                   public void onClick(DialogInterface dialog, int id) {
							                        dialog.cancel();
							                   }
							               });
							        AlertDialog alert = builder.create();
							        alert.show();
								}catch (Exception exc) {
									Log.e(TAG, "On redeem coupon", exc);
								}
							}
						});
				container.addView(redeemBtn);
			} else {
				SystemButton scanButton = createButton(Utils.getLocalString("QRCodeScanAction", "Scan QR Code Image"), 
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
							 	Intent intent = new Intent(getContext(), CaptureActivity.class);
					    		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					    		// The request code is generated from a bundle carrying this
					    		// control's id. onActivityResult below acts only on bundles whose
					    		// control id matches this view's.
					    		SBundle sBundle = new SBundle(getControlId());
					    		int requestCode = SnappiiApplication.getInstance().generateActivityRequestCode(sBundle);
					    		activity.startActivityForResult(intent, requestCode);
							}
						});
				container.addView(scanButton);
			}
		}
	}
	
	/**
	 * Each kind of data gets its own button. Parsed keys take priority, and the raw content is the
	 * fallback when the detected type matches. For example, a PHONE type whose parsed data lacks a
	 * non-blank TEL uses the whole content, so the call button opens "tel:" followed by that
	 * content.
	 */
	private void addButtons(LinearLayout buttonsContainer, QRCodeType type, final String content) {
		boolean isCoupon = QRCodeUtils.isCoupon(content);
		final Map<String, String> data = QRCodeUtils.parseContent(content);

		String url = data.get("URL");
		if (StringUtils.isBlank(url) && type == QRCodeType.URL){
			url = content;
		}
		// Coupon content never gets a browser button, even when a URL is present.
		if (!isCoupon && StringUtils.isNotBlank(url)) {
			
			
			final String finalUrl = url;
			SystemButton viewInBrowserButton = createButton("View in Browser", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(finalUrl));
					getContext().startActivity(intent);
				}
			});
			
			buttonsContainer.addView(viewInBrowserButton);
		}

		String phone = data.get("TEL");
		if (StringUtils.isBlank(phone) && type == QRCodeType.PHONE){
			phone = content;
		}
		if (StringUtils.isNotBlank(phone)) {
			// The tel: scheme makes the ACTION_VIEW intent open a dialer instead of a browser.
			final String finalPhone = "tel:" + phone;
			SystemButton callButton = createButton("Call", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(finalPhone));
					getContext().startActivity(intent);
				}
			});
			buttonsContainer.addView(callButton);
		}

		// The image and share buttons are also withheld for coupons. Both build the same chart
		// request, with the content URL-encoded as the chl parameter.
		if (!isCoupon) {
			SystemButton showQRCodeButton = createButton("Show QR Code Image", new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                String url = "http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=L&choe=UTF-8&chl=" + 
	                    URLEncoder.encode(content);
	                Dialog dialog = new Dialog(getContext());
	                dialog.setContentView(R.layout.qrcodeimagedialog);     
	                dialog.setTitle("QR Code");
	                
	                ImageView image = (ImageView) dialog.findViewById(R.id.qrcodeimagedialogimageview);
	                // The image is fetched on another thread into the dialog's ImageView, so the
	                // dialog can appear before the picture loads.
	                SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(url, image, null);

	                dialog.setCancelable(true);
	                dialog.show();
	            }
			});
			buttonsContainer.addView(showQRCodeButton);
	
			SystemButton shareByEmailButton = createButton("Share by Email", new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                String html =  "Download this QR code: http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=L&choe=UTF-8&chl=" 
	                        + URLEncoder.encode(content);
	                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	                sharingIntent.setType("text/plain");
	                sharingIntent.putExtra(Intent.EXTRA_TEXT, html);
	                getContext().startActivity(Intent.createChooser(sharingIntent, "Share using"));
	            }
			});
			buttonsContainer.addView(shareByEmailButton); 
		}
		
		// Shown for any non-blank phone, not only for CONTACT types. Every extra comes straight
		// from the parsed map, so a missing key passes null for that field.
		if (StringUtils.isNotBlank(phone) || type == QRCodeType.CONTACT) {
		    SystemButton btnAddToContact = createButton("Add to Contacts", new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            Intent i = new Intent(Intents.Insert.ACTION);
		            i.setType(ContactsContract.Contacts.CONTENT_TYPE);
		            i.putExtra(Intents.Insert.NAME, data.get("N"));
		            i.putExtra(Intents.Insert.PHONE, data.get("TEL"));
		            i.putExtra(Intents.Insert.EMAIL, data.get("EMAIL"));
		            i.putExtra(Intents.Insert.COMPANY, data.get("ORG"));
		            i.putExtra(Intents.Insert.NOTES, data.get("NOTE"));
		            i.putExtra(Intents.Insert.POSTAL, data.get("ADR"));
		            getContext().startActivity(i);
		        }
		    });
		    buttonsContainer.addView(btnAddToContact);
		}
		
		if (type == QRCodeType.EVENT) {
		    SystemButton btnAddEvent = createButton("Add Event", new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            // A missing allDays, DTSTART or DTEND key throws inside this try, as does a
		            // date that does not fit the pattern. The exception is logged and no calendar
		            // screen opens.
		            try {                
		                SimpleDateFormat formatter;
		                if (data.get("allDays").equals("true")) {
		                    formatter = new SimpleDateFormat("yyyyMMdd");
		                }else{
		                    // The quoted Z is matched as a literal letter, so the time is read in
		                    // the device's default time zone.
		                    formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		                }
		                Date startDate = formatter.parse(data.get("DTSTART"));
		                Date endDate = formatter.parse(data.get("DTEND"));
                        
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        
                        intent.putExtra("beginTime", startDate.getTime());
                        // parseBoolean gives false for anything but a case-insensitive "true",
                        // which matches the choice of pattern above.
                        intent.putExtra("allDay", Boolean.parseBoolean(data.get("allDays")));
                        intent.putExtra("endTime", endDate.getTime());
                        intent.putExtra("title", data.get("SUMMARY"));
                        intent.putExtra("eventLocation", data.get("LOCATION"));
                        
                        getContext().startActivity(intent);
                    }catch(Exception exc){
                        Log.e(TAG, "On qr code event action", exc);
                    }
		        }
              });
		    buttonsContainer.addView(btnAddEvent);
		} 
		
		if (type == QRCodeType.GEO) {
			// GEO content is handed to the intent unchanged as a URI, so it has to be in a form a
			// maps app accepts.
			final String geo = content;
            SystemButton buttonShowMap = createButton("Show on Map", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(geo));
					getContext().startActivity(intent);
				}
			});
            buttonsContainer.addView(buttonShowMap);
		}
	}
	
	/**
	 * The buttons fill the container's width and wrap their height. setMargins takes pixels, so
	 * the 5 does not scale with screen density.
	 */
	private SystemButton createButton(String label, OnClickListener onClickListener) {
		SystemButton button = new SystemButton(getContext());
		button.setText(label);
		button.setOnClickListener(onClickListener);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(5, 5, 5, 5);
		button.setLayoutParams(lp);
		return button;
	}
	
	private void showCoupon(QRCodeCoupon coupon) {
		// A failed or unreadable coupon answer shows the scan error instead of a coupon.
		if (coupon == null) {
			Utils.showAlertMessage(Utils.getLocalString("couponScanErrorTitle"), getContext());
			return;
		}
		// Old buttons are removed first, so a redraw after a rescan or a redeem does not stack a
		// second set.
		buttonsContainer.removeAllViews();
	    title.setText("COUPON");
        StringBuilder sb = new StringBuilder();
        if ("1".equals(coupon.getRedeemed())){
        	sb.append(Utils.getLocalString("CouponRedeemedText", "You have redeemed this coupon!"));
        } else {
	        // Below the unlock threshold, only the two counters are shown as HTML lines. With
	        // scansToUnlock at zero or less, the tag (if any) is shown above the formatted decoded
	        // content.
	        int scanCount = coupon.getScanCount();
	        int scansToUnlock = coupon.getScansToUnlock();
	        if (scansToUnlock > 0) {
	        	sb.append(Utils.getLocalString("CouponNumberOfScansText", "Number of times you have scanned the coupon")).append(": ").append(scanCount).append("<br/><br/>");
	        	sb.append(Utils.getLocalString("CouponNumberOfScansToUnlockText", "Number of scans needed to unlock")).append(": ").append(scansToUnlock).append("<br/><br/>");
	        } else {
	        	String tag = coupon.getTag();
	        	if (StringUtils.isNotBlank(tag)) {
	        		sb.append(coupon.getTag());
	        		sb.append("<br/>");
	        	}
	        	sb.append(QRCodeUtils.toString(coupon.getDecodedContent()));
	        	sb.append("<br/>");
	        }	
        }
        // The builder holds HTML line breaks, so it must go through Html.fromHtml to show them as
        // line breaks instead of literal tags.
        text.setText(Html.fromHtml(sb.toString()));
        if (!value.isNotShowActions()) {
        	addCouponButtons(buttonsContainer, coupon);
        }
	}
	
	@Override
	public boolean onActivityResult(SBundle sbundle) {
		// Bundles for other controls and any result code except RESULT_OK are ignored. The method
		// returns false in every case.
		if (controlId.equals(sbundle.getControlId())) {
			switch (sbundle.getResultCode()) {
			case Activity.RESULT_OK:
				if (userInputListener != null) {
					// The listener is told about the new input before the coupon lookup runs.
					userInputListener.onUserInput();
				}
				// SCAN_RESULT carries the text decoded by the capture activity, which is looked up
				// again as a coupon.
				String contents = sbundle.getData().getStringExtra("SCAN_RESULT");
				QRCodeCoupon coupon = getQrCodeCoupon(contents);
				showCoupon(coupon);
				break;
			}
		}
		return false;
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
	public SScannerDetailValue getValue() {
		return value;
	}

	@Override
	public void setSViewListener(SViewListener listener) {
		sViewListener = listener;
	}

	@Override
	public void setValue(SScannerDetailValue value) {
		this.value = value;
		// The listener is notified before anything is rendered, including when the value is null.
		if (sViewListener.wantReceive()) {
			sViewListener.onValueChanged(this);
		}
		if (value != null) {
    		boolean isCoupon = QRCodeUtils.isCoupon(value.getContent());
    		if (isCoupon) {
    		    String couponJson = value.getCoupon();
    		    // Stored coupon JSON is tried first. A network lookup runs only if no coupon is
    		    // held after that step.
    		    if (StringUtils.isNotBlank(couponJson)) {
    		    	coupon = QRCodeCoupon.getCouponFromString(couponJson);
    		    }
    		    if (coupon == null) {
    		        coupon = getQrCodeCoupon(value.getContent());
    		    }
    		}
    		QRCodeType type = QRCodeUtils.getType(value.getContent());
    		if (isCoupon) {
    		    showCoupon(coupon);
    		} else {
	    		// Non-coupon codes show their detected type as the title and the formatted content
	    		// as HTML, then rebuild the buttons unless actions are turned off.
	    		title.setText(type.toString());
	    		text.setText(Html.fromHtml(QRCodeUtils.toString(value.getContent())));
	    		buttonsContainer.removeAllViews();
	    		if (!value.isNotShowActions()) {
	    			addButtons(buttonsContainer, type, value.getContent());
	    		}
    		}
		}
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	@Override
	public void setUserInputListener(UserInputListener userInputListener) {
		this.userInputListener = userInputListener;
	}
}
