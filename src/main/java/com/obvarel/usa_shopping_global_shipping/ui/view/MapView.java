/*
 * Hosts a Google map in a layout. The constructor inflates view_map_view and adds a new
 * MapFragment into its placeholder. setMapData stores the data and runs MapRendering, which shows
 * a progress dialog and looks up the device location in the background. Back on the UI thread, it
 * adds the data's markers plus a current-location marker. The camera is fitted around all of them
 * on the first camera change. The frame and controlId fields are set through the subclasses'
 * setters.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.GoogleMapListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.MapViewChangeListener;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.List;

public class MapView extends RelativeLayout implements GoogleMapListener {

  protected static final String TAG = MapView.class.getName();
  protected SnappiiFrame frame;
  protected Location currentLoc;
  protected String controlId;
  private MapData mapData;
  private MapFragment mapFragment;
  private GoogleMap googleMap;

  public MapView(Context context) {
    super(context);

    // The context must be an Activity; the cast throws for any other context.
    Activity activity = (Activity) getContext();
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    layoutInflater.inflate(R.layout.view_map_view, this, true);

    mapFragment = MapFragment.newInstance();

    FragmentTransaction fragmentTransaction =
            activity.getFragmentManager().beginTransaction();

    fragmentTransaction.add(R.id.view_map_view_fragment_placeholder, mapFragment);
    // commit only schedules the transaction, so the map is fetched later, in onPostExecute, not
    // here.
    fragmentTransaction.commit();
  }

  @Override
  public GoogleMap getGoogleMap() {
    return googleMap;
  }

  @Override
  public void setGoogleMapType(int mapType) {

  }

  /**
   * Every call starts a new rendering task that reads this mapData field when it finishes.
   */
  protected void setMapData(MapData mapData) {
    this.mapData = mapData;
    new MapRendering().execute();
  }

  /**
   * Supplies the markers to draw and the listener run when a marker's info window is tapped.
   */
  public interface MapData {
    public List<MarkerOptions> getMarkerOptions();

    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(Context context);
  }

  protected class MapRendering extends AsyncTask<String, Void, String> {
    private ProgressDialog dialog;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      try {
        // If showing the dialog fails, the failure is only logged; dialog stays null and the
        // finally block skips dismissing it.
        dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"), true);
      } catch (Exception e) {
        Log.w(TAG, e.getMessage());
      }
    }

    @Override
    protected String doInBackground(String... params) {
      // Prefers the application's stored location and falls back to the GPS provider's last fix,
      // which may also be null. The result goes into the shared currentLoc field, which
      // onPostExecute reads.
      currentLoc = SnappiiApplication.getInstance().getLocation();

      if (null == currentLoc) {
        LocationManager locman = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        currentLoc = locman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      }

      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      try {
        googleMap = mapFragment.getMap();

        // With no map available, a toast is shown and rendering stops; the finally block still
        // dismisses the progress dialog.
        if (googleMap == null) {
          Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
          return;
        }

        // The builder collects every data marker's position plus the central point, so the later
        // camera fit covers all of them.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
          @Override
          public void onMapLongClick(LatLng latLng) {
            // A long press hands the current map type and this view, as the GoogleMapListener, to
            // MapViewChangeListener.
            new MapViewChangeListener(googleMap.getMapType(), MapView.this).onClick(MapView.this);
          }
        });

        LatLng centralPoint;

        if (mapData != null) {
          for (MarkerOptions options : mapData.getMarkerOptions()) {
            Marker marker = googleMap.addMarker(options);
            builder.include(marker.getPosition());
          }
          googleMap.setOnInfoWindowClickListener(mapData.getOnInfoWindowClickListener(getContext()));
        }

        // Without any known location, fixed fallback coordinates are used as the centre.
        if (currentLoc != null) {
          centralPoint = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
        } else {
          //Default location
          centralPoint = new LatLng(40.716667, -74);
        }

        builder.include(centralPoint);

        googleMap.addMarker(new MarkerOptions().position(centralPoint)
                .title(Utils.getLocalString("currentLocation", "My current location"))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location)));

        // The bounds fit waits for the first camera change, because newLatLngBounds can throw
        // IllegalStateException before the map is laid out; that case is logged. The 50 px padding
        // keeps markers off the edges, and the listener is cleared after its first run.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
          @Override public void onCameraChange(CameraPosition cameraPosition) {
            // Move camera to include all markers and our current location
            try {
              googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
            } catch (IllegalStateException e) {
              Log.w(TAG, e.getMessage(), e);
            }

            // Remove listener so this runs only once.
            googleMap.setOnCameraChangeListener(null);
          }
        });
      } catch (Exception exc) {
        // Any rendering failure is logged, and the finally block still closes the progress dialog.
        Log.e(TAG, "Nearby loading tab error on PostExecute", exc);
      }finally {
        if (dialog != null) {
          try {
            dialog.dismiss();
          } catch (Exception e) {
            Log.w(TAG, e.getMessage());
          }
        }
      }
    }
  }
}
