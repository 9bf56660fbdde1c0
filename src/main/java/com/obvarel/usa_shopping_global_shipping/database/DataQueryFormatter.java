/*
 * Turns query objects into JSON arrays of where conditions, each with fieldId, operator, value and
 * comparator. formatWhereClauses first ties the query to its parent row through the relationship
 * between the two data sources, then wraps the query's where items in a nested "brackets" group.
 * formatSearchClause builds a separate brackets group that matches free text against chosen fields
 * joined by OR. Both look up data-source definitions in the application-wide config.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.database.relationship.Relationship;
import com.obvarel.usa_shopping_global_shipping.database.relationship.RelationshipUtils;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataQueryFormatter {

    private static final String TAG = DataQueryFormatter.class.getSimpleName();

    private DataQueryFormatter() {
    }

    /**
     * Walks the items in order. A plain item adds its own where-clause entries, flattened. A
     * LEFT_BRACKET collects the items up to the next RIGHT_BRACKET and recurses, using the left
     * bracket's comparator for that group. Stray RIGHT_BRACKET items are skipped.
     */
    private static JSONObject makeBracketsOperator(List<WhereItem> whereItems, String external_comparator) throws JSONException {

        JSONObject object = new JSONObject();
        object.put("fieldId", "");
        object.put("operator", "brackets");
        object.put("comparator", external_comparator);

        JSONArray array = new JSONArray();
        Iterator<WhereItem> searchItemsIterator = whereItems.iterator();
        while (searchItemsIterator.hasNext()) {
            WhereItem item = searchItemsIterator.next();
            if (item.getCondition() != AdvancedSearchCondition.RIGHT_BRACKET) {
                if (item.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
                    WhereItem bracketComparator = item;
                    // A LEFT_BRACKET must be followed by at least one item, since next is called
                    // without checking hasNext.
                    item = searchItemsIterator.next();
                    List<WhereItem> items = new ArrayList<WhereItem>();
                    while(item.getCondition() != AdvancedSearchCondition.RIGHT_BRACKET) {
                        items.add(item);
                        // If no RIGHT_BRACKET follows, the group simply runs to the end of the
                        // list.
                        if (!searchItemsIterator.hasNext()) {
                            break;
                        }
                        item = searchItemsIterator.next();
                    }
                    // This rebuilds nesting. For [L1, L2, a, R, R], the outer pass collects [L2,
                    // a] and stops at the first R, then adds that R back so the recursion sees the
                    // balanced [L2, a, R]. The second R is then skipped, giving group(L1) around
                    // group(L2) around a.
                    if (!items.isEmpty() && items.get(0).getCondition() == AdvancedSearchCondition.LEFT_BRACKET &&
                            item.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                        items.add(item);
                    }
                    array.put(makeBracketsOperator(items, bracketComparator.getComparator()));
                } else {
                    JSONArray searchArray = item.getWhereClauseItem();
                    for (int i = 0; i < searchArray.length(); i++) {
                        array.put(searchArray.get(i));
                    }
                }
            }
        }
        JSONObject advance = new JSONObject();
        // Nested conditions sit under value.where, mirroring the top-level array layout.
        advance.put("where", array);

        object.put("value", advance);
        return object;
    }


    /**
     * Only text, address and numeric fields take part, each joined with OR. Numeric fields always
     * use "=" whatever the condition. For "5" with fields name (text) and price (numeric), name
     * gets the server operator for the condition and price gets "=" 5. If no field qualifies,
     * where is an empty array.
     */
    private static JSONObject getSearchJSONValue(List<DataField> fields, String searchText,
            AdvancedSearchCondition condition) throws JSONException {
        JSONObject result = new JSONObject();

        JSONArray fieldsValue = new JSONArray();

        for (DataField df : fields) {
            if (df.getFieldType().equals("text") || df.getFieldType().equals("address") ||
                    df.getFieldType().equals("numeric")) {
                JSONObject fieldValue = new JSONObject();
                fieldValue.put("fieldId", df.getId());
                String operator = AdvancedSearchCondition.getServerOperator(condition);
                if ("numeric".equals(df.getFieldType())) {
                    operator = "=";
                }
                fieldValue.put("operator", operator);
                fieldValue.put("value", searchText);
                fieldValue.put("comparator", "OR");
                fieldsValue.put(fieldValue);
            }
        }
        result.put("where", fieldsValue);
        return result;
    }

    public static JSONArray formatWhereClauses(DataQueryWithWhere query) throws JSONException {
        Config config = SnappiiApplication.getConfig();
        JSONArray array = new JSONArray();

        // The parent row is set only when this query lists children of a selected row; without it
        // only the where items are added.
        DatasourceItem masterItem = query.getParentDataSourceItem();
        DataSource datasource = config.getDataSourceById(query.getDataSourceId());

        if (masterItem != null) {
            DataSource parentDatasource = config.getDataSourceById(masterItem.getDataSourceId());

            // The child data source is passed first and the parent second; with no relationship
            // between them, no parent condition is added.
            Relationship masterRelationFields = RelationshipUtils.getRelationshipForDataSources(datasource.getId(), parentDatasource.getId());

            if (masterRelationFields != null) {
                Relationship.Type type = masterRelationFields.getType();

                Log.d(TAG, parentDatasource.getName() + " - " + type + " - " + datasource.getName());
                String childIdField = masterRelationFields.getChildIdField();
                String parentIdField = masterRelationFields.getParentIdField();

                // The parent row's own key value is what the child's id field must match.
                SValue value = (SValue) masterItem.getValues().get(parentIdField);


                switch (type) {
                    case ONE_TO_MANY:
                    case ONE_TO_ONE: {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("fieldId", childIdField);
                            object.put("operator", "=");
                            object.put("value", value);
                            object.put("comparator", "AND");
                            array.put(object);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        break;
                    }

                    case MANY_TO_MANY: {
                        // child id must be among the related ids of the junction table rows for this parent
                        try {
                            JSONObject object = new JSONObject();
                            object.put("fieldId", childIdField);
                            object.put("operator", "in");

                            JSONObject subquery = new JSONObject();
                            // The subquery picks relatedId from the junction rows whose currentId
                            // equals the parent key.
                            subquery.put("dataSourceId", masterRelationFields.getJunctionTableId());
                            subquery.put("fieldId", "relatedId");

                            JSONArray subqueryWhere = new JSONArray();
                            JSONObject subqueryObject = new JSONObject();
                            subqueryObject.put("fieldId", "currentId");
                            subqueryObject.put("operator", "=");
                            subqueryObject.put("value", value);
                            subqueryObject.put("comparator", "AND");
                            subqueryWhere.put(subqueryObject);

                            JSONObject subqueryObject2 = new JSONObject();
                            subqueryObject2.put("fieldId", "snappii_is_deleted");
                            subqueryObject2.put("operator", "=");
                            // Junction rows flagged as deleted are left out, so removed links no
                            // longer select children.
                            subqueryObject2.put("value", "False");
                            subqueryObject2.put("comparator", "AND");
                            subqueryWhere.put(subqueryObject2);

                            subquery.put("where", subqueryWhere);
                            object.put("value", subquery);

                            object.put("comparator", "AND");
                            array.put(object);


                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        break;
                    }
                }

            }


        }

        //additional where
        List<WhereItem> whereItems = query.getWhereItems();
        if (whereItems != null && !whereItems.isEmpty()) {
            // All the query's where items become one top-level brackets group, AND'ed with the
            // parent condition.
            JSONObject queryObject = makeBracketsOperator(whereItems, "AND");
            array.put(queryObject);
        }

        return array;
    }



    /**
     * Returns an empty array when the search text is null, empty or whitespace, or when there are
     * no fields to search. Fields chosen on the query override the data source's searchable
     * fields.
     */
    public static JSONArray formatSearchClause(SelectDataQuery query) {
        JSONArray searchArray = new JSONArray();

        Config config = SnappiiApplication.getConfig();
        DataSource ds = config.getDataSourceById(query.getDataSourceId());
        //additional search
        String searchText = query.getSearchText();
        if (StringUtils.isNotBlank(searchText)) {
            if (!ds.getSearchableFields().isEmpty() || !query.getSearchTextFields().isEmpty()) {
                try {
                    JSONObject queryObject = new JSONObject();
                    queryObject.put("fieldId", "");
                    queryObject.put("operator", "brackets");

                    List<DataField> fields = ds.getSearchableFields();
                    if (!query.getSearchTextFields().isEmpty()) {
                        fields = query.getSearchTextFields();
                    }

                    JSONObject bracketsValue = getSearchJSONValue(fields, searchText, query.getSearchTextCondition());
                    queryObject.put("value", bracketsValue);
                    // The whole search group is AND'ed with the other clauses, while its fields
                    // are OR'ed with each other inside it.
                    queryObject.put("comparator", "AND");
                    searchArray.put(queryObject);
                } catch (JSONException e) {
                    // On a JSON error the message is logged and the empty array is returned.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        return searchArray;
    }


}
