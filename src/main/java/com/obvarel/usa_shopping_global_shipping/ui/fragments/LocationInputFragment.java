/*
 * A map picker for a location. onCreate fixes the start point and map type from the arguments,
 * onCreateView finds or adds the child map fragment and wires the Map type and Done buttons, and
 * onStart sets the map up once with a pin at the camera target. The map type button passes the
 * current mapType and this fragment to MapViewChangeListener, which reaches the map through
 * getGoogleMap and the stored type through setGoogleMapType. done() reads the camera target, looks
 * up its address on a background thread and ends the host activity with the result.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.interfaces.GoogleMapListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.MapViewChangeListener;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

/**
 * Map location picker. The pin stays at the centre of the map while the user moves the map; Done
 * returns the centre's latitude and longitude, its address under "adress", no map image ("file")
 * and the chosen map type under MAP_TYPE_KEY.
 */
public class LocationInputFragment extends SnappiiBaseFragment implements GoogleMapListener {

	private static final String TAG = LocationInputFragment.class.getSimpleName();

	/**
	 * Read from the arguments in onCreate and written back into the result by done(), so a caller
	 * can pass the returned type into the next opening.
	 */
	public static final String MAP_TYPE_KEY = "map_type";

	/**
	 * The zoom level of the first camera position set in onStart.
	 */
	private static final float ZOOM = 15;

	private MapFragment mapFragment;
	private GoogleMap googleMap;
	private Marker marker;
	private LatLng startPoint;
	/**
	 * The type applied in onStart and returned by done(). When the arguments omit MAP_TYPE_KEY it
	 * stays MAP_TYPE_NORMAL.
	 */
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The picker opens at the given point, else at the device location, else at the default
		// location.
		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("latitude") && arguments.containsKey("longitude")) {
			// Both keys must be present. With only one of them, the start point comes from the
			// device or the default location.
			startPoint = new LatLng(arguments.getDouble("latitude"), arguments.getDouble("longitude"));
		} else {
			Location location = SnappiiApplication.getInstance().getLocation();
			if (location == null) {
				location = LocationUtils.getDefaultLocation();
			}
			startPoint = new LatLng(location.getLatitude(), location.getLongitude());
		}
		if (arguments != null) {
			mapType = arguments.getInt(MAP_TYPE_KEY, GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_input, container, false);

		// After recreation the child fragment manager still holds the map fragment, so a second
		// one is not added on top of it.
		mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.location_input_map);
		if (mapFragment == null) {
			mapFragment = MapFragment.newInstance();
			getChildFragmentManager().beginTransaction().add(R.id.location_input_map, mapFragment).commit();
		}

		Button mapTypeButton = (Button) view.findViewById(R.id.location_input_map_type);
		mapTypeButton.setText(Utils.getLocalString("mapTypeButton", "Map type"));
		mapTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new listener on each click, so it starts from the mapType in effect now and
				// not the one at view creation.
				new MapViewChangeListener(mapType, LocationInputFragment.this).onClick(v);
			}
		});

		Button doneButton = (Button) view.findViewById(R.id.location_input_done);
		doneButton.setText(Utils.getLocalString("doneButton", "Done"));
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The map fragment has its view by now, so the map can be set up once.
		if (googleMap == null) {
			googleMap = mapFragment.getMap();
			if (googleMap == null) {
				Toast.makeText(getActivity(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
				// googleMap stays null, so the next onStart tries again; until then done() returns
				// the start point.
				return;
			}
			googleMap.setMapType(mapType);
			marker = googleMap.addMarker(new MarkerOptions().position(startPoint));
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(startPoint, ZOOM, 0, 0)));
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// Moving the pin to each new target keeps it at the centre of the visible map.
					marker.setPosition(cameraPosition.target);
				}
			});
		}
	}

	/**
	 * Looks up the address off the UI thread, then returns the result and closes the picker.
	 */
	private void done() {
		// Without a map, the start point is returned unchanged.
		final LatLng target = googleMap != null ? googleMap.getCameraPosition().target : startPoint;
		// Captured now, so onPostExecute still has the activity to finish if the fragment has been
		// detached by then.
		final Activity activity = getActivity();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return LocationUtils.getAddressStringByLocation(target.latitude, target.longitude);
			}

			@Override
			protected void onPostExecute(String address) {
				Intent data = new Intent();
				data.putExtra("latitude", target.latitude);
				data.putExtra("longitude", target.longitude);
				data.putExtra("adress", address);
				// An explicit null, so the result always carries the "file" key.
				data.putExtra("file", (String) null);
				data.putExtra(MAP_TYPE_KEY, mapType);
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			}
		}.execute();
	}

	@Override
	public void setGoogleMapType(int mapType) {
		// Only the stored value changes here; done() returns it under MAP_TYPE_KEY.
		this.mapType = mapType;
	}

	@Override
	public GoogleMap getGoogleMap() {
		// Null until onStart has obtained the map, and it stays null if the map is unavailable.
		return googleMap;
	}
}
