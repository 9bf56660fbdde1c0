/*
 * Shows each cart item as a row with its name, count, unit price and line total, and lets the user
 * delete an item or change its count through confirmation dialogs. Edits go to the
 * application-wide shopping cart by row index, a count change is also written to the adapter's own
 * list, and then the owning cart view is refreshed. Rows are split into two view types by position
 * parity so that recycled rows keep their alternating background. setFooterView must be called
 * before any row is drawn, because getView looks up the subtotal field in the footer.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShoppingCartItem;
import com.obvarel.usa_shopping_global_shipping.ui.view.SShoppingCartView;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class ShoppingItemArrayAdapter extends ArrayAdapter<ShoppingCartItem> {
	private static final String TAG = ShoppingItemArrayAdapter.class.getName();
	private final Context context;
	private final SShoppingCartView shoppingCartView;
	private final List<ShoppingCartItem> values;
	private View footerView = null;

	public ShoppingItemArrayAdapter(SShoppingCartView parent, List<ShoppingCartItem> values) {
		super(parent.getContext(), R.layout.simplerowlayout, values);
		this.context = parent.getContext();
		this.shoppingCartView = parent;
		this.values = values;

		// Each time an adapter is built, a long toast reports the cart size, for example "3 items
		// in cart.".
		Toast.makeText(context, values.size() + " items in cart.", Toast.LENGTH_LONG).show();
	}

	public void setFooterView(View footerView) {
		this.footerView = footerView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Even positions use type 0 and odd ones type 1, so the list only hands back a recycled
		// row of the same parity; that is why the background colour below is set just once, at
		// inflation.
		return position % 2;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		Config config = SnappiiApplication.getConfig();
		// Row inflating
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.simplerowlayout, parent, false);

			// Set row even/odd colors
			int bgcolor = position % 2 == 0 ? config.getListBackgroundColor().toColor() : config.getListAltBackgroundColor().toColor();
			rowView.setBackgroundColor(bgcolor);
		}

		Typeface typeFace = StylingUtils.getAppTypeFace();

		ShoppingCartItem item = values.get(position);

		TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
		txtName.setTypeface(typeFace);
		txtName.setText(item.getName());
		txtName.setTextColor(config.getListHeaderColor().toColor());

		double price = 0;
		try {
			// The "$" is dropped and a comma becomes the decimal point, so "$12,50" parses as
			// 12.5; a string that still fails to parse leaves the price at 0 and is logged.
			price = Double.parseDouble(item.getPrice().replace("$", "").replace(",", "."));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Invalid price " + item.getPrice());
		}

		TextView txtPriceCount = (TextView) rowView.findViewById(R.id.txtPriceCount);
		txtPriceCount.setTypeface(typeFace);
		txtPriceCount.setText(item.getCount() + " @ $" + DecimalFormat.getNumberInstance().format(price));
		txtPriceCount.setTextColor(config.getListHeaderColor().toColor());

		TextView txtPrice = (TextView) rowView.findViewById(R.id.txtPrice);
		txtPrice.setTypeface(typeFace);
		// The line total is unit price times count in the default locale's number format, so a
		// price of 12.5 with count 3 shows as 37.5.
		txtPrice.setText("$" + DecimalFormat.getNumberInstance().format(price * item.getCount()));
		txtPrice.setTextColor(config.getListHeaderColor().toColor());

		ImageView viewRemove = (ImageView) rowView.findViewById(R.id.viewRemove);

		// The row index is stored in the tag and read back at click time, so the delete dialog
		// acts on the position this row was last bound to.
		viewRemove.setTag(position);
		viewRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int deleteId = (Integer) v.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setMessage("Delete item from shopping cart?")
						.setCancelable(false)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogI, int id) {
								delete(deleteId);
								dialogI.cancel();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		final EditText editItemCount = (EditText) rowView.findViewById(R.id.editItemCount);
		editItemCount.setTypeface(typeFace);
		editItemCount.setTextColor(config.getListHeaderColor().toColor());
		editItemCount.setTag(position);
		editItemCount.setInputType(InputType.TYPE_CLASS_NUMBER);
		editItemCount.setText(String.valueOf(item.getCount()));

		final TextView txtSubtotalPrice = (TextView) footerView.findViewById(R.id.txtSubtotalPrice);

		editItemCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				final EditText editText = new EditText(getContext());
				editText.setText(editItemCount.getText());
				editText.setSelection(editText.getText().length());
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);

				builder.setMessage("Enter item count")
						.setCancelable(false)
						.setView(editText)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						})
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogI, int id) {
								// Empty or non-numeric input leaves count at 0, so it fails the
								// check below and the dialog just closes with nothing changed.
								int count = 0;
								try {
									count = Integer.parseInt(editText.getText().toString());
								} catch (Exception e) {
								}

								// Only positive counts are applied; 0 or a negative value is
								// ignored rather than treated as a removal.
								if (count > 0) {
									editItemCount.setText(String.valueOf(count));

									Integer tag = (Integer) editItemCount.getTag();
									List<ShoppingCartItem> shoppingCart = SnappiiApplication.getInstance().getShoppingCart();
									ShoppingCartItem curItem = shoppingCart.get(tag);

									curItem.setCount(count);
									// The same index is written to both the application cart and
									// this adapter's list, so both hold the new count before the
									// view refreshes.
									values.get(tag).setCount(count);
									// The cart view is rebuilt, so row totals, subtotal and
									// shipping follow the new count.
									shoppingCartView.refresh();
								}

								dialogI.cancel();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		txtSubtotalPrice.setTypeface(typeFace);

		return rowView;
	}

	private void delete(int position) {
		try {
			// Removes by index from the application cart, then refreshes the cart view and this
			// list; any failure, such as an index out of range, is logged instead of thrown.
			SnappiiApplication.getInstance().getShoppingCart().remove(position);
			shoppingCartView.refresh();
			notifyDataSetChanged();
		} catch (Exception exc) {
			Log.e(TAG, "On item delete.", exc);
		}
	}

	/**
	 * Sums price times count over the application cart with BigDecimal. Spaces and "$" are
	 * stripped and a comma becomes a point, so "$ 2,50" with count 3 adds 7.50. An item whose
	 * price cannot be parsed is logged and skipped, and an empty cart gives 0.
	 */
	private double calcSubTotal() {
		BigDecimal total = BigDecimal.ZERO;
		List<ShoppingCartItem> shoppingCart = SnappiiApplication.getInstance().getShoppingCart();

		for (ShoppingCartItem item : shoppingCart) {
			try {
				BigDecimal price = new BigDecimal(item.getPrice().replace(" ", "").replace("$", "").replace(",", "."));
				BigDecimal count = new BigDecimal(item.getCount());

				total = total.add(count.multiply(price));
			} catch (Exception exc) {
				Log.e(TAG, "Wrong price format " + item.getPrice(), exc);
			}
		}

		return total.doubleValue();
	}
}
