package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Routes a gesture that starts inside the enlarged bounds to the delegate view. Unlike the
 * platform delegate, which moves the event to the centre of the view, the event keeps its own
 * position translated into the delegate's coordinates, so a drawing view gets the real stroke.
 */
public class SnappiiTouchDelegate extends TouchDelegate {

    private final Rect bounds;
    private final View delegateView;
    private boolean delegateTargeted;

    public SnappiiTouchDelegate(Rect bounds, View delegateView) {
        super(bounds, delegateView);
        this.bounds = bounds;
        this.delegateView = delegateView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean sendToDelegate = delegateTargeted;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                delegateTargeted = bounds.contains((int) event.getX(), (int) event.getY());
                sendToDelegate = delegateTargeted;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                delegateTargeted = false;
                break;
            default:
                break;
        }
        if (!sendToDelegate) {
            return false;
        }
        float dx = delegateView.getLeft();
        float dy = delegateView.getTop();
        event.offsetLocation(-dx, -dy);
        boolean handled = delegateView.dispatchTouchEvent(event);
        event.offsetLocation(dx, dy);
        return handled;
    }
}
