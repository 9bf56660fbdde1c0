// Replacement for the HListView library's HListView: the horizontal list view the app builds in code (all behaviour is in AbsHListView).
package it.sephiroth.android.library.widget;

import android.content.Context;

public class HListView extends AbsHListView {
    public HListView(Context context) {
        super(context);
    }
}
