/*
 * Wraps a progress layout in a non-cancelable AlertDialog fragment that shows either a spinner or
 * a 0–100 bar above a text label. The setters can be called before or after the dialog exists:
 * each one stores its value, and onCreateDialog replays the stored values onto the views once they
 * are inflated.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;

public class CustomProgressDialog extends DialogFragment {

	/**
	 * Set to true only in onCreateDialog. Until then the view fields below are null, so the
	 * setters must not touch them.
	 */
	private boolean isCreated = false;
	private String label;
	private boolean isIntermediate;
	private int progressPercentage;
	private TextView labelView;	
	private ProgressBar nonintermediateprogressBar;
	private ProgressBar intermediateprogressBar;

	public CustomProgressDialog() {
	}

	
	/**
	 * Builds the fragment, stores the label and mode, and shows it under a tag equal to the
	 * class's simple name. The returned instance can then be used to update progress.
	 */
	public static CustomProgressDialog show(Activity activity, String label,
			boolean isIntermediate) {
		CustomProgressDialog fragment = new CustomProgressDialog();
		fragment.setLabel(label);
		fragment.setIntermediate(isIntermediate);
		fragment.show(activity.getFragmentManager(), fragment.getClass().getSimpleName());
		return fragment;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated with a null parent because the AlertDialog builder attaches the view itself.
		View view = inflater.inflate(R.layout.s_progress_dialog, null);
		labelView = (TextView) view.findViewById(R.id.s_progressLabelView);
		nonintermediateprogressBar = (ProgressBar) view
				.findViewById(R.id.s_progressBar);
		// Fixes the scale so that setProgressPercentage takes values from 0 to 100; for example,
		// 40 fills 40% of the bar.
		nonintermediateprogressBar.setMax(100);
		intermediateprogressBar = (ProgressBar) view
				.findViewById(R.id.s_progressBarSpinner);
		// Must be set before the three setters below, or they would only store their values and
		// leave the new views unset.
		isCreated = true;
		setLabel(label);
		setIntermediate(isIntermediate);
		setProgressPercentage(progressPercentage);
		// setCancelable(false) keeps back presses and outside touches from dismissing the dialog,
		// so the caller has to dismiss it.
		return new AlertDialog.Builder(getActivity()).setView(view)
				.setCancelable(false).create();
	}

	/**
	 * True shows the spinner and hides the bar; false does the reverse. INVISIBLE keeps the hidden
	 * bar's space in the layout.
	 */
	public void setIntermediate(boolean isIntermediate) {
		this.isIntermediate = isIntermediate;
		if (isCreated) {

			if (isIntermediate) {
				intermediateprogressBar.setVisibility(View.VISIBLE);
				nonintermediateprogressBar.setVisibility(View.INVISIBLE);
			} else {
				intermediateprogressBar.setVisibility(View.INVISIBLE);
				nonintermediateprogressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setLabel(String label) {
		this.label = label;
		if (isCreated) {

			labelView.setText(label);
		}
	}

	/**
	 * Only the determinate bar receives the value; in spinner mode it is stored but not visible.
	 */
	public void setProgressPercentage(int percentage) {
		progressPercentage = percentage;
		if (isCreated) {
			nonintermediateprogressBar.setProgress(percentage);
		}
	}

}
