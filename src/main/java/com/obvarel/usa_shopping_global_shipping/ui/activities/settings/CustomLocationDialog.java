/*
 * Shows a dialog where the user types a place, runs a geocoding search with the keyboard's search
 * action, and picks one of the matching addresses. The constructor inflates the layout and wires
 * the search field and the result list. Each search replaces the list's contents through the inner
 * adapter. Tapping a row passes that Address to the registered listener and then closes the
 * dialog. If no listener has been set by then, the tap only closes the dialog.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.IOException;
import java.util.List;

public class CustomLocationDialog extends AlertDialog {

    private final static String TAG = CustomLocationDialog.class.getSimpleName();

    /**
     * Read on each search action, and given a localized hint by localize().
     */
    private final EditText locationSearchInput;
    /**
     * Optional. While it is null, picking an address only dismisses the dialog.
     */
    private CustomLocationDialogListener listener;


    public CustomLocationDialog(Context context) {
        super(context);

        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        setIcon(null);
        final View view = factory.inflate(R.layout.dialog_custom_location,
                getListView());

        setView(view);

        locationSearchInput = (EditText) view
                .findViewById(R.id.custom_location_search_input);

        final ListView list = (ListView) view.findViewById(R.id.addresses_list);
        list.setAdapter(new LocationsAdapter(context));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list's adapter is the LocationsAdapter set above, so every item is an
                // Address.
                Address address = (Address) adapterView.getAdapter().getItem(i);
                if (listener != null) {
                    listener.onCustomLocationDialogAddressSelected(address);
                }
                // Runs after the listener call, so the dialog closes whether or not a listener is
                // registered.
                dismiss();
            }
        });

        // add callback for keyboard button *search*
        locationSearchInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        // Only the search action is consumed. Any other action returns false, so
                        // the default editor handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // do address search
                            try {
                                List<Address> addresses = LocationUtils.getAddressFromString(
                                        locationSearchInput.getText().toString(), 10);

                                final LocationsAdapter adapter = (LocationsAdapter) list.getAdapter();

                                // Clearing first makes results replace the previous search instead
                                // of being appended after it.
                                adapter.clear();

                                adapter.add(addresses);
                            } catch (IOException e) {
                                // The exception can only come from the geocoding call, which runs
                                // before clear(), so the list keeps the previous results when a
                                // search fails.
                                Log.e(TAG, e.getMessage(), e);
                            }
                            // Set even when the search failed, so the search key press is always
                            // consumed.
                            handled = true;
                        }
                        return handled;
                    }
                });

        localize();
    }

    private void localize() {
        locationSearchInput.setHint(Utils.getLocalString("specifyLocationButton"));
    }

    public void setListener(CustomLocationDialogListener listener) {
        this.listener = listener;
    }

    public interface CustomLocationDialogListener {

        public void onCustomLocationDialogAddressSelected(Address address);
    }

    /**
     * Holds search results as Address items and renders each row with
     * LocationUtils.addressToString instead of the adapter's default toString text.
     */
    public class LocationsAdapter extends ArrayAdapter<Address> {

        public LocationsAdapter(Context context) {
            super(context, R.layout.dialog_custom_location_item, R.id.custom_address_text);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // A new row view is inflated with the dialog's inflater only when no recycled view
                // is passed in. Otherwise the recycled view is reused and just relabelled.
                convertView = getLayoutInflater().inflate(R.layout.dialog_custom_location_item, parent, false);
            }

            TextView addressText = (TextView) convertView.findViewById(R.id.custom_address_text);
            Address address = getItem(position);
            addressText.setText(LocationUtils.addressToString(address));

            return convertView;
        }

        /**
         * Appends the list in its given order through ArrayAdapter.add, with no duplicate check.
         */
        public void add(List<Address> addresses) {
            for (Address a : addresses) {
                super.add(a);
            }
        }

        @Override
        public void clear() {
            // Walks from the last index down to 0, so each remove cannot shift the positions still
            // to be visited. With 3 items it removes index 2, then 1, then 0.
            for (int i = getCount() - 1; i > -1; i--) {
                remove(getItem(i));
            }
        }
    }
}
