/*
 * Keeps a search condition's query variable in step with a text field: every edit writes the
 * current text into the WhereItem under the given key. Only onTextChanged acts; the other two
 * TextWatcher callbacks are empty.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class SearchValueChangeListener  implements TextWatcher {

	private WhereItem item;
	private String key;
	
	public SearchValueChangeListener(WhereItem item,
			String key) {
		super(); 
		this.item = item;
		this.key = key;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Outside a RANGE condition, the "to" value is removed on every edit, so only RANGE
		// conditions keep an upper bound.
		if (!AdvancedSearchCondition.RANGE.equals(item.getCondition())) {
			item.getQueryVars().remove("to");
		}
		// Date, time and datetime fields are stored through Utils.formatLocalDateTimeToUTC with
		// their field type. Every other type stores the raw text.
		if ("datetime".equals(item.getField().getFieldType()) ||
				"date".equals(item.getField().getFieldType()) ||
				"time".equals(item.getField().getFieldType())

				) {
			item.setQueryVarValue(key,
					Utils.formatLocalDateTimeToUTC(item.getField()
							.getFieldType(), s.toString()));
		} else {
			item.setQueryVarValue(key, s.toString());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

}
