package com.obvarel.usa_shopping_global_shipping.database;

import java.io.Serializable;

/**
 * Outcome of one data source operation. success stays false until it is set. onCachedData marks a
 * result that was served from the offline shadow copy.
 */
public class DataSourceOperationResult implements Serializable {
    private boolean success;
    private boolean onCachedData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setOnCachedData(boolean onCachedData) {
        this.onCachedData = onCachedData;
    }
}
