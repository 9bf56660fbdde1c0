/*
 * Reports that both the add and update commands are available, with no conditions checked.
 */
package com.obvarel.usa_shopping_global_shipping.database;

public class SimpleDataSourceActionsProvider implements DataSourceActionsProvider {

    @Override
    public boolean isHasAddCommand() {
        return true;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return true;
    }

}
