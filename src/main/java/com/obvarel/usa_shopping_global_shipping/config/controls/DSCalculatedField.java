/*
 * Builds a calculated field whose value comes from querying a data source, reading its aggregate
 * formula, data source id, sort options, optional search conditions and field id from the
 * control's JSON. The constructor parses these in a fixed order and then records the variable
 * names that search condition values refer to as dependencies. getSelectQuery packs the aggregate,
 * data source id, sort options and variable-replaced search conditions into a new SelectDataQuery.
 * The reported field type follows the type of the data source field that the aggregate affects, or
 * is numeric when the aggregate names no field.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.interfaces.ServerFilteredControl;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.utils.AggregateFunction;
import com.obvarel.usa_shopping_global_shipping.utils.ParsingUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedField extends CalculatedField implements ServerFilteredControl {
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    private ParsingUtils.ServerSearchConditions serverSearchConditions = new ParsingUtils.ServerSearchConditions();
    /**
     * Keys are variable names found in search condition values; the values are put as null here
     * and nothing in this class fills them.
     */
    private HashMap<String, SValue> dependencies = new HashMap<>();
    private AggregateFunction aggregateFunction;
    private int dataSourceId;

    public DSCalculatedField(SnappiiButton buttonCopy, JsonObject jsonObject, Config config) {
        super(buttonCopy, jsonObject, config);

        // A missing formula key falls back to AggregateFunction.none() instead of parsing a
        // string.
        if (jsonObject.get("formula") != null) {
            this.aggregateFunction = AggregateFunction.fromString(jsonObject.get("formula").getAsString());
        } else {
            this.aggregateFunction = AggregateFunction.none();
        }

        // Without this key dataSourceId keeps its default of 0.
        if (jsonObject.get("dataSourceId") != null) {
            this.dataSourceId = jsonObject.get("dataSourceId").getAsInt();
        }


        // Marks the field as data-source backed.
        setTypeCalculatedField(DataType.DATASOURCE);

        JsonElement listSortOptions = jsonObject.get("listSortOptions");
        ParsingUtils.ServerSortConditions serverSortConditions = ParsingUtils.parseServerSortConditions(listSortOptions);
        this.serverSortOptions = serverSortConditions;


        // Search options are parsed only after dataSourceId is set, because parseSearchOptions
        // looks up the data source by that id.
        JsonElement listSearchOptions = jsonObject.get("listSearchOptions");
        if(listSearchOptions != null){
            parseSearchOptions(listSearchOptions, config);
        }

        if (jsonObject.get("fieldId") != null) {
            setFiedlId(jsonObject.get("fieldId").getAsString());
        }

        // Runs last, after the search conditions are parsed, since it scans them for variable
        // references; moved earlier it would find only the empty initial list.
        makeDependenciesMap();
    }

    /**
     * The conditions are replaced only when the options object has isEnabled true; when it is
     * false or absent, the empty conditions created with the field stay in place.
     */
    private void parseSearchOptions(JsonElement listSearchOptions, Config config) {
        JsonObject json = listSearchOptions.getAsJsonObject();
        if(json.get("isEnabled") != null){
            if(json.get("isEnabled").getAsBoolean()){
                DataSource dataSource = config.getDataSourceById(getDataSourceId());
                ParsingUtils.ServerSearchConditions conditions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
                this.serverSearchConditions = conditions;
            }
        }
    }

    /**
     * Walks the stored search conditions and, for each one whose single query value has the form
     * <name>, adds name to dependencies; the same name found twice ends up as one key.
     */
    private void makeDependenciesMap() {
        ParsingUtils.ServerSearchConditions newConditions = new ParsingUtils.ServerSearchConditions();
        newConditions.serverSearchConditionList.addAll(serverSearchConditions.serverSearchConditionList);
        newConditions.replaceVariables();

        Iterator<WhereItem> itQueryItem = serverSearchConditions.serverSearchConditionList.iterator();

        while (itQueryItem.hasNext()) {
            WhereItem curItem = itQueryItem.next();

            // location conditions are skipped; other values of the form <name> register a dependency
            if (!curItem.getField().getFieldType().equals("location")) {

                String val = curItem.getQueryVarValue("single");

                if (val != null) {
                    String varName = parseFilter(val);
                    // A blank name, as from "< >", is not registered.
                    if (StringUtils.isNotBlank(varName)) {
                        dependencies.put(varName, null);
                    }
                }
            }
        }
    }

    /**
     * Returns the text between the angle brackets when the value starts with < and ends with > and
     * has at least one character inside, otherwise null; "<city>" gives "city", while "<>" (length
     * 2) and "city" give null.
     */
    private String parseFilter(String val) {
        String varName = null;

        if (val.startsWith("<") && val.endsWith(">") && val.length() > 2) {
            varName = val.substring(1, val.length() - 1);
        }

        return varName;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Runs replaceVariables on each call and returns the resulting list, so every caller gets
     * conditions with replacement applied at that moment.
     */
    public List<WhereItem> getServerSearchConditionList() {
        ParsingUtils.ServerSearchConditions newConditions = this.serverSearchConditions.replaceVariables();
        return newConditions.serverSearchConditionList;
    }

    /**
     * A new query is built on each call; its where items come from getServerSearchConditionList,
     * so they carry replaced variables.
     */
    public SelectDataQuery getSelectQuery() {
        SelectDataQuery query = new SelectDataQuery();
        query.setAggregateFunction(getAggregateFunction());
        query.setDataSourceId(getDataSourceId());
        query.setSortOptions(this.serverSortOptions.serverSortOptions);
        query.setWhereItems(getServerSearchConditionList());
        return query;
    }

    /**
     * When the aggregate names no affected field (null or empty) the result is "numeric";
     * otherwise it is that field's type in the configured data source, or an empty string when the
     * data source has no field with that id.
     */
    public String getDsFieldType() {
        String s;
        String fieldName = aggregateFunction.getAffectedField();
        if (StringUtils.isEmpty(fieldName)) {
            s = "numeric";
        } else {
            DataSource ds = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
            DataField df = ds.getFieldById(fieldName);
            s = df != null ? df.getFieldType() : "";
        }
        
        return s;
    }

    /**
     * Maps the type text to a DataType: "datetime", "date", "time", "numeric" and "boolean" have
     * their own values, and anything else, including the empty string for an unknown field,
     * becomes TEXT.
     */
    @Override
    public DataType getFieldType() {
        String typeText = getDsFieldType();
        return typeText.equals("datetime")? DataType.DATETIME
                : typeText.equals("date")? DataType.DATE
                : typeText.equals("time")? DataType.TIME
                : typeText.equals("numeric")? DataType.NUMBER
                : typeText.equals("boolean")? DataType.BOOLEAN
                : DataType.TEXT;

    }

    /**
     * Returns the stored conditions as they are, without the replaceVariables step that
     * getServerSearchConditionList applies.
     */
    @Override
    public ParsingUtils.ServerSearchConditions getServerSearchConditions() {
        return this.serverSearchConditions;
    }
}
