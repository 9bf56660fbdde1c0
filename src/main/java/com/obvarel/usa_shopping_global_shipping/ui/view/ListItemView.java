/*
 * Shows one list item as a detail page inside a scroll view, built from the page layout stored in
 * the app config under the given control id. The constructor reads that layout's frame and page
 * controls. setValue stores the SListItem and, when it is non-null, runs init, which rebuilds the
 * page. init adds one child per page control to a RelativeLayout, each placed by its frame's left
 * and top margins. Labels and images take their content from the item's fields, looked up by tag.
 * The add-to-cart button opens a confirmation dialog that merges the item into the application's
 * shared cart list. setValue must come before anything shows, because init reads the item.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.DrawableManager;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.ListFieldControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.ListItemControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShoppingCartItem;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.List;

public class ListItemView extends ScrollView implements SView<SListItem> {
    private static final String TAG = ListItemView.class.getName();
    private List<ListFieldControl> pageControls;
    private SnappiiFrame frame;
    private SListItem item;
    private String controlId;
    private Config config;

    public ListItemView(final Context context, String controlId) {
        super(context);
        // The cast needs controlId to name a ListItemControl in the config; any other control type
        // throws ClassCastException here.
        ListItemControl itemControl = (ListItemControl) SnappiiApplication.getConfig().getControlById(controlId);
        config = SnappiiApplication.getConfig();
        this.controlId = controlId;
        this.frame = itemControl.getFrame();
        this.pageControls = itemControl.getPageControls();
    }

    /**
     * Builds a non-cancelable Yes/No dialog, so the user must pick a button. On Yes it reads the
     * item's <Name> and <Price> fields and searches the cart for an entry with equal name and
     * price. A match has its count raised by one; otherwise a new entry with count 1 is appended.
     * For example, a cart holding ("Mug", "5") with count 2 ends with count 3 after adding the
     * same item again.
     */
    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("addToCartMessage")).setCancelable(false)
                .setPositiveButton(Utils.getLocalString("yesButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name = item.getFieldByTag("<Name>");
                        String price = item.getFieldByTag("<Price>");

                        ShoppingCartItem itm = new ShoppingCartItem();
                        itm.setName(name);
                        itm.setPrice(price);
                        itm.setCount(1);
                        boolean isAddedAlready = false;
                        List<ShoppingCartItem> cartItems = SnappiiApplication.getInstance().getShoppingCart();
                        for (ShoppingCartItem s : cartItems) {
                            if (s.getName().equals(name) && s.getPrice().equals(price)) {
                                s.setCount(s.getCount() + 1);
                                isAddedAlready = true;
                                break;
                            }
                        }
                        if(!isAddedAlready) {
                            cartItems.add(itm);
                        }
                        // Writes the list back to the application even when only an existing
                        // entry's count changed.
                        SnappiiApplication.getInstance().setShoppingCart(cartItems);

                    }
                }).setNegativeButton(Utils.getLocalString("noButton"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * removeAllViews comes first because a ScrollView accepts only one direct child. A second
     * setValue would otherwise throw on addView instead of replacing the old page.
     */
    private void init() {
        removeAllViews();
        RelativeLayout pageLayout = new RelativeLayout(getContext());
        pageLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Control types are matched as exact strings; a control of any other type adds nothing to
        // the page.
        for (ListFieldControl ctrl : pageControls) {
            String controlType = ctrl.getControlType();
            if ("Label".equals(controlType)) {
                EllipsizingTextView lbl = new EllipsizingTextView(getContext());
                String tag = ctrl.getText();
                lbl.setText(item.getFieldByTag(tag));
                lbl.setTextColor(config.getForegroundColor().toColor());
                lbl.setSingleLine(false);
                lbl.setGravity(Gravity.LEFT);
                lbl.setTypeface(StylingUtils.getAppTypeFace());
                // The font size is capped at the frame height in pixels. A font size of "24" with
                // a frame height of 18 gives 18 px. A non-numeric font size makes parseFloat
                // throw.
                float fontSize = Math.min(Float.parseFloat(ctrl.getFontSize()), (float) ctrl.getFrame().getHeight());
                lbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                // The <Details2> label gets no line limit, so with WRAP_CONTENT height it can grow
                // past its frame inside the scroll view.
                if (!"<Details2>".equals(tag)) {
                    // Counts how many lines fit in the frame, using the line height that results
                    // from the text size set just above, so the order of these steps matters. A
                    // frame 60 high with 22 px lines allows 2 lines. A frame shorter than one line
                    // is raised to 1.
                    int maxLineCount = (int) (ctrl.getFrame().getHeight() / lbl.getLineHeight());
                    if (maxLineCount == 0) {
                        maxLineCount = 1;
                    }
                    lbl.setMaxLines(maxLineCount);
                }
                // The width comes from the frame and the height wraps the text. Frame coordinates
                // are truncated to whole pixels for the margins.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) ctrl.getFrame().getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = (int) ctrl.getFrame().getLeft();
                layoutParams.topMargin = (int) ctrl.getFrame().getTop();
                pageLayout.addView(lbl, layoutParams);
            }
            if ("Image".equals(controlType)) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                DrawableManager dm = SnappiiApplication.getInstance().getDrawableManager();
                // The control's url is a tag naming the item field that holds the image address.
                // Only spaces are percent-encoded; other characters pass through unchanged.
                String url = item.getFieldByTag(ctrl.getUrl()).replace(" ", "%20");
                dm.fetchDrawableOnThread(url, imageView, ctrl.getFrame());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) ctrl.getFrame().getWidth(), (int) ctrl.getFrame().getHeight());
                layoutParams.leftMargin = (int) ctrl.getFrame().getLeft();
                layoutParams.topMargin = (int) ctrl.getFrame().getTop();
                pageLayout.addView(imageView, layoutParams);
            }
            // Unlike the Image case, the button's image address comes straight from the control
            // config, not from the item.
            if ("AddToCartButton".equals(controlType)) {
                final ImageView imageView = new ImageView(getContext());

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setBackgroundResource(R.drawable.bg_add_to_cart_button);
                final String url = ctrl.getUrl().replace(" ", "%20");

                SnappiiApplication.getInstance().getDrawableManager().fetchDrawableOnThread(url, imageView);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) ctrl.getFrame().getWidth(), (int) ctrl.getFrame().getHeight());
                layoutParams.leftMargin = (int) ctrl.getFrame().getLeft();
                layoutParams.topMargin = (int) ctrl.getFrame().getTop();
                pageLayout.addView(imageView, layoutParams);
                imageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        try {
                            // When the cart is not available, an alert is shown whose OK button
                            // only closes it.
                            if (SnappiiApplication.getInstance().isShoppingCartExist()) {

                                createDialog();

                            } else {
                                final AlertDialog alertDialog;
                                alertDialog = new AlertDialog.Builder(v.getContext()).create();
                                alertDialog.setTitle(Utils.getLocalString("addToCartErrorTitle"));
                                alertDialog.setMessage(Utils.getLocalString("addToCartErrorMessage"));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton"),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                alertDialog.show();
                            }

                        } catch (Exception exc) {
                            Log.e(TAG, "On add to cart", exc);
                        }
                    }
                });
            }
        }
        addView(pageLayout);
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    public SListItem getValue() {
        return item;
    }

    /**
     * A null value is stored but skips init, so the previously built page stays on screen.
     */
    public void setValue(SListItem value) {
        this.item = value;
        if (value != null) {
            init();
        }
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * The listener is not kept; this view reports no value changes.
     */
    @Override
    public void setSViewListener(SViewListener listener) {

    }
}
