// Stand-in for the Google Maps Android API MapFragment: a Fragment whose view is a plain empty view backing a GoogleMap stand-in.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap map;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (map == null) {
            map = new GoogleMap(new FrameLayout(context));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.getView();
    }

    /** The map, from the moment the fragment is attached; null before. */
    public GoogleMap getMap() {
        return map;
    }
}
