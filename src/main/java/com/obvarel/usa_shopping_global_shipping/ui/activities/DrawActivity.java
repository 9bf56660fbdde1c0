package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvarel.usa_shopping_global_shipping.interfaces.DrawListener;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.DrawFragment;

import java.io.File;

/**
 * Hosts a DrawFragment for a drawing input. The intent extras (image_uri, src_width, src_height,
 * control_id, stroke_width, brush_color) become the fragment's arguments. Done returns the drawing
 * as a plain path under "file", together with the brush it ended with.
 */
public class DrawActivity extends Activity implements DrawListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			if (getIntent().getExtras() != null) {
				arguments.putAll(getIntent().getExtras());
			}
			arguments.putBoolean("is_for_result", true);
			DrawFragment drawFragment = new DrawFragment();
			drawFragment.setArguments(arguments);
			getFragmentManager().beginTransaction().add(android.R.id.content, drawFragment).commit();
		}
	}

	@Override
	public void onDrawComplete(File image, Bundle extras) {
		Intent data = new Intent();
		data.putExtras(extras);
		data.putExtra("file", image.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}
}
