// Stand-in for the PayPal Mobile Payments Library CheckoutButton: a plain button the app sizes and gives a click listener.
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {
    public CheckoutButton(Context context) {
        super(context);
        setText("Pay with PayPal");
    }
}
