/*
 * Lets the user either track the device's current location or select one of the saved custom
 * addresses. New addresses are added through CustomLocationDialog and deleted from a context menu.
 * The goal extra sets the mode: GOAL_CHANGE_USER_LOCATION writes each selection to
 * PreferencesDelegate and the application and broadcasts it. GOAL_ONLY_CHOOSE_LOCATION only keeps
 * the selection in choosenAddress and returns its coordinates when the save button is pressed. The
 * checkbox and the list are kept in step through onCustomAddressChanged, where a null address
 * means the current-location checkbox is checked. Application-wide location updates are switched
 * off in onCreate and restored in onStop.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesListener;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.List;
import java.util.Locale;

public class LocationSettingsActivity extends Activity implements LocationListener, CustomLocationDialog.CustomLocationDialogListener {

    private final static String TAG = LocationSettingsActivity.class.getSimpleName();
    /**
     * Intent extra key whose int value is one of the two GOAL constants (0 or 1).
     */
    public static String GOAL_KEY = "goal";
    public static int GOAL_CHANGE_USER_LOCATION = 0;
    public static int GOAL_ONLY_CHOOSE_LOCATION = 1;
    /**
     * Result extra keys. Each holds a double coordinate of the chosen address.
     */
    public static String LATITUDE_KEY = "latitude";
    public static String LONGITUDE_KEY = "longitude";


    private PreferencesDelegate preferencesDelegate;
    private AddressAdapter addressAdapter;
    private CheckBox useCurrentLocationCheckbox;

    /**
     * Used when the intent does not carry the goal extra.
     */
    private int goal = GOAL_CHANGE_USER_LOCATION;
    private TextView currentLocationTitle;
    private TextView chooseLocationTitle;
    private TextView locationText;
    private ProgressBar locationProgressBar;
    private ViewGroup locationResultPanel;
    private ListView addressList;
    private Button addLocationButton;
    private Button saveLocationButton;
    /**
     * Replaced by each selection or location fix while the goal is GOAL_ONLY_CHOOSE_LOCATION. Its
     * coordinates become the activity result.
     */
    private Address choosenAddress = new Address(Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferencesDelegate = PreferencesDelegate.getInstance();
        addressAdapter = new AddressAdapter(this);
        // AddressAdapter.add inserts each item at position 0 and skips string-equal duplicates, so
        // the list shows the saved addresses in reverse order.
        addressAdapter.add(preferencesDelegate.getAddresses());

        setContentView(R.layout.activity_location_settings);

        Bundle extras = getIntent().getExtras();
        goal = extras.getInt(GOAL_KEY, GOAL_CHANGE_USER_LOCATION);

        currentLocationTitle = (TextView) findViewById(R.id.currentLocationTitle);
        chooseLocationTitle = (TextView) findViewById(R.id.chooseLocationTitle);
        locationText = (TextView) findViewById(R.id.text_location);
        locationProgressBar = (ProgressBar) findViewById(R.id.progressBar_location_search);
        locationResultPanel = (ViewGroup) findViewById(R.id.panel_location);
        useCurrentLocationCheckbox = (CheckBox) findViewById(R.id.use_current_location_checkbox);
        useCurrentLocationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setUseCurrentLocation(isChecked);
            }
        });

        addLocationButton = (Button) findViewById(R.id.button_add_chosen_location);
        addLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddressAddDialog();
            }
        });

        saveLocationButton = (Button) findViewById(R.id.button_save_current_location);
        saveLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In change mode no result is set, because every selection was already stored when
                // it was made.
                if(goal==GOAL_ONLY_CHOOSE_LOCATION){
                    Intent data = new Intent();
                    data.putExtra(LATITUDE_KEY, choosenAddress.getLatitude());
                    data.putExtra(LONGITUDE_KEY, choosenAddress.getLongitude());
                    setResult(RESULT_OK, data);
                }

                finish();
            }
        });

        addressList = (ListView) findViewById(R.id.listView_chosen_locations);
        addressList.setAdapter(addressAdapter);
        addressList.setItemsCanFocus(false);
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Address address = addressAdapter.getItem(i);
                // If the checkbox was checked, onCustomAddressChanged unchecks it. That fires
                // setUseCurrentLocation(false), which calls onCustomAddressChanged again with this
                // same checked address.
                addressAdapter.setCheckedAddress(address);
                onCustomAddressChanged(address);
            }
        });
        // Long-pressing a row opens the menu built in onCreateContextMenu, which offers delete.
        registerForContextMenu(addressList);

        Address currentAddress = preferencesDelegate.getCurrentAddress();

        // Marks and displays the stored address before the checkbox state is applied.
        if (currentAddress != null) {
            addressAdapter.setCheckedAddress(currentAddress);
            onLocationSearchCompleted(currentAddress);
        }

        boolean useCurrentLocation = preferencesDelegate.getUseCurrentLocation();
        if (useCurrentLocation) {
            // setChecked fires the listener only when the state actually changes.
            useCurrentLocationCheckbox.setChecked(true);
        } else {
            useCurrentLocationCheckbox.setChecked(false);
        }
        // Called directly so the side effects run even when setChecked left the state unchanged
        // and did not fire the listener.
        setUseCurrentLocation(useCurrentLocation);

        // disable application location updates while this screen is open
        SnappiiApplication.getInstance().setLocationUpdateEnabled(false);

        localize();
    }

    private void localize() {
        currentLocationTitle.setText(Utils.getLocalString("currentLocation"));
        addLocationButton.setText(Utils.getLocalString("chooseLocationaddLocationButton"));
        chooseLocationTitle.setText(Utils.getLocalString("chooseLocationTitle"));
        // The save button's label depends on the goal.
        if (goal == GOAL_CHANGE_USER_LOCATION) {
            saveLocationButton.setText(Utils.getLocalString("saveButton", "Save"));
        } else {
            saveLocationButton.setText(Utils.getLocalString("chooseLocationTitle", "Choose Location"));
        }
    }

    private void showAddressAddDialog() {
        CustomLocationDialog dialog = new CustomLocationDialog(this);
        dialog.setListener(this);
        dialog.show();
    }

    private void setUseCurrentLocation(boolean isChecked) {

        // When location services are unavailable, the stored flag is not changed. The positive
        // button opens the system location settings with request code 100, which onActivityResult
        // retries. The negative button unchecks the box, which re-enters this method with false.
        if (isChecked && !LocationUtils.isLocationServiceAvailable()) {
            AlertDialog locationDialog = LocationUtils.getLocationSettingDialog(LocationSettingsActivity.this,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 100);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    useCurrentLocationCheckbox.setChecked(false);
                    dialog.dismiss();
                }
            });
            locationDialog.show();
        } else {
            preferencesDelegate.setUseCurrentLocation(isChecked);

            if (isChecked) {
                // This activity is the LocationListener, so fixes arrive in onLocationChanged. The
                // checked custom address is cleared because the current location takes its place.
                LocationUtils.requestLocationUpdate(this, true);
                onLocationSearchStarted();
                addressAdapter.setCheckedAddress(null);
            } else {
                LocationUtils.removeLocationUpdate(this);
                onLocationSearchCanceled();
                Address address = addressAdapter.getCheckedAddress();
                // With no checked address, the method falls back to the top row, which is the most
                // recently inserted address. If the list is empty, it opens the add dialog
                // instead.
                if (address == null) {
                    address = addressAdapter.getFirstAddress();
                    if (address != null) {
                        addressAdapter.setCheckedAddress(address);
                        onCustomAddressChanged(address);
                    } else {
                        showAddressAddDialog();
                    }
                } else {
                    onCustomAddressChanged(address);
                }
            }
        }
    }

    private void onLocationSearchCompleted(Address address) {
        locationProgressBar.setVisibility(View.GONE);
        locationText.setText(LocationUtils.addressToString(address));
        saveLocationButton.setEnabled(true);
    }

    private void onLocationSearchStarted() {
        locationResultPanel.setVisibility(View.VISIBLE);
        locationProgressBar.setVisibility(View.VISIBLE);
        locationText.setText(Utils.getLocalString("determiningText"));
        saveLocationButton.setEnabled(false);
    }

    private void onLocationSearchCanceled() {
        locationResultPanel.setVisibility(View.GONE);
        saveLocationButton.setEnabled(true);
    }

    /**
     * Menu item id matched in onContextItemSelected.
     */
    private static final int DELETE_ITEM_ID = 1;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, DELETE_ITEM_ID, 1, "Delete");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            case DELETE_ITEM_ID:
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // menuInfo.position is the adapter index of the long-pressed row.
                Address address = addressAdapter.getItem(menuInfo.position);
                deleteAddress(address);
                retVal = true;
                break;
            default:
                retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    private void addAddress(Address address) {
        // The new address goes to the top of the list, is marked as checked, is saved, and is then
        // applied as the current selection.
        addressAdapter.add(address);
        addressAdapter.setCheckedAddress(address);
        preferencesDelegate.addAddress(address);
        onCustomAddressChanged(address);
    }

    private void deleteAddress(Address address) {
        addressAdapter.remove(address);
        preferencesDelegate.deleteAddress(address);
        // The adapter's remove already moved the check mark to the first remaining row if the
        // deleted row was checked. When the list is now empty, the checked address is null, which
        // makes onCustomAddressChanged check the current-location box.
        address = addressAdapter.getCheckedAddress();
        onCustomAddressChanged(address);
    }

    @Override
    public void onCustomLocationDialogAddressSelected(Address address) {
        addAddress(address);
    }

    private void onCustomAddressChanged(Address address) {

        // A null address means no custom address is selected, so the current-location mode is
        // switched on instead.
        if (address == null) {
            useCurrentLocationCheckbox.setChecked(true);
        } else {
            useCurrentLocationCheckbox.setChecked(false);
        }

        if (goal == GOAL_CHANGE_USER_LOCATION) {
            Log.i(TAG, "Custom address selected:" + address);
            preferencesDelegate.setCurrentAddress(address);
            SnappiiApplication app = SnappiiApplication.getInstance();
            app.setAddress(address);

            // Builds a Location that carries the address coordinates under the network provider
            // name. It becomes null when there is no address, so the stored and application
            // locations are cleared.
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            if (address != null) {
                location.setLatitude(address.getLatitude());
                location.setLongitude(address.getLongitude());
            } else {
                location = null;
            }

            preferencesDelegate.setCurrentLocation(location);

            // The flag and the broadcast below let other parts of the app react to the new
            // location.
            PreferencesListener.getInstance().setLocationChanged(true);
            app.setLocation(location);
            LocationUtils.removeLocationUpdate(this);
            LocationUtils.sendLocationChangeBroadcastMessage(this, location, address);
        } else {
            // Choose-only mode keeps the selection locally and leaves the preferences and
            // application untouched.
            choosenAddress = address;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Location updates are stopped every time the screen stops, whatever the goal.
        LocationUtils.removeLocationUpdate(this);

        // re-enable application location updates if current location is used
        if (goal == GOAL_CHANGE_USER_LOCATION) {
            boolean useCurrentLocation = preferencesDelegate.getUseCurrentLocation();
            SnappiiApplication.getInstance().setLocationUpdateEnabled(useCurrentLocation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 100 is the request code used when opening the system location settings. Whatever the
            // result code, the current location is requested again, which shows the settings
            // dialog again if services are still off.
            case 100:
                setUseCurrentLocation(true);
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is compared against the stored current location in both modes. A fix that is not
        // judged better is ignored and the progress indicator stays.
        if (LocationUtils.isBetterLocation(location, preferencesDelegate.getCurrentLocation())) {
            Address address = LocationUtils.getAddressByLocation(location);
            onLocationSearchCompleted(address);

            if (goal == GOAL_CHANGE_USER_LOCATION) {
                preferencesDelegate.setCurrentLocation(location);
                SnappiiApplication application = SnappiiApplication.getInstance();
                application.setLocation(location);

                preferencesDelegate.setCurrentAddress(address);
                application.setAddress(address);
                // Updates stop after the first accepted fix in change mode.
                LocationUtils.removeLocationUpdate(this);
                LocationUtils.sendLocationChangeBroadcastMessage(this, location, address);
            } else {
                // Choose-only mode keeps updates running and overwrites choosenAddress with each
                // better fix.
                choosenAddress = address;
            }
        }
    }


    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    /**
     * Lists the saved addresses with the newest at the top, drops entries whose text matches one
     * already present, and tracks one checked address that it marks with an image.
     */
    public class AddressAdapter extends ArrayAdapter<Address> {

        private Address checkedAddress;

        public AddressAdapter(Context context) {
            super(context, R.layout.view_chosen_location_item, R.id.custom_address_text);
        }

        @Override
        public void add(Address address) {
            if (!contain(address)) {
                // Inserting at position 0 keeps the newest address first, which getFirstAddress
                // relies on.
                super.insert(address, 0);
            }
        }

        public void add(List<Address> addresses) {
            for (Address a : addresses) {
                add(a);
            }
        }

        @Override
        public void remove(Address address) {
            super.remove(address);

            // change checked address if deleted address was checked
            if (isAddressEquals(address, checkedAddress)) {
                Address firstAddress = getFirstAddress();
                setCheckedAddress(firstAddress);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            TextView addressText = (TextView) view.findViewById(R.id.custom_address_text);
            Address address = getItem(position);
            addressText.setText(LocationUtils.addressToString(address));

            ImageView imageView = (ImageView) view.findViewById(R.id.checked_custom_address_image);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not it is
            // checked.
            if (isAddressEquals(checkedAddress, address)) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        public Address getCheckedAddress() {
            return checkedAddress;
        }

        public void setCheckedAddress(Address checkedAddress) {
            // A non-null address is accepted only if an equal one is in the list. Otherwise the
            // previous checked address is kept. The list is redrawn in every case.
            if (checkedAddress != null) {
                if (contain(checkedAddress)) {
                    this.checkedAddress = checkedAddress;
                }
            } else {
                this.checkedAddress = null;
            }

            notifyDataSetChanged();
        }

        public Address getFirstAddress() {
            Address retVal;

            if (!isEmpty()) {
                retVal = getItem(0);
            } else {
                retVal = null;
            }

            return retVal;
        }

        public boolean isAddressEquals(Address address1, Address address2) {
            // Addresses are compared by their toString text. If either one is null, the result is
            // false.
            return address1 != null && address2 != null && address1.toString().equals(address2.toString());
        }

        /**
         * Linear scan using isAddressEquals, so it returns false for null.
         */
        public boolean contain(Address address) {
            boolean retVal = false;
            int length = getCount();
            for (int i = 0; i < length; i++) {
                Address a = getItem(i);
                if (isAddressEquals(a, address)) {
                    retVal = true;
                    break;
                }
            }
            return retVal;
        }
    }
}
