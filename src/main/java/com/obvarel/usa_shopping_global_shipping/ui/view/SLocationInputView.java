/*
 * Form input for a geographic location, shown as an icon that switches to a map image once a value
 * is set. A tap calls editLocation. With no value it goes straight to LocationInActivity;
 * otherwise a dialog offers to choose again or to clear. The picked point comes back through
 * onActivityResult, matched by control id, and is applied with setValue. setValue stores a clone,
 * fills in a map image URL when none is given, updates the image and enabled state, and notifies
 * the SViewListener. The last map type returned by the picker is passed on the next launch.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.LocationInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.ui.activities.LocationInActivity;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.LocationInputFragment;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.ImageIconInputView;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SLocationInputView extends ImageIconInputView<SLocationValue> implements SCanBeChanged, SView<SLocationValue>, WaitActivityResult {
    public static final String TAG = SLocationInputView.class.getSimpleName();
    /**
     * Starts as an empty value rather than null, so isEmpty and setEnabled work before the first
     * setValue.
     */
    private SLocationValue location = SLocationValue.createEmpty();
    private boolean hasDefault;
    /**
     * -1 means no map type has come back yet; editLocation adds the extra only when another value
     * has been stored.
     */
    private int mapType = -1;

    public SLocationInputView(Context context) {
        super(context);
        setDefaultIcon();
    }

    private void setDefaultIcon () {
        // default location icon drawable
        setIconResourceId(2130837611);
    }

    @Override
    public SLocationValue getValue() {
        // Callers receive a separate SLocationValue object tagged with this view's control id, not
        // the stored instance.
        return location != null ? location.clone(getControlId()) : null;
    }

    /**
     * There are three cases. A non-empty value is cloned and shown. An empty value flagged as
     * default is replaced by the application's current location. Anything else resets to an empty
     * value and hides the image.
     */
    @Override
    public void setValue(SLocationValue value) {
        if(value != null && !value.isEmpty()) {
            location = value.clone(getControlId());

            String imgPath = location.getPath();
            if (StringUtils.isBlank(imgPath)) {
                // A blank path is filled with a 200 by 200 map image URL for the coordinates. The
                // URL is written to the caller's value as well, so both carry the same path.
                imgPath = LocationUtils.getMapImageUrl(location.getLatitude(), location.getLongitude(), 200, 200);
                location.setPath(imgPath);
                value.setPath(imgPath);
            }
            // If the path is still blank after that, the default icon is shown instead of an
            // image.
            if (StringUtils.isNotBlank(imgPath)) {
                showImage(imgPath);
            } else {
                setDefaultIcon();
            }
        } else if (value != null && value.isDefault() != null && value.isDefault()){
            // Builds a new value from the location held by the application instance, with a
            // generated 200 by 200 map image path.
            Location location = SnappiiApplication.getInstance().getLocation();
            SLocationValue val = new SLocationValue();
            val.setLatitude(location.getLatitude());
            val.setLongitude(location.getLongitude());
            val.setPath(LocationUtils.getMapImageUrl(location.getLatitude(), location.getLongitude(), 200, 200));

            this.location = val.clone(getControlId());
            showImage(this.location.getPath());
        }else{
            location = SLocationValue.createEmpty();
            hideImage();
        }

        setEnabled(value.isEnabled());

        // The listener is asked whether it wants updates before onValueChanged is called. This
        // happens on every setValue, including the one made by clear.
        if(getSViewListener().wantReceive())
        {
            getSViewListener().onValueChanged(this);
        }
    }

    /**
     * Copies the control id, frame, required flag and default flag from the LocationInput config;
     * no value is set here.
     */
    public static SLocationInputView createView (Context context, LocationInput button) {
        SLocationInputView view = new SLocationInputView(context);
        view.setControlId(button.getControlId());
        view.setFrame(button.getFrame());
        view.setRequired(button.isRequired());
        view.setHasDefault(button.isDefaultValue());
        return view;
    }

    @Override
    public void onClick(View v) {
        // The context must be a TabBottomAppActivity, because both the keyboard hiding and the
        // later activity launch cast to it.
        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
        activity.hideKeyboard();
        SnappiiButton button = SnappiiApplication.getConfig().getControlById(getControlId());
        editLocation(button);
    }

    private void editLocation(final SnappiiButton button) {
        try {
            final Map<String, String> actionList = new LinkedHashMap<>(); //use linked, because order matter
            // Display labels are the keys and action codes are the values, so a dialog index maps
            // through items back to an action. Choose is always index 0, and clear is added only
            // when a value exists.
            actionList.put(Utils.getLocalString("getLocation", "Choose location"), "chooseLocation");
            if (!isEmpty()) {
                actionList.put(Utils.getLocalString("clearButton"), "clearButton");
            }
            final String[] items = actionList.keySet().toArray(new String[actionList.size()]);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // generateActivityRequestCode receives this bundle holding the control id and
                    // result type; onActivityResult later compares the returned bundle's control
                    // id with this view's.
                    SBundle sbundle = new SBundle(getControlId());
                    String action = actionList.get(items[which]);
                    Intent intent = null;
                    if ("chooseLocation".equals(action)) {
                        intent = new Intent(getContext(), LocationInActivity.class);
                        // getValue returns a clone of the stored value, and its coordinates go to
                        // the picker as longitude and latitude extras.
                        SLocationValue location = getValue();
                        if (location != null) {
                            intent.putExtra("longitude", location.getLongitude());
                            intent.putExtra("latitude", location.getLatitude());
                        }
                        if (mapType != -1) {
                            intent.putExtra(LocationInputFragment.MAP_TYPE_KEY, mapType);
                        }
                        sbundle.getBundle().putString("activityResultType", "chooseLocation");
                    } else if ("clearButton".equals(action)) {
                        // The user-input listener is notified first, then clear applies an empty
                        // value through setValue.
                        if(getUserInputListener() != null)
                        {
                            getUserInputListener().onUserInput();
                        }
                        clear();
                    }

                    // Only the choose action creates an intent, so clearing never starts an
                    // activity.
                    if(intent != null) {
                        int reqCode = SnappiiApplication.getInstance().generateActivityRequestCode(sbundle);
                        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
                        activity.startActivityForResult(intent, reqCode);
                    }
                }
            };

            // With no value there is nothing to clear, so the dialog is skipped and index 0, the
            // choose action, runs directly; the listener never reads its dialog argument, so null
            // is passed.
            if (isEmpty()) {
                listener.onClick(null,0);
            } else {
                new AlertDialog.Builder(getContext()).setItems(items, listener).
                        setCancelable(true).
                        setNegativeButton(
                                Utils.getLocalString("cancelButton", "Cancel"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        ).create().show();
            }
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage(), exc);
        }
    }

    public boolean isEmpty() {
        SLocationValue location = getValue();
        return location == null || location.isEmpty();
    }

    /**
     * Going through setValue hides the image, resets the stored value and notifies listeners, just
     * like any other value change.
     */
    public void clear () {
        SLocationValue obj = SLocationValue.createEmpty();
        setValue(obj);
    }


    @Override
    public boolean onActivityResult( SBundle sbundle) {
        boolean res = false;
        String controlId = getControlId();
        if(controlId.equals(sbundle.getControlId())) {
            Log.d(TAG,sbundle.toString());
            // -1 is Activity.RESULT_OK
            if (sbundle.getResultCode() == -1) {
                Bundle wrapperBundle = sbundle.getData().getExtras();
                double longitude = wrapperBundle.getDouble("longitude");
                double latitude = wrapperBundle.getDouble("latitude");
                String adress = wrapperBundle.getString("adress");
                String file = wrapperBundle.getString("file");
                mapType = wrapperBundle.getInt(LocationInputFragment.MAP_TYPE_KEY, -1);

                SLocationValue locationValue = new SLocationValue(latitude, longitude, "");
                locationValue.setDescription(adress);
                // The returned file becomes the image path; if it is blank, setValue generates a
                // map image URL from the coordinates.
                locationValue.setPath(file);

                setValue(locationValue);

                // Runs after setValue, so the listener sees the new value already applied.
                if(getUserInputListener() != null)
                {
                    getUserInputListener().onUserInput();
                }
            }
        }
        return res;
    }

    public void setHasDefault(boolean hasDefault) {
        this.hasDefault = hasDefault;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on an actual change, and keeps the stored value's enabled flag in step with
        // the view.
        if(isEnabled()!=enabled)
        {
            super.setEnabled(enabled);
            location.setEnabled(enabled);
        }



    }
}
