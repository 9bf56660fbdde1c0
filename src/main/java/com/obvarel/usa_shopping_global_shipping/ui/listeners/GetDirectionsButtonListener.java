/*
 * Opens a Google Maps directions URL from the device's current location to a destination taken
 * from the form's data item. The destination field is named by the button. A location value
 * becomes coordinates, and any other value becomes plus-joined text. The URL is opened through a
 * view intent, or a toast is shown when no usable destination exists.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.GetDirectionsButton;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUtils;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.StringUtils;

public class GetDirectionsButtonListener implements Executor {

    Context context;
    GetDirectionsButton button;
    SFormValue formValue;

    public GetDirectionsButtonListener(Context context, SFormValue formValue, GetDirectionsButton button) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;

    }

    @Override
    public void execute() {
        String daddr;

        // The pattern keeps at most six fraction digits, and the separator is forced to '.' so
        // locales that use a comma still produce a valid URL. For example, 40.7127753 formats as
        // "40.712775".
        DecimalFormat df = new DecimalFormat("###.######");
        DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(decimalFormatSymbols);
        // The application must already hold a location here, because its latitude and longitude
        // are read without a check.
        Location userLocation = SnappiiApplication.getInstance().getLocation();
        String saddr = df.format(userLocation.getLatitude()) + "," + df.format(userLocation.getLongitude());

        // Looks up the destination in the form's data item by the location field id configured on
        // the button.
        SValue destination = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), button.getLocationFieldId());

        if (destination instanceof SLocationValue) {
            SLocationValue coordinates = (SLocationValue)destination;
            daddr = df.format(coordinates.getLatitude()) + "," + df.format(coordinates.getLongitude());
        } else {
            // Runs of whitespace become a single '+' for the query string. For example, "1 Main
            // St" becomes "1+Main+St".
            daddr = destination.getTextValue().replaceAll("\\s+","+");
        }

        // saddr always contains a comma, so the check in practice turns on daddr. An empty text
        // destination leads to the toast.
        if (StringUtils.isNotEmpty(saddr) && StringUtils.isNotEmpty(daddr)) {
            String url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", saddr, daddr);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(url));
            context.startActivity(intent);
        }  else {
            Toast.makeText(context, Utils.getLocalString("locationCorrupted", "Location corrupted or wrong, please verify"), Toast.LENGTH_LONG).show();
        }
    }
}
