/*
 * Describes one sort entry, made of a field id, a direction string and a checked flag, which can
 * be copied and is compared by value.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import java.io.Serializable;

public class SortOption implements Serializable {

    /**
     * Direction values for sortType; nothing here rejects other strings.
     */
    public static String ASC_SORT_TYPE = "ASC";
    public static String DESC_SORT_TYPE = "DESC";

    private String fieldId;
    /**
     * New options sort ascending and start unchecked.
     */
    private String sortType = ASC_SORT_TYPE;
    private boolean checked = false;

    public SortOption(){
    }

    /**
     * Copies all three fields through the getters, so so must not be null.
     */
    public SortOption(SortOption so){
        this.fieldId = so.getFieldId();
        this.sortType = so.getSortType();
        this.checked = so.isChecked();
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Uses getClass, so a subclass instance never equals a plain SortOption. All three fields must
     * match, and a null field id or sort type equals only null.
     */
    @Override
    public boolean equals(Object o) {
        boolean retVal = true;
        if (this == o) {
            retVal = true;
        } else if (o == null || getClass() != o.getClass()) {
            retVal = false;
        } else {
            SortOption that = (SortOption) o;

            if (checked != that.checked) {
                retVal = false;
            } else if (fieldId != null ? !fieldId.equals(that.fieldId) : that.fieldId != null) {
                retVal = false;
            } else if (sortType != null ? !sortType.equals(that.sortType) : that.sortType != null) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Combines the same three fields as equals with multiplier 31, so equal options hash alike.
     */
    @Override
    public int hashCode() {
        int result = fieldId != null ? fieldId.hashCode() : 0;
        result = 31 * result + (sortType != null ? sortType.hashCode() : 0);
        result = 31 * result + (checked ? 1 : 0);
        return result;
    }
}
