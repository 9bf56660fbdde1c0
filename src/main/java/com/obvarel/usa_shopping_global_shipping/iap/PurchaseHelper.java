package com.obvarel.usa_shopping_global_shipping.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * In-app purchases over the store's billing service: setup, the owned purchases (each counted
 * only when its signature verifies with the store's public key), the purchase flows, and the
 * checks that gate subscriptions and ad removal.
 */
public class PurchaseHelper {
	private static final String TAG = PurchaseHelper.class.getSimpleName();

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Response codes 0..8 come from the store; the negative ones are this helper's own.
	 */
	private static final int RESPONSE_OK = 0;
	private static final int NOT_SET_UP = -1001;
	private static final int BAD_RESPONSE = -1002;
	private static final int VERIFICATION_FAILED = -1003;
	private static final int SEND_INTENT_FAILED = -1004;
	private static final int USER_CANCELLED = -1005;
	private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int SUBSCRIPTIONS_NOT_AVAILABLE = -1007;

	private static final String[] PRODUCT_TAGS = {"monthlySubscription", "yearlySubscription", "adRemoval"};

	private final Context context;
	private final String signatureBase64;
	private boolean debugLog = false;
	private String debugTag = TAG;

	private InAppBillingService service;
	private boolean setupDone = false;
	private boolean subscriptionsSupported = false;

	/**
	 * The purchase flow waiting for its activity result.
	 */
	private int purchaseRequestCode;
	private String purchasingItemType;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, PurchasesInfo inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * base64PublicKey is the store's public key for the app (R.string.iap). Without a valid key no
	 * signature verifies, so nothing counts as owned and no purchase succeeds.
	 */
	public PurchaseHelper(Context context, String base64PublicKey) {
		this.context = context;
		this.signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLog = enable;
		debugTag = tag;
	}

	private void logDebug(String message) {
		if (debugLog) {
			Log.d(debugTag, "In-app billing: " + message);
		}
	}

