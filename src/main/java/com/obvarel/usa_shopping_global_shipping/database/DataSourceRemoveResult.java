/*
 * Operation result extended with the primary keys a removal affected, kept as strings and exposed
 * through a getter and setter.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import java.util.List;

public class DataSourceRemoveResult extends DataSourceOperationResult{
    private List<String> affectedPrimaryKeys;

    public List<String> getAffectedPrimaryKeys() {
        return affectedPrimaryKeys;
    }

    public void setAffectedPrimaryKeys(List<String> affectedPrimaryKeys) {
        this.affectedPrimaryKeys = affectedPrimaryKeys;
    }
}
