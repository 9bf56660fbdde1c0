/*
 * A LinearLayout that inflates custom_button_layout and acts either as a text button (text over a
 * themed background drawable) or as an image button (image from a resource or a URL). The image
 * view is the one touch target: the text view and any linked label forward their touches to it, it
 * tints while pressed, and its click calls performClick and the SButtonListener. setValue drives
 * the content, the per-control theme from app config and the enabled state, and disableButton then
 * overrides that state from login or subscription rules. The ButtonTheme holds colours, font and
 * corner style, and setTheme applies it at once through installTheme.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AppColor;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.ControlType;
import com.obvarel.usa_shopping_global_shipping.config.controls.LoginButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.LoginControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.LogoutButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.RemoveAccountButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SignupButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.config.controls.SubscriptionButton;
import com.obvarel.usa_shopping_global_shipping.interfaces.SImageViewListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;

/**
 * This is a custom button view for the application. 
 * It wraps button like functionality into a view in order to be used inside of the view flow.
 */
public class SCustomButtonView<T extends SImageValue> extends LinearLayout implements SView<T>, WaitActivityResult {

	public static final String TAG = SCustomButtonView.class.getSimpleName();
	protected TextView buttonText = null;
	protected SImageView buttonImage = null;
	/**
	 * Decides which child is brought to front, which PorterDuff mode tints a press, and whether
	 * installTheme draws anything.
	 */
	private ButtonType buttonType;
	/**
	 * Set only through setTheme; the press tint reads pressColor from it on every ACTION_DOWN.
	 */
	private ButtonTheme theme;
	private T value;
	/**
	 * Holds information about wrapper of the current button component view.
	 */
	protected ViewGroup container;
	/**
	 * Notified only when an image loaded by setIcon completes.
	 */
	private SImageViewListener imageViewListener = null;
	private SButtonListener listener;
	private SnappiiFrame frame;
	private String controlId;
	/**
	 * Cast to View wherever it is used, so it must be a View; its visibility and enabled state
	 * follow this button.
	 */
	protected SView linkedLabel;
	private WaitActivityResult waitActivityResult;



	/**
	 * XML constructor: an android:src resource makes an IMAGE_BUTTON showing that image, otherwise
	 * a TEXT_BUTTON. In edit mode a blank ButtonTheme is used instead of reading app config.
	 * android:text and android:singleLine (default true) are applied after init in either case.
	 */
	public SCustomButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ButtonTheme theme = isInEditMode() ? new ButtonTheme() : ButtonTheme.getAppDefaultButtonTheme();
		int value = attrs.getAttributeResourceValue(
				                                           "http://schemas.android.com/apk/res/android",
				                                           "src", -1);
		if (value != -1) {
			init(ButtonType.IMAGE_BUTTON, theme);
			// installTheme returns early for image buttons, so this resource is not replaced by
			// the themed background.
			buttonImage.setImageResource(value);
		} else {
			init(ButtonType.TEXT_BUTTON, theme);
		}

