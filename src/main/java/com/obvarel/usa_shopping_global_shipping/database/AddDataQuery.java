package com.obvarel.usa_shopping_global_shipping.database;

import java.io.Serializable;
import java.util.Map;

/**
 * Adds one record. The values are serialized with the query, so a query queued offline is
 * replayed with them.
 */
public class AddDataQuery extends DataQueryBase implements Serializable {

    private Map<String, String> values;

    public static AddDataQuery create(int dataSourceId, Map<String, String> values) {
        AddDataQuery result = new AddDataQuery();
        result.setDataSourceId(dataSourceId);
        result.values = values;
        return result;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
