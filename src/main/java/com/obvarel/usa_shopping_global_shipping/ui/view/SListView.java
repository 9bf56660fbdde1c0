/*
 * Android ListView that shows the rows of a configured list control and opens a form for the
 * tapped row. createView starts paging through the requestor's getListItems results. It adds each
 * page to one list until that list reaches the total reported with the page, and only then calls
 * renderList. renderList installs a ListItemArrayAdapter built with the cell controls found in the
 * constructor. onItemClick gives the chosen SListItem a derived control id and pushes it inside a
 * new SFormValue to the form manager.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.ListFieldControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.ListButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ListItemControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.ListItemArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class SListView extends ListView implements  AdapterView.OnItemClickListener,SView<SValue> {

    private static final String TAG = SListView.class.getSimpleName();
    private String controlId;
    private SnappiiFrame frame;
    private SListItemValue value;
    private NewSnappiiRequestor requestor;
    private List<ListFieldControl> cellControls;

    /**
     * The control id must resolve to a ListButton, or the cast fails. If several ListItemControl
     * children exist, the last one supplies cellControls. If there is none, the constructor throws
     * IllegalStateException.
     */
    public SListView(Context context, String controlId) {
        super(context);
        ListButton controlById = (ListButton)SnappiiApplication.getConfig().getControlById(controlId);
        this.controlId = controlId;
        this.frame = controlById.getFrame();

        for(SnappiiButton snappiiBotton :controlById.getControls())
        {
            if(snappiiBotton instanceof ListItemControl)
            {
                cellControls = ((ListItemControl)snappiiBotton).getCellControls();
            }
        }
        if(cellControls == null)
        {
            throw new IllegalStateException("not valid control");
        }


        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast relies on the adapter that renderList builds from SListItem rows. setControlId
        // changes that row object itself, giving it the list-item prefix plus this view's id.
        SListItem item = (SListItem)getAdapter().getItem(position);
        String controlIdListItem = Config.ADDITIONAL_CONTROL_LIST_ITEM + getControlId();
        item.setControlId(controlIdListItem);
        SFormValue sFormValue = new SFormValue(getControlId());
        sFormValue.addControlValue(item);
        SnappiiApplication.getFormManager().pushForm(sFormValue);
    }


    /**
     * Shows a toast with the row count and then replaces the adapter. Any exception is logged
     * rather than thrown to the loader callback.
     */
    public void renderList (List<SListItem> data) {
        try {
            Toast.makeText(getContext(), data.size() + " items loaded.", Toast.LENGTH_LONG).show();

            ListItemArrayAdapter adapter = new ListItemArrayAdapter(getContext(), data, cellControls);
            setAdapter(adapter);
        } catch (Exception exc) {
            Log.e(TAG, "On list render", exc);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // The null check guards the case where no value is held; otherwise the first visible
        // position is recorded on every focus change.
        if (value != null) {
            value.setCurrentTopItem(getFirstVisiblePosition());
        }
    }

    @Override
    public void setValue(SValue value) {
    }

    public static SView createView(final Context context, final ListButton listControl, final NewSnappiiRequestor requestor) {
        final SListView view = new SListView(context, listControl.getControlId());
        try {
            final List<SListItem> items = new ArrayList<>();
            // pageNum is a field of the anonymous handler, so the counter persists across the
            // chained requests, which all reuse this same handler.
            BaseAsyncHandler<Pair<List<SListItem>, Integer>> listLoader = new BaseAsyncHandler<Pair<List<SListItem>, Integer>>() {
                int pageNum = 0;
                @Override
                public void onSuccess(Pair<List<SListItem>, Integer> result) {
                    items.addAll(result.first);
                    // result.second is the total count. With a total of 45 and 20 rows per page,
                    // page 0 brings items to 20 and page 1 is requested. Page 1 brings it to 40,
                    // so page 2 is requested. Page 2 brings it to 45, and the list renders once
                    // with all rows.
                    if(items.size() >= result.second)
                    {
                        view.renderList(items);
                    }
                    else
                    {
                        pageNum++;
                        try {
                            // Passing this sends the next page to the same handler, so it lands in
                            // the same items list and advances the same counter.
                            requestor.getListItems(listControl.getControlId(), pageNum,this);
                        } catch (Exception exc) {
                            Log.e(TAG, exc.getMessage(), exc);
                        }
                    }

                }

                @Override
                public void onError(Exception exc) {

                }

            };

            // Loading starts at page 0. The view is returned at once and fills in when the last
            // page arrives.
            requestor.getListItems(listControl.getControlId(),0, listLoader);
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage(), exc);
        }
        return view;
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
    public SListItemValue getValue() {
        return value;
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
        //ignore
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

}
