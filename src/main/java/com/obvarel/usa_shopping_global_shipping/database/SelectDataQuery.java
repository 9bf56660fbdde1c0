/*
 * Describes a paged, sorted, optionally text-searched read of one data source, built on the WHERE
 * handling it inherits from DataQueryWithWhere. Callers set the page window, sort options, search
 * text with its fields and condition, and an aggregate function. formatWhereClauses then merges
 * the search clause and the inherited clauses into one JSON array. equals and hashCode compare
 * queries by the request they describe rather than by identity.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.utils.AggregateFunction;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectDataQuery extends DataQueryWithWhere implements Serializable {

    /**
     * Start position of the page, 0 unless set.
     */
    private int start;
    private int pageSize = 25;
    private List<SortOption> sortOptions;
    private String searchText;


    /**
     * These two are set only through the three-argument setSearchText, so the one-argument setter
     * leaves them unchanged.
     */
    private List<DataField> searchTextFields;
    private AdvancedSearchCondition searchTextCondition;

    /**
     * Starts as AggregateFunction.none() rather than null, but setAggregateFunction may still
     * store null, and equals and hashCode both allow for that.
     */
    private AggregateFunction aggregateFunction = AggregateFunction.none();

    /**
     * Defaults to true; this class only stores and copies it.
     */
    private boolean allowSelectFromCache = true;

    public SelectDataQuery(){
        super();
    }

    /**
     * Copies field by field, so sortOptions and searchTextFields become the same list objects as
     * in originalQuery, and changing a list's contents affects both queries.
     */
    public SelectDataQuery(SelectDataQuery originalQuery){
        super(originalQuery);
        this.start = originalQuery.start;
        this.pageSize = originalQuery.pageSize;
        this.sortOptions = originalQuery.sortOptions;
        this.searchText = originalQuery.searchText;

        this.searchTextFields = originalQuery.searchTextFields;
        this.searchTextCondition = originalQuery.searchTextCondition;

        this.aggregateFunction = originalQuery.aggregateFunction;
        this.pageSize = originalQuery.pageSize;
        this.allowSelectFromCache = originalQuery.allowSelectFromCache;

    }

    @Override
    public JSONArray formatWhereClauses() throws JSONException {
        // Search entries come first and the inherited WHERE clauses are appended after them, so
        // the array returned is the one from formatSearchClause, extended in place.
        JSONArray searchClause = DataQueryFormatter.formatSearchClause(this);
        JSONArray parentClauses = super.formatWhereClauses();
        for (int i = 0; i < parentClauses.length(); i++) {
            searchClause.put(parentClauses.get(i));
        }
        return searchClause;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Returns this so the call can be chained onto a new query.
     */
    public SelectDataQuery setSearchText(String searchText, List<DataField> searchFields, AdvancedSearchCondition searchCondition){
        this.searchText = searchText;
        this.searchTextFields = searchFields;
        this.searchTextCondition = searchCondition;
        return this;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }

    public boolean isAllowSelectFromCache() {
        return allowSelectFromCache;
    }

    public void setAllowSelectFromCache(boolean allowSelectFromCache) {
        this.allowSelectFromCache = allowSelectFromCache;
    }

    /**
     * Compares data source id, page size, start, aggregate function, parent item, where items,
     * search text and sort options, and stops at the first difference. searchTextFields,
     * searchTextCondition and allowSelectFromCache are not compared, so queries that differ only
     * in those count as equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean retVal = true;
        if (this == o) {
            retVal = true;
        } else if (!(o instanceof SelectDataQuery)) {
            retVal = false;
        } else {
            SelectDataQuery that = (SelectDataQuery) o;

            // Compared with != as a primitive int, the same value hashCode adds directly.
            if (getDataSourceId() != that.getDataSourceId()) {
                retVal = false;
            } else if (pageSize != that.pageSize) {
                retVal = false;
            } else if (start != that.start) {
                retVal = false;
            } else if (aggregateFunction != null ? !aggregateFunction.equals(that.aggregateFunction) : that.aggregateFunction != null) {
                retVal = false;
            } else if (getParentDataSourceItem() != null ? !getParentDataSourceItem().equals(that.getParentDataSourceItem()) : that.getParentDataSourceItem() != null) {
                retVal = false;
            } else if (getWhereItems() != null ? !getWhereItems().equals(that.getWhereItems()) : that.getWhereItems() != null) {
                retVal = false;
            } else if (searchText != null ? !searchText.equals(that.searchText) : that.searchText != null) {
                retVal = false;
            } else if (sortOptions != null ? !sortOptions.equals(that.sortOptions) : that.sortOptions != null) {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Mixes the same fields that equals compares, using multiplier 31. Where items and sort
     * options are folded element by element in list order, starting from 1, so lists with equal
     * elements in the same order give equal parts, and a null list adds 0.
     */
    @Override
    public int hashCode() {
        int result = 31 + getDataSourceId();
        result = 31 * result + (getParentDataSourceItem() != null ? getParentDataSourceItem().hashCode() : 0);
        result = 31 * result + start;
        result = 31 * result + pageSize;

        if (getWhereItems() != null) {
            int searchQueryItemHash = 1;
            for (WhereItem searchQueryItem : getWhereItems()) {
                searchQueryItemHash = 31 * searchQueryItemHash + searchQueryItem.hashCode();
            }
            result = 31 * result + searchQueryItemHash;
        } else {
            result = 31 * result + 0;
        }

        if (sortOptions != null) {
            int sortOptionsHashCode = 1;
            for (SortOption sortOption : sortOptions) {
                sortOptionsHashCode = 31 * sortOptionsHashCode + sortOption.hashCode();
            }
            result = 31 * result + sortOptionsHashCode;
        } else {
            result = 31 * result + 0;
        }

        result = 31 * result + (searchText != null ? searchText.hashCode() : 0);
        result = 31 * result + (aggregateFunction != null ? aggregateFunction.hashCode() : 0);
        return result;
    }

    /**
     * Выполняемая функция
     */
    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    /**
     * Both stay null until the three-argument setSearchText sets them.
     */
    public AdvancedSearchCondition getSearchTextCondition() {
        return searchTextCondition;
    }

    public List<DataField> getSearchTextFields() {
        return searchTextFields;
    }
}
