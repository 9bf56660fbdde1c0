/*
 * Parcelable form of a one-to-many lookup that names a relation id field and the value it must
 * match. writeToParcel writes the value and then the field, and readFromParcel reads them back in
 * that same order. CREATOR builds an empty instance and fills it through readFromParcel.
 */
package com.obvarel.usa_shopping_global_shipping.network.transferobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class OneToManyQueryParams extends QueryParams {
	private String relationIdValue;
	private String relationIdField;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(relationIdValue);
		dest.writeString(relationIdField);
	}

	public OneToManyQueryParams() {
		super();
	}

	public void readFromParcel(Parcel source) {
		relationIdValue = source.readString();
		relationIdField = source.readString();
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public QueryParams createFromParcel (Parcel source) {
			OneToManyQueryParams parcel = new OneToManyQueryParams();
			parcel.readFromParcel(source);
			return parcel;		
		}
		@Override
		public QueryParams[] newArray(int size) {
			return new QueryParams[size];	
		}
	};	
}
