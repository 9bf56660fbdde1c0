/*
 * Wraps an auto-complete text field in a horizontal layout, with a FrameLayout slot on each side
 * of it, and forwards text, style and focus setters to that field. Each text change repaints the
 * container's background through getBackgroundDrawable. It shows the error drawable when a
 * required field is blank, or when an email field holds a comma-separated entry that fails the
 * platform email pattern; otherwise it shows the normal drawable. Input history lives in an
 * adapter, and a drop-down button in the right-hand slot opens it. Keyboard input reaches the
 * UserInputListener through a wrapped input connection.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.HasInputHistory;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.FilteredItemsAdapterBase;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.UserInputListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SEditTextView extends LinearLayout implements TextWatcher, 
		HasInputHistory, SCanBeChanged {
	/**
	 * Created in init only outside edit mode; the forwarding methods below assume it exists.
	 */
	protected AutoCompleteTextViewWithWrapper editText;
	protected ViewGroup beforeTextGroup;
	protected ViewGroup afterTextGroup;
	protected boolean required;
	protected boolean email;

	protected String controlId;
	protected SnappiiFrame frame;

	/**
	 * Opacity applied to every background drawable: 255 while enabled, 200 while disabled.
	 */
	protected int alpha = 255;
	/**
	 * When false, text changes leave the current background in place instead of recomputing it.
	 */
	private boolean showBackground = true;
	
	private FilteredItemsAdapterBase historyAdapter;
	private View historyButton;
	private boolean isHistoryEnabled = false;
	
	public boolean isRequired() {
		return this.required;
	}

	/**
	 * Recomputes the background at once, so a blank required field switches to the error drawable
	 * without waiting for a text change.
	 */
	public void setRequired(boolean required) {
		this.required = required;
		this.setBackgroundDrawable(this.getBackgroundDrawable());
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Alpha and background change only on a real state change, but the loop below pushes the
		// state to the children on every call.
		if (this.isEnabled() != enabled) {
			super.setEnabled(enabled);
			this.alpha = enabled ? 255 : 200;
			this.setBackgroundDrawable(this.getBackgroundDrawable());
		}

		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		this.setAnimation(null);
		super.setVisibility(visibility);
	}

	/**
	 * The required check wins: a blank, required, enabled field gets the error drawable even when
	 * it is also an email field. Email validation only runs for non-blank text on an enabled
	 * field.
	 */
	private Drawable getBackgroundDrawable() {
		Drawable drawable;
		if (this.isRequired() && StringUtils.isBlank(editText.getText())
				&& this.isEnabled()) {
			drawable = this.getResources().getDrawable(R.drawable.form_error);
		} else {
			if (this.email && StringUtils.isNotBlank(editText.getText())
					&& this.isEnabled()) {
				Pattern pattern = Patterns.EMAIL_ADDRESS;
				boolean emailIsValid = true;

				String[] emails = editText.getText().toString().split(",");

				for (String eml : emails) {
					if (!pattern.matcher(eml.trim()).matches()) {
						emailIsValid = false;
						break;
					}
				}

				if (emailIsValid) {
					drawable = this.getResources()
							.getDrawable(R.drawable.form_normal);
				} else {
					drawable = this.getResources().getDrawable(
							R.drawable.form_error);
				}
			} else {
				drawable = this.getResources().getDrawable(
						R.drawable.form_normal);
			}

		}

		// Alpha is set on each drawable before it is returned, so disabled fields draw at 200.
		drawable.setAlpha(alpha);
		return drawable;
	}

	public SEditTextView(Context context) {
		super(context);
		this.init(context);
	}

	/**
	 * Calls the outer view's listener before delegating batch edits and composing text, so
	 * keyboard typing counts as user input. A single edit can trigger several calls.
	 */
	private class EditTextInputConnection extends InputConnectionWrapper {

        public EditTextInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean beginBatchEdit() {
        	if (listener != null) {
        		listener.onUserInput();
        	}
        	
            return super.beginBatchEdit();
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
        	if (listener != null) {
        		listener.onUserInput();
        	}
        	
            return super.setComposingText(text, newCursorPosition);
        }
    }
	
	protected class AutoCompleteTextViewWithWrapper extends AutoCompleteTextView {

		public AutoCompleteTextViewWithWrapper(Context context) {
			super(context);
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			// Only a non-null connection is wrapped; null is passed through unchanged.
			InputConnection con = super.onCreateInputConnection(outAttrs);
			if (con != null) {
                return new EditTextInputConnection(con, true);
			} else {
				return con;
			}
		}
		
	}
	
	protected void init(Context context) {
		if (!this.isInEditMode()) {
			this.setPadding(0, 0, 0, 0);
			this.setOrientation(HORIZONTAL);
			// Lets the inner text field take focus before the container itself.
			this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

			this.beforeTextGroup = new FrameLayout(context);
			// The side slots have weight 0 and wrap their content, while the text field has weight
			// 1 and fills the remaining width.
			LinearLayout.LayoutParams beforeTextLp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);
			this.beforeTextGroup.setLayoutParams(beforeTextLp);
			this.beforeTextGroup.setPadding(0, 0, 0, 0);
			this.beforeTextGroup.setFocusable(false);
			this.addView(this.beforeTextGroup);

			this.editText = new AutoCompleteTextViewWithWrapper(context);
			this.editText.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			this.editText.setBackgroundColor(Color.TRANSPARENT);
			this.editText.setPadding(0, 0, 0, 0);
			this.editText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps on the text field are re-fired as clicks on the container, so a
					// listener set with setOnClickListener also sees taps on the text.
					SEditTextView.this.performClick();
				}
			});
			this.editText.setThreshold(0);

			Config config = SnappiiApplication.getConfig();
			// The size is in pixels: the configured base size times the horizontal scale. For
			// example, 20 × 1.5 gives 30 px.
			float textSize = (float) (config.getInitTextSize() * config
					.getScaleX());
			this.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            this.addView(this.editText);

			this.afterTextGroup = new FrameLayout(context);
			this.afterTextGroup.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0));
			this.afterTextGroup.setPadding(0, 0, 0, 0);
			this.afterTextGroup.setFocusable(false);
			this.addView(this.afterTextGroup);
			
			ImageButton histBtn = new ImageButton(context);
			FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
			// Anchored bottom-right in the right slot and kept hidden until updateHistoryView
			// finds history items.
			btnLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			histBtn.setLayoutParams(btnLp);
			histBtn.setVisibility(View.GONE);
			histBtn.setImageDrawable(getResources().getDrawable(R.drawable.dwn));
			histBtn.setScaleType(ImageView.ScaleType.CENTER);
			histBtn.setBackgroundColor(Color.TRANSPARENT);
			histBtn.setPadding(0, 0, 0, 0);
			histBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the list of whatever adapter is attached to the text field.
					editText.showDropDown();
				}
			});
			historyButton = histBtn;
			historyButton.setFocusable(false);
			historyButton.setFocusableInTouchMode(false);
			afterTextGroup.addView(histBtn);

			this.editText.setTypeface(StylingUtils.getAppTypeFace());
			this.editText.setTextColor(Color.BLACK);
			// Runs after editText exists, so this call paints the first background.
			this.setRequired(false);
			this.editText.addTextChangedListener(this);
			this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					
					// Returning false leaves the action to default handling; a later
					// setOnEditorActionListener call replaces this listener.
					return false;
				}
			});
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (this.showBackground) {
			this.setBackgroundDrawable(this.getBackgroundDrawable());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public void setHint(CharSequence hint) {
		this.editText.setHint(hint);
	}

	public void setTextSize(int unit, float size) {
		this.editText.setTextSize(unit, size);
	}

	public void setInputType(int type) {
		this.editText.setInputType(type);
	}

	public void setTypeface(Typeface tf) {
		this.editText.setTypeface(tf);
	}

	public void setTypeface(Typeface tf, int style) {
		this.editText.setTypeface(tf, style);
	}

	public void setText(CharSequence text) {
		this.editText.setText(text);
	}

	public void setTextColor(int color) {
		this.editText.setTextColor(color);
	}

	public void addTextChangedListener(TextWatcher watcher) {
		this.editText.addTextChangedListener(watcher);
	}

	public Editable getText() {
		return this.editText.getText();
	}

	public void setSingleLine() {
		this.editText.setSingleLine();
	}

	public void setImeOptions(int imeOptions) {
		this.editText.setImeOptions(imeOptions);
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
		this.editText.setOnEditorActionListener(l);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
	}
	
	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		editText.setFocusable(focusable);
	}

	public void setCursorVisible(boolean cursorVisible) {
		this.editText.setCursorVisible(cursorVisible);
	}

	@Override
	public void setLongClickable(boolean longClickable) {
		super.setLongClickable(longClickable);
		this.editText.setLongClickable(longClickable);
	}

	@Override
	public void setFocusableInTouchMode(boolean focusableInTouchMode) {
		super.setFocusableInTouchMode(focusableInTouchMode);
		this.editText.setFocusableInTouchMode(focusableInTouchMode);
	}

	@Override
	public void setHistoryEnabled(boolean isEnabled) {
		this.isHistoryEnabled = isEnabled;
		updateHistoryView();
	}

	@Override
	public boolean isHistoryEnabled() {
		return isHistoryEnabled;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setHistoryAdapter(FilteredItemsAdapterBase adapter) {
		// The adapter is stored in every case but attached to the text field only while history is
		// enabled.
		historyAdapter = adapter;
		if (this.isHistoryEnabled) {
			editText.setAdapter(adapter);
		}
		updateHistoryView();
	}

	@Override
	public List<String> getHistoryItems() {
		List<String> items = new ArrayList<String>();
		if (this.historyAdapter != null) {
			items.addAll(this.historyAdapter.getNonFilteredItems());
		}
		return items;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addHistoryItem(String item) {
		if (this.historyAdapter != null) {
			// New items go to position 0, so the newest entry is listed first. Re-setting the
			// adapter reattaches it and refreshes the button.
			this.historyAdapter.add(0, item);
			this.historyAdapter.notifyDataSetInvalidated();
			this.setHistoryAdapter(this.historyAdapter);
		}
		
	}

	@Override
	public void removeHistoryItem(int itemPosition) {
		// Positions at or beyond the item count are ignored; the button state and drop-down are
		// refreshed either way.
		if (this.historyAdapter != null && this.historyAdapter.getCount() > itemPosition) {
			this.historyAdapter.remove(this.historyAdapter.getItem(itemPosition));
		}

		updateHistoryView();
	}
	
	@Override
	public String getCurrentValue() {
		return this.getText().toString();
	}

	@Override
	public void setGravity(int gravity) {
		editText.setGravity(gravity);
	}

	protected void setShowBackground(boolean showBackground) {
		this.showBackground = showBackground;
	}

	private void updateHistoryView() {
		// The button appears only when history is enabled, an adapter is set and its unfiltered
		// list is non-empty. The drop-down is closed on every call.
		if (isHistoryEnabled && historyAdapter != null && !historyAdapter.getNonFilteredItems().isEmpty()) {
			historyButton.setVisibility(View.VISIBLE);
		} else {
			historyButton.setVisibility(View.GONE);
		}
		editText.dismissDropDown();
	}
	
	/**
	 * Read by EditTextInputConnection on each keyboard edit; it may be null.
	 */
	private UserInputListener listener;

	@Override
	public void setUserInputListener(UserInputListener listener) {
		this.listener = listener;
	}
}
