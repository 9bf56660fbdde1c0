/*
 * Shows a PayPal checkout button sized to its configured frame and, on tap, builds a one-item
 * PayPalPayment and starts the PayPal checkout activity for a result. The constructor initialises
 * the PayPal library in sandbox or live mode, as the app config says, and keeps the instance in
 * mPayPal, which both checkout paths later use. When the control enables shipping or tax, a tap
 * first opens an address dialog, and the entered address is geocoded to look up shipping and tax
 * amounts. Otherwise checkout starts at once with both at zero. getPayment serves both paths and
 * adds shipping and tax to the subtotal.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.PayPalButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.paypal.PaypalSettings;
import com.obvarel.usa_shopping_global_shipping.paypal.ResultDelegate;
import com.obvarel.usa_shopping_global_shipping.paypal.UserPaymentAjuster;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;

public class SPayPalView extends RelativeLayout implements View.OnClickListener, SView {

    private String controlId;
    private SnappiiFrame frame;
    private static final String TAG = SPayPalView.class.getSimpleName();
    /**
     * Stays null when the control allows editing the amount, or when initialisation throws before
     * assignment; onClick and getPayment both call through it.
     */
    private PayPal mPayPal;
    private PayPalButton payPalButton;

    public SPayPalView(Context context, PayPalButton control) {
        super(context);
        this.payPalButton = control;

        controlId = control.getControlId();
        frame = control.getFrame();

        // An editable amount is not handled, so in that case no child view is added and the layout
        // stays empty.
        if (!control.isEditAmount()) {
            try {
                if (SnappiiApplication.getConfig().getPaypalSettings().isSandbox()) {
                    mPayPal = PayPal.initWithAppID(SnappiiApplication.getContext(), PaypalSettings.SANDBOX_LIVE_ID, 0);
                } else {
                    mPayPal = PayPal.initWithAppID(SnappiiApplication.getContext(), SnappiiApplication.getConfig().getPaypalSettings().getLiveAppId(), 1);
                }
                mPayPal.setLanguage("en_US");
                mPayPal.setShippingEnabled(true);
                mPayPal.setDynamicAmountCalculationEnabled(false);
            } catch (Exception e) {
                Log.e(e.getMessage(), e.getMessage(), e);
            }

            // The button is taken from the library singleton set up by the initWithAppID call
            // above.
            CheckoutButton launchSimplePayment = PayPal.getInstance()
                    .getCheckoutButton(context, 1, 0);

            // Width is the frame width as is, while height drops 22 scaled units. For example, a
            // frame height of 100 with scaleY 2 gives 100 - 44 = 56 pixels.
            int witdh = (int) this.frame.getWidth();
            int heightDetlaForIos = 22;
            int height = (int) ((frame.getHeight() - heightDetlaForIos * SnappiiApplication.getConfig().getScaleY()));

            launchSimplePayment.setLayoutParams(new RelativeLayout.LayoutParams(witdh, height));
            launchSimplePayment.setOnClickListener(this);

            addView(launchSimplePayment);
        } else {
            Log.e(TAG, "PayPal User can edit amount is unsupported");
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // A plain payment needs no address, so checkout starts directly with zero shipping and
            // tax. If either option is on, the dialog collects an address first.
            if(!payPalButton.isEnableShipping() && !payPalButton.isEnableTax()) {
                PayPalPayment payment = getPayment(payPalButton, 0, 0);

                UserPaymentAjuster ajuster = new UserPaymentAjuster();

                // The item id is stored on the application before every checkout launch, in both
                // this path and the dialog path.
                SnappiiApplication.getInstance().setCurrentItemId(payPalButton.getItemId());

                // The launching context must be an Activity, because it is cast to start the
                // checkout for a result. The request code 1488 is the same one the dialog path
                // uses.
                Intent checkoutIntent = mPayPal.checkout(payment, v.getContext(), ajuster, new ResultDelegate());

                ((Activity) v.getContext()).startActivityForResult(checkoutIntent, 1488);
            }  else {
                showAddressDialog(payPalButton, (Activity) v.getContext());
            }
        } catch (Exception exc) {
            Log.e(TAG, "On paypal button", exc);
        }
    }

    /**
     * Builds the payment from the merchant settings in config and the button's item, with quantity
     * 1 and a fresh GUID as custom id. Shipping and tax are placed on the invoice only when the
     * button enables them, and are counted into the subtotal only then.
     */
    private PayPalPayment getPayment(PayPalButton payPalButton, double shipping, double tax) {
        Config config = SnappiiApplication.getConfig();
        PaypalSettings pp = config.getPaypalSettings();
        PayPalPayment p = new PayPalPayment();

        p.setPaymentType(0);
        p.setCurrencyType(pp.getCurrency());
        p.setRecipient(pp.getMerchantPaypalId());
        p.setMerchantName(pp.getMerchantName());
        p.setCustomID(Utils.Guid());
        p.setDescription(payPalButton.getDescription());
        p.setIpnUrl("http://www.ipn-host.example");

        PayPalInvoiceData invoice = new PayPalInvoiceData();
        PayPalInvoiceItem paymentItem = new PayPalInvoiceItem();
        paymentItem.setName(payPalButton.getItemName());
        paymentItem.setID(payPalButton.getItemId());
        // Item price is kept as a string on the button and must parse as a decimal, here and again
        // for the subtotal.
        paymentItem.setTotalPrice(new BigDecimal(payPalButton.getItemPrice()));
        paymentItem.setQuantity(1);
        paymentItem.setUnitPrice(new BigDecimal(payPalButton.getItemPrice()));

        invoice.add(paymentItem);
        double addTax = 0;

        if (payPalButton.isEnableShipping()) {
            invoice.setShipping(new BigDecimal(shipping));
            // Shipping was already enabled on mPayPal in the constructor; this sets it again
            // whenever the button enables shipping.
            mPayPal.setShippingEnabled(true);
            addTax += shipping;
        }
        if (payPalButton.isEnableTax()) {
            invoice.setTax(new BigDecimal(tax));
            addTax += tax;
        }

        // Subtotal is price plus the enabled extras. For example, price "10.00" with shipping 2.0
        // and tax 0.8 gives 12.8; with tax disabled it gives 12.0.
        p.setSubtotal(new BigDecimal(Double.parseDouble(payPalButton.getItemPrice()) + addTax));

        return p;
    }

    private void showAddressDialog(final PayPalButton button, final Activity activity) {
        try {

            // The dialog is built on the activity, which also starts checkout for a result.
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.activity_paypal);
            dialog.setTitle("Shipping Address");
            dialog.setCancelable(true);
            // When a current address is known, its country, admin area, locality and thoroughfare
            // pre-fill the fields. Otherwise the fields start empty.
            final Address address = Utils.getCurrentAddress();
            if (address != null) {
                EditText txtCountry = (EditText) dialog.findViewById(R.id.country);
                txtCountry.setText(address.getCountryName());
                EditText txtRegion = (EditText) dialog.findViewById(R.id.state);
                txtRegion.setText(address.getAdminArea());
                EditText txtCity = (EditText) dialog.findViewById(R.id.city);
                txtCity.setText(address.getLocality());
                EditText txtAddress = (EditText) dialog.findViewById(R.id.address);
                txtAddress.setText(address.getThoroughfare());
            }

            final PayPalButton currentButton = button;
            Button btnOk = (Button) dialog.findViewById(R.id.okButton);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText txtCountry = (EditText) dialog.findViewById(R.id.country);
                    String country = txtCountry.getText().toString();

                    EditText txtRegion = (EditText) dialog.findViewById(R.id.state);
                    String state = txtRegion.getText().toString();

                    EditText txtCity = (EditText) dialog.findViewById(R.id.city);
                    String city = txtCity.getText().toString();

                    EditText txtAddress = (EditText) dialog.findViewById(R.id.address);
                    String address = txtAddress.getText().toString();

                    // The fields are joined street first, for example "Main St, Springfield,
                    // Illinois, United States", and that text is geocoded to an Address.
                    String totalAddress = address + ", " + city + ", " + state + ", " + country;

                    Address currentAddress = LocationUtils.getAddressFromString(totalAddress);

                    // Returns shipping at index 0 and tax at index 1. When it returns null, both
                    // fall back to zero and checkout still proceeds.
                    double[] params = Utils.getShippingTaxArray(currentButton.getItemPrice(), currentAddress);

                    double shipping = 0;
                    double tax = 0;

                    if (params != null) {
                        shipping = params[0];
                        tax = params[1];
                    }
                    PayPalPayment payment = getPayment(currentButton, shipping, tax);
                    UserPaymentAjuster ajuster = new UserPaymentAjuster();
                    SnappiiApplication.getInstance().setCurrentItemId(currentButton.getItemId());
                    // This path passes the application context to checkout, while the activity
                    // passed in launches it with the same request code as onClick.
                    Intent checkoutIntent = mPayPal.checkout(payment, SnappiiApplication.getContext(), ajuster, new ResultDelegate());
                    activity.startActivityForResult(checkoutIntent, 1488);

                    // Cancel runs after the checkout activity has been started, so the dialog
                    // closes behind it.
                    dialog.cancel();
                }
            });

            Button btnCancel = (Button) dialog.findViewById(R.id.cancelButton);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.show();
        } catch (Exception exc) {
            Log.e(TAG, "On address dialog show", exc);
        }
    }

    @Override
    public String getControlId() {
        return this.controlId;
    }


    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Returns null because the view keeps no SValue of its own.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    /**
     * Ignores the value; nothing in this view reads one.
     */
    @Override
    public void setValue(SValue value) {

    }

    /**
     * The listener is discarded; this view fires no value-change events.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public SnappiiFrame getFrame() {
        return this.frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }
}
