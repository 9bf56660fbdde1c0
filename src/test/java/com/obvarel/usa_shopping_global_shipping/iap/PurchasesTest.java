package com.obvarel.usa_shopping_global_shipping.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.LoginFragment;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.Callable;

/**
 * Purchases on the config in src/test/resources/iap/purchases.json (two subscriptions with one
 * free submission a month, an ad-removal product, a banner and interstitials on tab changes),
 * which the app reads as a stored config newer than the one it ships. The billing stand-in owns
 * nothing; only here, with a key pair made by the test, is a signed purchase put in its list.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    private TabBottomAppActivity activity;

    @After
    public void forgetPurchases() {
        InAppBillingService.OWNED.clear();
    }

    private void start() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("src/test/resources/iap/purchases.json")),
                StandardCharsets.UTF_8);
        PreferencesDelegate.getSharedPreferences("appconfig").edit()
                .putString("config", config).putInt("configVersion", Integer.MAX_VALUE).commit();
        activity = AppRunner.startApp();
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SnappiiApplication.getInstance().getPurchasesInfo() != null;
            }
        });
        // Dialogs of the start (e.g. a config update offered by a server on the port) are not ours.
        ShadowAlertDialog.reset();
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** A purchase as the store reports it: data JSON signed SHA1withRSA, base64. */
    private static void own(String itemType, String sku, PrivateKey storeKey) throws Exception {
        String data = "{\"orderId\":\"o-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(storeKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        InAppBillingService.OWNED.add(new String[]{itemType, data, Base64.getEncoder().encodeToString(signature.sign())});
    }

    /** Purchases reloaded as the app does it, by a helper that checks them against publicKey. */
    private void reloadPurchasesWithKey(KeyPair publicKey) {
        PurchaseHelper helper = new PurchaseHelper(activity,
                Base64.getEncoder().encodeToString(publicKey.getPublic().getEncoded()));
        helper.startSetup(new PurchaseHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                assertTrue(result.isSuccess());
            }
        });
        activity.setPurchaseHelper(helper);
        final PurchasesInfo before = SnappiiApplication.getInstance().getPurchasesInfo();
        activity.updatePurchaseInfo(null);
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SnappiiApplication.getInstance().getPurchasesInfo() != before;
            }
        });
    }

    private View form() {
        Fragment form = activity.getFragmentManager().findFragmentByTag("mainFragment");
        return form.getView();
    }

    private View control(String controlId) {
        View found = find(form(), controlId);
        assertNotNull(controlId, found);
        return found;
    }

    private static View find(View view, String controlId) {
        if (view instanceof SView && controlId.equals(((SView) view).getControlId())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a tab as a user does and waits for its form, which shows formText. */
    /** Taps a button as a user does: the click reaches the view inside it that listens. */
    private void press(String controlId) {
        assertTrue(clickable(control(controlId)).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tapTab(String title, final String formText) {
        TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getChildTabViewAt(i);
            if (AppRunner.visibleTexts(tab).contains(title)) {
                tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            }
        }
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return form() != null && AppRunner.visibleTexts(form()).contains(formText);
            }
        });
    }

    private boolean bannerShown() {
        ViewGroup top = (ViewGroup) form().findViewById(R.id.llAdTopContainer);
        return top.getChildCount() > 0;
    }

    /** The subscription dialog, if it is the latest dialog shown. */
    private static AlertDialog subscriptionDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.findViewById(R.id.subscription_description) != null ? dialog : null;
    }

    /** Taps Send; returns the subscription dialog, or null when the submission went through. */
    private AlertDialog submit() {
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        press("send");
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null || subscriptionDialog() != null;
            }
        });
        return subscriptionDialog();
    }

    @Test
    public void unpaidEveryGateStaysClosed() throws Exception {
        start();
        // J97: purchases were queried at start; nothing is owned.
        assertNull(SnappiiApplication.getInstance().getPurchasesInfo().getPurchase("sub.month"));
        assertFalse(PurchaseHelper.isMonthSubscriptionPurchased() || PurchaseHelper.isYearSubscriptionPurchased()
                || PurchaseHelper.isAdRemovePurchased());

        // J100: the banner is shown, and every second tab change brings an interstitial (the
        // counter starts again).
        assertTrue(bannerShown());
        tapTab("About", "About us");
        tapTab("Shop", "Send");
        assertEquals(0, SnappiiApplication.getInstance().getAdBoundsCount());

        // J98: each product's button is offered; buying does not complete here.
        assertTrue(control("month").isEnabled());
        assertTrue(control("year").isEnabled());
        assertTrue(control("noads").isEnabled());
        press("month");
        press("noads");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(PurchaseHelper.isMonthSubscriptionPurchased() || PurchaseHelper.isAdRemovePurchased());

        // J99: the one free submission goes through, the next one asks for a subscription.
        assertNull(submit());
        assertEquals(Utils.getLocalString("formSubmissionSuccessMessage"), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = submit();
        assertNotNull(dialog);
        assertNull(ShadowToast.getTextOfLatestToast());
        TextView message = (TextView) dialog.findViewById(R.id.subscription_description);
        assertEquals(PurchaseHelper.getPurchaseDialogMessage(), message.getText().toString());
        TextView monthly = (TextView) dialog.findViewById(R.id.subscription_monthly_button);
        assertEquals(View.VISIBLE, monthly.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.subscription_yearly_button).getVisibility());
        // Choosing a subscription there does not complete either.
        monthly.performClick();
        assertFalse(PurchaseHelper.isMonthSubscriptionPurchased());
        assertNotNull(submit());
    }

    // J97-J100 with a purchase the test signs
    @Test
    public void aCorrectlySignedPurchaseOpensItsGates() throws Exception {
        KeyPair store = keyPair();
        own("subs", "sub.month", store.getPrivate());
        own("inapp", "no.ads", store.getPrivate());
        start();
        // The app's own key (R.string.iap) verifies no purchase.
        assertFalse(PurchaseHelper.isMonthSubscriptionPurchased() || PurchaseHelper.isAdRemovePurchased());

        reloadPurchasesWithKey(store);
        assertTrue(PurchaseHelper.isMonthSubscriptionPurchased());
        assertTrue(PurchaseHelper.isAdRemovePurchased());
        assertFalse(PurchaseHelper.isYearSubscriptionPurchased());

        tapTab("About", "About us");
        tapTab("Shop", "Send");
        // Ads are off: no banner, and tab changes no longer bring interstitials.
        assertFalse(bannerShown());
        assertEquals(2, SnappiiApplication.getInstance().getAdBoundsCount());
        // Owned products are not offered again, nor the other subscription period.
        assertFalse(control("month").isEnabled());
        assertFalse(control("year").isEnabled());
        assertFalse(control("noads").isEnabled());
        // Submissions go past the free one.
        assertNull(submit());
        assertNull(submit());
        assertEquals(Utils.getLocalString("formSubmissionSuccessMessage"), ShadowToast.getTextOfLatestToast());

        // With registration enforced, a subscriber without an account is asked to log in instead.
        SnappiiApplication.getConfig().getPurchaseConfig().setEnforceRegistration(true);
        ShadowToast.reset();
        press("send");
        assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") instanceof LoginFragment);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // J97: a purchase whose signature does not verify counts for nothing
    @Test
    public void aBadlySignedPurchaseOpensNothing() throws Exception {
        KeyPair store = keyPair();
        own("subs", "sub.month", keyPair().getPrivate());
        own("inapp", "no.ads", keyPair().getPrivate());
        start();
        reloadPurchasesWithKey(store);
        assertNull(SnappiiApplication.getInstance().getPurchasesInfo().getPurchase("sub.month"));
        assertFalse(PurchaseHelper.isMonthSubscriptionPurchased() || PurchaseHelper.isAdRemovePurchased());

        tapTab("About", "About us");
        tapTab("Shop", "Send");
        assertTrue(bannerShown());
        assertTrue(control("month").isEnabled());
        assertNull(submit());
        assertNotNull(submit());
    }
}
