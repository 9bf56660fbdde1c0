/*
 * Configures a list of saved reports for one form, on top of the advanced list control. Its search
 * always filters by the form id and appends the parent's search conditions only when where items
 * exist, and it runs in the local scope. When grouping by date is on, a newest-first date sort
 * goes ahead of the parent's sort options. Simple search covers the report name and content type
 * fields of the data source that init selects.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.ReportDataSourceStub;
import com.obvarel.usa_shopping_global_shipping.database.SortOption;

import java.util.ArrayList;
import java.util.List;

public class FormReportList extends AdvancedListControl {

    /**
     * Id of the form whose reports are listed; used to filter the reports.
     */
    private String formId = "";

    private boolean groupByDate = false;

    public FormReportList(SnappiiButton buttonCopy, JsonObject json, Config config) {
        super(buttonCopy, json, config);
        init(json);
    }

    /**
     * Sets the data source id to -1; formId and groupByDate must both be present in the JSON, and
     * groupByDate is true only for the string "1".
     */
    private void init(JsonObject json) {
        setDataSourceId(-1);

        this.formId = json.get("formId").getAsString();
        this.groupByDate = "1".equals(json.get("groupByDate").getAsString());
    }

    public String getFormId() {
        return formId;
    }

    @Override
    protected List<DataField> getSimpleSearchFields() {
        List<DataField> simpleSearchFields = new ArrayList<>();

        // Looks up the data source under the id that init set to -1; both search fields come from
        // that data source.
        DataSource reportsDataSource = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());

        simpleSearchFields.add(reportsDataSource.getFieldById(ReportDataSourceStub.REPORT_NAME_FIELD_ID));
        simpleSearchFields.add(reportsDataSource.getFieldById(ReportDataSourceStub.REPORT_CONTENT_TYPE_FIELD_ID));

        return simpleSearchFields;
    }

    /**
     * The form-id equality condition always comes first, so reports of other forms are excluded
     * even with no other search; parent conditions are added only when getWhereItems is not null.
     */
    @Override
    public List<WhereItem> getSearchOptions() {
        List<WhereItem> result = new ArrayList<>();
        DataField formIdField = new DataField();
        formIdField.setId(ReportDataSourceStub.FORM_ID_FIELD_ID);
        result.add(new WhereItem(formIdField, AdvancedSearchCondition.EQUALS, getFormId(), "AND"));
        if (getWhereItems() != null) {
            List<WhereItem> advancedSearch = super.getSearchOptions();
            result.addAll(advancedSearch);
        }
        return result;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        // Deleting is always allowed for report lists, whatever the parent would return.
        return true;
    }

    @Override
    public DataSource.Scope getSearchScope() {
        // Report searches always run against the LOCAL scope.
        return DataSource.Scope.LOCAL;
    }

    public boolean isGroupByDate() {
        return groupByDate;
    }

    /**
     * With groupByDate on, a checked descending sort on the report date goes first, so the date
     * order takes priority over any parent sort; for example, one parent option gives a list of
     * two with the date sort at index 0. A null parent list adds nothing.
     */
    @Override
    public List<SortOption> getSortOptions() {
        List<SortOption> result = new ArrayList<>();

        if (isGroupByDate()) {
            SortOption dateSort = new SortOption();
            dateSort.setChecked(true);
            dateSort.setFieldId(ReportDataSourceStub.REPORT_DATE_FIELD_ID);
            dateSort.setSortType(SortOption.DESC_SORT_TYPE);
            result.add(dateSort);
        }

        List<SortOption> parentSortOptions = super.getSortOptions();
        if (parentSortOptions != null) {
            result.addAll(parentSortOptions);
        }

        return result;
    }

    /**
     * Indicates that this list always shows the advanced search button.
     */
    @Override
    public boolean isShowAdvancedSearchButton() {
        return true;
    }

    /**
     * Indicates that this list always shows the simple search field.
     */
    @Override
    public boolean isShowSimpleSearch() {
        return true;
    }
}
