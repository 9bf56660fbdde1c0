/*
 * Subscription purchase control holding a product id, whose label is passed through PurchaseHelper
 * each time it is read.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.iap.PurchaseHelper;

public class SubscriptionButton extends SnappiiButton {

    public static final String TAG = SubscriptionButton.class.getSimpleName();

    private String productId;

    public SubscriptionButton() {
    }

    public SubscriptionButton(SnappiiButton button){
        super(button);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * The stored label stays unchanged; the replacement runs on every call, so repeated reads
     * repeat the work.
     */
    @Override
    public String getLabel() {
        String str = super.getLabel();
        return PurchaseHelper.replacePurchasesInfo(str);
    }
}
