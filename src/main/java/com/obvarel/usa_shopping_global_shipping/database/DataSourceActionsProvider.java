/*
 * Answers whether a source offers add and update commands.
 */
package com.obvarel.usa_shopping_global_shipping.database;

public interface DataSourceActionsProvider {
    public boolean isHasAddCommand();
    public boolean isHasUpdateCommand();
}
