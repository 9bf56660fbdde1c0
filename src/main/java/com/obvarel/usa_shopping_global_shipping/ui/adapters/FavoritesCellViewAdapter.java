/*
 * Adapts the favorites data source for a cell list in which a favorite either holds its own data
 * or only references an item in another data source. After each load, a background task looks up
 * the referenced items and stores them in a map keyed by data source id and primary key. The same
 * task drops favorites whose target cannot be found. Only then is onDataLoaded passed on to the
 * parent. For a reference favorite, getItem returns the favorite mapped onto its looked-up target.
 * The map is cleared on cache reset, and items may be deleted but not selected.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.os.AsyncTask;

import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DataSourceAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.view.CellViewAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.view.SBaseListView;
import com.obvarel.usa_shopping_global_shipping.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoritesCellViewAdapter extends CellViewAdapter {

	/**
	 * Referenced items keyed as dataSourceId + "_" + primaryKey, e.g. "7_abc"; filled by the
	 * background task and read by getItem.
	 */
	private HashMap<String, DatasourceItem> referencedItemsMap = new HashMap<String, DatasourceItem>();

	public FavoritesCellViewAdapter(Context context, SBaseListView advancedListView, DataSourceAdapter dsAdapter) {
		super(context, advancedListView, dsAdapter);
	}

	@Override
	public DatasourceItem getItem(int position) {
		DatasourceItem superItem = super.getItem(position);
		// Only REFERENCE favorites are replaced; favorites in any other mode are returned
		// unchanged.
		if (FavoritesUtils.getItemMode(superItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
			superItem = FavoritesUtils.getMappedItem(superItem, getReferencedItem(superItem));
		}
		return superItem;
	}

	public DatasourceItem getReferencedItem(DatasourceItem item) {
		String mapKey = getMapKeyFromFavoritesItem(item);
		// If the target is not in the map yet, the favorite item itself is returned rather than
		// null.
		return referencedItemsMap.containsKey(mapKey) ? referencedItemsMap.get(mapKey) : item;
	}

	@Override
	protected boolean isAllowItemDelete(DatasourceItem item) {
		return true;
	}

	@Override
	protected boolean isAllowItemSelect(DatasourceItem item) {
		return false;
	}

	@Override
	public void onCacheReset(DataSourceAdapter dataSourceAdapter) {
		referencedItemsMap.clear();
	}

	@Override
	public void onDataLoaded(DataSourceAdapter dataSourceAdapter) {
		// Holds back the parent's onDataLoaded until referenced items are resolved; the super call
		// is made in onPostExecute.
		new LoadReferencedItemsTask().execute(dataSourceAdapter);
	}

	private class LoadReferencedItemsTask extends AsyncTask<DataSourceAdapter, Void, DataSourceAdapter> {

		@Override
		protected DataSourceAdapter doInBackground(DataSourceAdapter... dataSourceAdapters) {
			DataSourceAdapter dataSourceAdapter = dataSourceAdapters[0];

			// build list of favorites items which referenced items need to be loaded
			List<DatasourceItem> itemsToLoad = new ArrayList<DatasourceItem>();
			// Collects reference favorites so they can be looked up in one batch call.
			for (int i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
				DatasourceItem favoritesItem = dataSourceAdapter.getItem(i);
				if (!referencedItemsMap.containsKey(favoritesItem) && FavoritesUtils.getItemMode(favoritesItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
					itemsToLoad.add(favoritesItem);
				}
			}

			// load referenced items from activity database and save them into map
			List<DatasourceItem> loadedItems = FavoritesUtils.loadReferencedItems(itemsToLoad);
			// Each loaded item is keyed by its own data source id and primary key, which is the
			// form built from a favorite's parent id and parent key.
			for (DatasourceItem loadedItem : loadedItems) {
				referencedItemsMap.put(getMapKeyFromReferencedItem(loadedItem), loadedItem);
			}

			// remove favorites items which cannot be loaded from activity database
			List<DatasourceItem> deletedItems = new ArrayList<DatasourceItem>();
			// This second pass runs after the map is filled, so any reference favorite still
			// lacking a key is removed; e.g. a favorite pointing at "7_abc" goes when no item
			// "7_abc" was loaded.
			for (int i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
				DatasourceItem favovitesItem = dataSourceAdapter.getItem(i);
				if (FavoritesUtils.getItemMode(favovitesItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
					String mapKey = getMapKeyFromFavoritesItem(favovitesItem);
					if (!referencedItemsMap.containsKey(mapKey)) {
						deletedItems.add(favovitesItem);
					}
				}
			}
			// Removal happens after the scan so the indexes used by getItem(i) stay valid during
			// the loop.
			for (DatasourceItem deletedItem : deletedItems) {
				dataSourceAdapter.remove(deletedItem);
			}

			return dataSourceAdapter;
		}

		/**
		 * Runs on the UI thread, so the parent class handles the load only after the unresolved
		 * favorites have been removed.
		 */
		@Override
		protected void onPostExecute(DataSourceAdapter dataSourceAdapter) {
			// trigger data loaded on parent object once referenced items are loaded
			FavoritesCellViewAdapter.super.onDataLoaded(dataSourceAdapter);
		}
	}

	/**
	 * A favorite's key is its parent data source id and parent primary key joined with an
	 * underscore.
	 */
	private String getMapKeyFromFavoritesItem(DatasourceItem item) {
		int dataSourceId = FavoritesUtils.getParentDataSourceId(item);
		String parentPk = FavoritesUtils.getParentPk(item);
		return String.valueOf(dataSourceId) + "_" + parentPk;
	}

	private String getMapKeyFromReferencedItem(DatasourceItem item) {
		int dataSourceId = item.getDataSourceId();
		String parentPk = item.getPrimaryKey();
		return String.valueOf(dataSourceId) + "_" + parentPk;
	}
}
