/*
 * Callback receiving a changed data source id, the reason for the change and the affected primary
 * keys.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import java.util.List;

public interface DataSourceInvalidateListener {
    enum Reason{
        UNKNOWN,
        RECORD_ADDED,
        RECORD_UPDATED,
        RECORD_DELETED
    }

    void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedPrimaryKeys);
}
