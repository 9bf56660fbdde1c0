/*
 * Opens the advanced-search dialog for one advanced control when a view is clicked. The control's
 * id goes into the fragment's arguments. The refreshable is handed straight to the new fragment so
 * it can be refreshed once the search settings change.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.AdvancedSearchFragment;

public class AdvancedSearchClickListener implements View.OnClickListener {
    private AdvancedControl advancedControl;
    private Refreshable refreshable;

    public AdvancedSearchClickListener(AdvancedControl advancedControl, Refreshable refreshable) {
        this.advancedControl = advancedControl;
        this.refreshable = refreshable;
    }

    @Override
    public void onClick(View v) {
        // The clicked view's context must be an Activity, because the cast fails for any other
        // context.
        FragmentTransaction ft = ((Activity) v.getContext()).getFragmentManager().beginTransaction();
        AdvancedSearchFragment newFragment = new AdvancedSearchFragment();
        newFragment.setRefreshable(refreshable);

        Bundle bundle = new Bundle();
        // The fragment reads the control id from the "guid" argument key.
        bundle.putString("guid", advancedControl.getControlId());
        newFragment.setArguments(bundle);

        newFragment.show(ft, "dialog");
    }
}
