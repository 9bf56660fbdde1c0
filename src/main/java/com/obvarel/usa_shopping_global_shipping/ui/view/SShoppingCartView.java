/*
 * Displays the application-wide shopping cart as a list with a footer that shows the subtotal,
 * shipping plus tax, and a PayPal checkout button. refresh() starts DownloadData, which reads the
 * cart on the UI thread, fetches a PayPal instance and sums count times price in the background,
 * then builds the adapter and footer back on the UI thread. Tapping checkout builds a
 * PayPalPayment with getPayment and starts the PayPal activity under a request code issued by the
 * application. The result returns through onActivityResult, matched by control id, and empties the
 * cart on success. The cart snapshot, total, PayPal instance and footer are fields shared by all
 * these steps.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShoppingCartButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShoppingCartItem;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.paypal.PaypalSettings;
import com.obvarel.usa_shopping_global_shipping.paypal.UserPaymentAjuster;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.ShoppingItemArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements WaitActivityResult so the checkout activity's result can be routed back to this view.
 */
public class SShoppingCartView extends ListView implements SView, WaitActivityResult {
	private static final String TAG = SShoppingCartView.class.getName();
	private SnappiiFrame frame;
	/**
	 * Cart snapshot taken in onPreExecute. The adapter and getPayment both read this list rather
	 * than the live application cart.
	 */
	List<ShoppingCartItem> items;
	/**
	 * The footer currently attached, kept so refresh and clearCart can remove it before another is
	 * added. It is null before the first refresh.
	 */
	View footerView=null;
	Config config=null;
	PayPal mPayPal;
	String guid = "";
	double shippingAmount = 0;
	double taxAmount = 0;
	/**
	 * Running subtotal, rewritten by both doInBackground and getPayment. The footer's subtotal
	 * text is formatted from it.
	 */
	BigDecimal total=new BigDecimal(0);
	Address currentAddress = null;

	ShoppingCartButton cartButton;

	private String controlId;

	public SShoppingCartView(Context context, String controlId) {
		super(context);
		config = SnappiiApplication.getConfig();
		// The control id must resolve to a ShoppingCartButton in the config, or the cast fails.
		// Its frame and shipping flag are read from it later.
		cartButton = (ShoppingCartButton) config.getControlById(controlId);
		this.controlId = controlId;
		frame = cartButton.getFrame();
	}

	/**
	 * Reloads asynchronously. The list and footer are replaced only when DownloadData finishes.
	 */
	public void refresh() {
		DownloadData dd = new DownloadData(this.getContext());
		dd.execute();
	}
	
