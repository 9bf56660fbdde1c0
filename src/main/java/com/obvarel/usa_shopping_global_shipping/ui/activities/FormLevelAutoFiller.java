package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.config.controls.AutoFillSettings;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataMapping;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUtils;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form-level auto-fill ("autoFillOptions"): the first row selected from the auto-fill data source
 * with its filter, sort and aggregate function fills the mapped inputs. Runs synchronously on the
 * calling thread.
 */
public class FormLevelAutoFiller {
	private static final String TAG = FormLevelAutoFiller.class.getSimpleName();

	/**
	 * Returns one value per mapped input, keyed by the input's control id. The list is empty, never
	 * null, for controls without field mapping, when nothing is found or when the select fails. A
	 * mapped field the row lacks fills nothing; for a single-value aggregate the aggregate result
	 * stands in for every mapped field.
	 */
	public List<SValue> getAutoFillValues(SnappiiButton control) {
		List<SValue> result = new ArrayList<SValue>();
		if (control instanceof UniversalFormControl) {
			UniversalFormControl formControl = (UniversalFormControl) control;
			AutoFillSettings settings = formControl.getAutoFillSettings();
			if (settings != null && settings.isUseFieldsMapping()) {
				SelectDataQuery query = new SelectDataQuery();
				query.setDataSourceId(settings.getDataSourceId());
				query.setWhereItems(formControl.getAutoFillServerSearchFilter().replaceVariables().serverSearchConditionList);
				query.setSortOptions(settings.getSortOptions().serverSortOptions);
				query.setAggregateFunction(settings.getAggregateFunction());
				try {
					DataSourceSelectResult selectResult = DataSourceManager.getInstance().selectSync(query);
					if (!selectResult.getItems().isEmpty()) {
						DatasourceItem item = selectResult.getItems().get(0);
						Map<String, SValue> values = new HashMap<String, SValue>(item.getValues());
						SValue aggregateValue = values.get(DataSourceUtils.AGGREGATE_RESULT_FIELD_ID);
						List<DataMapping> mappings = new ArrayList<DataMapping>();
						for (DataMapping mapping : settings.getFieldsMapping()) {
							if (!values.containsKey(mapping.getFieldId()) && aggregateValue != null) {
								values.put(mapping.getFieldId(), aggregateValue);
							}
							if (values.containsKey(mapping.getFieldId())) {
								mappings.add(mapping);
							}
						}
						result.addAll(DataSourceUtils.getSValues(settings.getDataSourceId(), mappings, values));
					}
				} catch (Exception e) {
					Log.e(TAG, "on form-level auto-fill", e);
				}
			}
		}
		return result;
	}
}
