package com.obvarel.usa_shopping_global_shipping;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder in the tests (Robolectric's own never answers a place-name lookup): it
 * knows the places a test gives it and finds those whose city the searched text names, or
 * that lie at the point asked for.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static final List<Address> places = new ArrayList<Address>();

    public static Address place(String street, String city, String state, String countryCode, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, street + ", " + city);
        address.setThoroughfare(street);
        address.setLocality(city);
        address.setAdminArea(state);
        address.setCountryCode(countryCode);
        address.setLatitude(lat);
        address.setLongitude(lng);
        places.add(address);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocationName(String text, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        for (Address place : places) {
            if (found.size() < maxResults && text.toLowerCase(Locale.US).contains(place.getLocality().toLowerCase(Locale.US))) {
                found.add(place);
            }
        }
        return found;
    }

    /** Known places within about a kilometre of the point. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        for (Address place : places) {
            if (found.size() < maxResults && Math.abs(place.getLatitude() - latitude) < 0.01
                    && Math.abs(place.getLongitude() - longitude) < 0.01) {
                found.add(place);
            }
        }
        return found;
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
