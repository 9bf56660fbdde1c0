package com.obvarel.usa_shopping_global_shipping.comparators;

import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;

import java.util.Comparator;

/**
 * Orders views top to bottom, then left to right by their frames. Two different views never
 * compare as equal, because a TreeSet would drop one of them.
 */
public class SnappiiViewComparator implements Comparator<SView> {

    @Override
    public int compare(SView lhs, SView rhs) {
        if (lhs == rhs) {
            return 0;
        }
        SnappiiFrame f1 = lhs.getFrame();
        SnappiiFrame f2 = rhs.getFrame();
        int result = Double.compare(f1.getTop(), f2.getTop());
        if (result == 0) {
            result = Double.compare(f1.getLeft(), f2.getLeft());
        }
        if (result == 0) {
            result = Integer.compare(System.identityHashCode(lhs), System.identityHashCode(rhs));
        }
        return result;
    }
}
