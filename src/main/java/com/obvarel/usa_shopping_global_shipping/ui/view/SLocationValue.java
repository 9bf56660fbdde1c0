/*
 * Holds a map location as latitude, longitude and optional text, built on the image value so a
 * captured map picture path can travel with it. Values are copied field by field through copyTo,
 * which clone uses before assigning a new control ID. For submission, addValueFieldToJSON nests
 * address, coordinates and an optional map image path under "value", reading the location
 * control's configuration. toString gives a compact "lat,lng" string, and equality looks only at
 * the two coordinates.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.LocationInput;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SLocationValue extends SImageValue {
    private static final String TAG = SLocationValue.class.getSimpleName();

    private double latitude;
	private double longitude;
    private String description;

    /**
     * Copies the parent's state first, then the three location fields; the description string
     * reference is shared.
     */
    protected final void copyTo(SLocationValue target) {
        super.copyTo(target);

        target.latitude = this.latitude;
        target.longitude = this.longitude;
        target.description = this.description;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject json) throws JSONException {
        JSONObject jValue = new JSONObject();
        // The nested object is attached before it is filled; later puts still appear because json
        // holds that same object.
        json.put("value", jValue);

        // A null description is sent as an empty string; coordinates go out as strings, e.g. 51.5
        // becomes "51.5".
        jValue.put("address", getDescription() != null ? getDescription() : "");
        jValue.put("longitude", String.valueOf(getLongitude()));
        jValue.put("latitude", String.valueOf(getLatitude()));

        try
        {
            String mapImage = "";

            // If the lookup or cast throws, the exception is logged and no mapImage key is
            // written, while the address and coordinates already put remain.
            final LocationInput config = (LocationInput) SnappiiApplication
                    .getConfig().getControlById(getControlId());
            // The path is sent only when the control asks for a map image and the path holds
            // non-whitespace text; otherwise an empty string is sent.
            if (config.isIncludeMapImage() && StringUtils.isNotBlank(getPath())) {
                mapImage = getPath();
            }
            jValue.put("mapImage", mapImage);
        }
        catch (Exception e)
        {
            Log.w(TAG, e.toString());
        }
    }

    public SLocationValue() {
	}
	
	public SLocationValue(double latitude, double longitude, String description) {
		this.latitude = latitude;
		this.longitude = longitude;
        this.description = description;
	}

	public double getLatitude() {
		return this.latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LatLng toLatLng() {
		return new LatLng(latitude, longitude);
	}

    /**
     * Starts from a blank instance, copies every field, then replaces the control ID so the copy
     * belongs to the given control.
     */
    @Override
    public SLocationValue clone(String controlId) {
        final SLocationValue cloned = new SLocationValue();

        copyTo(cloned);

        cloned.setControlId(controlId);

        return cloned;
    }

    /**
     * Only latitude and longitude count, so description, path and control ID are ignored;
     * Double.compare treats NaN as equal to itself but 0.0 and -0.0 as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SLocationValue that = (SLocationValue) o;

        if (Double.compare(that.latitude, latitude) != 0)
            return false;
        return Double.compare(that.longitude, longitude) == 0;

    }

    /**
     * Mixes the same two coordinates that equals compares, folding each 64-bit pattern to 32 bits,
     * so equal values hash alike.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        String result = null;
        // If either coordinate is exactly zero the result is null, so a point on the equator or
        // prime meridian, or an empty value, has no text form.
        if (this.longitude != 0 && this.latitude != 0) {
            // At most six decimals and no grouping: 40.7127753, -74.0059728 gives
            // "40.712775,-74.005973".
            final DecimalFormat df = new DecimalFormat("###.######");
            final DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
            // The decimal separator is forced to '.' so locales that use a comma cannot clash with
            // the ',' placed between the two numbers.
            dfs.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(dfs);

            return df.format(this.latitude) + "," + df.format(this.longitude);
        }
        return result;
    }

    /**
     * Coordinates stay 0, so toString on such a value returns null.
     */
    public static SLocationValue createEmpty(){
        SLocationValue v = new SLocationValue();
        v.setEmpty(true);
        return v;
    }
}
