package com.obvarel.usa_shopping_global_shipping.interfaces;

import com.obvarel.usa_shopping_global_shipping.ui.view.SView;

public interface SViewListener {

    /**
     * Shared no-op listener. wantReceive returns false and onValueChanged does nothing, so it can
     * stand in for an absent listener.
     */
    Dummy DUMMY = new Dummy();

    /**
     * Called when view has changed
     */
    void onValueChanged(SView sView);

    /**
     * Flag indicates want it to receive events
     */
    boolean wantReceive();

    class Dummy implements SViewListener {

        @Override
        public void onValueChanged(SView sView) {
        }

        @Override
        public boolean wantReceive() {
            return false;
        }
    }

}
