/*
 * Holds how a value is auto-filled from a data source: the source id, server sort and filter
 * conditions, an optional field mapping and an aggregate function. The constructor creates empty
 * sort, filter and mapping containers, and the aggregate defaults to AggregateFunction.none(). So
 * getters return non-null objects unless a setter replaces one with null.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.utils.AggregateFunction;
import com.obvarel.usa_shopping_global_shipping.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoFillSettings {

    /**
     * Stays 0 until setDataSourceId is called.
     */
    private int dataSourceId;
    private ParsingUtils.ServerSortConditions sortOptions;
    private ParsingUtils.ServerSearchConditions filterOptions;
    /**
     * Has no setter, so it can change only through the list returned by getFieldsMapping.
     */
    private List<DataMapping> fieldsMapping;
    /**
     * Starts false no matter how many entries fieldsMapping holds; only setUseFieldsMapping
     * changes it.
     */
    private boolean useFieldsMapping = false;
    private AggregateFunction aggregateFunction = AggregateFunction.none();

    public AutoFillSettings() {
        sortOptions = new ParsingUtils.ServerSortConditions();
        filterOptions = new ParsingUtils.ServerSearchConditions();
        fieldsMapping = new ArrayList<>();
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public boolean isUseFieldsMapping() {
        return useFieldsMapping;
    }

    public void setUseFieldsMapping(boolean useFieldsMapping) {
        this.useFieldsMapping = useFieldsMapping;
    }

    public List<DataMapping> getFieldsMapping() {
        return fieldsMapping;
    }

    public ParsingUtils.ServerSortConditions getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(ParsingUtils.ServerSortConditions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public ParsingUtils.ServerSearchConditions getFilterOptions() {
        return filterOptions;
    }

    public void setFilterOptions(ParsingUtils.ServerSearchConditions filterOptions) {
        this.filterOptions = filterOptions;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }
}
