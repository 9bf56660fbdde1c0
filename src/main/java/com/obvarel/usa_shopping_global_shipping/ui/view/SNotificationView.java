/*
 * Lists notifications fetched through the requestor and opens a detail form when one is tapped.
 * createView builds the view, starts an asynchronous getNotifications call and returns at once.
 * The list stays empty until onSuccess hands the results to renderList, which wraps them in a
 * NotificationsArrayAdapter. A tap retags the chosen SDealValue with the notification-item control
 * ID and pushes a form, keyed by this view's control ID, that carries it.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.NotificationsControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.NotificationsArrayAdapter;

import java.util.List;

/**
 * Loads a list of notifications and renders them
 */
public class SNotificationView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {
    private static final String TAG = SNotificationView.class.getName();
    NotificationsControl tab = null;
    private SnappiiFrame frame;
    private String controlId;

    /**
     * Class constructor
     */
    public SNotificationView(Context context, NotificationsControl notificationsControl) {
        super(context);

        frame = notificationsControl.getFrame();
        controlId = notificationsControl.getControlId();

        // Only the click listener is set here; the adapter arrives later from renderList, so there
        // is nothing to click until loading succeeds.
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get clicked item
        SDealValue d = (SDealValue)getAdapter().getItem(position);

        // Set new control ID
        d.setControlId(Config.ADDITIONAL_CONTROL_NOTIFICATION_ITEM);

        // Create form with this post as cargo
        SFormValue form = new SFormValue(getControlId());
        // The deal added here is the adapter's own item, already retagged in place with the
        // notification-item ID that SNotificationItemView reports; it keeps that ID afterwards.
        form.addControlValue(d);

        // Display input for this post:
        SnappiiApplication.getFormManager().pushForm(form);
    }

    /**
     Creates an adapter out of a list
     * @param value A list of values to render
     */
    protected void renderList(List<SDealValue> value) {
        // A null list throws on size() and is logged like any other render error, leaving the
        // previous adapter in place.
        try {
            // Shows the count each time a list is rendered, e.g. "12 items loaded.".
            Toast.makeText(getContext(), value.size() + " items loaded.", Toast.LENGTH_LONG).show();
            NotificationsArrayAdapter adapter;
            adapter = new NotificationsArrayAdapter(getContext(), value);

            setAdapter(adapter);
        } catch (Exception exc) {
            Log.e(TAG, "On list render", exc);
        }
    }

    // ------------------------------------------------------------------------
    // Factory:
    // ------------------------------------------------------------------------

    public static SView createView(final Context context, NotificationsControl listButton, NewSnappiiRequestor requestor) {
        final SNotificationView view = new SNotificationView(context, listButton);

        // The view is returned before the request completes; an exception thrown while starting
        // the request is logged and the empty view is still returned.
        try {
            requestor.getNotifications(new BaseAsyncHandler<List<SDealValue>>() {
                @Override
                public void onSuccess(List<SDealValue> result) {
                    view.renderList(result);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return view;
    }

    // ------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * Always null; setValue and setSViewListener ignore their input.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
        // empty...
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
        // empty...
    }
}
