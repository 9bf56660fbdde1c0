package com.obvarel.usa_shopping_global_shipping.utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;

import java.io.IOException;
import java.util.List;

public class LocationUtils {
	public static final String TAG = LocationUtils.class.getSimpleName();

	/**
	 * Checks if some location service is available/enabled
	 * 
	 */
	public static boolean isLocationServiceAvailable() {
		LocationManager locationManager = getLocationManager();
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean passive = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
		return gps || network || passive;
	}

	public static LocationManager getLocationManager() {
		return (LocationManager) SnappiiApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static Location getDefaultLocation() {
		Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
		loc.setLatitude(40.71427);
		loc.setLongitude(-74.00597);
		return loc;
	}

	public static Address getAddressFromString(String addressString) {
		Address address = null;
		try {
			List<Address> list = getAddressFromString(addressString, 1);
			if (list != null && !list.isEmpty()) {
				address = list.get(0);
			}
		} catch (Exception exc) {
			Log.e(TAG, "On coordinates to address convert", exc);
		}
		return address;
	}

	public static List<Address> getAddressFromString(String addressString, int count) throws IOException {
		Geocoder geoCoder = new Geocoder(SnappiiApplication.getContext());
		List<Address> list = geoCoder.getFromLocationName(addressString, count);
		return list;
	}

	public static AlertDialog getLocationSettingDialog(Context context, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utils.getLocalString("locationServiceDisabled", "Location Service Disabled"));
		builder.setMessage(Utils.getLocalString(
				"enableLocationMessage",
				"This application requires location services. Please enable location services in your general settings."));
		builder.setPositiveButton(Utils.getLocalString("settingsButton", "Settings"), okListener);
		builder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), cancelListener);
		return builder.create();
	}

	/**
	 * Gets address by location
	 * 
	 * @param location
	 *            Location with long and lat
	 * @return Address is it is possible to get, or null in other case
	 */
	public static Address getAddressByLocation(Location location) {
		return getAddressByLocation(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Gets address by location
	 * 
	 * @param latitude
	 *            latitude
	 * @param longitude
	 *            longitude
	 * @return Address is it is possible to get, or null in other case
	 */
	public static Address getAddressByLocation(double latitude, double longitude) {
		Address address = null;
		try {
			if (Utils.isConnected()) {
				Geocoder geoCoder = new Geocoder(SnappiiApplication.getContext());
				List<Address> addresses = null;
				addresses = geoCoder.getFromLocation(latitude, longitude, 1);
				if (addresses != null && !addresses.isEmpty()) {
					address = addresses.get(0);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "On location to address convert");
		}
		return address;
	}

	/**
	 * Get Address as string representation by location coordinates
	 * 
	 * @param latitude
	 * @param longitude
	 * @return String representation of address
	 */
	public static String getAddressStringByLocation(double latitude, double longitude) {
		String result = "";
		try {
			Address adr = getAddressByLocation(latitude, longitude);
			if (adr != null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= adr.getMaxAddressLineIndex(); i++) {
					sb.append(adr.getAddressLine(i)).append(", ");
				}
				String addressValue = sb.toString();
				if (addressValue.length() > 0) {
					addressValue = addressValue.substring(0, addressValue.length() - 2);
				}
				result = addressValue;
			}
		} catch (Exception exc) {
			Log.e(TAG, "On location to address convert", exc);
		}
		return result;
	}

	public static SLocationValue parseLocation(String locationValue, String pinFieldValue) {
		SLocationValue sLocationValue = null;
		if (locationValue != null) {
			String[] loc = locationValue.split(",");
			if (loc.length == 2) {
				sLocationValue = new SLocationValue();
				try {
					sLocationValue.setLatitude(Double.parseDouble(loc[0]));
					sLocationValue.setLongitude(Double.parseDouble(loc[1]));
					if (pinFieldValue != null) {
						sLocationValue.setDescription(pinFieldValue);
					}
				} catch (NumberFormatException e) {
					sLocationValue = null;
				}
			}
		}
		return sLocationValue;
	}

	/**
	 * Converts address to standart string
	 * presentation
	 * 
	 * @param address
	 *            Address to be converted
	 * @return Address string presentation, lines joined in reverse order
	 */
	public static String addressToString(Address address) {
		String result = "";
		if (address != null) {
			int index = address.getMaxAddressLineIndex();
			StringBuilder sb = new StringBuilder();
			for (int i = index + 1; i > 0; i--) {
				sb.append(address.getAddressLine(i - 1));
				if (i > 1) {
					sb.append(", ");
				}
			}
			result = sb.toString();
		}
		return result;
	}

	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean result;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			result = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			if (isSignificantlyNewer) {
				result = true;
				// If the new location is more than two minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				result = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					result = true;
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		return provider1 == null ? provider2 == null : provider1.equals(provider2);
	}

	public static void requestLocationUpdate(LocationListener listener, boolean single) {
		Log.i(TAG, "Request location update");
		LocationManager lm = getLocationManager();
		try {
			List<String> providers = lm.getProviders(true);
			for (String prov : providers) {
				if (single)
					lm.requestSingleUpdate(prov, listener, Looper.getMainLooper());
				else
					lm.requestLocationUpdates(prov, 300000L, 100.0F, listener);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Location request error: " + ex.getMessage());
		}
	}

	public static void removeLocationUpdate(LocationListener listener) {
		getLocationManager().removeUpdates(listener);
	}

	public static void sendLocationChangeBroadcastMessage(Context context, Location location, Address address) {
		Intent locationIntent = new Intent("location-update");
		locationIntent.putExtra("location", location);
		locationIntent.putExtra("address", address);
		LocalBroadcastManager.getInstance(context).sendBroadcast(locationIntent);
	}

	public static void registerLocationBroadcastReceiver(Context context, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("location-update"));
	}

	public static void unregisterLocationBroadcastReceiver(Context context, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	public static String getMapImageUrl(double latitude, double longitude, int width, int height) {
		String s;
		if (latitude == 0 && longitude == 0)
			s = "";
		else {
			String pos = Double.toString(latitude) + "," + Double.toString(longitude);
			s = "http://maps.google.com/maps/api/staticmap" + "?center=" + pos + "&zoom=12" + "&size=" + width + "x" + height
					+ "&sensor=false&markers=color:blue%7Clabel:%7C" + pos;
		}
		return s;
	}
}
