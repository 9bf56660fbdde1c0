/*
 * Shows a dialog where the user picks and reorders the sort fields of one AdvancedControl,
 * identified by the "advancedListId" argument. The list starts either from copies of the control's
 * client sort options or from every sortable field of its data source, and is edited through a
 * SortItemArrayAdapter. When the list view is a DragNDropListView, dragging and dropping reorders
 * the adapter's items. Pressing Sort writes the adapter's list back to the control, or null when
 * nothing is checked, then calls the Refreshable, if one is set, and closes the dialog.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.SortOption;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.SortItemArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.view.draganddrop.DragListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.draganddrop.DragNDropListView;
import com.obvarel.usa_shopping_global_shipping.ui.view.draganddrop.DropListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.draganddrop.RemoveListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SortFragment
extends DialogFragment
{
    private View view;
    private DataSource dataSource = null;
    private Config config = null;
    /**
     * The control's current sort options; after Sort it holds the adapter's list, or null when no
     * option is checked.
     */
    private List<SortOption> clientSortOptionList = null;
    private String advancedListId = "";
    private AdvancedControl advancedControl;
    private Refreshable refreshable;
    private ListView listView;
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        view = inflater.inflate (R.layout.fragment_sort, container, false);
        
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        listView = (ListView) view.findViewById (R.id.sortItems);
        
        Bundle arguments = getArguments ();
        
        config = SnappiiApplication.getConfig ();
        
        // Requires arguments with an "advancedListId" that names an AdvancedControl in the config;
        // missing arguments or a control of another type throw here.
        advancedListId = arguments.getString ("advancedListId");
        advancedControl = (AdvancedControl) config.getControlById (advancedListId);
        dataSource = config.getDataSourceById (advancedControl.getDataSourceId ());
        clientSortOptionList = advancedControl.getClientSortOptions ();
        
        ArrayList<SortOption> sortOptionList = new ArrayList<SortOption> ();
        
        // Without client sort options, offer every sortable field; otherwise edit copies of the current ones
        if (clientSortOptionList == null) {
            List<DataField> fieldList = dataSource.getFields ();
            for (DataField curField:fieldList) {
                if (curField.isSortable ()) {
                    SortOption sortOption = new SortOption ();
                    sortOption.setFieldId (curField.getId ());
                    sortOptionList.add (sortOption);
                }
            }
        } else {
            for (SortOption curSortOption:clientSortOptionList) {
                // The adapter gets a new list of new SortOption objects built from the control's
                // options, so the control's list is not changed until Sort is pressed.
                sortOptionList.add (new SortOption (curSortOption));
            }
        }
        
        SortItemArrayAdapter adapter = new SortItemArrayAdapter (getActivity (), dataSource, sortOptionList);
        listView.setAdapter (adapter);
        
        SystemButton btnSort = (SystemButton) view.findViewById (R.id.btnSort);
        btnSort.setText (Utils.getLocalString ("sortButton"));
        btnSort.setOnClickListener (new OnClickListener () {
            @Override
            public void onClick (View v) {
                if (clientSortOptionList == null) {
                    clientSortOptionList = new ArrayList<SortOption> ();
                }
                
                clientSortOptionList.clear ();
                
                // The adapter's list replaces the control's list, so the order and checked states
                // set in the dialog become the control's sort options.
                clientSortOptionList = ((SortItemArrayAdapter)listView.getAdapter ()).getSortOptionList ();
                
                int checkedItemsCount = 0;
                for (SortOption so:clientSortOptionList) {
                    if (so.isChecked ()) {
                        checkedItemsCount ++;
                    }
                }
                
                // With no option checked, the control gets null, so the next dialog starts again
                // from all sortable fields. For example, three unchecked fields give a count of 0
                // and clear the client sort.
                if (checkedItemsCount == 0) {
                    clientSortOptionList = null;
                }
                
                advancedControl.setClientSortOptions (clientSortOptionList);
                
                if (refreshable != null) {
                    refreshable.refresh ();
                }
                
                dismiss ();
            }
        });
        
        // Paints the root view with the configured background colour.
        view.setBackgroundDrawable (new ColorDrawable (config.getBackgroundColor ().toColor ()));
        
        return view;
    }
    
    @Override
    public void onResume () {
        super.onResume ();
        
        // Listeners are set in onResume, and only when the layout supplies a DragNDropListView; a
        // plain ListView gets no drag support.
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView)listView).setDropListener (mDropListener);
            ((DragNDropListView)listView).setRemoveListener (mRemoveListener);
            ((DragNDropListView)listView).setDragListener (mDragListener);
        }
    }

    
    private DropListener mDropListener =
            new DropListener() {
        public void onDrop(int from, int to) {
            // Reads the adapter at drop time and lets it move the item from position from to
            // position to; invalidateViews then redraws the rows in the new order.
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof SortItemArrayAdapter) {
                ((SortItemArrayAdapter)adapter).onDrop(from, to);
                listView.invalidateViews ();
            }
        }
    };
    
    
    private RemoveListener mRemoveListener =
            new RemoveListener() {
    };
    
    
    private DragListener mDragListener =
        new DragListener() {
        
        // Fixed colour applied to the dragged row.
        int backgroundColor = 0xe0103010;
        int defaultBackgroundColor;
        
        @Override
        public void onDrag(int x, int y, ListView listView) {
        }
        
        @Override
        public void onStartDrag(View itemView) {
            itemView.setVisibility (View.INVISIBLE);
            // Saves the row's drawing-cache background colour so onStopDrag can put it back.
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor ();
            itemView.setBackgroundColor (backgroundColor);
        }
        
        @Override
        public void onStopDrag(View itemView) {
            // Shows the row again and restores the colour saved in onStartDrag.
            itemView.setVisibility (View.VISIBLE);
            itemView.setBackgroundColor (defaultBackgroundColor);
        }
    };

    /**
     * Set this before Sort is pressed to have the caller reload after the sort options change.
     */
    public void setRefreshable (Refreshable refreshable) {
        this.refreshable = refreshable;
    }
}
