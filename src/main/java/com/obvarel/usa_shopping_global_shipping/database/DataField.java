/*
 * Describes one data-source field: its name, id, type string and flags for sorting, searching,
 * primary key, category and hidden. Instances built from JSON read each key by exact name, and any
 * field whose name matches a fixed system name is then forced hidden. Equality and hashing cover
 * all eight fields, so two copies parsed from the same JSON compare equal. toString returns the
 * name for display.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class DataField implements Serializable {
	private static final String TAG = DataField.class.getSimpleName();
	private String name = "";
	private String id = "";
	private boolean sortable;
	private boolean searchable;
	private boolean primaryKey;
	private boolean categoryField;
	/**
	 * Fields made with the plain constructor default to type "text" with empty name and id.
	 */
	private String fieldType = "text";
	private boolean isHidden;

	/**
	 * Every key but "isHidden" must be present, because Gson's get returns null for a missing key
	 * and the getAs call then throws.
	 */
	public static DataField ParceFromJson(JsonObject o) {
		DataField field = new DataField();
		field.setCategoryField(o.get("CategoryField").getAsBoolean());
		field.setFieldType(o.get("FieldType").getAsString());
		field.setId(o.get("Id").getAsString());
		field.setName(o.get("Name").getAsString());
		field.setPrimaryKey(o.get("PrimaryKey").getAsBoolean());
		field.setSearchable(o.get("Searchable").getAsBoolean());
		field.setSortable(o.get("Sortable").getAsBoolean());
        if (o.get("isHidden") != null) {
            field.setHidden(o.get("isHidden").getAsBoolean());
        }
        // This must run after setName because it matches on the name. It can only raise the hidden
        // flag, never clear one read from JSON.
        field.applyFixes();
		return field;
	}

    /**
     * Names are matched by exact, case-sensitive equality against the field name.
     */
    public static String[] SYSTEM_FIELDS = new String[] {
        "snappii_primary_key",
            "snappii_is_deleted",
            "snappii_last_update",
            "snappii_userid",
            "snappii_internal_status"
    };
    private void applyFixes() {
        for (String name : SYSTEM_FIELDS) {
            if (name.equals(getName())) {
                setHidden(true);
                break;
            }
        }
    }

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

    /**
     * @param sortable
     *            the sortable to set
     */
    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    /**
     * @return the sortable
     */
    public boolean isSortable() {
        return sortable;
    }

    /**
     * @param searchable
     *            the searchable to set
     */
    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    /**
     * @return the searchable
     */
    public boolean isSearchable() {
        return searchable;
    }

    /**
     * @param primaryKey
     *            the primaryKey to set
     */
    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * @return the primaryKey
     */
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    /**
     * @param categoryField
     *            the categoryField to set
     */
    public void setCategoryField(boolean categoryField) {
        this.categoryField = categoryField;
    }

    /**
     * @param fieldType
     *            the fieldType to set
     */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * @return the fieldType
     */
    public String getFieldType() {
        return fieldType;
    }
    
    public String toString() {
    	return name;
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain DataField;
     * string fields are compared null-safely.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataField dataField = (DataField) o;
        if (categoryField != dataField.categoryField) return false;
        if (isHidden != dataField.isHidden) return false;
        if (primaryKey != dataField.primaryKey) return false;
        if (searchable != dataField.searchable) return false;
        if (sortable != dataField.sortable) return false;
        if (fieldType != null ? !fieldType.equals(dataField.fieldType) : dataField.fieldType != null) return false;
        if (id != null ? !id.equals(dataField.id) : dataField.id != null) return false;
        if (name != null ? !name.equals(dataField.name) : dataField.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, with multiplier 31, so equal objects always get
        // equal hashes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (sortable ? 1 : 0);
        result = 31 * result + (searchable ? 1 : 0);
        result = 31 * result + (primaryKey ? 1 : 0);
        result = 31 * result + (categoryField ? 1 : 0);
        result = 31 * result + (isHidden ? 1 : 0);
        result = 31 * result + (fieldType != null ? fieldType.hashCode() : 0);
        return result;
    }
}
