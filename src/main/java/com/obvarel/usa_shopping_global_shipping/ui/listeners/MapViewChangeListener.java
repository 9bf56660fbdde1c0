/*
 * Shows a single-choice dialog for switching a Google map between standard, satellite and hybrid
 * views. The stored mapType picks the preselected entry. A choice is applied to the map, reported
 * through the listener, and kept in the field so the next dialog opens on it.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.obvarel.usa_shopping_global_shipping.interfaces.GoogleMapListener;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class MapViewChangeListener implements View.OnClickListener {

    private int mapType;
    private GoogleMapListener googleMapListener;

    public MapViewChangeListener(int mapType, GoogleMapListener googleMapListener) {
        this.mapType = mapType;
        this.googleMapListener = googleMapListener;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        String standard = Utils.getLocalString("standardType", "Standard");
        String satellite = Utils.getLocalString("satelliteType", "Satellite");
        String hybrid = Utils.getLocalString("hybridType", "Hybrid");
        final CharSequence[] itemsList = {
                standard, satellite, hybrid};
        // -1 leaves every entry unchecked when the current type is none of the three, for example
        // terrain.
        int selectType = -1;

        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                selectType = 0;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                selectType = 1;
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                selectType = 2;
                break;
        }
        final Context context = view.getContext();
        builder.setSingleChoiceItems(itemsList, selectType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                GoogleMap googleMap = googleMapListener.getGoogleMap();
                // If the map is not ready, a toast appears and the dialog stays open, so the user
                // can try again.
                if (googleMap == null) {
                    Toast.makeText(context, "map is unavailable", Toast.LENGTH_LONG).show();
                } else {
                    // The chosen label is matched back to a map type by string comparison against
                    // the same localized labels. Index 0 gives normal, 1 satellite and 2 hybrid.
                    String inputValue = itemsList[item].toString();

                    if (standard.equals(inputValue)) {
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                    }

                    if (satellite.equals(inputValue)) {
                        mapType = GoogleMap.MAP_TYPE_SATELLITE;
                    }

                    if (hybrid.equals(inputValue)) {
                        mapType = GoogleMap.MAP_TYPE_HYBRID;
                    }
                    googleMap.setMapType(mapType);

                    // The listener learns the new type so it can be stored outside this click
                    // handler.
                    googleMapListener.setGoogleMapType(mapType);

                    // The dialog closes only after a type has been applied.
                    dialog.cancel();
                }
            }
        });
        builder.show();
    }
}
