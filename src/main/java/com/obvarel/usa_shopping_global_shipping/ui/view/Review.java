package com.obvarel.usa_shopping_global_shipping.ui.view;

/**
 * One review of a business. The rating is kept as the text the server sent.
 */
public class Review {
	private User user = null;
	private String date = "";
	private String rating = "";
	private String text = "";

	public void setUser(User user) {
		this.user = user;
	}
	public User getUser() {
		return user;
	}

	public void setDate(String date) {
		this.date = date;
	}
	public String getDate() {
		return date;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}
	public String getRating() {
		return rating;
	}

	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}
}
