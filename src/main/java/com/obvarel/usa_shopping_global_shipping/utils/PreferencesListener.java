/*
 * Keeps one shared listener on the user-settings preferences and records, in flags that other code
 * polls, whether the user id has changed since the last reset. init registers it with the
 * preferences from PreferencesDelegate, so no change is seen before init runs. The location flag
 * is never raised by a preference change, only through its setter.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * This class used to change variables when any preferences (currently Login changed);
 * 
 *
 */

public class PreferencesListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Created lazily by getInstance and reused afterwards, so every caller reads and clears the
	 * same flags.
	 */
	private static PreferencesListener instance;

	/**
	 * Stays true after a "userid" change until reset or setUserChanged(false) clears it.
	 */
	private boolean isUserChanged=false;
	private boolean isLocationChanged=false;
	
	
	public static PreferencesListener getInstance() {
		if (instance==null) {
			instance = new PreferencesListener();
		}
		return instance;
		
		
	}
	private PreferencesListener() {
		
	}

	/**
	 * Can be called repeatedly; the unregister before register leaves exactly one registration.
	 */
	public void init() {
		Log.d("TAG","PreferencesListener creation");
		// unregister first so the listener is never registered twice
		PreferencesDelegate.getUserSettings().unregisterOnSharedPreferenceChangeListener(this);
		PreferencesDelegate.getUserSettings().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.d("TAG", "PreferencesListener preference changed "+key);
		// With the constant on the left, a null key simply gives false.
		if ("userid".equals(key)) {
			setUserChanged(true);
		}
	
	}

    public boolean isLocationChanged() {
        return isLocationChanged;
    }

    public void setLocationChanged(boolean isLocationChanged) {
        this.isLocationChanged = isLocationChanged;
    }
	
	public boolean isUserChanged() {
		return isUserChanged;
	}
	
	public void setUserChanged(boolean isUserChanged) {
		this.isUserChanged = isUserChanged;
	}
	/**
	 * Clears both flags at once, so the next poll reports only changes made after this call.
	 */
	public void reset() {
		isUserChanged = false;
		isLocationChanged = false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.d("TAG","PreferencesListener finalize");
		PreferencesDelegate.getUserSettings().unregisterOnSharedPreferenceChangeListener(this);
	}

}