	/**
	 * Empties the application cart and detaches the footer and adapter, leaving a blank list until
	 * the next refresh.
	 */
	public void clearCart() {
		List<ShoppingCartItem> emptyCart = new ArrayList<ShoppingCartItem>();
		SnappiiApplication.getInstance().setShoppingCart(emptyCart);
		if (footerView!=null) {
			this.removeFooterView(footerView);
		}
		this.setAdapter(null);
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
	public SValue getValue() {
		// Not implemented
		return null;
	}

	@Override
	public void setValue(SValue value) {
		// The argument is ignored, so any new value just reloads the cart.
		refresh();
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
	public void setSViewListener(SViewListener listener) {
		
	}

	@Override
	public boolean onActivityResult(SBundle sbundle) {
		// Only results whose bundle carries this view's control id are handled. The method returns
		// false in every case.
		if (controlId.equals(sbundle.getControlId())) {
			String msg = "";
			AlertDialog.Builder builder;
			switch (sbundle.getResultCode()) {
			// On success the cart is emptied and the view cleared before the success message is
			// shown.
			case Activity.RESULT_OK:
				SnappiiApplication.getInstance().setShoppingCart(new ArrayList<ShoppingCartItem>());
				msg = Utils.getLocalString("paypalOrderSuccessMessage");
				clearCart();
				break;
			case Activity.RESULT_CANCELED:
				msg = Utils.getLocalString("paypalOrderCancelledTitle");
				break;
			// For any other result code msg stays empty, so the dialog below still appears, with
			// no message text.
			default:

				break;

			}
				 builder = new AlertDialog.Builder(this.getContext());
				  builder.setMessage(msg)
			       .setCancelable(false)
			       .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
				  	AlertDialog alert = builder.create();

				  	alert.show();
		}
		return false;
	}
	
	/**
	 * Builds the PayPal payment for the given items. Currency, recipient and merchant name come
	 * from the configured PayPal settings, and each item becomes an invoice line with a new Guid
	 * from Utils.
	 */
	private PayPalPayment getPayment(List<ShoppingCartItem> items) {

		Config config = SnappiiApplication.getConfig();
		PaypalSettings pp = config.getPaypalSettings();
		PayPalPayment p = new PayPalPayment();
		p.setPaymentType(0);
		
		p.setCurrencyType(pp.getCurrency());
		p.setRecipient(pp.getMerchantPaypalId());
		p.setMerchantName(pp.getMerchantName());
		
		p.setCustomID(Utils.Guid()); 
		p.setDescription("");
		p.setIpnUrl("http://www.app-builder.example");
		
		PayPalInvoiceData invoice = new PayPalInvoiceData();
		
	
		
		// total is reset and recomputed here so the payment subtotal matches the items passed in,
		// not an earlier refresh.
		total = BigDecimal.ZERO;
		for (ShoppingCartItem item : items) {
				PayPalInvoiceItem paymentItem = new PayPalInvoiceItem();
				paymentItem.setName(item.getName());
				paymentItem.setID(Utils.Guid());  
				BigDecimal count = new BigDecimal(item.getCount());
				// Prices are strings. "$" is stripped and a comma becomes the decimal point, so
				// "$1,50" with count 2 gives unit price 1.50 and line total 3.00. Nothing is
				// caught here, so a price BigDecimal cannot parse ends in the click handler's
				// catch block, and no checkout starts.
				BigDecimal price = new BigDecimal(item.getPrice().replace("$", "").replace(",", "."));
				BigDecimal sum = count.multiply(price);
				total = total.add(sum);
				paymentItem.setTotalPrice(sum);
				// intValue drops any fraction of the count.
				paymentItem.setQuantity(count.intValue());
				paymentItem.setUnitPrice(price);
				
				invoice.add(paymentItem);
		}
		
		// Shipping and tax are looked up from the subtotal string. Index 0 is shipping and index 1
		// is tax, matching their use in the footer.
		double[] shipInfo = Utils.getShippingTaxArray(Double.toString(total.doubleValue()));

		
		// Tax and shipping are set on the invoice only when the cart button enables shipping. A
		// null lookup sets both to zero.
		if (cartButton.isEnableShipping()) {
			if(shipInfo!=null){
			invoice.setTax(new BigDecimal(shipInfo[1]));
			invoice.setShipping(new BigDecimal(shipInfo[0]));
			}else{
				invoice.setTax(BigDecimal.ZERO);
				invoice.setShipping(BigDecimal.ZERO);
			}
		}
		
		
		p.setInvoiceData(invoice);
		p.setSubtotal(total);
		
		
		return p;
	}
	

	private  class DownloadData extends AsyncTask<String, Void, List<ShoppingCartItem>> {
		ProgressDialog dialog;
		Context context;
		public DownloadData(Context context){
			this.context=context;
		}
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			 dialog = ProgressDialog.show(SShoppingCartView.this.getContext(), "", 
		                Utils.getLocalString("loadingLabel"), true);
			
			 // The cart is read on the UI thread before the background step, which iterates this
			 // same list.
			 items = SnappiiApplication.getInstance().getShoppingCart();
		}

		@Override
		protected List<ShoppingCartItem> doInBackground(String... args) {
			// The PayPal instance is fetched at most once, and only when the cart has items. With
			// an empty cart mPayPal stays null and no checkout button is added.
			if (items!=null && !items.isEmpty() && mPayPal==null) {
				mPayPal = SnappiiApplication.getInstance().getPayPal(cartButton.isEnableShipping());
			}
			
			// An unparseable price is logged and that item is left out of the total. For example,
			// "1,234.50" becomes "1.234.50", which BigDecimal rejects.
			total = BigDecimal.ZERO;
			for (ShoppingCartItem item : items) {
				try {
					BigDecimal count = new BigDecimal(item.getCount());
					BigDecimal price = new BigDecimal(item.getPrice().replace("$", "").replace(",", "."));
					total = total.add(count.multiply(price));
				} catch (Exception exc) {
					Log.e(TAG, "Wrong price format " + item.getPrice(), exc);
				}
			}
			
			
			return items;
		}

		@Override
		protected void onPostExecute(List<ShoppingCartItem> result) {
			
			Typeface typeFace = null;
			// Any exception while building the footer is logged, and the progress dialog is still
			// dismissed below.
			try {
				typeFace = StylingUtils.getAppTypeFace();


			ShoppingItemArrayAdapter adapter = new ShoppingItemArrayAdapter(SShoppingCartView.this,items);
			
			
			 currentAddress = Utils.getCurrentAddress();
			 
			 // The previous footer is removed first so repeated refreshes do not stack footers.
			 if (footerView!=null) {
				 SShoppingCartView.this.removeFooterView(footerView);
			 }
			 LayoutInflater inflater = ((LayoutInflater)SShoppingCartView.this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
			 footerView = inflater.inflate(R.layout.shoppingitemfooter, null, false);
			 adapter.setFooterView(footerView);
			 footerView.setBackgroundColor(config.getListBackgroundColor().toColor());
			 TextView txtSubtotal = (TextView) footerView.findViewById(R.id.txtSubtotal);
			 txtSubtotal.setTypeface(typeFace);
			 txtSubtotal.setTextColor(config.getListTextColor().toColor());
			 txtSubtotal.setText(Utils.getLocalString("shoppingCartSubtotalTitle"));
			 TextView txtSubtotalPrice = (TextView) footerView.findViewById(R.id.txtSubtotalPrice);
			 txtSubtotalPrice.setTypeface(typeFace);
			 txtSubtotalPrice.setTextColor(config.getListTextColor().toColor());
			 // The subtotal uses the default locale's number format with a "$" prefix.
			 txtSubtotalPrice.setText("$" + DecimalFormat.getNumberInstance().format(total.doubleValue()));
			 
			 
			 if (cartButton.isEnableShipping()) {
				 
					// Shipping and tax are added into one figure with "$" after it, so 5.0
					// shipping and 1.2 tax show as "6.2$". Without shipping, both the label and
					// the price are hidden.
					double[] shipping = Utils.getShippingTaxArray(Double.toString(total.doubleValue()));
					if (shipping != null) {
						shippingAmount = shipping[0];
						taxAmount = shipping[1];
					} else {
						shippingAmount = 0;
						taxAmount = 0;
					}
				 ((TextView)footerView.findViewById(R.id.txtShippingPrice)).setText(Double.toString(shippingAmount + taxAmount) + "$");
		 	} else {
		 		footerView.findViewById(R.id.txtShippingPrice).setVisibility(View.GONE);
		 		footerView.findViewById(R.id.txtShipping).setVisibility(View.GONE);
		 	}
			 
			 if (mPayPal!=null) {
			 
				 
				 CheckoutButton launchPayPalButton = mPayPal.getCheckoutButton(context, 1, 0);
				 
				 // The listener rechecks the live application cart on each tap, since it may have
				 // changed after the footer was built.
				 launchPayPalButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						try {
						 
							SnappiiApplication globalVar = SnappiiApplication.getInstance();
							List<ShoppingCartItem> items = globalVar.getShoppingCart();
							if(items!=null && !items.isEmpty()){
						// The payment is built from the list captured at refresh, while emptiness
						// was checked on the live cart.
						PayPalPayment payment = getPayment(SShoppingCartView.this.items);

						new UserPaymentAjuster();
						
						// The ID of the first invoice line is recorded as the application's
						// current item id.
						globalVar.setCurrentItemId(((PayPalInvoiceItem) payment.getInvoiceData().getInvoiceItems().get(0)).getID());
						
						Intent paypalIntent = SShoppingCartView.this.mPayPal.checkout(payment, SShoppingCartView.this.getContext());
						SBundle sBundle = new SBundle(SShoppingCartView.this.getControlId());
						// The request code is generated from a bundle carrying this control id,
						// which lets onActivityResult recognise the PayPal result.
						int activityCode = globalVar.generateActivityRequestCode(sBundle);
						((Activity)SShoppingCartView.this.getContext()).startActivityForResult(paypalIntent, activityCode);
						} else {
							AlertDialog.Builder builder;
							
							builder = new AlertDialog.Builder(SShoppingCartView.this.getContext());
							  builder.setMessage(Utils.getLocalString("shoppingCartEmptyMessage"))
						       .setCancelable(false)
						       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
							  AlertDialog alert = builder.create();
							  alert.show();
						}
						} catch (Exception exc) {
							Log.e(TAG, "On paypal button click", exc);
						}
					}
				});
				 
				
				 ViewGroup mainLayout = (ViewGroup)footerView.findViewById(R.id.layoutparent);
				 AbsListView.LayoutParams param = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				 mainLayout.addView(launchPayPalButton, param);
			}
			
			// With an empty cart every child of the footer's root layout is removed, leaving the
			// footer blank.
			if (items==null || items.isEmpty()) {
				ViewGroup mainLayout = (ViewGroup)footerView.findViewById(R.id.layoutparent);
				mainLayout.removeAllViews();
			}
			SShoppingCartView.this.addFooterView(footerView);
			SShoppingCartView.this.setAdapter(adapter);
			// The offline warning appears only when the cart is empty and there is no connection.
			if ((result==null || result.isEmpty()) && !Utils.isConnected()) {
				AlertDialog alertDialog;
				 alertDialog = new AlertDialog.Builder(SShoppingCartView.this.getContext()).create();
	                alertDialog.setTitle("Warning");
	                alertDialog.setMessage("Unable to retrieve data, not connected to internet");
	                alertDialog.show();
			}
			} catch (Exception exc) {
				Log.e(TAG, "Shopping cart tab error on PostExecute", exc);
			}
			 // Dismissed outside the try so the spinner closes even when building the footer
			 // failed.
			 if (dialog!=null){
			 dialog.dismiss();
			 }	 
	}
	}

}