	/**
	 * Binds the billing service and checks that it supports in-app products; subscription support
	 * is checked too. The listener is called on the calling thread.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		service = InAppBillingService.bind(context);
		String packageName = context.getPackageName();
		int response = service.isBillingSupported(packageName, ITEM_TYPE_INAPP);
		if (response != RESPONSE_OK) {
			logDebug("billing not supported: " + response);
			listener.onIabSetupFinished(new IabResult(response, "Billing is not supported."));
			return;
		}
		subscriptionsSupported = service.isBillingSupported(packageName, ITEM_TYPE_SUBS) == RESPONSE_OK;
		setupDone = true;
		logDebug("setup done, subscriptions supported: " + subscriptionsSupported);
		listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
	}

	public boolean subscriptionsSupported() {
		return subscriptionsSupported;
	}

	/**
	 * Loads the owned purchases and the details of the given products in the background and calls
	 * the listener on the UI thread. Subscriptions are loaded only when supported. On failure the
	 * listener gets a failed result and null info.
	 */
	public void queryPurchasedAsync(final List<String> inappSkus, final List<String> subsSkus, final QueryInventoryFinishedListener listener) {
		new AsyncTask<Void, Void, IabResult>() {
			private PurchasesInfo info;

			@Override
			protected IabResult doInBackground(Void... params) {
				if (!setupDone) {
					return new IabResult(NOT_SET_UP, "Billing is not set up.");
				}
				try {
					PurchasesInfo loaded = new PurchasesInfo();
					loadPurchases(loaded, ITEM_TYPE_INAPP, inappSkus);
					if (subscriptionsSupported) {
						loadPurchases(loaded, ITEM_TYPE_SUBS, subsSkus);
					}
					info = loaded;
					return new IabResult(RESPONSE_OK, "Purchases loaded.");
				} catch (JSONException e) {
					Log.e(TAG, "on loading purchases", e);
					return new IabResult(BAD_RESPONSE, "Bad purchase data from the store.");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				listener.onQueryInventoryFinished(result, info);
			}
		}.execute();
	}

	private void loadPurchases(PurchasesInfo info, String itemType, List<String> skus) throws JSONException {
		String packageName = context.getPackageName();
		for (String[] owned : service.getPurchases(packageName, itemType)) {
			if (verifyPurchase(owned[0], owned[1])) {
				info.addPurchase(new Purchase(itemType, owned[0]));
			} else {
				Log.e(TAG, "Purchase signature not valid, not counted: " + owned[0]);
			}
		}
		for (String skuDetails : service.getSkuDetails(packageName, itemType, skus)) {
			info.addSkuDetails(skuDetails);
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
	}

	/**
	 * Starts the store's purchase screen; its answer comes back through handleActivityResult. When
	 * the purchase cannot start, the listener gets a failed result and no purchase at once.
	 */
	private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!setupDone) {
			listener.onIabPurchaseFinished(new IabResult(NOT_SET_UP, "Billing is not set up."), null);
			return;
		}
		if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(SUBSCRIPTIONS_NOT_AVAILABLE, null), null);
			return;
		}
		Bundle buyIntentBundle = service.getBuyIntent(context.getPackageName(), sku, itemType);
		int response = buyIntentBundle.getInt(InAppBillingService.RESPONSE_CODE);
		if (response != RESPONSE_OK) {
			logDebug("purchase of " + sku + " not started: " + response);
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + "."), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable(InAppBillingService.BUY_INTENT);
		purchaseRequestCode = requestCode;
		purchasingItemType = itemType;
		purchaseListener = listener;
		try {
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "on starting the purchase of " + sku, e);
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(SEND_INTENT_FAILED, null), null);
		}
	}

	/**
	 * Returns true when the result belongs to the purchase flow in progress. The purchase counts
	 * only when the store reports success and the purchase data's signature verifies.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELLED, null);
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, null);
		} else if (data == null) {
			result = new IabResult(BAD_RESPONSE, "No purchase data.");
		} else {
			int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, RESPONSE_OK);
			String purchaseData = data.getStringExtra(InAppBillingService.PURCHASE_DATA);
			String signature = data.getStringExtra(InAppBillingService.DATA_SIGNATURE);
			if (response != RESPONSE_OK) {
				result = new IabResult(response, "Purchase failed.");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(VERIFICATION_FAILED, null);
			} else {
				try {
					purchase = new Purchase(purchasingItemType, purchaseData);
					result = new IabResult(RESPONSE_OK, "Purchase successful.");
				} catch (JSONException e) {
					Log.e(TAG, "on reading purchase data", e);
					result = new IabResult(BAD_RESPONSE, null);
				}
			}
		}
		logDebug(result.toString());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * True only when signature is the store's SHA1withRSA signature of purchaseData made with the
	 * key this helper was given. An empty key, data or signature never verifies.
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		if (StringUtils.isEmpty(signatureBase64) || StringUtils.isEmpty(purchaseData) || StringUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing key, data or signature");
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed", e);
			return false;
		}
	}

	public static String getResponseDesc(int code) {
		switch (code) {
			case 0: return "OK";
			case 1: return "Canceled by the user";
			case 2: return "Billing service unavailable";
			case 3: return "Billing not available";
			case 4: return "Product not available";
			case 5: return "Invalid purchase request";
			case 6: return "Store error";
			case 7: return "Product already owned";
			case 8: return "Product not owned";
			case NOT_SET_UP: return "Billing not set up";
			case BAD_RESPONSE: return "Bad response from the store";
			case VERIFICATION_FAILED: return "Purchase signature not valid";
			case SEND_INTENT_FAILED: return "Purchase could not be started";
			case USER_CANCELLED: return "Purchase canceled";
			case UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
			case SUBSCRIPTIONS_NOT_AVAILABLE: return "Subscriptions not available";
			default: return "Unknown response " + code;
		}
	}

	public static boolean isMonthSubscriptionPurchased() {
		PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
		return purchaseConfig != null && isPurchased(purchaseConfig.getMonthlySubscription());
	}

	public static boolean isYearSubscriptionPurchased() {
		PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
		return purchaseConfig != null && isPurchased(purchaseConfig.getYearlySubscription());
	}

	public static boolean isAdRemovePurchased() {
		PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
		return purchaseConfig != null && isPurchased(purchaseConfig.getAdRemovalProductId());
	}

	/**
	 * True only for a configured product that the loaded purchase info holds in state purchased.
	 */
	private static boolean isPurchased(String sku) {
		PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
		if (purchasesInfo == null || StringUtils.isBlank(sku)) {
			return false;
		}
		Purchase purchase = purchasesInfo.getPurchase(sku);
		return purchase != null && purchase.getPurchaseState() == Purchase.STATE_PURCHASED;
	}

	/**
	 * Replaces the tags <purchase.monthlySubscription.title>, <purchase.monthlySubscription.price>
	 * and the same for yearlySubscription and adRemoval with the store's details of the configured
	 * product ("" when unknown). Text is returned unchanged while no purchase info is loaded.
	 */
	public static String replacePurchasesInfo(String text) {
		PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
		if (text == null || purchasesInfo == null || !text.contains("<purchase.")) {
			return text;
		}
		PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
		if (purchaseConfig == null) {
			return text;
		}
		String[] skus = {purchaseConfig.getMonthlySubscription(), purchaseConfig.getYearlySubscription(), purchaseConfig.getAdRemovalProductId()};
		for (int i = 0; i < skus.length; i++) {
			String tag = "<purchase." + PRODUCT_TAGS[i];
			text = text.replace(tag + ".title>", StringUtils.defaultString(purchasesInfo.getTitle(skus[i])))
					.replace(tag + ".price>", StringUtils.defaultString(purchasesInfo.getPrice(skus[i])));
		}
		return text;
	}

	/**
	 * Shown when the free form submissions are used up. Only called with a purchase config that
	 * sets MaxFreeSubmissions.
	 */
	public static String getPurchaseDialogMessage() {
		PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
		String period = "Month".equals(purchaseConfig.getFreeSubmissionRate()) ? " this month" : "";
		return "You have used your " + purchaseConfig.getMaxFreeSubmissions() + " free form submissions" + period
				+ ". Subscribe to keep submitting forms.";
	}

	public static String getPurchaseDialogMonthButtonLabel() {
		return getProductLabel(SnappiiApplication.getConfig().getPurchaseConfig().getMonthlySubscription(), "Monthly subscription");
	}

	public static String getPurchaseDialogYearButtonLabel() {
		return getProductLabel(SnappiiApplication.getConfig().getPurchaseConfig().getYearlySubscription(), "Yearly subscription");
	}

	/**
	 * Blank when the product is not configured; otherwise the store's title (or defaultTitle) and
	 * price when known, e.g. "Monthly subscription - $1.99".
	 */
	private static String getProductLabel(String sku, String defaultTitle) {
		if (StringUtils.isBlank(sku)) {
			return "";
		}
		PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
		String title = purchasesInfo != null ? purchasesInfo.getTitle(sku) : null;
		String price = purchasesInfo != null ? purchasesInfo.getPrice(sku) : null;
		String label = title != null ? title : defaultTitle;
		return price != null ? label + " - " + price : label;
	}
}
