package com.obvarel.usa_shopping_global_shipping.utils;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceRemoveResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the favorites rows written by SAddToFavoritesClick. A COPY row holds copied values; a
 * REFERENCE row points at an item of another data source ("parentDataSourceId",
 * "referencePrimaryKey") and maps its own fields onto that item's fields ("referenceMapping", JSON
 * favorites field to parent field).
 */
public class FavoritesUtils {
	public static final String TAG = FavoritesUtils.class.getSimpleName();

	private static final String FIELD_MODE = "favoritesMode";
	private static final String FIELD_PARENT_DATA_SOURCE_ID = "parentDataSourceId";
	private static final String FIELD_PARENT_PK = "referencePrimaryKey";
	private static final String FIELD_ELEMENT_ID = "referenceElementId";
	private static final String FIELD_MAPPING = "referenceMapping";
	private static final String PRIMARY_KEY_FIELD_ID = "snappii_primary_key";

	public enum FavoritesMode {
		COPY, REFERENCE;

		/**
		 * Case-insensitive; anything else, null included, is COPY.
		 */
		public static FavoritesMode fromString(String value) {
			for (FavoritesMode mode : values()) {
				if (mode.toString().equalsIgnoreCase(value)) {
					return mode;
				}
			}
			return COPY;
		}
	}

	/**
	 * Which form shows a reference: the detail form of the list it was added from (PARENT, the
	 * list's id is stored with the row) or the favorites list's own detail form.
	 */
	public enum DetailViewType {
		PARENT, FAVORITES;

		/**
		 * Case-insensitive; anything else, null included, is PARENT.
		 */
		public static DetailViewType fromString(String value) {
			for (DetailViewType type : values()) {
				if (type.toString().equalsIgnoreCase(value)) {
					return type;
				}
			}
			return PARENT;
		}
	}

	public static boolean isFavoritesControl(AdvancedControl control) {
		DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
		return dataSource != null && dataSource.getType() == DataSource.Type.FAVORITES;
	}

	public static FavoritesMode getItemMode(DatasourceItem item) {
		return FavoritesMode.fromString(item.getRawValues().get(FIELD_MODE));
	}

	public static int getParentDataSourceId(DatasourceItem item) {
		return Integer.parseInt(item.getRawValues().get(FIELD_PARENT_DATA_SOURCE_ID));
	}

	public static String getParentPk(DatasourceItem item) {
		return item.getRawValues().get(FIELD_PARENT_PK);
	}

	/**
	 * The stored element is the list (or map) the item was added from, whose detail form is
	 * returned, or a form itself. Null when nothing was stored or the id names neither.
	 */
	public static String getDetailViewId(DatasourceItem item) {
		String elementId = item.getRawValues().get(FIELD_ELEMENT_ID);
		if (StringUtils.isEmpty(elementId)) {
			return null;
		}
		SnappiiButton control = SnappiiApplication.getConfig().getControlById(elementId);
		String result = null;
		if (control instanceof UniversalFormControl) {
			result = elementId;
		} else if (control instanceof AdvancedControl && ((AdvancedControl) control).getListDetail() != null) {
			result = ((AdvancedControl) control).getListDetail().getControlId();
		}
		return result;
	}

	/**
	 * A copy of the favorites row with each mapped field taken from the referenced item. The row
	 * itself when the referenced item is missing (null) or is the row.
	 */
	public static DatasourceItem getMappedItem(DatasourceItem favoritesItem, DatasourceItem referencedItem) {
		if (referencedItem == null || referencedItem == favoritesItem) {
			return favoritesItem;
		}
		DatasourceItem result = favoritesItem.copy();
		String mapping = favoritesItem.getRawValues().get(FIELD_MAPPING);
		if (StringUtils.isNotEmpty(mapping)) {
			for (Map.Entry<String, JsonElement> entry : new JsonParser().parse(mapping).getAsJsonObject().entrySet()) {
				String parentFieldId = entry.getValue().getAsString();
				SValue value = referencedItem.getValues().get(parentFieldId);
				if (value != null) {
					result.getValues().put(entry.getKey(), value);
				}
				String rawValue = referencedItem.getRawValues().get(parentFieldId);
				if (rawValue != null) {
					result.getRawValues().put(entry.getKey(), rawValue);
				}
			}
		}
		return result;
	}

	/**
	 * Selects the item each reference points at, one synchronous select per row, so it must run off
	 * the main thread. References whose item is gone are left out of the result.
	 */
	public static List<DatasourceItem> loadReferencedItems(List<DatasourceItem> favoritesItems) {
		List<DatasourceItem> result = new ArrayList<DatasourceItem>();
		for (DatasourceItem favoritesItem : favoritesItems) {
			SelectDataQuery query = new SelectDataQuery();
			query.setDataSourceId(getParentDataSourceId(favoritesItem));
			List<WhereItem> whereItems = new ArrayList<WhereItem>();
			whereItems.add(createEqualsItem(PRIMARY_KEY_FIELD_ID, getParentPk(favoritesItem)));
			query.setWhereItems(whereItems);
			try {
				DataSourceSelectResult selectResult = DataSourceManager.getInstance().selectSync(query);
				result.addAll(selectResult.getItems());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Looks for the favorites rows that reference the item.
	 */
	public static void requestFromFavorites(DatasourceItem item, int favoritesDataSourceId, AsyncHandler<DataSourceSelectResult> handler) {
		DataSourceManager.getInstance().select(createReferencesQuery(item, favoritesDataSourceId), handler);
	}

	/**
	 * Deletes every favorites row that references the item. True when all of them were deleted.
	 */
	public static boolean removeFromFavoritesByParent(DatasourceItem item, int favoritesDataSourceId) {
		boolean result = true;
		try {
			DataSourceSelectResult selectResult = DataSourceManager.getInstance().selectSync(createReferencesQuery(item, favoritesDataSourceId));
			for (DatasourceItem favoritesItem : selectResult.getItems()) {
				DataSourceRemoveResult removeResult = DataSourceManager.getInstance().remove(favoritesDataSourceId, favoritesItem.getPrimaryKey());
				result = result && removeResult.isSuccess();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			result = false;
		}
		return result;
	}

	private static SelectDataQuery createReferencesQuery(DatasourceItem item, int favoritesDataSourceId) {
		SelectDataQuery query = new SelectDataQuery();
		query.setDataSourceId(favoritesDataSourceId);
		query.setPageSize(Integer.MAX_VALUE);
		List<WhereItem> whereItems = new ArrayList<WhereItem>();
		whereItems.add(createEqualsItem(FIELD_PARENT_DATA_SOURCE_ID, String.valueOf(item.getDataSourceId())));
		whereItems.add(createEqualsItem(FIELD_PARENT_PK, item.getPrimaryKey()));
		query.setWhereItems(whereItems);
		return query;
	}

	private static WhereItem createEqualsItem(String fieldId, String value) {
		DataField field = new DataField();
		field.setId(fieldId);
		return new WhereItem(field, AdvancedSearchCondition.EQUALS, value, "AND");
	}
}