		String text = attrs.getAttributeValue(
				                                     "http://schemas.android.com/apk/res/android",
				                                     "text");
		Boolean singleLine = attrs.getAttributeBooleanValue(
				                                                   "http://schemas.android.com/apk/res/android",
				                                                   "singleLine", true);
		buttonText.setText(text);
		buttonText.setSingleLine(singleLine);
	}

	public SCustomButtonView(Context context) {
		super(context);
		ButtonTheme theme = isInEditMode() ? new ButtonTheme() : ButtonTheme.getAppDefaultButtonTheme();
		init(ButtonType.TEXT_BUTTON, theme);
	}

	public SCustomButtonView(Context context, ButtonType type, ButtonTheme theme) {
		super(context);
		init(type, theme);
	}

	public SCustomButtonView(Context context, ButtonType type) {
		// Uses the app-wide default theme from config.
		this(context, type, ButtonTheme.getAppDefaultButtonTheme());
	}

	/**
	 * Called by every constructor; child lookups must come before the listeners and setTheme,
	 * which all use buttonText and buttonImage.
	 */
	protected void init(ButtonType type, ButtonTheme theme) {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.custom_button_layout, this, true);

		buttonText = (TextView) findViewById(R.id.my_button_text_view);
		buttonImage = (SImageView) findViewById(R.id.my_button_image_view);
		container = (ViewGroup) findViewById(R.id.my_button_container_view);
		// FIT_XY stretches the background drawable or icon across the whole button area.
		buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
		buttonText.setSingleLine(true);
		buttonText.setEllipsize(TextUtils.TruncateAt.END);

		this.buttonType = type;

		switch (type) {
			case TEXT_BUTTON:
				// The text is drawn over the image view, which then serves only as the coloured
				// background.
				buttonText.bringToFront();
				if (linkedLabel != null) {
					((View) linkedLabel).setVisibility(View.INVISIBLE);
				}
				break;
			case IMAGE_BUTTON:
				buttonImage.bringToFront();
				if (linkedLabel != null) {
					((View) linkedLabel).setVisibility(View.VISIBLE);
				}
				break;
		}

		buttonImage.setClickable(true);

		// Clicks land on the image view: performClick fires any OnClickListener set on this
		// layout, then the SButtonListener is told.
		buttonImage.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				performClick();
				if(listener != null) {			
					listener.onSButtonClick(SCustomButtonView.this);
				}
				
			}
		});
		
		buttonImage.setOnTouchListener( new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A disabled button gets no press tint.
				if (!isEnabled()) {
					return false;
				}
				
				// Tint the button while it is pressed
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					buttonImage.setColorFilter(getTheme().pressColor, getColorFilterMode());
					break;

				case MotionEvent.ACTION_MOVE:
					break;

				// The default branch also covers ACTION_CANCEL and other actions, so the tint is
				// cleared whenever the gesture ends.
				case MotionEvent.ACTION_UP:
				default:
					buttonImage.clearColorFilter();
					break;
				}
				
				// Returning false leaves the event to the image view's own handling, so its click
				// listener still fires.
				return false;
			}
			
		});

		// Lets touches on the text act as touches on the image view, making the whole area one
		// button.
		buttonText.setOnTouchListener( new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return buttonImage.dispatchTouchEvent(event);
			}
			
		});
		
		// Done last so installTheme sees the final buttonType and the inflated children.
		setTheme(theme);
	}

	/**
	 * SRC_IN recolours a text button's background shape fully with the press colour; MULTIPLY
	 * darkens an image button's pixels by it; DST leaves the image unchanged.
	 */
	private PorterDuff.Mode getColorFilterMode() {
		PorterDuff.Mode colorFilterMode;
		
		switch (buttonType) {
		case TEXT_BUTTON:
			colorFilterMode = PorterDuff.Mode.SRC_IN;
			break;
		case IMAGE_BUTTON:
			colorFilterMode = PorterDuff.Mode.MULTIPLY;
			break;
		default:
			colorFilterMode = PorterDuff.Mode.DST;
			break;
		}

		return colorFilterMode;
	}
	
	/**
	 * Builds a button from a config control: BUTTON_TEXT gets the control's own theme,
	 * BUTTON_IMAGE the app default theme (which installTheme skips anyway). Any other control type
	 * throws IllegalArgumentException.
	 */
	public static SCustomButtonView createView(Context context,
			SnappiiButton control) {
		
		SCustomButtonView button;

		ControlType controlType = control.getControlType();
		switch (controlType) {
		case BUTTON_TEXT:
			button = new SCustomButtonView<>(context, ButtonType.TEXT_BUTTON,
					ButtonTheme.getButtonThemeForControl(control));
			break;

		case BUTTON_IMAGE:
			button = new SCustomButtonView<>(context, ButtonType.IMAGE_BUTTON);
			break;

		default:
			throw new IllegalArgumentException("Invalid type of control: "
					+ control.getControlType().toString());
		}

		button.setFrame(control.getFrame());
		button.setControlId(control.getControlId());
		// Fills the parent; the frame is stored for callers, not applied here.
		button.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return button;
	}

	

	/**
	 * Looks up the control by the value's id and overrides the view's enabled state for account
	 * and subscription buttons. If no control is found, no instanceof test passes and the state is
	 * left as is.
	 */
	public static void disableButton(SValue value, View view) {
		Config config = SnappiiApplication.getConfig();
		SnappiiButton control = config.getControlById(value.getControlId());

		// Disable Login button control and Sign In control only when user is logged in
		if (control instanceof LoginButton || control instanceof SignupButton
				|| control instanceof LoginControl) {
			UserLoginInfo userInfo = SnappiiApplication.getInstance()
					.getUserInfo();
			// Enabled only while logged out; the check compares by reference against EMPTY_USER.
			view.setEnabled(userInfo == SnappiiApplication.EMPTY_USER);
		}

		// Disable Logout button control when user is not logged in
		if (control instanceof LogoutButton || control instanceof RemoveAccountButton) {
			UserLoginInfo userInfo = SnappiiApplication.getInstance()
					.getUserInfo();
			// Enabled only while a user other than EMPTY_USER is logged in.
			view.setEnabled(userInfo != SnappiiApplication.EMPTY_USER);
		}

		// Enable Subscription button control only for a product that can still be bought
		if (control instanceof SubscriptionButton) {
			// The subscription rule from SViewFactory decides the state, whatever value.isEnabled
			// said.
			view.setEnabled(SViewFactory.isSubscriptionButtonEnabled(view.getContext(), (SubscriptionButton) control));
		}
	}

	/**
	 * Text buttons only: sets text colour, size and typeface, and paints the background drawable
	 * with the fill colour. In edit mode it uses white fill and black text and skips size and
	 * font. Any exception, such as from a null theme field, is logged and the rest of the styling
	 * is skipped.
	 */
	private void installTheme() {
		
		// Install theme only for the text button
		if(buttonType == ButtonType.IMAGE_BUTTON) {
			return;
		}

		try {
			int fillColor = Color.WHITE;
			int textColor = Color.BLACK;

			if (!isInEditMode()) {
				setFocusable(false);
				fillColor = theme.fillColor;
				textColor = theme.textColor;

				// This could throw appropriate exception catched below and 
				// logged in android console.
				buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) theme.textSize);
				
				Typeface typeFace = StylingUtils.getTypeFaceOneOf(theme.customFontName, "Verdana");
				
				// The style follows the loaded typeface: a bold face is kept bold, anything else
				// is set normal.
				buttonText.setTypeface(typeFace, typeFace.isBold() ? Typeface.BOLD : Typeface.NORMAL);
			}

			buttonText.setTextColor(textColor);

			// roundedCorners picks between the two background shapes; the chosen GradientDrawable
			// is recoloured before being set on the image view.
			int drawable = theme.roundedCorners ? R.drawable.round_rect_feature_bar_bg
			                                   : R.drawable.square_rect_feature_bar_bg;
			GradientDrawable gradientDrawable = (GradientDrawable) getResources()
					.getDrawable(drawable);
			gradientDrawable.setColor(fillColor);
			buttonImage.setImageDrawable(gradientDrawable);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Plain value holder; a new instance has zero colours, zero size, null fonts and square
	 * corners, which is what edit mode uses.
	 */
	public static class ButtonTheme {
		public String customFontName;
		public String customFontStyle;

		public int fillColor;
		public int textColor;
		public int pressColor;
		public int tintColor;
		public double textSize;
		public boolean roundedCorners;

		public static ButtonTheme getAppDefaultButtonTheme() {
			Config config = SnappiiApplication.getConfig();
			
			ButtonTheme theme = new ButtonTheme();
			theme.fillColor = config.getButtonTheme().getBackgroundColor().toColor(); 
			theme.textColor = config.getButtonTheme().getTextColor().toColor();
			
			AppColor pressColor = config.getButtonTheme().getPressColor();
			// Falls back to a fixed colour when config defines no press colour; the tint colour
			// below does the same.
			theme.pressColor = (pressColor != null ? pressColor.toColor() : Color.parseColor("#FFBB00"));
			
			AppColor tintColor = config.getButtonTheme().getTintColor();
			theme.tintColor = (tintColor != null ? tintColor.toColor() : Color.parseColor("#FFBB00"));
			
			// Example: an init text size of 16 and a scaleY of 1.5 give (16 - 2) * 1.5 = 21 px.
			theme.textSize = (config.getInitTextSize() - 2) * config.getScaleY();
			theme.customFontName = config.getGlobalFont();
			theme.customFontStyle = "";
			theme.roundedCorners = true;

			return theme;
		}

		/**
		 * Colours and text size stay from the app default; only font name, font style and corner
		 * style come from the control.
		 */
		public static ButtonTheme getButtonThemeForControl(SnappiiButton control) {
			ButtonTheme theme = getAppDefaultButtonTheme();
			theme.customFontName = control.getCustomFontName();
			theme.customFontStyle = control.getCustomFontStyle();
			theme.roundedCorners = control.isRoundCorners();

			return theme;
		}
	}

	public static enum ButtonType {
		TEXT_BUTTON,
		IMAGE_BUTTON
	}

	@Override
	public boolean onActivityResult(SBundle activityResultData) {
		// Delegates to the registered handler; returns false when none is set.
		return waitActivityResult != null ? waitActivityResult.onActivityResult(activityResultData) : false;
	}

	public SButtonListener getListener() {
		return listener;
	}

	public void setListener(SButtonListener listener) {
		this.listener = listener;
	}

	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	@Override
	public T getValue() {
		return value;
	}

	/**
	 * value must not be null, as its control id is read at once. Text buttons take the text and
	 * the control's theme (app default if the id is unknown); image buttons load value.getPath()
	 * unless the value is empty. setEnabled runs before disableButton so the login and
	 * subscription rules win.
	 */
	@Override
	public void setValue(T value) {
		this.value = value;
		
		Config config = SnappiiApplication.getConfig();
		SnappiiButton control = config.getControlById(value.getControlId());

		switch(buttonType) {
		case TEXT_BUTTON:
			buttonText.setText(value.getTextValue());
			if(control != null) {
				setTheme(ButtonTheme.getButtonThemeForControl(control));
			} else {
				setTheme(ButtonTheme.getAppDefaultButtonTheme());
			}
			break;
			
		case IMAGE_BUTTON:
			if(!value.isEmpty()) {
				setIcon(value.getPath());
			}
			break;
		}
		
		setEnabled(value.isEnabled());
		
		disableButton(value, this);
	}

	/**
	 * Ignored; this view reports changes through SButtonListener instead.
	 */
	@Override
	public void setSViewListener(SViewListener listener) {
	}

	public ButtonTheme getTheme() {
		return theme;
	}

	/**
	 * Reinstalls at once, so a theme changed later must be passed in again to take effect.
	 */
	public void setTheme(ButtonTheme theme) {
		this.theme = theme;
		installTheme();
	}
	
	/**
	 * A new view starts enabled, so setEnabled(true) on it does nothing. Disabled children are
	 * dimmed to 30% alpha and made unclickable, and a linked label is enabled or disabled with
	 * them.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Update state of the button views only if state has changed
		if(isEnabled() != enabled) { 
			super.setEnabled(enabled);
			
			buttonImage.setEnabled(enabled);
			buttonImage.setAlpha(enabled ? 1.0f : 0.3f);
			
			buttonText.setEnabled(enabled);
			buttonText.setAlpha(!enabled ? 0.3f : 1.0f);
			
			setClickable(enabled);
			buttonImage.setClickable(enabled);
			buttonText.setClickable(enabled);
			
			if(linkedLabel != null) {
				((View) linkedLabel).setEnabled(enabled);
			}
		}

	}

	public WaitActivityResult getWaitActivityResult() {
		return waitActivityResult;
	}

	public void setWaitActivityResult(WaitActivityResult waitActivityResult) {
		this.waitActivityResult = waitActivityResult;
	}
	
	public void setText(CharSequence text) {
		buttonText.setText(text);
	}
	
	public void setSingleLine(boolean singleLine) {
		buttonText.setSingleLine(singleLine);
	}
	
	/**
	 * Loads asynchronously into buttonImage through the shared ImageLoader; only a completed load
	 * notifies imageViewListener, while failure and cancel are ignored.
	 */
	protected void setIcon(String imageUrl) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(imageUrl,
				buttonImage, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri,
					                             View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri,
					                            View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri,
					                              View view, Bitmap loadedImage) {
						if (imageViewListener != null) {
							imageViewListener.onImageLoaded();
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri,
					                               View view) {
					}
				});
	}
	
	public SImageViewListener getImageViewListener() {
		return imageViewListener;
	}

	public void setImageViewListener(SImageViewListener imageViewListener) {
		this.imageViewListener = imageViewListener;
	}
	
	/**
	 * Keeps a linked label shown or hidden together with the button.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(linkedLabel != null) {
			((View) linkedLabel).setVisibility(visibility);
		}
	}

	public ButtonType getButtonType() {
		return buttonType;
	}

	/**
	 * Changes only the field: children are not reordered and the theme is not reinstalled, but
	 * later tints, setValue and setLinkedLabel follow the new type.
	 */
	public void setButtonType(ButtonType buttonType) {
		this.buttonType = buttonType;
	}

	/**
	 * Goes to the image view and replaces the press-tint listener installed in init.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		buttonImage.setOnTouchListener(l);
	}

	public SView getLinkedLabel() {
		return linkedLabel;
	}

	/**
	 * The label forwards its touches to the image view, so tapping it presses the button; it is
	 * shown only for image buttons and hidden for text buttons, whose text already labels them.
	 */
	public void setLinkedLabel(SView linkedLabel) {
		this.linkedLabel = linkedLabel;
		if(this.linkedLabel != null) {
			((View)this.linkedLabel).setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return buttonImage.dispatchTouchEvent(event);
				}	
			});
		}

		switch (buttonType) {
		case TEXT_BUTTON:
			if(linkedLabel != null) {
				((View) linkedLabel).setVisibility(View.INVISIBLE);
			}
			break;
		case IMAGE_BUTTON:
			if(linkedLabel != null) {
				((View) linkedLabel).setVisibility(View.VISIBLE);
			}
			break;
		}
	}
}
