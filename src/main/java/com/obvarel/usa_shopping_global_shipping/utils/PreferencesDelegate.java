/*
 * Stores app and per-user settings behind one lazily created shared instance. Most values live in
 * the preferences file named by Codes.getUserInfoSettingsName, while first-run flags use a
 * separate "appinfo" file. Each file opened through getSharedPreferences is wiped and re-stamped
 * whenever its stored prefVersion differs from VERSION. ListProperty and ObjectProperty store a
 * list or an object as one Gson JSON string under a key. Form-submission bookkeeping goes to a
 * per-user JSON file that is read and rewritten whole on each change.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.Codes;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PreferencesDelegate {
    private static PreferencesDelegate instance;
    private static final String TAG = PreferencesDelegate.class.getSimpleName();
    private final ListProperty<Address> addresses;
    private final ObjectProperty<Address> currentAddress;
    private final ObjectProperty<Location> currentLocation;
    public static int VERSION = 2; // this unique value represents the current storage structure for keys stored in SharedPreferences

    /**
     * Created on first use and reused afterwards. Its properties read storage on every call, so
     * the instance caches no values.
     */
    public static PreferencesDelegate getInstance() {
        if (instance == null) {
            instance = new PreferencesDelegate();
        }
        return instance;
    }

    private PreferencesDelegate() {
        addresses = new ListProperty<Address>("addresses", Address.class,
                new TypeToken<ArrayList<Address>>() {}.getType());
        currentAddress = new ObjectProperty<Address>("currentAddress", Address.class);
        currentLocation = new ObjectProperty<Location>("currentLocation", Location.class);
    }

    public List<Address> getAddresses() {
        return addresses.all();
    }

    public void deleteAddress(Address address) {
        addresses.delete(address);
    }

    public void addAddress(Address address) {
        addresses.add(address);
    }

    /**
     * Falls back to geocoding the current location, which itself falls back to a default. The
     * fallback address is not saved, so it is recomputed on every call until setCurrentAddress
     * stores one.
     */
    public Address getCurrentAddress() {
        Address address = currentAddress.get();
        if (address == null) {
            address = LocationUtils.getAddressByLocation(getCurrentLocation());
        }
        return address;
    }

    public void setCurrentAddress(Address address) {
        currentAddress.set(address);
    }

    public Location getCurrentLocation() {
        Location location = currentLocation.get();
        if (location == null) {
            location = LocationUtils.getDefaultLocation();
        }
        return location;
    }

    public void setCurrentLocation(Location location) {
        currentLocation.set(location);
    }

    /**
     * Defaults to true when never set. This setter and the others below write with commit, which
     * saves synchronously.
     */
    public boolean getUseCurrentLocation() {
        return getUserSettings().getBoolean("useCurrentLocation", true);
    }

    public void setUseCurrentLocation(boolean value) {
        getUserSettings().edit()
                .putBoolean("useCurrentLocation", value)
                .commit();
    }

    /**
     * Defaults to "Kilometers", and the string is stored exactly as given.
     */
    public String getDistanceUnit() {
        return getUserSettings().getString("distanceUnit", "Kilometers");
    }

    public void setDistanceUnit(String distanceUnit) {
        getUserSettings().edit()
                .putString("distanceUnit", distanceUnit)
                .commit();
    }

    /**
     * Opens the current user's preferences file, so switching user changes what every getter and
     * property sees.
     */
    public static SharedPreferences getUserSettings() {
        String userInfoSettingsName = Codes.getUserInfoSettingsName();
        Log.d(TAG, userInfoSettingsName);
        return getSharedPreferences(userInfoSettingsName);
    }

    public int getLastOpenedAppId() {
        return getUserSettings().getInt("lastOpenedAppId", 0);
    }

    public void setLastOpenedAppId(int appId) {
        getUserSettings().edit()
                .putInt("lastOpenedAppId", appId)
                .commit();
    }

    /**
     * Read-and-clear: the flag is set to false before returning, so only the first call returns
     * true. A VERSION change wipes "appinfo" and makes it true again.
     */
    public boolean isFirstAppRun() {
        SharedPreferences sharedPreferences = getSharedPreferences("appinfo");
        boolean firstRun = sharedPreferences.getBoolean("firstAppRun", true);
        sharedPreferences.edit()
                .putBoolean("firstAppRun", false)
                .commit();
        return firstRun;
    }

    public boolean isCommunityTabFirstOpened() {
        SharedPreferences sharedPreferences = getSharedPreferences("appinfo");
        boolean firstOpen = sharedPreferences.getBoolean("communityTabOpened", true);
        sharedPreferences.edit()
                .putBoolean("communityTabOpened", false)
                .commit();
        return firstOpen;
    }

    /**
     * Each control's history is a string list stored under controlId plus "_history", e.g. key
     * "search_history". setHistoryForControl replaces the whole stored list.
     */
    public List<String> getHistoryForControl(String controlId) {
        ListProperty<String> history = new ListProperty<String>(controlId + "_history", String.class,
                new TypeToken<ArrayList<String>>() {}.getType());
        return history.all();
    }

    public void setHistoryForControl(String controlId, List<String> inputHistory) {
        ListProperty<String> history = new ListProperty<String>(controlId + "_history", String.class,
                new TypeToken<ArrayList<String>>() {}.getType());
        history.save(inputHistory);
    }

    /**
     * A file whose prefVersion is missing or different, e.g. stored 1 with VERSION 2, is cleared
     * entirely and stamped with VERSION before being returned, so values in an older key layout
     * are never read.
     */
    public static SharedPreferences getSharedPreferences(String key) {
        SharedPreferences sharedPreferences = SnappiiApplication.getContext().getSharedPreferences(key, Context.MODE_PRIVATE);
        if (!sharedPreferences.contains("prefVersion") || sharedPreferences.getInt("prefVersion", -1) != VERSION) {
            sharedPreferences.edit().clear().putInt("prefVersion",VERSION ).commit();
        }
        return sharedPreferences;
    }

    /**
     * When the file does not exist yet, returns a default object with count 0 and start date 0.
     * Read and parse errors are thrown to the caller.
     */
    public JsonElement readPersistentSettings() throws Exception {
        String userInfoSettingsName = Codes.getUserInfoSettingsName();
        File file = SnappiiApplication.getInstance().getFileManager().fileToStorage("settings", userInfoSettingsName, "json");
        if (file.exists()) {
            return new JsonParser().parse(new FileReader(file));
        } else {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("formSubmissionCount", 0);
            jsonObject.addProperty("formSubmissionStartDate", 0L);
            return jsonObject;
        }
    }

    public void writePersistentSettings(JsonElement element) throws Exception {
        String userInfoSettingsName = Codes.getUserInfoSettingsName();
        File file = SnappiiApplication.getInstance().getFileManager().fileToStorage("settings", userInfoSettingsName, "json");
        Files.write(element.toString(), file, Charset.forName("UTF-8"));
    }

    /**
     * Any failure, including a missing key, yields 0.
     */
    public int getFormSubmissionCount() {
        int submissionCount = 0;
        try {
            submissionCount = readPersistentSettings().getAsJsonObject().get("formSubmissionCount").getAsInt();
        } catch (Exception e) {
            // do nothing
        }

        return submissionCount;
    }

    /**
     * The count is written both to the user preferences and to the JSON file, but
     * getFormSubmissionCount reads only the file. Failures while updating the file are swallowed.
     */
    public void setFormSubmissionCount(int count) {
        getUserSettings().edit()
                .putInt("formSubmissionCount", count)
                .commit();
        try {
            JsonElement jsonElement = readPersistentSettings();
            jsonElement.getAsJsonObject().addProperty("formSubmissionCount", count);
            writePersistentSettings(jsonElement);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * A stored 0 means no start date and yields null, as does any read failure.
     */
    public Date getFormSubmissionStartPeriod() {
        Date date = null;
        try {
            long time = readPersistentSettings().getAsJsonObject().get("formSubmissionStartDate").getAsLong();
            if (time != 0L)
                date = new Date(time);
        } catch (Exception e) {
            // do nothing
        }

        return date;
    }

    /**
     * A null date or an I/O failure leaves the file unchanged, and the exception is swallowed.
     */
    public void setFormSubmissionStartPeriod(Date date) {
        try {
            JsonElement jsonElement = readPersistentSettings();
            jsonElement.getAsJsonObject().addProperty("formSubmissionStartDate", date.getTime());
            writePersistentSettings(jsonElement);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Every operation reloads the whole list, edits it and saves it back. Items are compared by
     * toString, so two items with equal text count as duplicates. The Type argument carries the
     * full generic list type Gson needs to rebuild the elements.
     */
    private class ListProperty<T> {
        private final String TAG;
        private final String key;
        private final Type type;

        public ListProperty(String key, Class<T> clazz, Type type) {
            this.key = key;
            this.type = type;
            this.TAG = "ListProperty<" + clazz.getSimpleName() + ">";
        }

        /**
         * Removes only the first item whose text matches and saves right away. No match writes
         * nothing.
         */
        public void delete(T items) {
            List<T> storedItems = all();
            if (!storedItems.isEmpty()) {
                for (T storedItem : storedItems) {
                    if (storedItem.toString().equals(items.toString())) {
                        storedItems.remove(storedItem);
                        save(storedItems);
                        break;
                    }
                }
            }
        }

        /**
         * Returns without saving if an item with the same text is already stored, so repeated adds
         * do not grow the list.
         */
        public void add(T item) {
            List<T> savedItems = all();
            for (T savedItem : savedItems) {
                if (savedItem.toString().equals(item.toString())) {
                    return;
                }
            }

            savedItems.add(item);
            save(savedItems);
        }

        public void save(List<T> items) {
            SharedPreferences settings = getUserSettings();
            SharedPreferences.Editor editor = settings.edit();
            String sAddresses = new Gson().toJson(items);
            editor.putString(key, sAddresses);
            editor.commit();
        }

        /**
         * A missing or blank key yields a new empty list.
         */
        public List<T> all() {
            SharedPreferences settings = getUserSettings();
            String sAddresses = settings.getString(key, null);
            ArrayList<T> addresses = new ArrayList<T>();
            if (StringUtils.isNotBlank(sAddresses)) {
                addresses = new Gson().fromJson(sAddresses, type);
            }
            return addresses;
        }
    }

    private class ObjectProperty<T> {
        private final String TAG;
        private final String key;
        private final Class<T> clazz;

        public ObjectProperty(String key, Class<T> clazz) {
            this.key = key;
            this.clazz = clazz;
            this.TAG = "ObjectProperty<" + clazz.getSimpleName() + ">";
        }

        /**
         * Returns null when nothing is stored or the stored text is not valid JSON for clazz; the
         * parse error is only logged.
         */
        public T get() {
            T result = null;
            SharedPreferences settings = getUserSettings();
            String stringValue = settings.getString(key, null);
            if (StringUtils.isNotBlank(stringValue)) {
                try {
                    result = new Gson().fromJson(stringValue, clazz);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return result;
        }

        public void set(T value) {
            getUserSettings().edit()
                    .putString(key, new Gson().toJson(value))
                    .commit();
        }
    }
}
