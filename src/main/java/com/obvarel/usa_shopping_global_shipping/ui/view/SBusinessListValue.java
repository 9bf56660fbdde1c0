/*
 * A search-result value whose text is the query and which holds a list of businesses supplied as
 * map data. getMarkerOptions turns each business into a marker at its first address. The
 * info-window listener maps a tapped marker back to its business by title and opens it as a
 * nearby-item form through the form manager. clone and copyTo give the copy the same list object.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.Address;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SBusinessListValue extends SValue implements MapView.MapData {
    private List<Business> data;

    protected final void copyTo(SBusinessListValue other) {
        super.copyTo(other);
        // Copies the list reference, so the clone and the original see the same list.
        other.data = data;
    }

    public void setQuery(String query) {
        this.setTextValue(query);
    }

    public void setData(List<Business> data) {
        this.data = data;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
        if (data != null) {
            for (Business business : data) {
                // Only the first address of each business positions its marker, so every business
                // needs at least one address.
                LatLng businessPoint = new LatLng(((Address) business.getAddresses().get(0)).getLatitude(), ((Address) business.getAddresses().get(0)).getLongitude());
                MarkerOptions options = new MarkerOptions().position(businessPoint).title(business.getName())
                        .icon(BitmapDescriptorFactory.fromResource(2130837613));
                // A blank description gets no snippet, so the info window shows only the name.
                if (StringUtils.isNotBlank(business.getDescription())) {
                    options.snippet(business.getDescription());
                }
                markerOptions.add(options);
            }
        }
        return markerOptions;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // open the details of the tapped business
                Business business = null;
                // Matches by name rather than by object, and the loop does not stop at a match, so
                // with duplicate names the last business with that name is opened.
                for (Business bus : data) {
                    if (bus.getName().equals(marker.getTitle())) {
                        business = bus;

                    }
                }
                if (business != null) {
                    // Wraps the business in a value under the fixed nearby-item control id inside
                    // a wrapper form value, which pushForm then navigates to.
                    SBusinessValue value = new SBusinessValue();
                    value.setControlId(Config.ADDITIONAL_CONTROL_NEARBY_ITEM);
                    value.setBusiness(business);
                    SFormValue formValue = new SFormValue(Config.ADDITIONAL_CONTROL_NEARBY_ITEM_WRAPPER);
                    formValue.addControlValue(value);
                    SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_ITEM_ENTER);
                }
            }
        };
    }

    @Override
    public SBusinessListValue clone(String newControlId) {
        SBusinessListValue cloned = new SBusinessListValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
