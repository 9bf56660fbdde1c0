/*
 * Describes one filter condition of an advanced search on a single data field, with its input
 * values kept by name in queryVars. isFullReady tells whether the values the chosen condition
 * needs are present. getWhereClauseItem turns the item into the JSON entries sent to the server,
 * reading "single" for ordinary values, "single" and "to" for ranges, and "distance", "location"
 * and "distanceUnit" for location fields. The comparator links this item to the next clause, and
 * equals and hashCode compare field, condition, values and comparator.
 */
package com.obvarel.usa_shopping_global_shipping.config;

import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;
import com.obvarel.usa_shopping_global_shipping.utils.DistanceUtils;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhereItem implements Serializable {

    private DataField field = null;
    private AdvancedSearchCondition condition = AdvancedSearchCondition.DEFAULT_VALUE;
    /**
     * Keys read in this class: "single", "to", "distance", "location" and "distanceUnit".
     */
    private  HashMap<String,String> queryVars = new HashMap<>();
    /**
     * Joins this item to the following clause; it is upper-cased when written to JSON.
     */
    private  String comparator="AND";

    public WhereItem (DataField field)
    {
        this.field = field;
    }

    public WhereItem (DataField field, AdvancedSearchCondition condition, String singleValue, String comparator)
    {
        this.field=field;
        this.condition = condition;
        queryVars.put("single",singleValue);
        this.comparator = comparator;
    }

    /**
     * Stores the caller's map itself, so later changes through either reference are shared.
     */
    public WhereItem (DataField field, AdvancedSearchCondition condition, HashMap<String,String> queryVars, String comparator)
    {
        this.field=field;
        this.condition = condition;
        this.queryVars = queryVars;
        this.comparator = comparator;
    }

    public DataField getField()
    {
        return field;
    }

    public AdvancedSearchCondition getCondition() {
        return condition;
    }

    public void setCondition(AdvancedSearchCondition condition) {
        this.condition = condition;
    }

    public String getQueryVarValue(String varName) {
        return queryVars.get(varName);
    }

    /**
     * Returns the value previously stored under varName, or null if there was none.
     */
    public String setQueryVarValue(String varName,String value) {
        return queryVars.put(varName,value);
    }

    private String getOperator() {
        return (AdvancedSearchCondition.getServerOperator(condition));
    }

    /**
     * RANGE needs "single" and "to". The two distance conditions need distance, location and unit.
     * Any other condition except DEFAULT_VALUE needs "single", and DEFAULT_VALUE is never ready.
     */
    public boolean isFullReady()
    {
        boolean fullReady = false;

        if (condition.equals(AdvancedSearchCondition.RANGE)) {
            String to= queryVars.get("to");
            String from = queryVars.get("single");

            if (StringUtils.isNotEmpty(to)&&StringUtils.isNotEmpty(from)) {
                fullReady = true;
            }
            else {
                fullReady = false;
            }
        }
        else if (condition.equals(AdvancedSearchCondition.WITHIN_X_MILES)||condition.equals(AdvancedSearchCondition.BEYOND_X_MILES)){
            String distance= queryVars.get("distance");
            String location= queryVars.get("location");
            String distanceUnit= queryVars.get("distanceUnit");

            if (StringUtils.isNotEmpty(distance)&&StringUtils.isNotEmpty(location)&&StringUtils.isNotEmpty(distanceUnit)) {
                fullReady = true;
            }
            else {
                fullReady = false;
            }
        }
        else if (!condition.equals(AdvancedSearchCondition.DEFAULT_VALUE)) {
            fullReady = StringUtils.isNotEmpty(queryVars.get("single"));
        }

        return  fullReady ;
    }

    public JSONArray getWhereClauseItem () throws JSONException
    {
        JSONArray whereClauseItem = new JSONArray();

        // Non-range conditions produce one entry; the object is added to the array before its
        // "value" is set, and the value still appears because the array holds that same object.
        if (!condition.equals(AdvancedSearchCondition.RANGE)) {

            JSONObject object = new JSONObject();
            object.put("fieldId", field.getId());
            object.put("operator", getOperator());
            object.put("comparator",comparator.toUpperCase());
            whereClauseItem.put(object);

            // Example: a stored location of 40.7128, -74.006 with distance "5" in miles gives
            // "40.712800,-74.006000:5"; %f writes six decimals and can use a comma under some
            // locales, hence the dot replacement.
            if (field.getFieldType().equals("location")) {
                SLocationValue loc = LocationUtils.parseLocation(queryVars.get("location"), null);

                String lat =  String.format("%f",loc.getLatitude()).replace(",",".");
                String lon =  String.format("%f", loc.getLongitude()).replace(",",".");
                // A comma typed as the decimal mark becomes a dot before the value is parsed or
                // sent.
                String r =  queryVars.get("distance").replace(",",".");

                String distanceUnit = queryVars.get("distanceUnit");

                // the server expects the radius in miles
                if ("Kilometers".equals(distanceUnit)) {
                    r = String.valueOf(DistanceUtils.km2mi(Double.valueOf(r)));
                }

                String fieldValue = String.format("%s,%s:%s", lat, lon, r);
                object.put("value", fieldValue);
            } else {
                String fieldValue = queryVars.get("single");
                object.put("value", fieldValue);
            }
        }
        else
        {
            // A range becomes two entries: field >= from, joined by AND to field <= to. Only the
            // second entry carries this item's comparator on to the next clause.
            String from= queryVars.get("single");
            String to= queryVars.get("to");

            JSONObject object1 = new JSONObject();
            object1.put("fieldId", field.getId());
            object1.put("operator", ">=");
            object1.put("value", from);
            object1.put("comparator","AND");
            whereClauseItem.put(object1);

            JSONObject object2 = new JSONObject();
            object2.put("fieldId", field.getId());
            object2.put("operator", "<=");
            object2.put("value", to);
            object2.put("comparator",comparator.toUpperCase());
            whereClauseItem.put(object2);
        }

        return whereClauseItem;
    }

    public String getComparator() {
        return comparator;
    }

    public void setComparator(String comparator) {
        this.comparator = comparator;
    }

    public HashMap<String, String> getQueryVars() {
        // Returns the live map, so edits through it change this item.
        return queryVars;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WhereItem item = (WhereItem) o;

        if (comparator != null ? !comparator.equals(item.comparator) : item.comparator != null)
            return false;
        if (condition != item.condition) return false;
        if (field != null ? !field.equals(item.field) : item.field != null) return false;
        return !(queryVars != null ? !queryVars.equals(item.queryVars) : item.queryVars != null);
    }

    @Override
    public int hashCode() {
        // Folds each map entry's key and value into the hash in the map's iteration order, after
        // field and condition and before comparator.
        int result = field != null ? field.hashCode() : 0;
        result = 31 * result + (condition != null ? condition.hashCode() : 0);
        int queryVarsHashCode = 1;
        if (queryVars != null) {
            for (Map.Entry<String,String> entry: queryVars.entrySet()) {
                queryVarsHashCode= 31*queryVarsHashCode+entry.getKey().hashCode();
                queryVarsHashCode= 31*queryVarsHashCode+entry.getValue().hashCode();
            }
        }
        result = 31*result + queryVarsHashCode;
        result = 31 * result + (comparator != null ? comparator.hashCode() : 0);
        return result;
    }
}
