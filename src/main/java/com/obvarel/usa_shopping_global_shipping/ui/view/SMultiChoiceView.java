/*
 * Provides a form input that lets the user pick one or several strings, either from a static
 * option list in the app config or from values loaded out of a data source. When the data source
 * is tied to a parent choice list, the query is narrowed to records linked to the parent's current
 * selection. A tap calls onClick, which either shows a dialog at once or starts a
 * DataSourceAdapter load; the adapter then calls back onDataLoadingStarted, onDataLoaded or
 * onDataLoadingError, and a successful load opens the same dialog. Confirming a dialog writes the
 * chosen strings into value through setValue, which also rebuilds booleanArray, the checked
 * positions later dialogs start from. refresh sets isAutoLoading, so a later load picks a value
 * silently behind an inline spinner instead of opening a dialog.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.config.controls.ChoiceFromDBOptions;
import com.obvarel.usa_shopping_global_shipping.config.controls.MultipleChoiceList;
import com.obvarel.usa_shopping_global_shipping.config.controls.MultipleChoiceList.ChoiceListSource;
import com.obvarel.usa_shopping_global_shipping.config.controls.MultipleChoiceList.SelectionType;
import com.obvarel.usa_shopping_global_shipping.config.controls.MultipleChoiceList.ViewMode;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.database.relationship.Relationship;
import com.obvarel.usa_shopping_global_shipping.database.relationship.RelationshipUtils;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DataSourceAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.FilteredChoiceListAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.UserInputListener;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the listener of each DataSourceAdapter it creates, so loading callbacks come back to
 * this view. setControlId and init must run before the first click or refresh, because both read
 * the cached control.
 */
public class SMultiChoiceView extends SEditTextView implements View.OnClickListener, Refreshable, DataSourceAdapter.Listener, SCanBeChanged, SView<SListValue> {
	private static final String TAG = SMultiChoiceView.class.getName();
	private DataSourceAdapter dataSourceAdapter;
	private NewSnappiiRequestor requestor;
	private MultipleChoiceList control;
	private ProgressDialog dialog;
	/**
	 * Maps a position in the current option list to whether it is checked. checkItems rebuilds it
	 * from value, a dialog's OK overwrites it, and each new dialog is pre-checked from it.
	 */
	private SparseBooleanArray booleanArray = new SparseBooleanArray();
	private SListValue value;
	/**
	 * Starts as DUMMY so refresh and setValue can call it without a null check.
	 */
	private SViewListener sViewListener = SViewListener.DUMMY;
	private SnappiiFrame frame;
	protected int alpha = 255;
	private boolean required = false;
	private ProgressBar progressBar;
	/**
	 * True only while a load started by refresh is running. It sends the adapter callbacks to the
	 * inline spinner and auto-selection path instead of the progress dialog and choice dialog;
	 * onClick resets it.
	 */
	private boolean isAutoLoading = false;
	private SValue defaultValue;

	private UserInputListener listener;

	public SMultiChoiceView(Context context) {
		super(context);
	}

