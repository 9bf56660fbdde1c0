/*
 * Drives the app under Robolectric against a backend started for each test, checking the PayPal
 * button and the shopping cart by tapping views as a user would. Setup opens the splash screen,
 * builds the tab activity from the intent the splash screen started, waits for the main fragment's
 * view, then opens Tools and Places. The activity controller is kept so checkOut can stop the
 * activity, deliver PayPal's result to it and bring it back, as a device would. The cart helpers
 * read and change the cart screen through UserActions, and steps that post work are followed by
 * settle or idleUntil before anything is asserted.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.location.Address;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.DeviceGeocoder;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.UserActions;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.ui.activities.SplashScreen;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPalActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** The PayPal button (J101) and the shopping cart (J102); the PayPal stand-in never takes a payment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class ShoppingTest {

    /**
     * Started in startApp and stopped in stopBackend, so each test gets its own backend.
     */
    private BackendServer backend;
    /**
     * Kept so checkOut can move the activity through pause, stop, restart and resume around
     * PayPal's result.
     */
    private ActivityController<TabBottomAppActivity> controller;
    private TabBottomAppActivity app;

    @Before
    public void startApp() throws Exception {
        backend = AppRunner.startBackend();
        // as AppRunner.startApp, keeping the controller to leave and come back to the activity
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The tab activity is built from the intent the splash screen started, so it gets the same
        // extras the app would pass it.
        controller = Robolectric.buildActivity(TabBottomAppActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        app = controller.get();
        // The taps below act on the form, so setup waits until the fragment tagged mainFragment
        // exists and has created its view.
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment form = app.getFragmentManager().findFragmentByTag("mainFragment");
                return form != null && form.getView() != null;
            }
        });
        UserActions.tapText(UserActions.form(app), "Tools");
        UserActions.tapText(UserActions.form(app), "Places");
        // Draining the queue here means the later getNextStartedActivityForResult calls, including
        // the assertNull in the first test, see only what each test's own taps started.
        while (shadowOf(app).getNextStartedActivityForResult() != null) {
            // the activities started so far (this one by the splash screen) are not looked at
        }
    }

    @After
    public void stopBackend() {
        backend.stop();
        // The cart test gives DeviceGeocoder a place, so it is reset here to keep that from
        // reaching the next test.
        DeviceGeocoder.reset();
    }

    /** PayPal's checkout screen run on the intent, handing its result back as the system does. */
    private void checkOut(ShadowActivity.IntentForResult started) {
        assertEquals(PayPalActivity.class.getName(), started.intent.getComponent().getClassName());
        // Only create() is run, because PayPal's activity finishes itself in onCreate, which the
        // next line checks, and its result code and intent are already set.
        Activity payPal = Robolectric.buildActivity(PayPalActivity.class, started.intent).create().get();
        assertTrue(payPal.isFinishing());
        // Stopping before the result and restarting after it keeps the order a device uses, where
        // onActivityResult reaches an activity that was in the background.
        controller.pause().stop();
        shadowOf(app).receiveResult(started.intent, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
        controller.restart().resume();
        // Runs the work the result posted, so the dialog it shows exists when the caller looks for
        // it.
        UserActions.settle();
    }

    @Test
    public void payPalButtonAsksForTheAddressThenChecksOutUnpaid() {
        UserActions.tapText(UserActions.form(app), "Pay with PayPal");
        Dialog address = ShadowDialog.getLatestDialog();
        address.findViewById(R.id.cancelButton).performClick();
        UserActions.settle();
        // Cancelling the address dialog closes it and starts nothing, which the next assertion
        // checks.
        assertFalse(address.isShowing());
        assertNull(shadowOf(app).getNextStartedActivityForResult());

        UserActions.tapText(UserActions.form(app), "Pay with PayPal");
        address = ShadowDialog.getLatestDialog();
        ((EditText) address.findViewById(R.id.country)).setText("United States");
        ((EditText) address.findViewById(R.id.state)).setText("New York");
        ((EditText) address.findViewById(R.id.city)).setText("New York");
        ((EditText) address.findViewById(R.id.address)).setText("350 5th Ave");
        address.findViewById(R.id.okButton).performClick();
        UserActions.settle();
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // The request code the app uses to start PayPal.
        assertEquals(1488, started.requestCode);
        // Paying from the button sets the application's current item id to express before PayPal
        // starts.
        assertEquals("express", SnappiiApplication.getInstance().getCurrentItemId());

        checkOut(started);
        // PayPal returned without paying, so the app reports a cancelled order in an alert.
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        assertEquals("Paypal order cancelled", shadowOf(result).getMessage().toString());
    }

    /** Opens the supplies list's item and adds it to the cart. */
    private void addToCart(int item) {
        UserActions.tapText(UserActions.form(app), "Supplies");
        // The supplies list fills after the tap returns, so this waits until the first ListView on
        // the form has an adapter with at least one row.
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<ListView> lists = UserActions.all(UserActions.form(app), ListView.class);
                return !lists.isEmpty() && lists.get(0).getAdapter() != null && lists.get(0).getAdapter().getCount() > 0;
            }
        });
        // item is the row's position in that list; clicking it opens the item's screen.
        shadowOf(UserActions.all(UserActions.form(app), ListView.class).get(0)).performItemClick(item);
        UserActions.settle();
        // The first ImageView with a click listener is taken as the add-to-cart control, and the
        // loop stops there so no other image is clicked.
        for (ImageView image : UserActions.all(UserActions.form(app), ImageView.class)) {
            if (image.hasOnClickListeners()) {
                image.performClick();
                break;
            }
        }
        UserActions.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserActions.settle();
        // Two back presses leave the screens opened above, so the next call can tap Supplies
        // again.
        app.onBackPressed();
        app.onBackPressed();
        UserActions.settle();
    }

    private List<String> cart() {
        // Tests index this list by position, so they rely on the row layout: for the first row, 0
        // is the name, 1 the count line and 3 the line total.
        return AppRunner.visibleTexts(UserActions.form(app));
    }

    /** The shipping and tax shown in the cart's footer. */
    private double shippingAndTax() {
        String text = ((TextView) UserActions.form(app).findViewById(R.id.txtShippingPrice)).getText().toString();
        // Only the dollar sign is stripped, so "$12.5" gives 12.5; text with any other character
        // makes parseDouble throw.
        return Double.parseDouble(text.replace("$", ""));
    }

    /** Sets the count of the cart's row as the user does, through the count dialog. */
    private void setCount(int row, String count) {
        // row picks the row'th EditText on the form, one count field per cart row; clicking it
        // opens a count dialog, and the first EditText in that dialog takes the new count.
        UserActions.all(UserActions.form(app), EditText.class).get(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        UserActions.all(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(count);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserActions.settle();
    }

    @Test
    public void cartAddsCountsTotalsDeletesAndChecksOutUnpaid() {
        // the device is in New York (as the location settings set it): US shipping, NY tax 8.875%
        Address newYork = DeviceGeocoder.place("350 5th Ave", "New York", "New York", "US", 40.7484, -73.9857);
        // The cart works out shipping and tax from this address.
        SnappiiApplication.getInstance().setAddress(newYork);
        addToCart(0);
        // Adding the same item twice gives one row with count 2, not two rows, as the assertions
        // below show.
        addToCart(0);
        addToCart(2);

        UserActions.tapText(UserActions.form(app), "My cart");
        List<String> cart = cart();
        assertEquals("Small box", cart.get(0));
        assertEquals("2 @ $9.9", cart.get(1));
        // Line total 2 × 9.9 = 19.8.
        assertEquals("$19.8", cart.get(3));
        assertEquals("Large box", cart.get(4));
        assertEquals("1 @ $34.9", cart.get(5));
        // Subtotal 19.8 + 34.9 = 54.7.
        assertTrue(cart.toString(), cart.contains("$54.7"));
        // Shipping 5 for this subtotal plus 8.875% tax on 54.7 (4.854625) gives 9.854625.
        assertEquals(5 + 54.7 * 0.08875, shippingAndTax(), 1e-6);

        // a count of 0 is refused; 3 large boxes go over $100: the other shipping range applies
        setCount(1, "0");
        // A count of 0 leaves the large box at 1.
        assertTrue(cart().contains("1 @ $34.9"));
        setCount(1, "3");
        assertTrue(cart().contains("3 @ $34.9"));
        // 3 × 34.9 = 104.7 for the large boxes, and 19.8 + 104.7 = 124.5 for the subtotal.
        assertTrue(cart().contains("$104.7"));
        assertTrue(cart().contains("$124.5"));
        // Over $100 shipping is 15, and 124.5 × 0.08875 = 11.049375, so 26.049375.
        assertEquals(15 + 124.5 * 0.08875, shippingAndTax(), 1e-6);

        // The first ImageView is the small box row's delete control; the alert's positive button
        // confirms the removal.
        UserActions.all(UserActions.form(app), ImageView.class).get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserActions.settle();
        assertFalse(cart().contains("Small box"));
        assertEquals(1, SnappiiApplication.getInstance().getShoppingCart().size());
        // The subtotal 104.7 is still over $100, so shipping stays 15: 15 + 9.292125 = 24.292125.
        assertEquals(15 + 104.7 * 0.08875, shippingAndTax(), 1e-6);

        UserActions.all(UserActions.form(app), CheckoutButton.class).get(0).performClick();
        // The cart's checkout button starts PayPal the same way as the button in the first test.
        checkOut(shadowOf(app).getNextStartedActivityForResult());
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        assertEquals("Paypal order cancelled", shadowOf(result).getMessage().toString());
        // unpaid: the cart keeps its item
        assertEquals(1, SnappiiApplication.getInstance().getShoppingCart().size());
    }
}
