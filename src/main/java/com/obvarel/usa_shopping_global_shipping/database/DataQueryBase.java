/*
 * An abstract serializable base for data queries that holds only the numeric id of the queried
 * data source; the copy constructor carries that id over.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import java.io.Serializable;

public abstract class DataQueryBase implements Serializable {

    private int dataSourceId;

    public DataQueryBase(DataQueryBase copy) {
        this.dataSourceId = copy.dataSourceId;
    }

    public DataQueryBase() {
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }
}
