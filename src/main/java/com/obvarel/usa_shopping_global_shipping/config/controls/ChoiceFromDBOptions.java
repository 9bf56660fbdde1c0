/*
 * Holds the settings for a choice control whose options come from a data source: the data source
 * id, a field id, an optional parent multiple-input id, and server-side sort and search
 * conditions. The sort and search lists live inside two holder objects created with each instance.
 * The list getters and setters read and write those holders' lists rather than keeping lists of
 * their own.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.database.SortOption;
import com.obvarel.usa_shopping_global_shipping.utils.ParsingUtils;

import java.util.List;

public class ChoiceFromDBOptions {
    private int dataSourceId;
    private String fieldId;
    private String parentMultipleInputId;
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    private ParsingUtils.ServerSearchConditions serverSearchConditions = new ParsingUtils.ServerSearchConditions();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getParentMultipleInputId() {
        return parentMultipleInputId;
    }

    public void setParentMultipleInputId(String parentMultipleInputId) {
        this.parentMultipleInputId = parentMultipleInputId;
    }

    /**
     * Calls replaceVariables on the search holder and returns the list of the object it gives
     * back, so callers see conditions after variable replacement; getServerSearchConditions
     * returns the holder without that step.
     */
    public List<WhereItem> getSearchConditionList() {
        return serverSearchConditions.replaceVariables().serverSearchConditionList;
    }

    /**
     * Swaps in the new list inside the existing holder; the holder itself is never replaced.
     */
    public void setSearchConditionList(List<WhereItem> searchConditionList) {
        serverSearchConditions.serverSearchConditionList = searchConditionList;
    }

    public List<SortOption> getSortOptions() {
        return serverSortOptions.serverSortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        serverSortOptions.serverSortOptions = sortOptions;
    }

    public ParsingUtils.ServerSearchConditions getServerSearchConditions() {
        return serverSearchConditions;
    }
}
