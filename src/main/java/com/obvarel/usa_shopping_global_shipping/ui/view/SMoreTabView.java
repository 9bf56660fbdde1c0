/*
 * Shows the buttons configured under a more-tab control as a list and opens the chosen one. The
 * constructor looks the control up by ID, keeps its frame and child buttons, and binds them
 * through TabListArrayAdapter. Clicks come back to this view as its own item listener. The view
 * carries no value of its own.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.MoreTabControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.TabListArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.STabActionFactory;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;

import java.util.List;

public class SMoreTabView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = SMoreTabView.class.getName();
    private SnappiiFrame frame;
    private List<SnappiiButton> moreTabs;
    private String controlId;

    public SMoreTabView(Context context, String controlId) {
        super(context);

        this.controlId = controlId;
        // The cast assumes the ID belongs to a MoreTabControl; any other control type throws
        // ClassCastException here.
        MoreTabControl moreTabControl = (MoreTabControl) SnappiiApplication.getConfig().getControlById(controlId);

        this.frame = moreTabControl.getFrame();
        moreTabs = moreTabControl.getControls();

        TabListArrayAdapter adapter = new TabListArrayAdapter(getContext(), moreTabs);

        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A new form for the tapped button is pushed before its action runs, so the action starts
        // with that form already pushed.
        SFormValue form = new SFormValue(moreTabs.get(position).getControlId());
        SnappiiApplication.getFormManager().pushForm(form);
        // The factory may return null for a tab with no action; then only the form push happens.
        Executor l = new STabActionFactory().getListener(parent, moreTabs.get(position).getControlId());
        if(l != null) {
            l.execute();
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * Always null; setValue and setSViewListener ignore their arguments.
     */
    @Override
    public SValue getValue() {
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

    @Override
    public void setSViewListener(SViewListener listener) {

    }
}
