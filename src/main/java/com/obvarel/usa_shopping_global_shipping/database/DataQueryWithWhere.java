/*
 * Adds a list of where items and a parent data source item to the base query, with a copy
 * constructor and a method that passes this query to DataQueryFormatter.formatWhereClauses and
 * returns the JSONArray it builds.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.obvarel.usa_shopping_global_shipping.config.WhereItem;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DataQueryWithWhere extends DataQueryBase implements Serializable{
    private static final String TAG = DataQueryWithWhere.class.getSimpleName();

    private List<WhereItem> whereItems;

    private DatasourceItem parentDataSourceItem;

    public JSONArray formatWhereClauses() throws JSONException{
        return DataQueryFormatter.formatWhereClauses(this);
    }

    /**
     * The copy holds the same whereItems list and parent item references as base, so a change made
     * to that list shows through both queries.
     */
    public DataQueryWithWhere(DataQueryWithWhere base){
        super(base);
        this.whereItems = base.whereItems;
        this.parentDataSourceItem = base.parentDataSourceItem;
    }

    public DataQueryWithWhere() {

    }

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        this.whereItems = whereItems;
    }


    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }
}
