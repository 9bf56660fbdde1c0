/*
 * Turns a navigation broadcast into a new FormFragment. It copies the intent's extras into the
 * fragment's arguments under the fragment's own key names, picks slide animations from the
 * navigation direction, and swaps the fragment into the activity's tab content area. The activity
 * passed to the constructor supplies the FragmentManager, so the receiver must be built with the
 * activity that holds that container.
 */
package com.obvarel.usa_shopping_global_shipping.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.FormFragment;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;

public class SnappiiActionBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = FormFragment.class.getName();
    private Activity fragmentActivity;

    public SnappiiActionBroadcastReceiver(Activity activity) {
        this.fragmentActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String controlId = intent.getStringExtra("controlId");
        // Defaults to 0 when the extra is absent, which falls through to the default animation
        // case below.
        int direction = intent.getIntExtra("navigationDirection", 0);
        FormManager.NavigationAction navigation_action_from = (FormManager.NavigationAction)
                intent.getSerializableExtra("navigation_action_from");
        FormManager.NavigationAction navigation_action_to = (FormManager.NavigationAction)
                intent.getSerializableExtra("navigation_action_to");

        Fragment formFragment = new FormFragment();
        Bundle b = new Bundle();
        b.putString("controlId",
                controlId);
        b.putSerializable("action_from",
                navigation_action_from);
        b.putSerializable("action_to",
                navigation_action_to);
        b.putInt("navigationDirection",
                direction);

        // The returned start extras are copied only together with a result value. Without
        // "resultValue" they are ignored even if present.
        if (intent.hasExtra("resultValue")) {
            SFormValue resultValue = (SFormValue) intent
                    .getSerializableExtra("resultValue");
            b.putSerializable("formResult", resultValue);

            if (intent.hasExtra("return_start_extras")) {
                Bundle callArguments = intent.getBundleExtra("return_start_extras");
                b.putBundle("returned_start_arguments", callArguments);
            }
        }

        if (intent.hasExtra("start_extras")) {
            Bundle startArguments = intent.getBundleExtra("start_extras");
            b.putBundle("start_arguments", startArguments);
        }
        formFragment.setArguments(b);

        try {
            FragmentManager fm = fragmentActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Direction 1, and any value other than -1, slides the new form in from the right.
            // Direction -1 slides it in from the left.
            if (Build.VERSION.SDK_INT > 11) {
                switch (direction) {
                    case 1:
                        ft.setCustomAnimations(
                                R.anim.snappii_slide_in_right, R.anim.snappii_silde_out_left);
                        break;

                    case -1:
                        ft.setCustomAnimations(
                                R.anim.snappii_silde_in_left, R.anim.snappii_slide_out_right);
                        break;

                    default:
                        ft.setCustomAnimations(
                                R.anim.snappii_slide_in_right, R.anim.snappii_silde_out_left);
                        break;
                }
            }

            // Replaces whatever occupies the tab content container and tags the new fragment
            // "mainFragment" so it can be found by that tag.
            ft.replace(android.R.id.tabcontent, formFragment, "mainFragment");
            ft.commit();

        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }
}