	/**
	 * Looks up the control config by getControlId, so the control id must already be set. The
	 * progress bar is added hidden and is shown only while a refresh-driven load runs.
	 */
	public void init() {
		progressBar = new ProgressBar(getContext());
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((LinearLayout.LayoutParams) progressBar.getLayoutParams()).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		progressBar.setVisibility(GONE);
		beforeTextGroup.addView(progressBar);
		// Cached here and read later by loadDataFromDataSource, setValue and refresh.
		control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(getControlId());
		if (StringUtils.isNotBlank(control.getPlaceHolder())) {
			setHint(control.getPlaceHolder());
		}
		setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()), StylingUtils.getStyleByName(control.getCustomFontStyle()));
		setOnClickListener(this);
		setRequired(control.isRequired());
	}

	/**
	 * Sets the control id and requestor before calling init, which needs the id. Making the view
	 * non-focusable means it is used through its click dialog rather than edited directly.
	 */
	public static SView createView(Context context, MultipleChoiceList input,
								   NewSnappiiRequestor requestor) {
		SMultiChoiceView view = new SMultiChoiceView(
				context);
		view.setControlId(input.getControlId());
		view.setRequestor(requestor);
		view.setFocusable(false);
		view.setFrame(input.getFrame());
		view.init();
		view.setOnClickListener(view);
		return view;
	}

	@Override
	public void onClick(final View v) {
		// A disabled view ignores taps. A source kind other than the two handled here does
		// nothing.
		if (isEnabled()) {
			// A tap is always an interactive load, so the callbacks show the progress dialog and
			// then the choice dialog.
			isAutoLoading = false;
			final MultipleChoiceList input = (MultipleChoiceList) SnappiiApplication
					.getConfig().getControlById(getControlId());
			if (input.getChoiceListSource() == ChoiceListSource.STATIC_LIST) {
				List<String> data = input.getOptions();
				showChoiceDialog(data, input);
			} else if (input.getChoiceListSource() == ChoiceListSource.DATA_SOURCE) {
				loadDataFromDataSource();
			}
		}
	}

	/**
	 * Builds one query from the control's own search conditions. When a parent choice id is set,
	 * it adds a bracketed OR group that limits results to children of the parent's selected items.
	 * It first selects the parent records whose display field equals any selected parent string.
	 * It then turns the parent-id value of each non-deleted match into an equality test on the
	 * child-id field. Example: parent selection [A, B] matches parents with ids 7 and 9, which
	 * adds ( childField = 7 OR childField = 9 ). The load itself runs through a new
	 * DataSourceAdapter.
	 */
	private void loadDataFromDataSource() {
		List<WhereItem> searchQueryItems = new ArrayList<>();
		ChoiceFromDBOptions dbOptions = control.getDbOptions();
		searchQueryItems.addAll(dbOptions.getSearchConditionList());

		// Restrict the results to the children of the items selected in the parent choice list
		if (StringUtils.isNotBlank(dbOptions.getParentMultipleInputId())) {
			MultipleChoiceList parentInput = (MultipleChoiceList) SnappiiApplication
					.getConfig().getControlById(dbOptions.getParentMultipleInputId());
			SValue sValue = getParentMultichoiceValue();
			// With no parent value, or one that is not a list value, the query keeps only the
			// control's own conditions.
			if (sValue == null) {
				Log.d(TAG, "Parent value for multiChoice is null. May be it is invalid controlId for parentMultiChoice");
			} else
				if (sValue instanceof SListValue) {
					Relationship relationship = RelationshipUtils.getRelationshipForDataSources(dbOptions.getDataSourceId(), parentInput.getDbOptions().getDataSourceId());
					List<WhereItem> parentSearchItems = new ArrayList<>();
					parentSearchItems.addAll(parentInput.getDbOptions().getSearchConditionList());
					String parentIdField = relationship.getParentIdField();
					DataField parentField = SnappiiApplication.getConfig().getDataSourceById(parentInput.getDbOptions().getDataSourceId()).getFieldById(parentInput.getDbOptions().getFieldId());
					// The group opens with an AND bracket, and each selected key becomes an EQUALS
					// item marked OR, so any one match satisfies the group.
					parentSearchItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
					for (String key : ((SListValue) sValue).getData()) {
						WhereItem searchItem = new WhereItem(parentField, AdvancedSearchCondition.EQUALS, key, "OR");
						parentSearchItems.add(searchItem);
					}
					parentSearchItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

					SelectDataQuery parentSearchQuery = new SelectDataQuery();
					parentSearchQuery.setWhereItems(parentSearchItems);
					parentSearchQuery.setDataSourceId(parentInput.getDbOptions().getDataSourceId());
					parentSearchQuery.setSortOptions(parentInput.getDbOptions().getSortOptions());
					// An unbounded page size loads the whole list in one page, since the dialog
					// shows every option at once.
					parentSearchQuery.setPageSize(Integer.MAX_VALUE);
					try {
						// The parent query returns its result directly rather than through a
						// listener, so its ids are ready before the child query is built.
						DataSourceSelectResult parentSelectResult = DataSourceManager.getInstance().selectSync(parentSearchQuery);

						DataField field = SnappiiApplication.getConfig().getDataSourceById(dbOptions.getDataSourceId()).getFieldById(relationship.getChildIdField());
						searchQueryItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
						for (DatasourceItem parentItem : parentSelectResult.getItems()) {
							if (!parentItem.isSnappiiIsDeleted()) {
								String searchKey = parentItem.getValues().get(parentIdField).getTextValue();
								WhereItem queryItem = new WhereItem(field, AdvancedSearchCondition.EQUALS, searchKey, "OR");
								searchQueryItems.add(queryItem);
							}
						}
						searchQueryItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		}

		SelectDataQuery query = new SelectDataQuery();
		query.setDataSourceId(control.getDbOptions().getDataSourceId());
		query.setWhereItems(searchQueryItems);
		query.setSortOptions(control.getDbOptions().getSortOptions());
		query.setPageSize(Integer.MAX_VALUE);
		// Detaches the previous adapter and hides its progress, so a late result from an older
		// load cannot open a dialog or change the value.
		if (dataSourceAdapter != null) {
			cancelDataLoading();
		}
		dataSourceAdapter = new DataSourceAdapter(query, requestor);
		// The listener is attached before loadMore, so the loading-started callback is not missed.
		dataSourceAdapter.setListener(SMultiChoiceView.this);
		dataSourceAdapter.loadMore();
	}

	/**
	 * Reads the parent control's value from the form manager's current form value, keyed by the
	 * configured parent id; the null check in loadDataFromDataSource covers an id with no value.
	 */
	private SValue getParentMultichoiceValue() {
		return SnappiiApplication.getFormManager().getCurrentValue().getValueByControlId(control.getDbOptions().getParentMultipleInputId());
	}

	/**
	 * Needs a non-null dataSourceAdapter; it clears the adapter's listener, hides the inline
	 * spinner and closes any progress dialog.
	 */
	private void cancelDataLoading() {
		dataSourceAdapter.setListener(null);
		showInternalProgress(false);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * The STANDARD view mode gives a plain checklist; any other mode gives the extended dialog
	 * with search and removable pills.
	 */
	private void showChoiceDialog(List<String> data, final MultipleChoiceList input) {
		MultipleChoiceList control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(getControlId());
		AlertDialog choiceDialog;
		if (control.getViewMode() == ViewMode.STANDARD) {
			choiceDialog = createStandardDialog(data, input);
		} else {
			choiceDialog = createExtendedDialog(data, input);
		}
		choiceDialog.show();

	}

	/**
	 * Inflated without a parent; it only appears once addEmptyView attaches it to the list's
	 * parent.
	 */
	private View makeEmptyView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View emptyView = inflater.inflate(R.layout.list_item_empty, null, false);
		((TextView) emptyView.findViewById(R.id.text)).setText("No data");
		return emptyView;
	}

	/**
	 * Pre-checks the list from booleanArray. On OK it reads the adapter's checked positions back
	 * and maps them to strings from the same data list, so positions and strings line up. Cancel
	 * leaves both value and booleanArray unchanged.
	 */
	private AlertDialog createStandardDialog(final List<String> data, final MultipleChoiceList multipleChoiceList) {
		final MultipleChoiceList control = multipleChoiceList;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		boolean isMultiChoice = control.getSelectionType() == SelectionType.MULTIPLE;
		final FilteredChoiceListAdapter listAdapter = new FilteredChoiceListAdapter(getContext(), isMultiChoice, data, null);
		builder.setTitle(Utils.getLocalString("choicesButtonTitle"));
		builder.setPositiveButton(Utils.getLocalString("okButton"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int whichButton) {
						try {
							if (listener != null) {
								listener.onUserInput();
							}
							dialog.dismiss();
							AlertDialog alertDialog = (AlertDialog) dialog;
							// Stored before mapping, so the next dialog opens with these checks
							// even if setValue fails later.
							booleanArray = ((FilteredChoiceListAdapter) alertDialog.getListView().getAdapter()).getCheckedItems();
							List<String> selectedItems = getSelectedItem(data, booleanArray);
							// value is changed in place and then passed to setValue, which stores
							// a clone and refreshes the text and checks. value must already be
							// set, because a null value here only reaches the catch below.
							value.setData(selectedItems);
							value.setEmpty(selectedItems.isEmpty());
							setValue(value);
						} catch (Exception exc) {
							Log.e(TAG, "Error on choice dialog", exc);
						}
					}
				}).setNegativeButton(Utils.getLocalString("cancelButton"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		// Adding free-text options is offered only when the config allows it and the list does not
		// come from a data source.
		if (control.isAllowAddOptions() && control.getChoiceListSource() != ChoiceListSource.DATA_SOURCE) {
			builder.setNeutralButton(Utils.getLocalString("multichoiceEnterNewOption"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog alertDialog = (AlertDialog) dialog;
							// Captures the current checks before the list dialog closes, so they
							// can be merged with the new option.
							booleanArray = ((FilteredChoiceListAdapter) alertDialog.getListView().getAdapter()).getCheckedItems();

							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setTitle(Utils.getLocalString("multichoiceEnterNewOption", "Enter new option"));

							// Set up the input
							final EditText input = new EditText(getContext());
							input.setSingleLine(true);
							builder.setView(input);
							builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The new text goes at the end of data, so existing positions
									// in booleanArray still point at the same strings. Example:
									// with data [Red, Green] and Red checked, typing Blue gives
									// [Red, Green, Blue]. The value then becomes [Red, Blue] in
									// multiple mode, or just [Blue] in single mode.
									data.add(input.getText().toString());
									List<String> selectedItems = getSelectedItem(data, booleanArray);
									value.setData(selectedItems);
									value.setEmpty(selectedItems.isEmpty());
									// In single mode the new option replaces whatever was checked.
									if (control.getSelectionType() == SelectionType.SINGLE) {
										value.getData().clear();
									}
									value.getData().add(input.getText().toString());
									value.setEmpty(false);
									setValue(value);
									// Only multiple mode reopens the list, so further items can
									// still be checked.
									if (control.getSelectionType() == SelectionType.MULTIPLE) {
										AlertDialog dialog1 = createStandardDialog(data, multipleChoiceList);
										dialog1.show();
									}
								}
							});
							final AlertDialog addNewOptionDialog = builder.create();
							input.addTextChangedListener(new TextWatcher() {
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {

								}

								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {

								}

								@Override
								public void afterTextChanged(Editable s) {
									// Enables OK only for non-blank text, so a blank option cannot
									// be added.
									if (StringUtils.isNotBlank(input.getText())) {
										addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
									} else {
										addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
									}
								}
							});
							addNewOptionDialog.show();
							// The button exists only once the dialog is shown, so disabling it
							// must come after show.
							addNewOptionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						}
					});
		}
		// No item listener is given, so checks are collected only when OK is pressed.
		builder.setAdapter(listAdapter, null);
		final AlertDialog alert = builder.create();
		alert.getListView().setEmptyView(makeEmptyView());

		// Starts from the last committed selection.
		listAdapter.setCheckedItems(booleanArray);
		alert.getListView().setChoiceMode(isMultiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		
		alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			}
		});

		// The custom view holds a button that passes null to the adapter's checked set; the stored
		// value changes only if OK is pressed afterwards.
		ViewGroup buttons = (ViewGroup) inflate(getContext(), R.layout.auto_dialog_cancel_button_layout, null);
		Button clearButton = (Button) buttons.findViewById(R.id.gps_dialog_cancel);
		clearButton.setText("Clear selection");
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((FilteredChoiceListAdapter) alert.getListView().getAdapter()).setCheckedItems(null);
			}
		});
		alert.setView(buttons);
		// The empty view is attached once the dialog is shown and its list has a parent.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				addEmptyView((AlertDialog) dialogInterface);
			}
		});
		return alert;
	}

	/**
	 * Places the placeholder next to the list and registers it, so the list shows it when there
	 * are no rows.
	 */
	private void addEmptyView(AlertDialog dialog) {
		View emptyView = makeEmptyView();
		((ViewGroup) dialog.getListView().getParent()).addView(emptyView);
		dialog.getListView().setEmptyView(emptyView);
	}

	/**
	 * Works like the standard dialog, but its custom title adds a search field and a FlowLayout of
	 * pills mirroring checked items. Search filters the adapter, so positions reported to
	 * ChoicesListener are resolved through the adapter's not-filtered lookups into items of the
	 * full list.
	 */
	private AlertDialog createExtendedDialog(final List<String> data, final MultipleChoiceList input) {
		final MultipleChoiceList control = input;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		boolean isMultiChoice = control.getSelectionType() == SelectionType.MULTIPLE;
		final FilteredChoiceListAdapter listAdapter = new FilteredChoiceListAdapter(getContext(), isMultiChoice, data, null);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View titleView = inflater.inflate(R.layout.input_multi_choice_title_layout, null);
		final FlowLayout choicesContainer = ((FlowLayout) titleView.findViewById(R.id.input_choice_multi_extended_container));
		final TextView searchInput = ((TextView)titleView.findViewById(R.id.input_choice_multi_search_input));
		builder.setCustomTitle(titleView);
		// Single selection shows no pills.
		if (input.getSelectionType() == SelectionType.SINGLE) {
			choicesContainer.setVisibility(View.GONE);
		}
		builder.setPositiveButton(Utils.getLocalString("okButton"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int whichButton) {
						try {
							if (listener != null) {
								listener.onUserInput();
							}
							dialog.dismiss();
							AlertDialog alertDialog = (AlertDialog) dialog;
							booleanArray = ((FilteredChoiceListAdapter) alertDialog.getListView().getAdapter()).getCheckedItems();
							List<String> selectedItems = getSelectedItem(data, booleanArray);
							value.setData(selectedItems);
							value.setEmpty(selectedItems.isEmpty());
							setValue(value);
						} catch (Exception exc) {
							Log.e(TAG, "Error on choice dialog", exc);
						}
					}
				}).setNegativeButton(Utils.getLocalString("cancelButton"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		builder.setAdapter(listAdapter, null);
		final AlertDialog alert = builder.create();
		alert.getListView().setEmptyView(makeEmptyView());

		listAdapter.setChoicesListener(new FilteredChoiceListAdapter.ChoicesListener() {
			@Override
			public void itemCheckedChanged(final FilteredChoiceListAdapter adapter, int position, boolean isChecked) {
				// Pills are kept only in multiple mode. Each pill is tagged with the item's
				// unfiltered id, so the unchecked branch can find and remove it with
				// findViewWithTag.
				if (control.getSelectionType() != SelectionType.SINGLE) {
					final int finalPosition = position;
					long itemId = adapter.getNotFilteredItemId(position);
					if (isChecked) {
						LinearLayout choiceView = (LinearLayout) inflater.inflate(R.layout.input_multi_choice_extended_pill_layout, null);
						TextView choiceTitleView = ((TextView) choiceView.findViewById(R.id.input_choice_multi_extended_element_text));
						String choiceString = (String) adapter.getNotFilteredItem(position);
						// An item with no text still gets a pill, labelled Unknown.
						if (choiceString == null) {
							choiceString = "Unknown";
						}
						choiceTitleView.setText(choiceString);
						ImageView deleteButton = (ImageView) choiceView.findViewById(R.id.input_choice_multi_extended_element_delete_icon);
						deleteButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The delete icon only unchecks the item in the adapter; pills are
								// removed only in the unchecked branch below.
								adapter.setNonFilteredItemCheck(finalPosition, false);
							}
						});
						choiceView.setTag(itemId);
						choicesContainer.addView(choiceView);

					} else {
						View view = choicesContainer.findViewWithTag(itemId);
						if (view != null) {
							choicesContainer.removeView(view);
						}
					}
				}
			}

			@Override
			public void choicesListChanged(FilteredChoiceListAdapter adapter) {
				// Rebuilds all pills from the adapter's checked set by clearing them and replaying
				// each true entry. Example: checks {0: true, 2: false, 3: true} give pills for
				// positions 0 and 3.
				choicesContainer.removeAllViews();
				SparseBooleanArray checkedItems = adapter.getCheckedItems();
				for (int i = 0; i < checkedItems.size(); i++) {
					int position = checkedItems.keyAt(i);
					boolean isChecked = checkedItems.get(position);
					if (isChecked) {
						itemCheckedChanged(adapter, position, isChecked);
					}
				}
			}
		});

		// Pre-checks the list from the last committed selection.
		listAdapter.setCheckedItems(booleanArray);
		alert.getListView().setChoiceMode(isMultiChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);

		alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			}
		});

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				final AlertDialog alertDialog = (AlertDialog)dialogInterface;
				addEmptyView(alertDialog);
				// Clearing these window flags lets the search field in the title take focus and
				// raise the soft keyboard. Resize mode keeps the dialog visible above the
				// keyboard.
				alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				// The search button is looked up only after show, when the dialog's views exist.
				final Button searchButton = ((Button) alertDialog.findViewById(R.id.input_choice_multi_search_button));
				searchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String searchText = searchInput.getText().toString();
						searchInput.setSelected(false);
						Utils.hideKeyboard(getContext(), searchInput);
						// An empty search removes the filter and shows all options again.
						if (StringUtils.isEmpty(searchText)) {
							((FilteredChoiceListAdapter)alertDialog.getListView().getAdapter()).clearFilter();
						} else {
							((FilteredChoiceListAdapter)alertDialog.getListView().getAdapter()).filter(searchText);
						}
					}
				});
				searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
				searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				// The keyboard's search action runs the same code as the search button.
				searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							searchButton.performClick();
							handled = true;
						}
						return handled;
					}
				});
				searchInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						// Erasing all text re-runs the search, which clears the filter.
						if (charSequence.length() == 0) {
							searchButton.performClick();
							searchInput.clearFocus();
						}
					}

					@Override
					public void afterTextChanged(Editable editable) {

					}
				});
			}
		});
		// Adds a clear button that passes null to the adapter's checked set, the same as in the
		// standard dialog.
		ViewGroup buttons = (ViewGroup) inflate(getContext(), R.layout.auto_dialog_cancel_button_layout, null);
		Button clearButton = (Button) buttons.findViewById(R.id.gps_dialog_cancel);
		clearButton.setText("Clear selection");
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((FilteredChoiceListAdapter) alert.getListView().getAdapter()).setCheckedItems(null);
			}
		});
		alert.setView(buttons);
		return alert;
	}

	/**
	 * Walks data by position and keeps the entries whose position is true; missing keys read as
	 * false. A null array gives an empty list. Example: data [A, B, C] with {0: true, 2: true}
	 * gives [A, C].
	 */
	private List<String> getSelectedItem(List<String> data, SparseBooleanArray booleanArray) {
		List<String> result = new ArrayList<String>();

		if (booleanArray != null) {
			for (int i = 0; i < data.size(); i++) {
				if (booleanArray.get(i)) {
					result.add(data.get(i));
				}
			}
		}

		return result;
	}

	@Override
	public SnappiiFrame getFrame() {
		return this.frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public SListValue getValue() {
		return this.value;
	}

	@Override
	public void setValue(SListValue value) {
		// During an auto load this detaches the adapter. That includes the call from
		// onDataLoaded's own auto path, which ends the load once its result is applied.
		if (isAutoLoading) {
			cancelDataLoading();
		}
		// Stores a clone taken with this control's id; the view's enabled state then follows the
		// value.
		this.value = value.clone(getControlId());
		setEnabled(value.isEnabled());
		// Shows the selection joined by the configured delimiter. For example, with delimiter ";"
		// the value [Red, Blue] reads Red;Blue.
		setText(StringUtils.join(this.value.getData(), control.getDelimiter()));
		checkItems(control, control.getOptions());
		if (sViewListener.wantReceive()) {
			sViewListener.onValueChanged(SMultiChoiceView.this);
		}
	}

	/**
	 * Rebuilds booleanArray with keys 0 to n-1 in ascending order, using string equality against
	 * value. The branch depends on whether the control has configured options: if it does,
	 * positions come from the options list passed in. If it does not, they come from the adapter's
	 * loaded items, read through the display field id, and the list argument is ignored.
	 */
	private void checkItems(MultipleChoiceList input, List<String> options) {
		final List<String> selectedOptions = value.getData();
		booleanArray.clear();
		if (input.getOptions() != null) {
			for (int i = 0; i < options.size(); i++) {
				boolean flag = selectedOptions.contains(options.get(i));
				booleanArray.append(i, flag);
			}
		} else if (dataSourceAdapter != null) {
			int totalCount = dataSourceAdapter.getCurrentCount();
			for (int i = 0; i < totalCount; i++) {
				boolean flag = selectedOptions.contains(dataSourceAdapter.getItem(i).getValues().get(input.getDbOptions().getFieldId()).getTextValue());
				booleanArray.append(i, flag);
			}
		}
	}

	public SValue getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(SValue defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	/**
	 * Empties the current value in place and reapplies it, so the text, checks and listener all
	 * update. It needs value to be set.
	 */
	public void clear() {
		SListValue v = getValue();
		v.setEmpty(true);
		v.getData().clear();
		setValue(v);
	}

	@Override
	public void setSViewListener(SViewListener listener) {
		sViewListener = listener;
	}

	public void setRequestor(NewSnappiiRequestor requestor) {
		this.requestor = requestor;
	}

	@Override
	public void onCacheReset(DataSourceAdapter dataSourceAdapter) {
	}

	@Override
	public void onDataLoadingStarted(final DataSourceAdapter dataSourceAdapter) {
		// An auto load shows only the inline spinner. A tap-driven load shows a cancelable
		// progress dialog whose cancel detaches the adapter, so no choice dialog opens after the
		// user backs out.
		if (isAutoLoading) {
			showInternalProgress(true);
		} else {
			try {
				dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"), true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						dataSourceAdapter.setListener(null);                    }
				});
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Collects the display field of each loaded item into data and rebuilds the checks against it.
	 * On the auto path it keeps the first checked position, or position 0 if none is checked.
	 * Example: data [X, Y, Z] with value [Y] gives {0: false, 1: true, 2: false}, so Y is kept;
	 * with no match, X is chosen. Empty data gives an empty value.
	 */
	@Override
	public void onDataLoaded(DataSourceAdapter dataSourceAdapter) {
		List<String> data = new ArrayList<String>();

		int totalCount = dataSourceAdapter.getCurrentCount();
		for (int i = 0; i < totalCount; i++) {
			data.add(dataSourceAdapter.getItem(i).getValues().get(control.getDbOptions().getFieldId()).getTextValue());
		}
		checkItems(control, data);
		if (isAutoLoading) {
			List<String> selectedItems = new ArrayList<>();
			if (!data.isEmpty()) {
				// indexOfValue returns an index into the array, not a key; this is the same as the
				// position because checkItems appends keys 0 to n-1 in order.
				int selected = booleanArray.indexOfValue(true);
				if (selected < 0) {
					selected = 0;
				}
				selectedItems.add(data.get(selected));
			}
			value.setData(selectedItems);
			value.setEmpty(selectedItems.isEmpty());
			setValue(value);

			// Recomputes the checks after setValue, this time against the single chosen item.
			checkItems(control, selectedItems);

			showInternalProgress(false);
		} else {
			// The choice dialog opens before the progress dialog closes; the dismiss is guarded
			// because the progress dialog may not have been created.
			showChoiceDialog(data, control);
			try {
				dialog.dismiss();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	@Override
	public void onDataLoadingError(Exception e) {
		// An auto load fails quietly with the spinner hidden. A tap-driven load shows the error
		// text, or a no-connection message when the error has no text.
		if (isAutoLoading) {
			showInternalProgress(false);
		} else {
			try {
				dialog.dismiss();
			} catch (Exception e1) {
				Log.e(TAG, e.toString(), e1);
			}
			String message = e.getMessage();
			if (StringUtils.isEmpty(message)) {
				message = Utils.getLocalString("noInternetConnection", "No internet connection");
			}
			Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Acts only while the view is visible. The hint is blanked while the spinner shows and then
	 * restored from the control's placeholder.
	 */
	private void showInternalProgress(boolean isShow) {
		if (getVisibility() == View.VISIBLE) {
			if (isShow) {
				progressBar.setVisibility(View.VISIBLE);
				setHint("");
			} else {
				MultipleChoiceList control = (MultipleChoiceList) SnappiiApplication.getConfig().getControlById(controlId);
				progressBar.setVisibility(View.GONE);
				setHint(control.getPlaceHolder());
			}
		}
	}

	/**
	 * Runs only when the listener wants updates, and only for data-source lists. It reloads when a
	 * parent is set and its value is non-empty, or when server filter variables exist and their
	 * values are filled; otherwise it clears the value. Example: parent set but empty, and no
	 * server filter, leads to clear().
	 */
	@Override
	public void refresh() {
		if (sViewListener.wantReceive()) {
			if (control.getChoiceListSource() == ChoiceListSource.DATA_SOURCE) {
				boolean hasServerFilter = !control.getDbOptions().getServerSearchConditions().getVariables().isEmpty();
				boolean hasFilterValues = hasServerFilter && !control.getServerSearchConditions().isSearchFilterValuesEmpty();
				boolean hasParentMultichoice = StringUtils.isNotBlank(control.getDbOptions().getParentMultipleInputId());
				boolean isParentEmpty = hasParentMultichoice && getParentMultichoiceValue().isEmpty();

				boolean needUpdate = false;
				if (hasParentMultichoice && !isParentEmpty) {
					needUpdate = true;
				} else if (hasServerFilter && hasFilterValues) {
					needUpdate = true;
				}
				if (needUpdate) {

					// Set before loading, so the callbacks take the silent auto-selection path.
					isAutoLoading = true;
					loadDataFromDataSource();
				} else {
					clear();
				}
			}
		}
	}

	@Override
	public void setUserInputListener(UserInputListener listener) {
		this.listener = listener;
	}
}
