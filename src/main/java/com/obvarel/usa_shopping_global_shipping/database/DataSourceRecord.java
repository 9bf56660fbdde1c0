/*
 * One stored record: a replaceable string field map plus data source id, primary key, user id and
 * update time.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import java.util.Date;
import java.util.Map;

public interface DataSourceRecord {
    Map<String, String> getDataMap();
    Integer getDataSourceId();
    Integer getSnappiiPrimaryKey();
    Integer getSnappiiUserId();
    Date getSnappiiLastUpdate();
    void setDataMap(Map<String, String> data);
}
