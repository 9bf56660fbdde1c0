/*
 * Carries the settings for a many-to-many lookup (a selected id, a junction table number, junction
 * select and where clauses, a value and a parent flag) across Android process boundaries as a
 * Parcelable. writeToParcel and readFromParcel must handle the six fields in the same order.
 * CREATOR rebuilds an instance by calling the no-argument constructor and then readFromParcel.
 * equals and hashCode both cover all six fields, so two instances are equal exactly when every
 * field matches.
 */
package com.obvarel.usa_shopping_global_shipping.network.transferobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class ManyToManyQueryParams extends QueryParams {
	private String selectId;
	private int junctionTable;
	private String junctionSelect;
	private String junctionWhere;
	private String value;
	private boolean isParent;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(selectId);
		dest.writeInt(junctionTable);
		dest.writeString(junctionSelect);
		dest.writeString(junctionWhere);
		dest.writeString(value);
		// The flag travels as the string "true" or "false" and is turned back into a boolean with
		// Boolean.parseBoolean in readFromParcel.
		dest.writeString(String.valueOf(isParent));
	}

	public ManyToManyQueryParams() {
		super();
	}

	/**
	 * Reads in the exact order writeToParcel wrote, so reordering either side would shift every
	 * later field.
	 */
	public void readFromParcel(Parcel source) {
		selectId = source.readString();
		junctionTable = source.readInt();
		junctionSelect = source.readString();
		junctionWhere = source.readString();
		value = source.readString();
		isParent = Boolean.parseBoolean(source.readString());	
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public QueryParams createFromParcel (Parcel source) {
			ManyToManyQueryParams parcel = new ManyToManyQueryParams();
			parcel.readFromParcel(source);
			return parcel;	
		}
	
		@Override
		public QueryParams[] newArray(int size) {
			// The array type is the base QueryParams, so it can hold any subclass.
			return new QueryParams[size];	
		}
	};	

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ManyToManyQueryParams)) return false;

		ManyToManyQueryParams that = (ManyToManyQueryParams) o;

		if (isParent != that.isParent) return false;
		if (junctionTable != that.junctionTable) return false;
		if (junctionSelect != null ? !junctionSelect.equals(that.junctionSelect) : that.junctionSelect != null)
			return false;
		if (junctionWhere != null ? !junctionWhere.equals(that.junctionWhere) : that.junctionWhere != null)
			return false;
		if (selectId != null ? !selectId.equals(that.selectId) : that.selectId != null) return false;
		if (value != null ? !value.equals(that.value) : that.value != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = selectId != null ? selectId.hashCode() : 0;
		result = 31 * result + junctionTable;
		result = 31 * result + (junctionSelect != null ? junctionSelect.hashCode() : 0);
		result = 31 * result + (junctionWhere != null ? junctionWhere.hashCode() : 0);
		result = 31 * result + (value != null ? value.hashCode() : 0);
		result = 31 * result + (isParent ? 1 : 0);
		return result;
	}
}
