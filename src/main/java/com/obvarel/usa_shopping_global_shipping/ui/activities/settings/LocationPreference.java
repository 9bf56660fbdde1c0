/*
 * Shows the current destination location as a preference summary. updateSummary uses the stored
 * Address when there is one. Otherwise it uses the stored coordinates, then a "determining" text
 * while the current location is in use, and finally an error text. It runs in the constructor and
 * can be called again to refresh. The view overrides only delegate to Preference.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities.settings;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class LocationPreference extends Preference {

    private PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(Utils.getLocalString("destinationLocationViewTitle"));

        updateSummary();
    }

    public void updateSummary() {
        Address address = preferencesDelegate.getCurrentAddress();
        Location location = preferencesDelegate.getCurrentLocation();

        if (address != null) {
            setSummary(LocationUtils.addressToString(address));
        } else if (location != null) {
            // Without an explicit locale, %f uses the default locale with six decimals, giving
            // text such as 40.712800,-74.006000. Some locales use a comma as the decimal
            // separator.
            setSummary(String.format("%f,%f",location.getLatitude(),location.getLongitude()));
        } else if (preferencesDelegate.getUseCurrentLocation()) {
            setSummary(Utils.getLocalString("determiningText"));
        } else {
            setSummary(Utils.getLocalString("unableToDetermineLocationErrorMessage"));
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        return super.getView(convertView, parent);
    }
}
