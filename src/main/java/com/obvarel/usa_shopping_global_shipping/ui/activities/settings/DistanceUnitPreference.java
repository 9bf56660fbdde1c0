/*
 * Provides a list setting that picks the distance unit, with the keys "Kilometers" and "Miles"
 * shown under localized titles. The framework does not persist it. Instead, setValue writes the
 * choice to PreferencesDelegate and to the application singleton, and getValue reads it back from
 * the delegate. The constructor builds the key-to-title map before setting the value, because the
 * overridden setValue looks up its summary in that map.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DistanceUnitPreference extends ListPreference {
    private final static String TAG = DistanceUnitPreference.class.getSimpleName();

    private final PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();
    /**
     * Maps each stored unit key to its localized title. It is also used to look up the summary.
     */
    private final Map<String, String> entries;

    public DistanceUnitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Turns off the framework's own storage, because the value is kept by PreferencesDelegate.
        setPersistent(false);

        entries = prepareEntries();
        // Keys and values are read from the same HashMap, so values and titles line up index by
        // index. The display order is the HashMap's order, not the order of the put calls.
        CharSequence[] entryNames = entries.keySet().toArray(new String[entries.size()]);
        setEntryValues(entryNames);
        String[] entriesTitles = entries.values().toArray(new String[entries.size()]);
        setEntries(entriesTitles);

        setTitle(Utils.getLocalString("settingsDistanceUnitsHeader"));
        // Calling the overridden setValue here also writes the stored unit back to the delegate
        // and the application.
        setValue(preferencesDelegate.getDistanceUnit());
        updateSummary();
    }

    private Map<String, String> prepareEntries() {
        Map<String, String> retVal = new HashMap<String, String>();
        retVal.put(
                "Kilometers",
                Utils.getLocalString("settingsKilometers_Meters", "Kilometers/Meters"));
        retVal.put(
                "Miles",
                Utils.getLocalString("settingsMiles_Yards", "Miles/Yards"));
        return retVal;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        preferencesDelegate.setDistanceUnit(value);
        SnappiiApplication.getInstance().setDistanceUnits(value);
        // A value that is not a key in the map gives a null summary.
        setSummary(getEntriesMap().get(value));
    }

    @Override
    public String getValue() {
        // Reads the delegate, not the value stored by ListPreference, so changes made elsewhere
        // through the delegate show up here.
        return preferencesDelegate.getDistanceUnit();
    }

    public Map<String, String> getEntriesMap() {
        return entries;
    }

    public void updateSummary(){
        String value = preferencesDelegate.getDistanceUnit();
        setSummary(getEntriesMap().get(value));
    }
}
