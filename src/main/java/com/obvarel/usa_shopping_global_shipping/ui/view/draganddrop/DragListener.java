/*
 * Declares the callbacks for a list drag: position moves, drag start and drag stop.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view.draganddrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    void onDrag(int from, int to, ListView listView);
    void onStartDrag(View itemView);
    void onStopDrag(View itemView);
}
