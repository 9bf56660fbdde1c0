/*
 * Binds a list of Business records to two-line rows showing each name, a rounded distance in the
 * user's units, the first address and a logo. getViewTypeCount and getItemViewType split rows into
 * even and odd types, so getView paints the alternating background only when it inflates a row. A
 * recycled row always comes back to a position of the same parity. Config, the drawable manager
 * and the distance-unit setting all come from the SnappiiApplication singleton.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.DrawableManager;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.Address;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.utils.DistanceUtils;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.util.List;

public class NearbyListArrayAdapter extends ArrayAdapter<Business> {
    private static final String TAG = NearbyListArrayAdapter.class.getName();
    private final Context context;
    private final List<Business> values;
    /**
     * Fetched once in the constructor and reused for every logo request.
     */
    private DrawableManager dm = null;
    private Config config;

    public NearbyListArrayAdapter(Context context, List<Business> values) {
        super(context, R.layout.dealslist_row_double, values);

        dm = SnappiiApplication.getInstance().getDrawableManager();

        this.context = context;
        this.values = values;
        this.config = SnappiiApplication.getConfig();
    }

    /**
     * Two types paired with position%2 keep even and odd rows in separate recycle pools, so the
     * background set at inflation stays right after reuse.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position){
        return position%2;
    }

    public View getView(int position, View rowView, ViewGroup parent) {
        // Row background alternates by position; each parity has its own view type
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.dealslist_row_double, parent, false);

            // Only reached on inflation; a recycled row already carries the colour for its parity.
            if (position%2==0) {
                rowView.setBackgroundDrawable(new ColorDrawable(config.getListBackgroundColor().toColor()) );
            } else {
                rowView.setBackgroundDrawable(new ColorDrawable(config.getListAltBackgroundColor().toColor()));
            }
        }

        Typeface appTypeFace = StylingUtils.getAppTypeFace();

        TextView txtTitle = (TextView) rowView.findViewById(R.id.dialog_header_name);
        txtTitle.setTextColor(config.getListHeaderColor().toColor());
        txtTitle.setTypeface(appTypeFace);

        TextView txtAddress = (TextView) rowView.findViewById(R.id.dialog_body_text);
        txtAddress.setTextColor(config.getListTextColor().toColor());
        txtAddress.setTypeface(appTypeFace);
        String bizTitle = values.get(position).getName();
        // Any exception while building the distance is logged and the title keeps just the
        // business name; a null address list also fails here, at size().
        try {
            if (values.get(position).getAddresses().size()>0) {
                double distanceInKilometers = values.get(position).getDistance();
                // A distance of zero or less adds no suffix.
                if (distanceInKilometers > 0) {
                    String distance;
                    // Exactly "Kilometers" selects metric; any other setting, including null,
                    // falls to miles.
                    if ("Kilometers".equals(SnappiiApplication.getInstance().getDistanceUnits())) {
                        if (distanceInKilometers < 1) {
                            distance = Math.round(DistanceUtils.km2m(distanceInKilometers)) + "\u00A0m";
                        } else {
                            // Math.round to whole units, e.g. 2.6 km becomes "3 km"; the
                            // non-breaking space keeps number and unit on one line when the title
                            // wraps.
                            distance = Math.round(distanceInKilometers) + "\u00A0km";
                        }
                    } else {
                        double distanceInMiles = DistanceUtils.km2mi(distanceInKilometers);
                        // Under one mile the value switches to yards so short distances do not
                        // round to "0 mi".
                        if (distanceInMiles < 1) {
                            distance = Math.round(DistanceUtils.mi2yd(distanceInMiles)) + "\u00A0yd";
                        } else {
                            distance = Math.round(distanceInMiles) + "\u00A0mi";
                        }
                    }

                    // The suffix goes in parentheses after the name.
                    bizTitle += String.format(" (%s)", distance);
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, "On get business distance", exc);
        }
        txtTitle.setText(bizTitle);

        String address = "";

        // Only the first address is shown; a null or empty list leaves the line blank.
        if (values.get(position).getAddresses() != null && !values.get(position).getAddresses().isEmpty()) {
            Address addr = (Address) values.get(position).getAddresses().get(0);
            address = addr.toString();
        }

        txtAddress.setText(address);

        String icon = values.get(position).getLogo();
		
		ImageView img = (ImageView) rowView.findViewById(R.id.dialog_logo_image);
		// An empty logo string shows the bundled no_logo background instead of starting a fetch.
		if (icon.length() > 0) {
            dm.fetchDrawableOnThread(icon, img);
        } else{
			img.setBackgroundResource(R.drawable.no_logo);
		}
		
        return rowView;
    }
}
