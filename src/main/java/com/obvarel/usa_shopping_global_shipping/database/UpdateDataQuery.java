/*
 * Carries an update to one record: the inherited WHERE part selects the row and newValues holds
 * the fields to write.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

public class UpdateDataQuery extends DataQueryWithWhere implements Serializable{

    /**
     * Serialized with the query, so a query queued offline is replayed with its new values.
     */
    private Map<String, String> newValues;

    /**
     * Looks up the source's primary key field in the app config and builds a single EQUALS
     * condition on it, storing the key under the query variable "single". The data source id must
     * be known to the config.
     */
    public static UpdateDataQuery create(int dataSourceId, String primaryKey, Map<String, String> newValues) {

        UpdateDataQuery result = new UpdateDataQuery();
        result.setDataSourceId(dataSourceId);

        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        WhereItem primaryKeyItem = new WhereItem(dataSource.getPrimaryKeyField());
        primaryKeyItem.setQueryVarValue("single", primaryKey);
        primaryKeyItem.setCondition(AdvancedSearchCondition.EQUALS);

        result.setWhereItems(Arrays.asList(primaryKeyItem));
        result.setNewValues(newValues);

        return result;
    }

    public Map<String, String> getNewValues() {
        return newValues;
    }

    public void setNewValues(Map<String, String> newValues) {
        this.newValues = newValues;
    }
}
