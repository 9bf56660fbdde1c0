/*
 * Builds a table selection control from its JSON configuration. The constructor reads the submit
 * data source id, table input id, display type (full screen or frame), input mode, checkbox side
 * and a create-new-rows flag. It merges the dataMapping and fieldsMapping arrays into one list of
 * TableSelectionDataMapping entries. Two static helpers let callers detect such a control, either
 * as the button itself or as the only child of a button, and then pull it out.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.config.Config;

import java.util.ArrayList;
import java.util.List;

public class TableSelectionControl extends AdvancedListControl {

	private InputMode inputMode;

	/**
	 * Stays 0 when the JSON has no submitDataSourceId key; the marker string "_nodata_" maps to
	 * -1.
	 */
	private int submitDataSourceId;

    private List<TableSelectionDataMapping> fields;

	/**
	 * False unless checkBoxPosition is present and equals "right", ignoring case.
	 */
	private boolean isRightCheckBox;
    private boolean allowCreateNewRows;

	public enum InputMode {
		SINGLE,
		MULTIPLE,
		DATA_MAPPING
	}

	/**
	 * True for the control itself, or for a button whose child list holds exactly one entry that
	 * is a TableSelectionControl; a button with two children returns false even if the first one
	 * matches.
	 */
	public static boolean isTableSelectionControl(SnappiiButton control) {
		return control instanceof TableSelectionControl ||
				control.getControls() != null && control.getControls().size() == 1 &&
						control.getControls().get(0) instanceof TableSelectionControl;
	}

	/**
	 * Reads the first child and casts it, so it is meant for a button whose only child is the
	 * table selection control, as isTableSelectionControl checks.
	 */
	public static TableSelectionControl getTableSelectionControl(SnappiiButton control) {
		return (TableSelectionControl) control.getControls().get(0);
	}

	public TableSelectionControl(SnappiiButton button, JsonObject jsonObject, Config config) {
		super(button, jsonObject, config);

		// A value of "42" or 42 both become 42, since Gson's getAsInt parses numeric strings;
		// "_nodata_" is compared first because getAsInt cannot parse it.
		if(jsonObject.get("submitDataSourceId")!=null) {
			submitDataSourceId =  "_nodata_".equals(jsonObject.get("submitDataSourceId").getAsString()) ? -1
					: jsonObject.get("submitDataSourceId").getAsInt();
		}

		if(jsonObject.get("tableInput")!=null) {
			setTableInputId(jsonObject.get("tableInput").getAsString());
		}

		// "button" (any case) gives FULL_SCREEN and every other value gives FRAME; this must run
		// before the mapping loop below, which reads getControlType to choose between controlId
		// and inputField.
		if("button".equalsIgnoreCase(jsonObject.get("tableSelectionType").getAsString())) {
			setControlType(ControlType.FULL_SCREEN);
		} else {
			setControlType(ControlType.FRAME);
		}

		// Matching ignores case, so "multiple" gives MULTIPLE; any value other than Multiple or
		// Single, for example "mapping", falls through to DATA_MAPPING.
		if ("Multiple".equalsIgnoreCase(jsonObject.get("mode").getAsString())) {
			inputMode = InputMode.MULTIPLE;
		} else if ("Single".equalsIgnoreCase(jsonObject.get("mode").getAsString())) {
			inputMode = InputMode.SINGLE;
		} else {
			inputMode = InputMode.DATA_MAPPING;
		}

		if (jsonObject.get("checkBoxPosition") != null)
			isRightCheckBox = "right".equalsIgnoreCase(jsonObject.get("checkBoxPosition").getAsString());

		// Entries from both dataMapping and fieldsMapping are appended here, dataMapping first;
		// the list stays empty, not null, when neither array is present.
		fields = new ArrayList<>();
		JsonArray dataMapping = jsonObject.getAsJsonArray("dataMapping");
		if (dataMapping != null) {
			for (JsonElement element : dataMapping) {
				// Each entry has its own try, so an entry missing dataSourceField is logged and
				// skipped before it is added, while later entries still load.
				try {
					TableSelectionDataMapping fieldValue = new TableSelectionDataMapping();
					// Angle brackets are stripped, so "<price>" is stored as "price".
					fieldValue.setFieldId(element.getAsJsonObject().get("dataSourceField").getAsString().
							replace("<", "").replace(">", ""));
					if (getControlType() == ControlType.FRAME) {
						if (element.getAsJsonObject().get("controlId") != null)
							fieldValue.setInputFieldId(element.getAsJsonObject().get("controlId").getAsString().
									replace("<", "").replace(">", ""));
					} else {
						if (element.getAsJsonObject().get("inputField") != null)
							fieldValue.setInputFieldId(element.getAsJsonObject().get("inputField").getAsString().
									replace("<", "").replace(">", ""));
					}
					// needSubmit counts as true only for the integer 1; absent leaves the
					// mapping's default.
					if (element.getAsJsonObject().get("needSubmit") != null) {
						fieldValue.setSubmit(element.getAsJsonObject().get("needSubmit").getAsInt() == 1);
					}
					if (element.getAsJsonObject().get("submitDataSourceField") != null) {
						fieldValue.setSubmitFieldId(element.getAsJsonObject().get("submitDataSourceField").getAsString().
								replace("<", "").replace(">", ""));
					}
					fields.add(fieldValue);
				} catch (Exception e) {
					Log.w(TAG, e.getMessage());
				}
			}
		}

		JsonArray fieldsMapping = jsonObject.getAsJsonArray("fieldsMapping");
		if (fieldsMapping != null) {
			for (JsonElement element : fieldsMapping) {
				try {
					TableSelectionDataMapping fieldValue = new TableSelectionDataMapping();
					fieldValue.setFieldId(element.getAsJsonObject().get("dataSourceField").getAsString().
							replace("<", "").replace(">", ""));
					// Only dataSourceField is stripped of angle brackets here; inputField is
					// stored as given.
					fieldValue.setInputFieldId(element.getAsJsonObject().get("inputField").getAsString());
					fields.add(fieldValue);
				} catch (Exception e) {
					Log.w(TAG, e.getMessage());
				}
			}
		}
        allowCreateNewRows = false;
        // Defaults to false; only the integer 1 turns it on, and any other number leaves it false.
        if (jsonObject.has("allowCreateNewRows")) {
            allowCreateNewRows = jsonObject.get("allowCreateNewRows").getAsInt() == 1;
            Log.d(TAG, "allowCreateNewRows: " + jsonObject.get("allowCreateNewRows").getAsInt());
        }
	}

	public InputMode getInputMode() {
		return inputMode;
	}

	public List<TableSelectionDataMapping> getFields() {
		return fields;
	}

	public boolean isRightCheckBox() {
		return isRightCheckBox;
	}

	public int getSubmitDataSourceId(){
	    return submitDataSourceId;
	}

    public boolean isAllowCreateNewRows() {
        return allowCreateNewRows;
    }
}
