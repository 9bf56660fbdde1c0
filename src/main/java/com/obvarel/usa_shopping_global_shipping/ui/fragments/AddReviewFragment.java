/*
 * Lets the user rate and review a Business by picking stars on a RatingBar and writing text, then
 * submits both on Add Review. The request here is a direct call, and its returned string is
 * checked by JsonResponseParser.isAddReviewSuccess before the dialog closes. The review is tied to
 * the signed-in user from SnappiiApplication and to the business's name and the coordinates of its
 * first address. Title, label and button text come from Utils.getLocalString, each with an English
 * fallback.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.Address;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.database.JsonResponseParser;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddReviewFragment extends DialogFragment implements View.OnClickListener {
	
	private RatingBar ratingBar;
	private EditText reviewText;
	private Button addReviewButton;
	
	private NewSnappiiRequestor requestor;
	private Business business;
	private TextView reviewLabel;
	private Runnable callback;
	
	/**
	 * The business must have at least one address, because onClick reads the first one for
	 * latitude and longitude.
	 */
	public AddReviewFragment(NewSnappiiRequestor requestor, Business business, Runnable callback) {
		this.requestor = requestor;
		this.business = business;
		this.callback = callback;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		// Views are looked up once and kept in fields so onClick can read the current rating and
		// text.
		View view = inflater.inflate(R.layout.addreviewform, null);
		ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
		reviewText = (EditText)view.findViewById(R.id.reviewText);
		addReviewButton = (Button)view.findViewById(R.id.addReviewButton);
		reviewLabel = (TextView)view.findViewById(R.id.reviewLabel);

		getDialog().setTitle(Utils.getLocalString("addReviewTitle", "Add a Review"));
		reviewLabel.setText(Utils.getLocalString("writeReviewHeader", "Write a review"));
		addReviewButton.setText(Utils.getLocalString("addReviewButton", "Add Review"));
				
		addReviewButton.setOnClickListener(this);	
		return view;
	}

	@Override
	public void onClick(View v) {
		if(StringUtils.isBlank(reviewText.getText())){
			Toast.makeText(getActivity(), Utils.getLocalString("saveReviewErrorTitle", "Save Review Error"), Toast.LENGTH_SHORT).show();
			return;
		}
		if(!Utils.isConnected()) {
			Toast.makeText(getActivity(), "No internet", Toast.LENGTH_LONG).show();
			return;
		}

		try {
            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
            // Only the first address is used; an empty address list or a null user info throws
            // here and falls to the catch, which shows the error toast.
            Address businessAddress = (Address) business.getAddresses().get(0);
			// getRating() is a float passed as-is, e.g. 3.5 for three and a half stars.
			String result = requestor.addReview(userInfo.getId(), ratingBar.getRating(),
					reviewText.getText().toString(), business.getName(), businessAddress.getLatitude(),
					businessAddress.getLongitude());

			// When the parser rejects the result, the dialog stays open with the typed text so the
			// user can try again.
			if(!JsonResponseParser.isAddReviewSuccess(result)) {
				Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
			} else {
				// Runs without a null check, so callers must pass a non-null Runnable.
				callback.run();
				dismiss();
			}
		}
		catch(Exception ex) {
			Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
		}

	}
	
}
