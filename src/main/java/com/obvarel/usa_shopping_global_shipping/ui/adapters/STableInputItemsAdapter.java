/*
 * Adapts the rows of a table input control into a list, one row view per SFormValue taken from the
 * table input view's row list. A row is built from the table's cell controls after running the
 * table's formulas on a clone of the row's value. When no cell controls are configured, the row
 * instead shows a photo and a text summary. Each row has a delete button that removes the row from
 * the table value and reports user input. Each row also has an edit button that pushes a copy of
 * the row into a table-edit form through the form manager, with the table id and row position in a
 * bundle.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.FormInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableInput;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.view.ControlValueFormulasManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.ExpandableAbsoluteLayout;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.LayoutBuilder;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SImageValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.STableInputValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.STableInputView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SViewFactory;
import com.obvarel.usa_shopping_global_shipping.ui.view.TableInputItemView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class STableInputItemsAdapter extends ArrayAdapter<SFormValue> {
	private final static String TAG = STableInputItemsAdapter.class.getName();
	/**
	 * Same row list handed to the superclass, so getCount and getView read the same rows, and the
	 * delete button removes from it by position.
	 */
	private final List<SFormValue> values;
	private final Context context;
	/**
	 * Defaults to the no-op DUMMY listener; the constructor and setSViewListener replace it, and
	 * the edit button only forwards the table value when it reports wantReceive.
	 */
	private SViewListener sViewListener = SViewListener.DUMMY;
	/**
	 * Pixel size of the summary text in rows without cell controls, for example an init size of 14
	 * times scaleX 2.0 gives 28.
	 */
	private final int fontSize;
	private final SViewFactory viewFactory;
	/**
	 * Background for even positions, with secondGradientDrawable for odd ones; both are built once
	 * from the configured list colors and reused for every row.
	 */
	private final ColorDrawable firstGradientDrawable;
	private final ColorDrawable secondGradientDrawable;
	private STableInputView tableInputView;
	private TableInput tableInputControl;

	public STableInputItemsAdapter(final Context context, STableInputView tableInputView, SViewListener sViewListener) {
		super(context, R.layout.tableinput_itemview, tableInputView.getValue().getRows());
		Config config = SnappiiApplication.getConfig();
		// Cell height, frame, controls and cell controls all come from this config entry, looked
		// up by the table view's control id.
		tableInputControl = (TableInput) config.getControlById(tableInputView.getControlId());

		this.context = context;
		this.sViewListener = sViewListener;
		this.tableInputView = tableInputView;

		values = tableInputView.getValue().getRows();
		fontSize = (int) (config.getInitTextSize() * config.getScaleX());
		viewFactory = new SViewFactory(getContext(), NewSnappiiRequestor.getSharedInstance());
		firstGradientDrawable = new ColorDrawable(config.getListBackgroundColor().toColor());
		secondGradientDrawable = new ColorDrawable(config.getListAltBackgroundColor().toColor());
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Even rows are type 0 and odd rows type 1, matching the two backgrounds; for example
		// position 3 gives type 1.
		return position % 2;
	}

	/**
	 * Receives each value the formula manager recomputes and adds an SValue carrying that text for
	 * the control id to the row clone, so the cell views built afterwards see computed values.
	 */
	private static class RecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
		private SFormValue formValue;

		private RecalculateListener(SFormValue formValue) {
			this.formValue = formValue;
		}

		@Override
		public void valueRecalculated(String controlId, String value) {
			final SValue newValue = new SValue(controlId);
			newValue.setTextValue(value);
			formValue.addControlValue(newValue);
		}

		public SFormValue getFormValue() {
			return formValue;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call and convertView is not reused, so each row's
		// values and listeners are built fresh.
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SFormValue element = values.get(position);
		View rowView;
		// A null row gets a plain page layout with no buttons and no values.
		if (element == null) {
			rowView = inflater.inflate(R.layout.screensliderpager_page, parent, false);
		} else {
			final TableInputItemView itemView;
			itemView = (TableInputItemView) inflater.inflate(R.layout.tableinput_itemview, parent, false);
			ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
			// Row height is the configured cell height scaled by scaleY, for example 50 with
			// scaleY 1.5 gives 75 pixels; without a cell height the table frame's height is used
			// unscaled.
			Integer cellHeight = tableInputControl.getCellHeight();
			if (cellHeight != null) {
				layoutParams.height = (int) (cellHeight * SnappiiApplication.getConfig().getScaleY());
			} else {
				layoutParams.height = (int) tableInputControl.getFrame().getHeight();
			}
			itemView.setLayoutParams(layoutParams);

			final ExpandableAbsoluteLayout tableCellContainer = (ExpandableAbsoluteLayout) itemView.findViewById(R.id.expandableLayout);

			final SFormValue value = values.get(position);
			// Formulas and the edit form work on a clone of the row rather than on the row object
			// stored in the list.
			SFormValue formValueClone = value.clone(value.getControlId());

			List<SnappiiButton> cellControls = tableInputControl.getCellControls();
			if (cellControls != null) {
				// Recalculating every formula before building the layout means each cell view can
				// be given its computed value in onViewCreated.
				ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(tableInputControl.getControls(), formValueClone);
				final RecalculateListener listener = new RecalculateListener(formValueClone);
				formulasManager.setValueRecalculatedListener(listener);
				formulasManager.recalculateAll();
				final SFormValue formValue = listener.getFormValue();
				LayoutBuilder.buildLayout(cellControls, tableCellContainer, null, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
					@Override
					public void onBuildStarted() {
					}

					@Override
					public boolean onPreCreated(SnappiiButton control) {
						return true;
					}

					@Override
					public void onViewCreated(SnappiiButton control, SView view) {
						SValue val;
						final String tableInputId = control.getTableInputId();
						// Controls bound to a table column take that column's value from the
						// recalculated row; other controls get the default value the factory
						// creates, and nothing is set when the result is null.
						if (tableInputId != null) {
							val = formValue.getValueByControlId(tableInputId);
						} else {
							val = viewFactory.createControlValue(control, null);
						}
						((View) view).setTag(-1, position);
						if (val != null) {
							view.setValue(val);
						}
					}

					@Override
					public void onBuildFinished() {
					}
				});
				final EditText txtText = itemView.getTxtText();
				// The free-text summary is hidden because the cell controls already show the row's
				// values.
				txtText.setVisibility(View.GONE);

				if (position % 2 == 0) {
					itemView.setBackgroundDrawable(firstGradientDrawable);
				} else {
					itemView.setBackgroundDrawable(secondGradientDrawable);
				}

				itemView.requestLayout();

			} else {
				// Only non-blank image paths whose control is a FormInput are collected, and only
				// the first is shown, loaded without memory or disk caching.
				List<String> photoUrls = new ArrayList<String>();
				for (final SValue sValue : formValueClone.getValues()) {
					if (sValue instanceof SImageValue) {
						String path = ((SImageValue) sValue).getPath();
						final SnappiiButton button = SnappiiApplication.getConfig().getControlById(sValue.getControlId());
						if (StringUtils.isNotBlank(path) && button instanceof FormInput) {
							photoUrls.add(path);
						}
					}
				}
				final ImageView imgItemPhoto = (ImageView) itemView.findViewById(R.id.itemPhoto);
				if (photoUrls.isEmpty()) {
					imgItemPhoto.setVisibility(View.GONE);
				} else {
					imgItemPhoto.setVisibility(View.VISIBLE);

					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(false)
							.cacheOnDisc(false)
							.build();
					final String photoUrl;
					photoUrl = photoUrls.get(0);

					ImageLoader.getInstance().displayImage(photoUrl, imgItemPhoto, options);
				}
				// Without cell controls the row is summarised by the clone's string form, drawn in
				// black at the precomputed pixel font size.
				final EditText txtText = itemView.getTxtText();

				txtText.setTextColor(Color.BLACK);
				txtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

				txtText.setText(formValueClone.toString());


			}

			final ImageView deleteButton = itemView.getDeleteButton();
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is removed by its bound position from the adapter list and from the
					// table value, the value is set back on the table view, and any user input
					// listener is told.
					values.remove(position);
					STableInputValue value = tableInputView.getValue();
					value.remove(position);
					tableInputView.setValue(value);
					if (tableInputView.getUserInputListener() != null) {
						tableInputView.getUserInputListener().onUserInput();
					}
				}
			});

			// A further clone is captured when the row is bound, and that copy is what the edit
			// form receives.
			final SFormValue copyValue = formValueClone.clone(formValueClone.getControlId());
			final ImageView editButton = itemView.getEditButton();
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener gets the table view before the edit form opens; the form is
					// then pushed for a result with the table id, row position and parent control
					// id in the bundle.
					if (sViewListener.wantReceive()) {
						sViewListener.onValueChanged(tableInputView);
					}
					Bundle tableInfoBundle = new Bundle();
					tableInfoBundle.putString("table_id", tableInputView.getControlId());
					tableInfoBundle.putInt("position", position);
					tableInfoBundle.putString("parentControlId", tableInputView.getControlId());
					SnappiiApplication.getFormManager().pushFormForResult(copyValue, FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM, tableInfoBundle);
				}
			});
			rowView = itemView;
		}
		return rowView;
	}

	/**
	 * Rows already built read this field when their edit button is clicked, so they pick up the
	 * new listener too.
	 */
	public void setSViewListener(SViewListener sViewListener) {
		this.sViewListener = sViewListener;
	}
}
