/*
 * Holds the context, web view and working directory used for JavaScript-facing calls, plus three
 * listener references (compass, accelerometer, location). unregisterListeners detaches whichever
 * of those listeners are set from the system location and sensor services.
 */
package com.obvarel.usa_shopping_global_shipping.api;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.webkit.WebView;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;

import java.io.File;

public class JsApi
{
    private static final String TAG = JsApi.class.getSimpleName();

    private SensorEventListener compassEventListener;
    private SensorEventListener accelerometerListener;
    private LocationListener locationEventListener;

    private static int[] codes = {1451, 1450, 1449, 1452, 1453};

    private final Context context;
    private final WebView view;
    private File workingDirectory;

	public JsApi(Context context, WebView view, File workingDirectory) {
		this.context = context;
		this.view = view;
        this.workingDirectory = workingDirectory;
	}

    /**
     * Both system services are fetched from the application singleton, not from the stored
     * context. Each listener is detached only when its field is non-null, so calling this when
     * nothing was registered only performs the two service lookups.
     */
    public void unregisterListeners() {
        LocationManager locationManager = (LocationManager)SnappiiApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        SensorManager sensorManager = (SensorManager)SnappiiApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);

        if(locationEventListener != null) {
            locationManager.removeUpdates(locationEventListener);
        }
        if(compassEventListener != null) {
            sensorManager.unregisterListener(compassEventListener);
        }
        if(accelerometerListener != null) {
            sensorManager.unregisterListener(accelerometerListener);
        }
    }
}
