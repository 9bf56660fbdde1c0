/*
 * Holds a table input's rows, each an SFormValue paired with an optional item hash code. Rows
 * added through add or set carry no code, while rows added from a table selection carry the
 * selected item's hash code. clearRowsFromTableSelection uses that code to drop only the selected
 * rows and keep the manually entered ones. The value serializes to JSON as a "values" array, with
 * one "row" array per row.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STableInputValue extends STableValueBase implements Serializable {
	public static final String TAG = STableInputValue.class.getSimpleName();

	@SuppressWarnings("unused")
	private static class TableRow implements Serializable {
		public SFormValue row;
		public Integer itemHashCode;

		public TableRow(SFormValue row, Integer itemHashCode) {
			this.row = row;
			this.itemHashCode = itemHashCode;
		}
	}
	
	/**
	 * The order of this list is the order used by getRows and getTableSelectionHashCodes, which
	 * return parallel lists.
	 */
	private ArrayList<TableRow> rowsValues = new ArrayList<STableInputValue.TableRow>();
	
	public STableInputValue(String controlId) {
		super(controlId);
	}
	
	protected final void copyTo(STableInputValue other) {
		super.copyTo((STableValueBase)other);
		// ArrayList.clone copies the list but shares the TableRow objects, and their form values,
		// with the original.
		other.rowsValues = (ArrayList<TableRow>)rowsValues.clone();
	}
	
	@Override
	protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
		JSONArray valuesArray = new JSONArray();
		
		for (TableRow row: rowsValues) {
			JSONObject rowObject = new JSONObject();
			JSONArray rowArray = new JSONArray();
			for (SValue cell: row.row.getValues()) {
				// Empty or disabled cells are skipped, so a row with cells A (empty) and B
				// serializes as {"row":[B]}. A row with no remaining cells still appears as
				// {"row":[]}.
				if (!cell.isEmpty() && cell.isEnabled()) {
					JSONObject cellJson = cell.toJson();
					rowArray.put(cellJson);
				}
			}
			rowObject.put("row",rowArray);
			valuesArray.put(rowObject);
		}
		jsonObject.put("values", valuesArray);
	}

	public STableInputValue() {
		this("");
	}
	
	public STableInputValue clone(String newControlId) {
		STableInputValue cloned = new STableInputValue();
		copyTo(cloned);
		cloned.setControlId(newControlId);
		return cloned;
	}
	
	public List<SFormValue> getRows(){
		ArrayList<SFormValue> result = new ArrayList<SFormValue>();
		
		for(TableRow tableSelectionRow: rowsValues){
			result.add(tableSelectionRow.row);
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		String s = "";
		try {
			s = toJson().get("values").toString();
		} catch (JSONException e) {
			Log.e(TAG,e.getMessage());
		}
		return s;
	}

	public void clear(){
		rowsValues.clear();
	}
	
	public void add(SFormValue newRow){
		addNewRow(newRow, null);
	}
	
	/**
	 * Replacing a row drops any hash code it had, so it counts as a manual row afterwards.
	 */
	public void set(int position, SFormValue newRow){
		rowsValues.set(position, new TableRow(newRow, null));
	}

	@Override
	public boolean isEmpty() {
		return rowsValues.isEmpty();
	}
	
	/**
	 * Manual rows contribute null entries, keeping indexes aligned with getRows.
	 */
	public ArrayList<Integer> getTableSelectionHashCodes(){
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		for(TableRow tableSelectionRow: rowsValues){
			result.add(tableSelectionRow.itemHashCode);
		}
		
		return result;
	}
	
	public void clearRowsFromTableSelection(){
		Iterator<TableRow> iterator = rowsValues.iterator();
		
		while(iterator.hasNext()){
			TableRow row = iterator.next();
			
			if(row.itemHashCode!=null){
				iterator.remove();
			}
		}
	}
	
	public void addRowFromTableSelection(SFormValue row, int itemHashCode){
		addNewRow(row, itemHashCode);
	}
	
	private void addNewRow(SFormValue row, Integer itemHashCode){
		rowsValues.add(new TableRow(row, itemHashCode));
	}
	
	public void remove(int position){
		rowsValues.remove(position);
	}

}
