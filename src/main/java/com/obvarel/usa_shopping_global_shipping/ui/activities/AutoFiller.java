package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.utils.DataSourceEnums;

import java.util.Arrays;
import java.util.Map;

/**
 * Finds the data source item whose fields pre-fill a form's inputs. That is the form value's own
 * item ("Current item"), unless the form's data source action fills from a search: then it is the
 * first row found with the form's server filter and sort. Advanced-list custom forms always use
 * their own item. Items are read again from their data source, so a later call sees the record's
 * current values and last update time. Reads run synchronously on the calling thread.
 */
public class AutoFiller {
	private static final String TAG = AutoFiller.class.getSimpleName();

	/**
	 * May be null for forms whose type was never set; they count as DEFAULT.
	 */
	private final FormView.Type type;

	public AutoFiller(FormView.Type type) {
		this.type = type;
	}

	/**
	 * Returns null when there is no item. For an "Update" data source action the found search row
	 * also becomes the form value's item, so the submission updates that record.
	 */
	public DatasourceItem getAutoFillItem(SnappiiButton control, SFormValue formValue) {
		if (type != FormView.Type.ADVANCED_LIST_CUSTOM_FORM && control instanceof UniversalFormControl) {
			UniversalFormControl formControl = (UniversalFormControl) control;
			FormAction dsAction = formControl.getDataSourceAction();
			if (dsAction != null && dsAction.getFillFormFrom() == DataSourceEnums.FillFormFrom.SEARCH) {
				SelectDataQuery query = new SelectDataQuery();
				query.setDataSourceId(dsAction.getDataSourceId());
				query.setWhereItems(formControl.getServerSearchConditionList());
				query.setSortOptions(formControl.getServerSortOptions());
				query.setAggregateFunction(dsAction.getAggregateFunction());
				DatasourceItem found = selectFirst(query);
				if (found != null && dsAction.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE) {
					formValue.setDatasourceItem(found);
				}
				return found;
			}
		}
		return reload(formValue.getDatasourceItem());
	}

	/**
	 * Reads the record with the item's primary key again. An empty item, a failed read or a record
	 * no longer found gives the item as it is. The parent link is kept, and so are the related
	 * records' fields the list merged in before opening the details (keys "12.name" and the like).
	 */
	private DatasourceItem reload(DatasourceItem item) {
		if (item == null || item.isEmpty()) {
			return item;
		}
		try {
			DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(item.getDataSourceId());
			WhereItem primaryKeyItem = new WhereItem(dataSource.getPrimaryKeyField());
			primaryKeyItem.setQueryVarValue("single", item.getPrimaryKey());
			primaryKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
			SelectDataQuery query = new SelectDataQuery();
			query.setDataSourceId(dataSource.getId());
			query.setWhereItems(Arrays.asList(primaryKeyItem));
			DatasourceItem fresh = selectFirst(query);
			if (fresh != null) {
				fresh.setParentItem(item.getParentItem());
				for (Map.Entry<String, SValue> value : item.getValues().entrySet()) {
					if (value.getKey().contains(".")) {
						fresh.getValues().put(value.getKey(), value.getValue());
					}
				}
				return fresh;
			}
		} catch (Exception e) {
			Log.e(TAG, "on reload of the auto-fill item", e);
		}
		return item;
	}

	private DatasourceItem selectFirst(SelectDataQuery query) {
		try {
			DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
			if (!result.getItems().isEmpty()) {
				return result.getItems().get(0);
			}
		} catch (Exception e) {
			Log.e(TAG, "on auto-fill select", e);
		}
		return null;
	}
}
