/*
 * One saved form: a string key that the caller sets through setId, and the whole form value stored
 * serialized in one column.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;

@DatabaseTable(tableName = "SaveFormValue")
public class SaveFormValueRecord {

	/**
	 * The caller must set this before saving, because the database does not generate it.
	 */
	@DatabaseField(columnName = "id", id = true, generatedId = false)
	private String id;

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private SFormValue formValue;

	public SFormValue getFormValue() {
		return formValue;
	}

	public void setFormValue(SFormValue formValue) {
		this.formValue = formValue;
	}

	public void setId(String id) {
		this.id = id;
	}

}
