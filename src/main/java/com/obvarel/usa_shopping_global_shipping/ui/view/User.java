package com.obvarel.usa_shopping_global_shipping.ui.view;

/**
 * Author of a community question, response or review. Only the name is shown.
 */
public class User {
	private String id;
	private String email;
	private String name;
	private String locationName;

	public void setId(String id) {
		this.id = id;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
}
