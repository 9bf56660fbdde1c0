/*
 * Shows a paged data-source list whose rows the user checks, and mirrors each check or uncheck
 * into an STableSelectionValue keyed by the item's hash code. In MULTIPLE input mode a Select All
 * button is added to the toolbar. A data-set observer keeps that button's visibility and label in
 * step with the adapter, and its tag records which action the next click performs. setValue pushes
 * stored hash codes back into the adapter's checked state, while onItemCheck writes user changes
 * into the value; both then notify the view listener.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUtils;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DataSourceAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.UserInputListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.List;
import java.util.Map;

public class STableSelectionView extends SBaseListView implements SCanBeChanged {
    private STableSelectionValue value;
    private SystemButton selectAllButton;
    private UserInputListener userInputListener;

    public STableSelectionView(Context context, AdvancedControl table, DatasourceItem datasourceItem) {
        super(context, table, datasourceItem);
        share();
        toolbarSendButton.setVisibility(View.GONE);
        if (((TableSelectionControl) table).getInputMode() == TableSelectionControl.InputMode.MULTIPLE) {

            selectAllButton = new SystemButton(getContext());
            selectAllButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
            selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
            selectAllButton.setVisibility(View.VISIBLE);
            // The tag holds the mode for the next click: true means check every row, false means
            // uncheck every row.
            selectAllButton.setTag(new Boolean(true));

            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userInputListener != null) userInputListener.onUserInput();
                    // The mode is read from the tag, which is recomputed only when the adapter
                    // reports a data change or invalidation.
                    boolean isSelectAllMode = (Boolean) v.getTag();
                    selectAll(isSelectAllMode);
                }
            });
            // Whenever the adapter's data changes or is invalidated, the button is hidden for an
            // empty list and its mode is recomputed from whether every row is checked.
            getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    calculateSelectAllButtonVisibility();

                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                    calculateSelectAllButtonVisibility();
                }
            });


            ViewGroup buttonsContainerTrip = (ViewGroup) listToolbar.findViewById(R.id.button_bar_filter);
            // Index 0 places the button before the buttons already in the toolbar bar.
            buttonsContainerTrip.addView(selectAllButton, 0);

        }
        getSubView().setInnerScrollEnabled(true);
    }

    private void calculateSelectAllButtonVisibility() {
        int visibility = getAdapter().getCount() != 0 ? View.VISIBLE : View.GONE;
        selectAllButton.setVisibility(visibility);
        // When every item is already checked the mode becomes false and the label reads Deselect
        // All; otherwise it reads Select All.
        setSelectButtonMode(!getAdapter().isAllItemsChecked());
    }

    private void setSelectButtonMode(boolean isSelectAllMode) {
        if (!isSelectAllMode)
            selectAllButton.setText(Utils.getLocalString("deselectAllButton", "Deselect All"));
        else
            selectAllButton.setText(Utils.getLocalString("selectAllButton", "Select All"));
        selectAllButton.setTag(new Boolean(isSelectAllMode));
    }


    /**
     * Applies the same checked state to each position from 0 to getCount() - 1 of the adapter.
     */
    private void selectAll(boolean isSelectAllMode) {
        CellViewAdapter cellViewAdapter = getAdapter();
        for (int i = 0; i < cellViewAdapter.getCount(); i++) {
            cellViewAdapter.checkItem(isSelectAllMode, i);
        }


    }


    @Override
    protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter dataSourceAdapter) {
        // The page size has to be set on the query before the superclass builds the cell adapter
        // from it.
        dataSourceAdapter.getQuery().setPageSize(25);
        return super.createCellViewAdapter(context, dataSourceAdapter);
    }

    @Override
    public STableSelectionValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue aValue) {
        STableSelectionValue tableInputValue = (STableSelectionValue) aValue;
        value = tableInputValue;
        // A null value clears the adapter's checked list; otherwise rows whose item hash codes
        // appear in the value are checked, and the adapter is redrawn in both cases.
        if (tableInputValue != null)
            getAdapter().checkItemsWithHashCodes(tableInputValue.getItemsHashCodes());
        else
            getAdapter().setCheckedList(null);
        getAdapter().notifyDataSetChanged();

        if (getsViewListener().wantReceive()) getsViewListener().onValueChanged(this);
    }

    @Override
    public void onItemCheck(CellViewAdapter adapter, int position, boolean isChecked) {
        super.onItemCheck(adapter, position, isChecked);
        TableSelectionControl tableSelectionControl = (TableSelectionControl) getAdvancedControl();
        // Outside MULTIPLE mode the whole selection is cleared first, so at most one row is kept;
        // in MULTIPLE mode any earlier entry for the same item is dropped so checking it again
        // does not store it twice.
        if (isChecked) {
            int itemHashCode = getAdapter().getItem(position).hashCode();
            if (!TableSelectionControl.InputMode.MULTIPLE.equals(tableSelectionControl.getInputMode())) {
                value.clear();
            } else {
                value.removeWithItemHashCode(itemHashCode);
            }

            // The row's field values are converted to SValues through the control's field mappings
            // and stored as one SFormValue together with the item's hash code.
            Map<String, SValue> rowMap = getAdapter().getItem(position).getValues();
            SFormValue sFormValue = new SFormValue(controlId);
            List<SValue> sValues = DataSourceUtils.getSValues(tableSelectionControl.getDataSourceId(), tableSelectionControl.getFields(), rowMap);
            sFormValue.addControlValues(sValues);
            value.add(sFormValue, itemHashCode);
        } else {
            int itemHashCode = getAdapter().getItem(position).hashCode();
            value.removeWithItemHashCode(itemHashCode);
        }

        // The input listener hears about every check change, the view listener only if it wants
        // updates.
        if (userInputListener != null) userInputListener.onUserInput();
        if (getsViewListener().wantReceive()) getsViewListener().onValueChanged(this);
    }

    @Override
    protected boolean needAdjustHeight() {
        return false;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }
}
