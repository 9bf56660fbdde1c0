/*
 * Starts an in-app purchase for the product tied to a subscription button and follows up on
 * success. The button is looked up by id in the constructor. execute gets the purchase helper from
 * the activity and builds a listener. It launches a one-time purchase flow when the product id
 * equals the configured ad-removal product, and a subscription flow otherwise. On success the
 * listener reports the purchase as user activity and shows a dialog while the activity refreshes
 * its purchase info, hiding it once the refresh succeeds.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.app.Dialog;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.common.UserActivitySender;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.SubscriptionButton;
import com.obvarel.usa_shopping_global_shipping.iap.IabResult;
import com.obvarel.usa_shopping_global_shipping.iap.Purchase;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseConfig;
import com.obvarel.usa_shopping_global_shipping.iap.PurchaseHelper;
import com.obvarel.usa_shopping_global_shipping.iap.PurchasesInfo;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SubscriptionButtonClick implements Executor {
    public static final String TAG = SubscriptionButton.class.getSimpleName();

    private final SubscriptionButton subscriptionButton;
    /**
     * Typed as the tab activity because execute needs its purchase helper and purchase-info
     * refresh. It also serves as the Context for dialogs and the purchase flow.
     */
    private final TabBottomAppActivity context;
    /**
     * Holds the dialog opened by showDialog until hideDialog dismisses it and clears the field.
     */
    private Dialog dialog;

    public SubscriptionButtonClick(String controlId, TabBottomAppActivity context) {
        // A control of another type under this id makes this cast throw.
        subscriptionButton = (SubscriptionButton) SnappiiApplication.getConfig().getControlById(controlId);
        this.context = context;
    }

    @Override
    public void execute() {
        PurchaseHelper mHelper = context.getPurchaseHelper();
        // Without a purchase helper the press does nothing.
        if (mHelper != null) {
            PurchaseHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
                    new PurchaseHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            // An unsuccessful result is ignored: nothing is reported and no dialog
                            // appears.
                            if (result.isSuccess()) {
                                // report the purchase as user activity
                                UserActivitySender.sendProductPurchased(subscriptionButton.getControlId(),
                                        info.getOrderId(), new Date(info.getPurchaseTime()),
                                        info.getSku(), "", info.getItemType());

                                showDialog("Update purchases list", null);
                                context.updatePurchaseInfo(new BaseAsyncHandler<PurchasesInfo>() {
                                    @Override
                                    public void onSuccess(PurchasesInfo result) {
                                        hideDialog();
                                        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
                                        if (purchaseConfig.isEnforceRegistration()) {
                                            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                                            if (userInfo.equals(SnappiiApplication.EMPTY_USER)) {
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    };

            PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
            String productId = subscriptionButton.getProductId();
            // StringUtils.equals treats two nulls as equal and a single null as unequal. So a
            // missing product id matches only when no ad-removal product is configured either.
            boolean isProduct = StringUtils.equals(productId, purchaseConfig.getAdRemovalProductId());
            if (isProduct) {
                mHelper.launchPurchaseFlow(context, productId, 5080, purchaseFinishedListener);
            } else {
                mHelper.launchSubscriptionPurchaseFlow(context, productId, 5080, purchaseFinishedListener);
            }
        }
    }

    /**
     * A blank or null title or message is left off the builder.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (StringUtils.isNotBlank(title)) builder.setTitle(title);
        if (StringUtils.isNotBlank(message)) builder.setMessage(message);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * A second call does nothing, because the field is cleared after dismissing.
     */
    private void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
