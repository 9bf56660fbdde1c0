/*
 * Map data made of several locations. getMarkerOptions turns each stored SLocationValue into a pin
 * marker at its coordinates, titled with its description. The info window listener opens
 * directions from the device's location to the tapped marker. clone shares the location list
 * reference with the copy.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;

import java.util.ArrayList;
import java.util.List;

public class SLocationListValue extends SValue implements MapView.MapData {

    private List<SLocationValue> data;

    protected final void copyTo(SLocationListValue obj) {
        super.copyTo(obj);
        obj.setData(data);
    }

    public SLocationListValue() {

    }

    public SLocationListValue(String controlId) {
        super(controlId);
    }

    public void setData(List<SLocationValue> data) {
        this.data = data;
    }

    @Override
    public SLocationListValue clone(String controlId) {
        SLocationListValue value = new SLocationListValue();
        copyTo(value);
        value.setControlId(controlId);
        return value;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> result = new ArrayList<>();
        // A null list yields an empty marker list instead of failing.
        if (data != null) {

            for (SLocationValue snappiiLocation : data) {

                // marker pin drawable
                MarkerOptions opt = new MarkerOptions().position(snappiiLocation.toLatLng()).title(
                        snappiiLocation.getDescription()).icon(
                        BitmapDescriptorFactory.fromResource(2130837613));
                result.add(opt);
            }
        }
        return result;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // If the application holds no location, tapping an info window does nothing.
                Location myLocation = SnappiiApplication.getInstance().getLocation();

                if(myLocation!=null)
                if(myLocation.getLatitude()!=marker.getPosition().latitude && myLocation.getLongitude()!=marker.getPosition().longitude) {
                    // Start and destination go into a Google Maps query as "latitude,longitude"
                    // pairs and open with ACTION_VIEW, so whichever app handles that URI shows the
                    // route.
                    String saddr = myLocation.getLatitude() + "," + myLocation.getLongitude();
                    String daddr = marker.getPosition().latitude + "," + marker.getPosition().longitude;
                    String uri = "http://maps.google.com/maps?saddr=" + saddr + "&daddr=" + daddr;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    context.startActivity(intent);
                }
            }
        };
    }
}
