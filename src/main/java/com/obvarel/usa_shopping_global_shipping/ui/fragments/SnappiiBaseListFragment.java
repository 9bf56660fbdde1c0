/*
 * Base list fragment that keeps a typed reference to its hosting SnappiiTabActivity for subclasses
 * to use.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.ListFragment;
import android.os.Bundle;

import com.obvarel.usa_shopping_global_shipping.ui.activities.SnappiiTabActivity;

public class SnappiiBaseListFragment
extends ListFragment
{
    public SnappiiTabActivity snappiiTabActivity;
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        
        // Throws ClassCastException if the fragment is hosted by any other activity type.
        snappiiTabActivity = (SnappiiTabActivity) SnappiiBaseListFragment.this.getActivity ();
    }
}
