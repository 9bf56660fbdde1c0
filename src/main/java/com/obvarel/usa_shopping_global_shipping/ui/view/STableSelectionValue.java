/*
 * Holds the rows a user picked in a selection table, each paired at the same index with the hash
 * code of the data-source item it came from, so a row can later be found and removed by that code.
 * The view adds rows with add, drops them with removeWithItemHashCode or clear, and reads the
 * codes back to restore the checked state. On serialization each row is rewritten as JSON cells
 * using the control's submit field mappings.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionDataMapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STableSelectionValue extends STableValueBase implements Serializable {
    /**
     * Parallel to itemsHashCode: index i in both lists describes the same selected item, so every
     * add and remove must touch both lists.
     */
    private ArrayList<SFormValue> rows = new ArrayList<SFormValue>();
    private ArrayList<Integer> itemsHashCode = new ArrayList<Integer>();

    public STableSelectionValue(String controlId) {
        super(controlId);
    }

    /**
     * Both lists are shallow-copied, so the copy gets its own lists but shares the SFormValue row
     * objects with this instance.
     */
    protected final void copyTo(STableSelectionValue s) {
        super.copyTo(s);
        s.rows = (ArrayList<SFormValue>) rows.clone();
        s.itemsHashCode = (ArrayList<Integer>) itemsHashCode.clone();
    }

    public STableSelectionValue() {
        this("");
    }

    public void clear() {
        rows.clear();
        itemsHashCode.clear();
    }

    @Override
    public List<SFormValue> getRows() {
        return (ArrayList<SFormValue>) rows.clone();
    }

    public List<Integer> getItemsHashCodes() {
        return (ArrayList<Integer>) itemsHashCode.clone();
    }

    public void add(SFormValue newRow, int itemHashCode) {
        rows.add(newRow);
        itemsHashCode.add(itemHashCode);
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        try {
            TableSelectionControl tableSelectionControl = (TableSelectionControl) SnappiiApplication.getConfig().getControlById(getControlId());
            JSONArray values = new JSONArray();
            for (SFormValue rowSValue : getRows()) {
                JSONObject row = new JSONObject();
                JSONArray cells = new JSONArray();
                for (SValue sValue : rowSValue.getValues()) {
                    for (TableSelectionDataMapping tableSelectionDataMapping : tableSelectionControl.getFields()) {
                        // Mappings not marked for submission produce no cells.
                        if (tableSelectionDataMapping.isSubmit() == false)
                            continue;
                        // A value stored under the data-source field id is cloned under the form
                        // input id, and one already under the input id goes out unchanged; the
                        // result has the shape {"values":[{"row":[cell, ...]}, ...]}.
                        if (tableSelectionDataMapping.getFieldId().equals(sValue.getControlId())) {
                            JSONObject cell = (sValue.clone(tableSelectionDataMapping.getInputFieldId())).toJson();
                            cells.put(cell);
                        } else if (tableSelectionDataMapping.getInputFieldId().equals(sValue.getControlId())) {
                            JSONObject cell = sValue.toJson();
                            cells.put(cell);
                        }
                    }
                }
                row.put("row", cells);
                values.put(row);
            }


            jsonObject.put("values", values);
        } catch (Exception x) {
            jsonObject.put("values", new JSONArray());
        }
    }

    public void removeWithItemHashCode(int hashCode) {
        // Only the first entry with this hash code is removed; an unknown code leaves both lists
        // as they were.
        int index = itemsHashCode.indexOf(hashCode);
        if (index != -1) {
            itemsHashCode.remove(index);
            rows.remove(index);
        }
    }

    @Override
    public STableSelectionValue clone(String newControlId) {
        STableSelectionValue s = new STableSelectionValue();
        copyTo(s);
        s.setControlId(newControlId);
        return s;
    }

}
