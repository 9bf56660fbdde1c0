/*
 * A view that lists a business's reviews under an average-rating bar and offers a button to add a
 * review. setValue stores the business value and reloads the reviews on the calling thread through
 * loadReviews, which asks the shared requestor for pages of results until it has as many reviews
 * as the server reports. The add button checks for a logged-in user first and shows a dialog if
 * there is none. Otherwise it opens an add-review fragment whose callback reloads the list.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.Address;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.config.controls.ReviewListControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.database.JsonResponseParser;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.ReviewArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.AddReviewFragment;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;

public class ReviewListView extends LinearLayout implements SView<SBusinessValue> {
	public static final String TAG = ReviewListView.class.getSimpleName();

	private SnappiiFrame frame;
	private String controlId;

	ListView reviewListView;
	RatingBar averageRatingBar;
	TextView averageRatinglable;
	Button addReviewButton;

	private NewSnappiiRequestor requestor;
	private SBusinessValue value;

	/**
	 * Reads the review-list control from config by its fixed id and copies its id and frame. The
	 * requestor passed here is used only by the add-review fragment, because loadReviews uses the
	 * shared requestor instance.
	 */
	public static SView createView(Context context,
			NewSnappiiRequestor requestor) {
		ReviewListView v = new ReviewListView(context);
		ReviewListControl c = (ReviewListControl) SnappiiApplication
				.getConfig().getControlById(
						Config.ADDITIONAL_CONTROL_REVIEW_LIST);
		v.setControlId(c.getControlId());
		v.setFrame(c.getFrame());
		v.setRequestor(requestor);
		return v;
	}

	public ReviewListView(final Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.view_review_list, this);
		reviewListView = (ListView) findViewById(R.id.listView);
		// The empty view shows whenever the list has no adapter items, including before setValue
		// has been called.
		reviewListView.setEmptyView(findViewById(R.id.empty));

		averageRatingBar = (RatingBar) findViewById(R.id.review_avg_rating);
		averageRatinglable = (TextView) findViewById(R.id.review_avg_rating_label);
		averageRatinglable.setText(Utils.getLocalString("reviewAvgRating",
				"Average rating:"));

		addReviewButton = (Button) findViewById(R.id.review_add);
		addReviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserLoginInfo userInfo = SnappiiApplication.getInstance()
						.getUserInfo();

				// A user counts as not logged in when the user info is null or is the EMPTY_USER
				// object, compared by reference.
				if (userInfo == null || userInfo == SnappiiApplication.EMPTY_USER) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
							.setPositiveButton(Utils.getLocalString("okButton"),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();

					return;
				}

				// Relies on setValue having been called, since value.getBusiness() is dereferenced
				// here. The runnable reloads the list from the server.
				AddReviewFragment addFragment = new AddReviewFragment(
						requestor, value.getBusiness(), new Runnable() {
					@Override
					public void run() {
						refreshReviewList();
					}
				});

				// The hosting context must be an Activity, or this cast throws.
				addFragment.show(((Activity) getContext()).getFragmentManager(),
						"add_review_fragment");
			}
		});

	}

	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	/**
	 * The listener is dropped, so this view never reports value changes.
	 */
	@Override
	public void setSViewListener(SViewListener sViewListener) {
	}

	@Override
	public SBusinessValue getValue() {
		return value;
	}

	@Override
	public void setValue(SBusinessValue value) {
		this.value = value;
		// Each set triggers a full reload, with its network requests, on the caller's thread.
		refreshReviewList();
	}

	/**
	 * Builds a new adapter on every call. The rating bar shows the average reported by the last
	 * page fetched.
	 */
	private void refreshReviewList() {
		//TODO: make this asynchronously!
		BusinessReviews businessReviews = loadReviews(value.getBusiness());
		// A business without an address has no reviews to list.
		if (businessReviews == null) {
			return;
		}
		ReviewArrayAdapter adapter = new ReviewArrayAdapter(getContext(),
				businessReviews.getReviews());
		reviewListView.setAdapter(adapter);
		averageRatingBar.setRating((float) businessReviews.getAverageRating());
	}

	/**
	 * Returns null when the business has no addresses, and otherwise uses only the first address's
	 * coordinates. Pages are fetched from 0 upward. Each page overwrites the average and the total
	 * and appends its reviews, and the loop stops once the collected count reaches the total. For
	 * example, a total of 25 with 10 per page fetches pages 0, 1 and 2. If any request or parse
	 * throws, the error is logged and the partly filled object is returned.
	 */
	public static BusinessReviews loadReviews(Business business) {
		BusinessReviews businessReviews = null;
		if (!business.getAddresses().isEmpty()) {
			try {
				Address address = business.getAddresses().get(0);
				int page = 0;
				businessReviews = new BusinessReviews();
				businessReviews.setReviews(new ArrayList<>());
				do {
					String reviews = NewSnappiiRequestor.getSharedInstance()
							.getReviews(business.getName(),
									address.getLatitude(),
									address.getLongitude(), page);
					BusinessReviews reviewGroup = JsonResponseParser
							.parseReviews(reviews);
					businessReviews.setAverageRating(reviewGroup
							.getAverageRating());
					businessReviews
							.setTotalReviews(reviewGroup.getTotalReviews());
					businessReviews.getReviews()
							.addAll(reviewGroup.getReviews());
					page++;
				} while (businessReviews.getTotalReviews() > businessReviews
						.getReviews().size());
			}catch (Exception e){
				Log.e(TAG, "on load", e);
			}
		}
		return businessReviews;
	}

	public String getControlId() {
		return controlId;
	}

	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	public NewSnappiiRequestor getRequestor() {
		return requestor;
	}

	public void setRequestor(NewSnappiiRequestor requestor) {
		this.requestor = requestor;
	}
}
