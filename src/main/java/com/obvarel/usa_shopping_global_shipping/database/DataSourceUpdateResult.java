/*
 * Add result extended with a settable list of affected primary keys, kept as strings.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import java.util.List;

public class DataSourceUpdateResult extends DataSourceAddResult {
    private List<String> affectedPrimaryKeys;

    public void setAffectedPrimaryKeys(List<String> affectedPrimaryKeys) {
        this.affectedPrimaryKeys = affectedPrimaryKeys;
    }
}
