/*
 * Shows a favorites list whose items are stored either as copies or as references, and picks a
 * detail form for each item. When an item is opened, loadDataToDetailView finds which detail form
 * the item names and builds and caches a framed FormView per form id. It swaps that view into the
 * details container when it differs from the current one, then loads the original item for
 * references. Editing uses the base behaviour for copies and otherwise opens a rename dialog that
 * saves a new row name through the data source manager.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUpdateResult;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DataSourceAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.FavoritesCellViewAdapter;
import com.obvarel.usa_shopping_global_shipping.utils.FavoritesUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FavoritesAdvancedListView extends SAdvancedListView {

    /**
     * Keyed by detail control id, so switching between items reuses forms already built instead of
     * creating them again.
     */
    private Map<String, FormView> detailsViewMap = new HashMap<String, FormView>();

    public FavoritesAdvancedListView(Context context, AdvancedControl control, DatasourceItem datasourceItem) {
        super(context, control, datasourceItem);
    }

    public static FavoritesAdvancedListView createView(Context context, AdvancedControl control, DatasourceItem datasourceItem) {
        FavoritesAdvancedListView view = new FavoritesAdvancedListView(context, control, datasourceItem);
        return view;
    }

    protected void loadDataToDetailView(DatasourceItem datasourceItem) {
        // The current details view is registered under its own id first, so it can be swapped back
        // in later.
        if (detailsView != null && !detailsViewMap.containsKey(detailsView.getControlId())) {
            detailsViewMap.put(detailsView.getControlId(), detailsView);
        }
        String detailViewId = FavoritesUtils.getDetailViewId(datasourceItem);
        // Items that name no detail view fall back to the list's configured detail control.
        if (StringUtils.isEmpty(detailViewId)) {
            detailViewId = getAdvancedControl().getListDetail().getControlId();
        }
        if (!detailsViewMap.containsKey(detailViewId)) {
            UniversalFormControl listDetail = getDetailsControl(datasourceItem);
            // The frame type is set on the control before FormView is built from it.
            listDetail.setFrameType(UniversalFormControl.FrameType.FRAMED_VIEW);
            FormView newDetailsView = FormView.createView(getContext(), listDetail);
            detailsViewMap.put(detailViewId, newDetailsView);
        }
        // The swap happens only when a details view already exists; the cached form goes in at
        // index 0 of the container.
        if (detailsView != null && !detailsView.getControlId().equals(detailViewId)) {
            detailsViewContainer.removeView(detailsView);
            detailsView = detailsViewMap.get(detailViewId);
            detailsViewContainer.addView(detailsView, 0);
        }
        // Referenced items are replaced by their originals, so the form shows the source data.
        super.loadDataToDetailView(getOriginalItem(datasourceItem));
    }

    protected void showDetailsScreen(DatasourceItem item, UniversalFormControl listDetail) {
        // The listDetail argument is not used; the control comes from getDetailsControl, and the
        // original item is passed only when the item names its own detail view.
        super.showDetailsScreen(StringUtils.isEmpty(FavoritesUtils.getDetailViewId(item)) ? item : getOriginalItem(item), getDetailsControl(item));
    }

    private DatasourceItem getOriginalItem(DatasourceItem item) {
        // The cast holds because createCellViewAdapter always builds a FavoritesCellViewAdapter.
        return (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) ?
                ((FavoritesCellViewAdapter) getAdapter()).getReferencedItem(item) :
                item;
    }

    public void onItemEdit(CellViewAdapter adapter, int postition) {
        final DatasourceItem item = adapter.getItem(postition);
        // Copies are edited with the base behaviour; any other mode only allows renaming.
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.COPY) {
            super.onItemEdit(adapter, postition);
        } else {
            // Expects the item to hold a favoritesRowName value, whose text fills the input.
            String rowName = item.getValues().get("favoritesRowName").getTextValue();
            final String[] m_Text = new String[]{rowName};


            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

            alert.setTitle("Enter name");

            final EditText input = new EditText(getContext());
            alert.setView(input);
            input.setText(rowName);
            alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newRowName = input.getText().toString();
                    // Empty input is ignored: nothing is saved and no toast is shown.
                    if (!StringUtils.isEmpty(newRowName)) {
                        // Raw values are changed before the update call, while the displayed value
                        // and the list refresh change only after the data source reports success.
                        item.getRawValues().put("favoritesRowName", newRowName);
                        String resultMessage;
                        try {
                            DataSourceUpdateResult result = DataSourceManager.getInstance().update(item.getDataSourceId(), item.getPrimaryKey(), item.getRawValues());
                            if (!result.isSuccess()) {
                                resultMessage = Utils.getLocalString("error");
                            } else {
                                resultMessage = Utils.getLocalString("formSubmissionMessage");
                                item.getValues().get("favoritesRowName").setTextValue(newRowName);
                                getAdapter().notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            // An exception is logged and reported with the same error toast as a
                            // failed update.
                            Log.e(TAG, e.getMessage(), e);
                            resultMessage = Utils.getLocalString("error");
                        }
                        Toast.makeText(getContext(), resultMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });

            alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //do nothing
                }
            });

            alert.show();
        }
    }

    protected UniversalFormControl getDetailsControl(DatasourceItem item) {
        UniversalFormControl control;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String detailViewId = FavoritesUtils.getDetailViewId(item);
            // A referenced item with no detail id uses the list's detail control; otherwise the id
            // is looked up in the app config and cast to a form control.
            control = detailViewId == null ? getAdvancedControl().getListDetail() : (UniversalFormControl) SnappiiApplication.getConfig().getControlById(detailViewId);
        } else {
            control = getAdvancedControl().getListDetail();
        }
        return control;
    }

    @Override
    protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter dataSourceAdapter) {
        // Registers this view as the adapter's invalidate listener.
        CellViewAdapter cellViewAdapter = new FavoritesCellViewAdapter(context, this, dataSourceAdapter);
        cellViewAdapter.setInvalidateListener(this);
        return cellViewAdapter;
    }
}
