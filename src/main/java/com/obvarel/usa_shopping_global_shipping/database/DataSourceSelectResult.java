package com.obvarel.usa_shopping_global_shipping.database;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of rows plus the total number of matching rows. items starts as an empty list, so
 * rows can be added to it directly.
 */
public class DataSourceSelectResult extends DataSourceOperationResult {
    private List<DatasourceItem> items = new ArrayList<>();
    private int total;

    public List<DatasourceItem> getItems() {
        return items;
    }

    public void setItems(List<DatasourceItem> items) {
        this.items = items;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
