package com.obvarel.usa_shopping_global_shipping.ui.activities.settings;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts SettingsFragment in the content view. A login form opened from the settings replaces the
 * same container and goes on the back stack.
 */
public class SettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
