/*
 * Extends the operation result with one settable primary key, held as a string.
 */
package com.obvarel.usa_shopping_global_shipping.database;

public class DataSourceAddResult extends DataSourceOperationResult {
    private String snappiiPrimaryKey;

    public String getSnappiiPrimaryKey() {
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }
}
