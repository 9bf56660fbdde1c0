/*
 * Embeds a drawing fragment in the layout as a form control. It inflates its layout into itself
 * and adds a DrawFragment, tagged with the control id, into the fragmentContainer through the host
 * activity's fragment manager. It reports no value, ignores setValue, and keeps no listener.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.DrawFragment;

public class DrawView extends RelativeLayout implements SView {
    private static final String TAG = DrawView.class.getName();

    private String controlId;
    private SnappiiFrame frame;

    private DrawFragment drawFragment;

    private Activity activity;

    public DrawView(Context context, SnappiiButton control) {
        super(context);
        controlId = control.getControlId();
        frame = control.getFrame();
        // The constructor casts the context to Activity, so it must be given an Activity; any
        // other context throws ClassCastException here.
        activity = (Activity) context;

        // Inflation has to come first, because the transaction below needs the fragmentContainer
        // id from this layout.
        activity.getLayoutInflater().inflate(R.layout.s_draw_view, this, true);
        drawFragment = new DrawFragment();
        // The control id is set before the transaction is committed.
        drawFragment.setControlId(controlId);

        activity.getFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, drawFragment).commit();
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        // No value is exposed, so code reading form values gets null for this control.
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Listener calls are ignored, so this control never reports value changes.
     */
    @Override
    public void setSViewListener(SViewListener viewListener) {

    }
}
