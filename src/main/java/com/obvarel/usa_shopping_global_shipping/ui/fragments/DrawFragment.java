package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import afzkl.development.colorpickerview.drawable.AlphaPatternDrawable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.DrawingInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.interfaces.DrawListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.SignView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SnappiiTouchDelegate;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class DrawFragment extends SnappiiBaseFragment {

	private static final String			TAG	= DrawFragment.class.getName();

	/**
	 * Drawing surface; it holds the bitmap, brush width and colour that the footer previews,
	 * saving and dialogs read back.
	 */
	private SignView					signView;

	private View						view;

	private SystemButton				btnClear;
	private SystemButton				btnShare;
	private SystemButton				btnDone;

	private String						imageUrl;

	/**
	 * Source image size used only to pick the drawing area's aspect ratio; -1 marks a size the
	 * arguments did not supply.
	 */
	private int							srcWidth		= -1;
	private int							srcHeight		= -1;

	private float						strokeWidth		= 10.0f;
	private int							brushColor		= Color.BLACK;

	private String						controlId;
	/**
	 * When true, no share click listener is attached in setButtonsListeners.
	 */
	private boolean						isForResult;

	private TextView					brushSizeText;
	private TextView					colorText;

	private ImageView					colorButton;
	private ImageView					strokeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over arguments. If both are null, the field defaults stay in force: no
		// image, sizes -1, width 10 and black.
		Bundle savedOrExtrasBundle;
		if (savedInstanceState != null) {
			savedOrExtrasBundle = savedInstanceState;
			// onSaveInstanceState always writes every key, so plain getters suffice here; in the
			// arguments branch each optional key is checked so that its default survives.
			this.imageUrl = savedOrExtrasBundle.getString("image_uri");
			this.controlId = savedOrExtrasBundle.getString("control_id");
			this.srcWidth = savedOrExtrasBundle.getInt("src_width");
			this.srcHeight = savedOrExtrasBundle.getInt("src_height");
			this.strokeWidth = savedOrExtrasBundle.getFloat("stroke_width");
			this.brushColor = savedOrExtrasBundle.getInt("brush_color");
			this.isForResult = savedOrExtrasBundle.getBoolean("is_for_result");
		} else {
			savedOrExtrasBundle = getArguments();
			if (savedOrExtrasBundle != null) {
				this.imageUrl = savedOrExtrasBundle.getString("image_uri");
				this.srcWidth = savedOrExtrasBundle.containsKey("src_width") ? savedOrExtrasBundle
						.getInt("src_width") : -1;
				this.srcHeight = savedOrExtrasBundle.containsKey("src_height") ? savedOrExtrasBundle
						.getInt("src_height") : -1;
				// Only overwritten when present, so a value given earlier through setControlId is
				// kept if the arguments lack it.
				if (savedOrExtrasBundle.containsKey("control_id")) {
					this.controlId = savedOrExtrasBundle.getString("control_id");
				}
				this.isForResult = savedOrExtrasBundle.getBoolean("is_for_result", false);
				if (savedOrExtrasBundle.containsKey("stroke_width")) {
					this.strokeWidth = savedOrExtrasBundle.getFloat("stroke_width");
				}
				if (savedOrExtrasBundle.containsKey("brush_color")) {
					this.brushColor = savedOrExtrasBundle.getInt("brush_color");
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {

			// Each save writes a fresh cache file. If writing fails, the previous imageUrl is
			// saved instead and the latest strokes are not kept.
			this.imageUrl = "file://" + saveBitmap().getAbsolutePath();
		} catch (final IOException e) {
			Log.e(TAG, "onSaveInstance", e);
		}

		outState.putString("image_uri", this.imageUrl);
		outState.putString("control_id", this.controlId);
		outState.putInt("src_width", this.srcWidth);
		outState.putInt("src_height", this.srcHeight);
		outState.putBoolean("is_for_result", this.isForResult);
		outState.putFloat("stroke_width", this.strokeWidth);
		outState.putInt("brush_color", this.brushColor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.view = inflater.inflate(R.layout.fragment_drawing, container, false);

		final View blankLayout = this.view.findViewById(R.id.blank_layout);
		blankLayout.setBackgroundColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());

		final View borderView = blankLayout.findViewById(R.id.border);
		borderView.setBackgroundColor(SnappiiApplication.getConfig().getForegroundColor().toColor());
		borderView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		this.signView = (SignView) this.view.findViewById(R.id.signatureView);

		this.btnClear = (SystemButton) this.view.findViewById(R.id.btnClear);
		this.btnShare = (SystemButton) this.view.findViewById(R.id.btnShare);
		this.btnDone = (SystemButton) this.view.findViewById(R.id.btnDone);

		try {
			// The control lookup runs only for a non-blank id; otherwise the share button keeps
			// the visibility set in the layout.
			if (StringUtils.isNotBlank(this.controlId)) {
				final SnappiiButton control = SnappiiApplication.getConfig().getControlById(this.controlId);
				if (control instanceof DrawingInput) {
					final DrawingInput drawingInput = (DrawingInput) control;
					this.btnShare.setVisibility(drawingInput.isSharingEnabled() ? View.VISIBLE : View.GONE);
				}
			}

			this.brushSizeText = (TextView) this.view.findViewById(R.id.drawing_footer_brush_size_text);
			this.colorText = (TextView) this.view.findViewById(R.id.drawing_footer_color_text);
			this.colorText.setText(Utils.getLocalString("colorTitle", "Color") + ":");
			this.colorButton = (ImageView) this.view.findViewById(R.id.drawing_footer_color_button);
			this.colorButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showColorDialog();
				}

			});
			this.strokeButton = (ImageView) this.view.findViewById(R.id.drawing_footer_brush_size_button);
			this.strokeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showBrushSizeDialog();
				}

			});

			this.signView.setStrokeWidth(this.strokeWidth);
			this.signView.setColor(this.brushColor);

			// borderView and the footer buttons have zero size until laid out, so sizing and
			// previews wait for the first global layout. The listener removes itself first so this
			// body runs once; removeGlobalOnLayoutListener is the name before API 16.
			blankLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						blankLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						blankLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) borderView.getLayoutParams();
					// Passes the border's measured size as the box to fit the source aspect ratio
					// into.
					DrawFragment.this.calculateDrawingLayoutParams(DrawFragment.this.srcWidth, DrawFragment.this.srcHeight,
							borderView.getWidth(), borderView.getHeight(), params);

					DrawFragment.this.signView.setBitmap(null);

					borderView.setLayoutParams(params);
					borderView.requestLayout();

					// Run after the new border size is applied so that the posted hit-rect reads
					// see the resized views.
					increaseSignViewTouchArea();

					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					params.addRule(RelativeLayout.CENTER_VERTICAL);

					final ProgressDialog progressDialog = new ProgressDialog(getActivity());

					// With a blank URI nothing is loaded and the progress dialog is never shown.
					if (StringUtils.isNotBlank(imageUrl)) {
						ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								super.onLoadingStarted(imageUri, view);
								progressDialog.show();
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);
								progressDialog.dismiss();
								Toast.makeText(getActivity(), "Image loading error", Toast.LENGTH_LONG).show();
								Log.e(TAG, "Image loading error", failReason.getCause());
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								signView.setBitmap(loadedImage);
								progressDialog.dismiss();
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								super.onLoadingCancelled(imageUri, view);
								progressDialog.dismiss();
							}

						});

					}

					// Both previews are drawn from the sign view's current colour and width and
					// need the buttons' measured sizes, hence their place inside the layout
					// callback.
					fireColorChanged();
					fireBrushSizeChanged();

				}
			});

			// Runs after getActivity() is available, which the Done button check in
			// setButtonsListeners depends on.
			setButtonsListeners();

			localize(this.view);
		} catch (Exception e) {
			Log.e(TAG, "On Draw Activity", e);
		}

		return this.view;
	}

	// Fits the source aspect ratio into the destination size.
	private void calculateDrawingLayoutParams(int srcWidth, int srcHeight, float destWidth, float destHeight,
			RelativeLayout.LayoutParams params) {
		// Example: source 800x600 gives a ratio of 1.333. In a 600x600 box the width stays 600 and
		// the height becomes 450. A 600x800 source gives 0.75: the height would be 800 > 600, so
		// it is capped at 600 and the width becomes 450. Both -1 sizes give a ratio of 1, a
		// square.
		double aspectRatio = (double) srcWidth / (double) srcHeight;

		double newWidth = destWidth;
		double newHeight = newWidth / aspectRatio;

		if (newHeight > destHeight) {
			newHeight = destHeight;
			newWidth = newHeight * aspectRatio;
		}

		// Casting truncates, so 449.9 becomes 449 and the area never exceeds the box.
		params.width = (int) newWidth;
		params.height = (int) newHeight;
	}

	/**
	 * Enlarges the touchable region in two steps, the sign view within its parent and that parent
	 * within its own parent. Each step hands an enlarged hit rectangle and the target view to
	 * SnappiiTouchDelegate as the container's touch delegate.
	 */
	private void increaseSignViewTouchArea() {

		final View signParent = (View) this.signView.getParent();
		// Posted so the hit rect is read after the pending layout; a hit rect of (10,10,110,110)
		// becomes (-190,-190,310,310).
		signParent.post(new Runnable() {

			@Override
			public void run() {
				final Rect hitRect = new Rect();
				DrawFragment.this.signView.getHitRect(hitRect);
				hitRect.top -= 200;
				hitRect.left -= 200;
				hitRect.bottom += 200;
				hitRect.right += 200;

				signParent.setTouchDelegate(new SnappiiTouchDelegate(hitRect, DrawFragment.this.signView));
			}
		});

		final View borderParent = (View) signParent.getParent();
		borderParent.post(new Runnable() {

			@Override
			public void run() {
				final Rect hitRect = new Rect();
				signParent.getHitRect(hitRect);
				hitRect.top -= 200;
				hitRect.left -= 200;
				hitRect.bottom += 200;
				hitRect.right += 200;

				borderParent.setTouchDelegate(new SnappiiTouchDelegate(hitRect, signParent));
			}
		});

	}

	private void setButtonsListeners() {
		this.btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both clear calls run, then the colour preview is redrawn from the sign view's
				// colour.
				DrawFragment.this.signView.clearAll();
				DrawFragment.this.signView.clearCurrent();
				fireColorChanged();
			}
		});

		// Done stays hidden unless the host activity implements DrawListener, since there is
		// nobody else to receive the file.
		btnDone.setVisibility(View.GONE);
		if (this.getActivity() instanceof DrawListener) {
			final DrawListener drawListener = (DrawListener) this.getActivity();
			btnDone.setVisibility(View.VISIBLE);
			this.btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						File file = saveBitmap();
						Bundle result = new Bundle();
						// These keys match the optional arguments onCreate reads, so a caller can
						// reopen the screen with the same brush.
						result.putFloat("stroke_width", signView.getStrokeWidth());
						result.putInt("brush_color", signView.getColor());
						imageUrl = "file://" + file.getAbsolutePath();
						drawListener.onDrawComplete(file, result);
					} catch (Exception e) {
						Log.e(TAG, "On save drawing", e);
					}
				}
			});
		}

		// In result mode the share button gets no listener; its visibility still comes from the
		// control config.
		if (!this.isForResult) {
			this.btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The type is JPEG because saveBitmap always writes JPEG.
						final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						final File file = saveBitmap();
						imageUrl = "file://" + file.getAbsolutePath();
						shareIntent
								.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(DrawFragment.this.imageUrl));
						startActivity(Intent.createChooser(shareIntent,
								Utils.getLocalString("shareOptionsTitle", "Share Image")));
					} catch (Exception e) {
						Log.e(TAG, "On share drawing", e);
					}
				}
			});
		}
	}

	private File saveBitmap() throws IOException {
		// A GUID name gives each call its own file in the file manager's cache directory, so
		// earlier saves are never overwritten.
		final File file = new File(SnappiiApplication.getInstance().getFileManager().getCacheDir(), Utils.Guid() + ".jpg");
		file.createNewFile();

		final FileOutputStream out = new FileOutputStream(file);
		try {
			final Bitmap bmp = signView.getBitmap();
			// Quality 100. JPEG carries no alpha channel, so transparent areas of the drawing are
			// flattened in the file.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			// Closed in finally so the stream is released even if getBitmap or compress throws;
			// the exception still reaches the caller.
			out.close();
		}
		return file;
	}

	private void showBrushSizeDialog() {
		final float oldBrushWidth = this.signView.getStrokeWidth();
		final Activity activity = getActivity();
		final View dialogView = activity.getLayoutInflater().inflate(R.layout.color_picker_dialog, null);
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setView(dialogView);
		dialogBuilder.setTitle(Utils.getLocalString("chooseBrushWidthTitle", "Choose brush width"));
		final SeekBar strokeWidthBar = (SeekBar) dialogView.findViewById(R.id.color_picker_dialog_brush_width_seek_bar);
		final TextView strokeWidthText = (TextView) dialogView.findViewById(R.id.color_picker_dialog_brush_width_text);
		strokeWidthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				strokeWidthText.setText(String.valueOf(progress) + "px");
			}
		});
		// The maximum is set before the progress, so widths up to 200 are not clamped to the
		// default maximum of 100. The progress change also fills in the px label.
		strokeWidthBar.setMax(200);
		strokeWidthBar.setProgress((int) oldBrushWidth);

		dialogBuilder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Applies the width only on OK, as a whole number of pixels; Cancel leaves the
				// brush untouched.
				final int newStrokeWidth = strokeWidthBar.getProgress();
				DrawFragment.this.signView.setStrokeWidth(newStrokeWidth);
				fireBrushSizeChanged();
			}
		});
		dialogBuilder.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null);

		dialogBuilder.show();
	}

	private void showColorDialog() {
		final int oldColor = this.signView.getColor();
		// Opens on the current brush colour; the alpha slider allows translucent colours.
		final ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), oldColor);
		dialog.setAlphaSliderVisible(true);
		dialog.setTitle(Utils.getLocalString("pickColorTitle", "Pick a color"));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"),
				new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						signView.setColor(dialog.getColor());
						fireColorChanged();
					}
				});
		// The negative button needs a listener for the dialog to show it; closing it changes
		// nothing.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"),
				new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				});
		dialog.show();
	}

	private void fireColorChanged() {
		int color = this.signView.getColor();
		// Keeps the saved field in step with the view so onSaveInstanceState persists the latest
		// colour.
		this.brushColor = color;
		final float density = getActivity().getResources().getDisplayMetrics().density;
		// The checker square is 5 dp; at density 2 that is 10 px.
		AlphaPatternDrawable drawable = new AlphaPatternDrawable((int) (5 * density));
		drawable.setBounds(0, 0, this.colorButton.getWidth() - 1, this.colorButton.getHeight() - 1);
		// The bitmap covers the content area plus one pixel. For example, a 48 px wide button with
		// 4 px side padding gives 41.
		int width = this.colorButton.getWidth() - this.colorButton.getPaddingLeft() - this.colorButton.getPaddingRight() + 1;
		int height = this.colorButton.getHeight() - this.colorButton.getPaddingTop() - this.colorButton.getPaddingBottom() + 1;
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.draw(canvas);
		final Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setStrokeWidth(0);
		// The colour is painted over the checkerboard, so a translucent colour shows the pattern
		// through it.
		canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
		this.colorButton.setImageBitmap(bitmap);
	}

	private void fireBrushSizeChanged() {
		final float brushSize = this.signView.getStrokeWidth();
		// Keeps the saved field in step with the view so onSaveInstanceState persists the latest
		// width.
		this.strokeWidth = brushSize;
		final int color = this.signView.getColor();
		final String sizeLabel = Utils.getLocalString("sizeTitle", "Size") + ": ";
		// The width is truncated for display, so 10.0 reads "Size: 10px".
		this.brushSizeText.setText(sizeLabel + String.valueOf((int) brushSize) + "px");

		final GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.BLACK);
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setStroke(0, color);
		// Uses the smaller button side minus one so the oval fits a square inside either
		// dimension.
		int size = Math.min(this.strokeButton.getWidth() - 1, this.strokeButton.getHeight() - 1);
		drawable.setSize(size, size);

		this.strokeButton.setImageDrawable(drawable);
	}

	private void localize(View dialog) {
		// Replaces the three button labels with localized text looked up by these keys.
		Utils.localizeView(dialog, R.id.btnClear, "clearButton");
		Utils.localizeView(dialog, R.id.btnShare, "shareButton");
		Utils.localizeView(dialog, R.id.btnDone, "doneButton");
	}

	/**
	 * Takes effect only if called before onCreateView, which decides the share button's visibility
	 * from this id.
	 */
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}
}
