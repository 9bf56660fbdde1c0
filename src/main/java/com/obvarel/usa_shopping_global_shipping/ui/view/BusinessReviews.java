package com.obvarel.usa_shopping_global_shipping.ui.view;

import java.util.List;

/**
 * The reviews of one business: the total the server counts, the average rating and the reviews
 * loaded so far.
 */
public class BusinessReviews {
	private int totalReviews;
	private double averageRating;
	private List<Review> reviews;

	public void setTotalReviews(int totalReviews) {
		this.totalReviews = totalReviews;
	}
	public int getTotalReviews() {
		return totalReviews;
	}

	public void setAverageRating(double averageRating) {
		this.averageRating = averageRating;
	}
	public double getAverageRating() {
		return averageRating;
	}

	public void setReviews(List<Review> reviews) {
		this.reviews = reviews;
	}
	public List<Review> getReviews() {
		return reviews;
	}
}
