/*
 * Shows favorites on a map, where a favorite either holds its own copy of a record or points to a
 * record in another data source by parent data source id and parent primary key. When data
 * arrives, onDataLoaded hands the adapter to a background task. That task loads the pointed-to
 * records into referencedItemsMap and drops favorites whose target was not found. Only then does
 * it pass the adapter to the base map view on the UI thread, so getLocations, showDetails and
 * getOriginalItem, which read that map, depend on the task having run first. Favorites that point
 * elsewhere are renamed through a dialog that writes the name back to the data source.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedMapControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUpdateResult;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DataSourceAdapter;
import com.obvarel.usa_shopping_global_shipping.utils.FavoritesUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FavoritesMapView extends AdvancedMapView {

    private static final String TAG = FavoritesMapView.class.getSimpleName();

    /**
     * Cache of referenced records keyed "dataSourceId_primaryKey", so data source 12 and key "abc"
     * give "12_abc". Entries are added by the load task and never removed here, so records from
     * earlier loads stay cached.
     */
    private HashMap<String, DatasourceItem> referencedItemsMap = new HashMap<String, DatasourceItem>();

    public FavoritesMapView(Context context, AdvancedMapControl advancedMapControl) {
        super(context, advancedMapControl);
    }

    public static SView createView(Context context, AdvancedMapControl advancedMapControl,
                                   DatasourceItem parentItem, NewSnappiiRequestor requestor) {
        AdvancedMapView view = new FavoritesMapView(context, advancedMapControl);
        view.setViewFactory(new SViewFactory(context, requestor));
        view.setRequestor(requestor);
        view.setParentDatasourceItem(parentItem);
        return view;
    }

    @Override
    public void onDataLoaded(DataSourceAdapter dataSourceAdapter) {
        // Runs the reference lookup off the UI thread; the base class sees the data only from
        // onPostExecute, after unresolved favorites were taken out.
        new LoadReferencedItemsTask().execute(dataSourceAdapter);
    }

    /**
     * Builds the map's point list in adapter order. A reference favorite is swapped for the item
     * that FavoritesUtils.getMappedItem builds from the favorite and its cached target; a copy
     * favorite is used as it is.
     */
    @Override
    protected List<DatasourceItem> getLocations(DataSourceAdapter adapter) {
        List<DatasourceItem> result = new ArrayList<DatasourceItem>();
        for (int i = 0; i < adapter.getCurrentCount(); i++) {
            DatasourceItem item = adapter.getItem(i);
            // replacing reference items with original items
            if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
                DatasourceItem referencedDatasourceItem =
                        referencedItemsMap.get(getMapKeyFromFavoritesItem(item));
                result.add(FavoritesUtils.getMappedItem(item, referencedDatasourceItem));
            } else {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * For a reference favorite, shows the target record rather than the favorite, using the form
     * whose id the favorite stores. The caller's form is used when the favorite is a copy or when
     * that id names no control.
     */
    @Override
    protected void showDetails(UniversalFormControl form, DatasourceItem item) {

        DatasourceItem originalItem = getOriginalItem(item);
        UniversalFormControl detailsForm = getDetailsControl(item);
        if (detailsForm == null) {
            detailsForm = form;
        }

        super.showDetails(detailsForm, originalItem);
    }

    private UniversalFormControl getDetailsControl(DatasourceItem item) {
        UniversalFormControl universalFormControl = null;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String detailsFormId = FavoritesUtils.getDetailViewId(item);
            universalFormControl = (UniversalFormControl)
                    SnappiiApplication.getConfig().getControlById(detailsFormId);
        }
        return universalFormControl;
    }

    /**
     * Returns null for a reference favorite whose target is not in the cache.
     */
    private DatasourceItem getOriginalItem(DatasourceItem item) {
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String key = getMapKeyFromFavoritesItem(item);
            return referencedItemsMap.get(key);
        }
        return item;
    }

    /**
     * Must produce the same format as getMapKeyFromFavoritesItem. A target with data source id 12
     * and primary key "abc" and a favorite whose parent ids are 12 and "abc" both yield "12_abc",
     * which is how favorites are matched to loaded records.
     */
    private String getMapKeyFromReferencedItem(DatasourceItem referencedDatasourceItem) {
        int parentDataSourceId = referencedDatasourceItem.getDataSourceId();
        String parentPrimaryKey = referencedDatasourceItem.getPrimaryKey();
        String key = String.valueOf(parentDataSourceId) + "_" + parentPrimaryKey;
        return key;
    }

    private String getMapKeyFromFavoritesItem(DatasourceItem favoritesItem) {
        int parentDataSourceId = FavoritesUtils.getParentDataSourceId(favoritesItem);
        String parentPrimaryKey = FavoritesUtils.getParentPk(favoritesItem);
        String key = String.valueOf(parentDataSourceId) + "_" + parentPrimaryKey;
        return key;
    }

    /**
     * Copy favorites use the base edit flow. Reference favorites can only be renamed, through a
     * dialog prefilled with the current favoritesRowName.
     */
    @Override
    protected void onItemEdit(final DatasourceItem favoritesItem) {
        if (FavoritesUtils.getItemMode(favoritesItem) == FavoritesUtils.FavoritesMode.COPY) {
            super.onItemEdit(favoritesItem);
        } else {
            String name = ((SValue)favoritesItem.getValues().get("favoritesRowName")).
                    getTextValue();
            String[] defaultNames = {name};

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

            alert.setTitle("Enter name");

            final EditText input = new EditText(getContext());
            alert.setView(input);
            input.setText(name);

            alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    // Empty input closes the dialog without saving or showing a message.
                    if (!StringUtils.isEmpty(value)) {
                        String resultMessage;
                        // The raw value is changed before the update call and stays changed if the
                        // update fails or throws; the displayed SValue is updated only on success.
                        favoritesItem.getRawValues().put("favoritesRowName", value);
                        try {
                            DataSourceUpdateResult result =
                                    DataSourceManager.getInstance().update(favoritesItem.getDataSourceId(),
                                            favoritesItem.getPrimaryKey(), favoritesItem.getRawValues());
                            if (!result.isSuccess()) {
                                resultMessage = Utils.getLocalString("error");
                            } else {
                                resultMessage = Utils.getLocalString("formSubmissionMessage");
                                ((SValue)favoritesItem.getValues().get("favoritesRowName")).setTextValue(value);
                                // Redraws the view so the new name is shown.
                                FavoritesMapView.this.refresh();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            resultMessage = Utils.getLocalString("error");
                        }
                        Toast.makeText(FavoritesMapView.this.getContext(), resultMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });

            alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        }
    }

    /**
     * Resolves reference favorites in three passes over the adapter: collect them, load their
     * targets in one call into the shared cache, then remove the favorites whose key has no cached
     * target.
     */
    private class LoadReferencedItemsTask extends AsyncTask<DataSourceAdapter, Void, DataSourceAdapter> {

        @Override
        protected DataSourceAdapter doInBackground(DataSourceAdapter... params) {
            DataSourceAdapter adapter = params[0];
            List<DatasourceItem> reference = new ArrayList<DatasourceItem>();
            for (int i = 0; i < adapter.getCurrentCount(); i++) {
                DatasourceItem item = adapter.getItem(i);
                if (!referencedItemsMap.containsKey(item)) {
                    if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
                        reference.add(item);
                    }
                }
            }
            List<DatasourceItem> referencedDatasourceItems = FavoritesUtils.loadReferencedItems(reference);
            for (DatasourceItem item : referencedDatasourceItems) {
                referencedItemsMap.put(getMapKeyFromReferencedItem(item), item);
            }

            // Removals are gathered first and applied after the loop, since removing while
            // iterating by index up to getCurrentCount would skip items.
            List<DatasourceItem> deletedItems = new ArrayList<DatasourceItem>();
            for (int i = 0; i < adapter.getCurrentCount(); i++) {
                DatasourceItem item = adapter.getItem(i);
                if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    String key = getMapKeyFromFavoritesItem(item);
                    if (!referencedItemsMap.containsKey(key)) {
                        deletedItems.add(item);
                    }
                }
            }

            for (DatasourceItem deletedItem : deletedItems) {
                adapter.remove(deletedItem);
            }

            return adapter;
        }

        @Override
        protected void onPostExecute(DataSourceAdapter adapter) {
            // Runs on the UI thread and hands the pruned adapter to the base map view, which then
            // draws the locations.
            FavoritesMapView.super.onDataLoaded(adapter);
        }
    }
}
