/*
 * A serializable holder for a list of form actions. It starts empty and is read and changed
 * through the live list that getList returns.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.obvarel.usa_shopping_global_shipping.ui.view.FormAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Actions implements Serializable{
	
	private List<FormAction> list;
	
	public Actions(){
		list = new ArrayList<FormAction>();
	}
	
	public List<FormAction> getList() {
		return list;
	}

}
