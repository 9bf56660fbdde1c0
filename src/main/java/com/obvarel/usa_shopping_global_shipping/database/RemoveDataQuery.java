/*
 * Builds delete queries for one data source, each with a single EQUALS condition on a field looked
 * up in the application config. create matches a record by its primary key value.
 * createForChildren matches every record whose given field equals a value, such as rows pointing
 * at a parent.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;

import java.io.Serializable;
import java.util.Arrays;

public class RemoveDataQuery extends DataQueryWithWhere implements Serializable {

    public RemoveDataQuery(DataQueryWithWhere query) {
        super(query);
    }

    public RemoveDataQuery() {
    }

    public static RemoveDataQuery createForChildren(int dsId, String idFieldId, String idFieldValue) {
        RemoveDataQuery result = new RemoveDataQuery();
        result.setDataSourceId(dsId);
        // Field lookup goes through the configured data source, so dsId must be known to the app
        // config.
        DataSource ds = SnappiiApplication.getConfig().getDataSourceById(dsId);
        WhereItem foreignKeyItem = new WhereItem(ds.getFieldById(idFieldId));
        foreignKeyItem.setQueryVarValue("single", idFieldValue);
        foreignKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
        result.setWhereItems(Arrays.asList(foreignKeyItem));
        return result;
    }

    public static RemoveDataQuery create(int dsId, String primaryKeyValue) {
        RemoveDataQuery result = new RemoveDataQuery();
        result.setDataSourceId(dsId);
        DataSource ds = SnappiiApplication.getConfig().getDataSourceById(dsId);
        // Same shape as createForChildren, but the condition targets the data source's primary key
        // field.
        WhereItem primaryKeyItem = new WhereItem(ds.getPrimaryKeyField());
        primaryKeyItem.setQueryVarValue("single", primaryKeyValue);
        primaryKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
        result.setWhereItems(Arrays.asList(primaryKeyItem));
        return result;
    }
}
