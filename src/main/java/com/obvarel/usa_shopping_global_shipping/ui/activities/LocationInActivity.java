package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.obvarel.usa_shopping_global_shipping.ui.fragments.LocationInputFragment;

/**
 * Hosts the location picker. The intent extras (latitude, longitude, LocationInputFragment
 * .MAP_TYPE_KEY) become the fragment's arguments; the fragment sets the result.
 */
public class LocationInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			LocationInputFragment fragment = new LocationInputFragment();
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
