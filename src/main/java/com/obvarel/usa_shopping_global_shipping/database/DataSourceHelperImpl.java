/*
 * Interface for a local store of records of type T, exposing its ORMLite connection source plus
 * select, add, update and remove operations keyed by data source id, each able to fail with
 * SQLException.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DataSourceHelperImpl<T> {

    ConnectionSource getLocalConnectionSource();
    void clearAll() throws SQLException;
    List<T> select(int dataSourceId) throws SQLException;
    Integer add(int dataSourceId, int snappiiUserId, Map<String, String> dataItemValues) throws SQLException;
    void updateOrCreate(int dataSourceId, int snappiiUserId, int snappiiPrimaryKey, Map<String, String> data)throws SQLException;
    T update(int dataSourceId, int snappiiUserId, int snappiiPrimaryKey, Map<String, String> data) throws SQLException;
    /**
     * One overload takes a single key, the other a list of keys.
     */
    void remove(int dataSourceId, Integer snappiiPrimaryKey) throws SQLException;
    void remove(int dataSourceId, List<Integer> snappiiIds) throws SQLException;
}
