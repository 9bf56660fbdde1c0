/*
 * Adapts a DataSourceAdapter's rows into list cells whose controls come from the list's
 * AdvancedControl and whose values come from each DatasourceItem. It registers itself as the
 * DataSourceAdapter's listener, so loading start, finish and failure flow back here, and then on
 * to the Listener set by the owner. getView builds or reuses a cell, fills it through setValues,
 * shows the edit overlay when EditSettings is present, and runs the cell's formula managers.
 * Selection lives in two places: checkedList maps positions to checked state, and
 * hashCodesToBeChecked keeps item hash codes so checks can be moved to new positions after a
 * reload.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedListControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.interfaces.InvalidateListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DataSourceAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.FormPageAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CellViewAdapter extends ArrayAdapter<DatasourceItem> implements ListAdapter, DataSourceAdapter.Listener {
    public static final String TAG = CellViewAdapter.class.getSimpleName();
    /**
     * Tag key that marks a view as a cell built by createView; only views carrying this tag are
     * reused as convertView.
     */
    public static int DUMMY_KEY = -2;
    /**
     * Tag key under which createView stores the cell's ViewHolder, read back by setValues and
     * performCalculations.
     */
    public static int VIEW_HOLDER_KEY = -3;

    private final SViewFactory viewFactory;

    /**
     * Sentinel stored under DUMMY_KEY; it is unique to this adapter instance, so an error view or
     * a foreign view never matches it and is never reused.
     */
    private Object dummy = new Object();

    private final DataSourceAdapter dsAdapter;
    private ColorDrawable firstGradientDrawable;
    private ColorDrawable secondGradientDrawable;
    protected SBaseListView advancedListView;
    private EditSettings editSettings;
    private Listener listener;
    private SparseBooleanArray checkedList;
    /**
     * Per-position form state; getView replaces the entry on every bind, and the formula listeners
     * and button clicks read it back by position.
     */
    private HashMap<Integer, SFormValue> formValues;
    private boolean isDataSourceError = false;
    /**
     * First visible position captured when a load starts, restored after the load finishes unless
     * a refresh to the top was requested.
     */
    private int savedPosition;
    private InvalidateListener invalidateListener;

    /**
     * Hash codes of checked items; unlike checkedList positions, they survive a reload and are
     * mapped back to positions by rebuildCheckedList.
     */
    private Set<Integer> hashCodesToBeChecked = new HashSet<Integer>();

    public CellViewAdapter(Context context, SBaseListView advancedListView, DataSourceAdapter dsAdapter) {
        super(context, android.R.layout.list_content);
        this.advancedListView = advancedListView;
        this.viewFactory = new SViewFactory(getContext(), dsAdapter.getRequestor());
        this.dsAdapter = dsAdapter;
        Config config = SnappiiApplication.getConfig();
        firstGradientDrawable =new ColorDrawable(config.getListBackgroundColor().toColor());
        secondGradientDrawable = new ColorDrawable(config.getListAltBackgroundColor().toColor());
        checkedList = new SparseBooleanArray();

        formValues = new HashMap<Integer, SFormValue>();
        dsAdapter.setListener(this);
    }

    public DataSourceAdapter getDsAdapter() {
        return dsAdapter;
    }

    @Override
    public int getCount() {
        // While the data source is in error, a single row is reported so the list has room for the
        // error view.
        return isDataSourceError() ? 1 : getDsAdapter().getCurrentCount();
    }

    @Override
    public DatasourceItem getItem(int position) {
        return getDsAdapter().getItem(position);
    }

    @Override
    public void remove(DatasourceItem object) {
        // The item is removed from the data source first, then from ArrayAdapter's own storage,
        // which this class does not otherwise fill.
        getDsAdapter().remove(object);
        super.remove(object);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Rows alternate between two view types by parity, matching the two alternating backgrounds
     * chosen in createView, so a list that recycles rows by view type hands back a cell with the
     * right background.
     */
    @Override
    public int getItemViewType(final int position) {
        return position % 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result;
        if (isDataSourceError()) {
            result =  getErrorView();
        }else {
            DatasourceItem item = getItem(position);

            // A fresh form value is made for this position on each bind, so values written by
            // formulas during an earlier bind of the same position are discarded.
            SFormValue formValue = new SFormValue(String.valueOf(position));
            formValue.setDatasourceItem(item);

            formValues.put(position, formValue);

            // A null convertView, or one without this adapter's DUMMY_KEY tag (for example the
            // error view), is rebuilt from scratch.
            if ((convertView == null) || !dummy.equals(convertView.getTag(DUMMY_KEY))) {
                convertView = createView(position);
            }

            // The click listener is reattached on each bind because a reused view may have been
            // bound to another position before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(CellViewAdapter.this, position);
                    }
                }
            });

            // Values must be set before performCalculations, since the formulas start from the
            // form value that holds this item.
            setValues(convertView, position);
            convertView.requestLayout();

            setEditOverlay(convertView, position);
            performCalculations(convertView, position);
            result = convertView;
        }

        return result;
    }

    /**
     * Pushes this item's data into each cell control that has a view in the holder, and wires
     * buttons to a listener bound to this item and the current control list.
     */
    protected void setValues(View convertView, int position) {
        DatasourceItem item = formValues.get(position).getDatasourceItem();
        ViewHolder viewHolder = (ViewHolder) convertView.getTag(VIEW_HOLDER_KEY);
        AdvancedControl advancedControl = advancedListView.getAdvancedControl();
        List<SnappiiButton> cellControls = advancedControl.getCellControls();
        CellViewSButtonListener cellViewSButtonListener = new CellViewSButtonListener(item, cellControls);
        for(SnappiiButton button : cellControls){
            SView view = viewHolder.views.get(button.getControlId());
            if (view != null){
                SValue value = viewFactory.createControlValue(button, item);

                // A missing value is only logged; the view keeps whatever it showed before, which
                // for a reused cell is the previous item's value.
                if (value == null) {
                    Log.e(TAG, "Datasource value for " + button.getControlId() + " is null");
                } else {
                    view.setValue(value);
                }
                if(view instanceof SCustomButtonView){
                    ((SCustomButtonView) view).setListener(cellViewSButtonListener);
                }
                if(view instanceof SAddToFavoritesButtonView){
                    ((SAddToFavoritesButtonView) view).setDatasourceItem(item);
                }
            }
        }
        // refresh every refreshable view of the cell
        for(SView sView : viewHolder.views.values()){
            if(sView instanceof Refreshable){
                ((Refreshable) sView).refresh();
            }
        }
    }

    /**
     * The overlay exists in every cell built by createView; it is shown only in edit mode, that is
     * when editSettings is not null.
     */
    protected void setEditOverlay(View convertView, int position) {
        final RelativeLayout overlay = (RelativeLayout) convertView.findViewById(R.id.list_overlay);
        if (editSettings != null) {
            DatasourceItem item = getItem(position);

            final CheckBox checkbox = (CheckBox) overlay.findViewById(R.id.cb_select);
            final int pos = position;
            doCheckBoxPosition(overlay);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkItem(isChecked, pos);
                }
            });
            checkbox.setVisibility(isAllowItemSelect(item) ? View.VISIBLE : View.GONE);
            // The checkbox state is restored from checkedList, defaulting to unchecked for
            // positions with no entry.
            checkbox.setChecked(checkedList.get(position, false));

            // Tapping anywhere on the overlay toggles the checkbox, but only when selection is
            // allowed and the checkbox is visible.
            if(checkbox.getVisibility() == View.VISIBLE){
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkbox.performClick();
                    }
                });
            }

            SCustomButtonView editButton = (SCustomButtonView) overlay.findViewById(R.id.btn_edit);
            final CellViewAdapter adapter = this;
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemEdit(adapter, pos);
                    }
                }
            });
            boolean isShowEdit = isAllowItemEdit(item);
            editButton.setVisibility(isShowEdit ? View.VISIBLE : View.GONE);

            SCustomButtonView deleteButton = (SCustomButtonView) overlay.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemDelete(adapter, pos);
                    }
                }
            });
            boolean isShowDelete = isAllowItemDelete(item);
            deleteButton.setVisibility(isShowDelete ? View.VISIBLE : View.GONE);

            overlay.setVisibility(View.VISIBLE);
        }else{
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * The item argument is not read; edit, delete and select permission depend only on
     * editSettings, and are false when it is null.
     */
    protected boolean isAllowItemEdit(DatasourceItem item) {
        return editSettings != null ? editSettings.isUpdate() : false;
    }

    protected boolean isAllowItemDelete(DatasourceItem item) {
        return editSettings != null ? editSettings.isDelete() : false;
    }

    protected boolean isAllowItemSelect(DatasourceItem item) {
        return editSettings != null ? editSettings.isSelect() : false;
    }

    /**
     * Records a check change both by position and by item hash code, then notifies the Listener
     * and redraws the list.
     */
    public void checkItem(boolean isChecked, int position){
        DatasourceItem item = getItem(position);
        AdvancedControl advancedControl = advancedListView.getAdvancedControl();
        // A TableSelectionControl in any input mode other than MULTIPLE behaves as single
        // selection: checking position 5 while 2 is checked clears the array and leaves only {5:
        // true} and the hash code of item 5.
        if(advancedControl instanceof TableSelectionControl
                && !TableSelectionControl.InputMode.MULTIPLE.equals(((TableSelectionControl) advancedControl).getInputMode())) {
            if (isChecked) {
                clearCheckedList();
                checkedList.put(position, isChecked);
                hashCodesToBeChecked.clear();
                hashCodesToBeChecked.add(item.hashCode());
            } else {
                checkedList.put(position, isChecked);
                hashCodesToBeChecked.remove(item.hashCode());
            }
        }else{
            // In multiple mode, or for other controls, each check toggles independently;
            // unchecking removes the item's hash code so a reload will not re-check it.
            checkedList.put(position, isChecked);
            if (isChecked) {
                hashCodesToBeChecked.add(item.hashCode());
            } else {
                hashCodesToBeChecked.remove(item.hashCode());
            }
        }


        if (listener != null) {
            listener.onItemCheck(this, position, isChecked);
        }

        notifyDataSetChanged();
    }

    /**
     * True when every position from 0 to getCount() - 1 is checked; positions without an entry
     * count as unchecked, and an empty list yields true.
     */
    public boolean isAllItemsChecked(){
        boolean isAllChecked = true;
        for(int i = 0; i < getCount(); i++){
            if(!checkedList.get(i)){
                isAllChecked = false;
                break;
            }
        }

        return isAllChecked;
    }

    /**
     * Only the positions are cleared; hashCodesToBeChecked is kept, so a later rebuildCheckedList
     * can restore the checks.
     */
    public void clearCheckedList() {
        checkedList.clear();
    }

    /**
     * Builds a new cell: an outer LinearLayout holding an ExpandableAbsoluteLayout with one view
     * per allowed cell control, plus the edit overlay, and tags it with DUMMY_KEY and its
     * ViewHolder.
     */
    protected View createView(final int position) {
        AdvancedControl advancedControl = advancedListView.getAdvancedControl();
        List<SnappiiButton> cellControls = advancedControl.getCellControls();
        SFormValue formValue = formValues.get(position);
        DatasourceItem item = formValue.getDatasourceItem();
        SnappiiApplication.getConfig();

        final LinearLayout linearLayout = new LinearLayout(getContext());
        // Only an AdvancedListControl gets alternating backgrounds: even positions use the list
        // background colour, odd ones the alternate colour.
        if(advancedControl instanceof AdvancedListControl){
            if (position % 2 == 0) {
                linearLayout.setBackgroundDrawable(firstGradientDrawable);
            } else {
                linearLayout.setBackgroundDrawable(secondGradientDrawable);
            }
        }
        ExpandableAbsoluteLayout cellLayout = new ExpandableAbsoluteLayout(getContext());
        cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        final ViewHolder viewHolder = new ViewHolder();
        // LayoutBuilder places the controls; the listener gathers each created view into the
        // holder by control id.
        LayoutBuilder.buildLayout(cellControls, cellLayout, item, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {

            @Override
            public void onBuildStarted() {

            }

            @Override
            public boolean onPreCreated(SnappiiButton button) {
                // Whether a control is created at all is decided by
                // FormPageAdapter.checkButtonOnAllowed.
                return FormPageAdapter.checkButtonOnAllowed(button);
            }

            @Override
            public void onViewCreated(SnappiiButton button, SView view) {

                // Tag -1 stores the position this view was created for; CellViewSButtonListener
                // reads it to find the form value.
                viewHolder.views.put(button.getControlId(), view);
                ((View)view).setTag(-1, position);

                // The invalidate listener is read at creation time, so only cells built after
                // setInvalidateListener receive it.
                if (invalidateListener != null && view instanceof FormView) {
                    ((FormView) view).setInvalidateListener(invalidateListener);
                }
            }

            @Override
            public void onBuildFinished() {
            }
        });
        // Both managers start disabled with an empty form value; performCalculations gives them
        // the row's form value and enables them on every bind.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(advancedListView.getAdvancedControl().getCellControls(), new SFormValue(""));
        formulasManager.setEnabled(false);

        DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(advancedListView.getAdvancedControl().getCellControls(), new SFormValue(""));
        defaultValueFormulasManager.setEnabled(false);

        viewHolder.formulasManager = formulasManager;
        viewHolder.defaultValueFormulasManager = defaultValueFormulasManager;

        int cellViewWidth = advancedControl.getCellViewWidth();
        int cellViewHeight = advancedControl.getCellViewHeight();

        // A width of zero or less falls back to MATCH_PARENT, and a height of zero or less falls
        // back to 80.
        cellViewWidth = cellViewWidth > 0 ? cellViewWidth : LinearLayout.LayoutParams.MATCH_PARENT;
        cellViewHeight = cellViewHeight > 0 ? cellViewHeight : 80;

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is inflated against cellLayout but attached explicitly, filling the cell and
        // added after the controls.
        final RelativeLayout overlay = (RelativeLayout) inflater.inflate(R.layout.list_cell_overlay, cellLayout, false);
        cellLayout.addView(overlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cellViewWidth, cellViewHeight);
        linearLayout.addView(cellLayout, layoutParams);

        linearLayout.setTag(DUMMY_KEY, dummy);
        linearLayout.setTag(VIEW_HOLDER_KEY, viewHolder);
        return linearLayout;

    }

    /**
     * Inflated afresh on each call; the text size in pixels is the configured initial size times
     * the vertical scale.
     */
    private View getErrorView() {
        Config config = SnappiiApplication.getConfig();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_error_view, null);
        TextView errorText = (TextView) view.findViewById(R.id.error_message);
        errorText.setText(Utils.getLocalString("unableRetrieveDataMessage", "Unable to retrieve data"));
        errorText.setTextColor(config.getListTextColor().toColor());
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (config.getInitTextSize() * config.getScaleY()));
        return view;
    }

    /**
     * Runs the cell's formulas against this position's form value and writes each result into the
     * views and back into the form value.
     */
    private void performCalculations(View convertView, final int position) {
        SFormValue formValue = formValues.get(position);

        final View finalConvertView = convertView;
        ViewHolder viewHolder = (ViewHolder) finalConvertView.getTag(VIEW_HOLDER_KEY);
        final ControlValueFormulasManager formulasManager = viewHolder.formulasManager;

        final DefaultValueFormulasManager defaultValueFormulasManager = viewHolder.defaultValueFormulasManager;

        formulasManager.setFormValue(formValue);
        formulasManager.setEnabled(true);
        formulasManager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
            @Override
            public void valueRecalculated(String controlId, String value) {
                SValue val = new SValue(controlId);
                val.setTextValue(value);
                // A recalculated value is shown in its view, stored in the row's form value, and
                // fed back into formulasManager so formulas depending on that control can
                // recompute.
                SView view = viewHolder.views.get(controlId);
                if (view != null) {
                    view.setValue(val);
                }

                formValues.get(position).addControlValue(val);

                formulasManager.onValueUpdated(val);

                if (view instanceof Refreshable) {
                    ((Refreshable)view).refresh();
                }
            }
        });

        formulasManager.setEnableRecalculatedListener(new ControlValueFormulasManager.OnEnableRecalculatedListener() {
            @Override
            public void enableRecalculated(String controlId, boolean value) {
                ViewHolder viewHolder = (ViewHolder) finalConvertView.getTag(VIEW_HOLDER_KEY);
                SView view = viewHolder.views.get(controlId);
                if (view != null) {
                    ((View) view).setEnabled(value);
                }
            }
        });

        formulasManager.setShowRecalculatedListener(new ControlValueFormulasManager.OnShowRecalculatedListener() {
            @Override
            public void showRecalculated(String controlId, boolean isVisible) {
                ViewHolder viewHolder = (ViewHolder) finalConvertView.getTag(VIEW_HOLDER_KEY);
                SView view = viewHolder.views.get(controlId);
                // Hidden controls become INVISIBLE, not GONE, so they keep their space in the
                // cell's layout.
                if (view != null) {
                    ((View) view).setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        defaultValueFormulasManager.setFormValue(formValue);
        defaultValueFormulasManager.setEnabled(true);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {
            @Override
            public void defaultValueRecalculated(String controlId, String value) {
                SValue val = new SValue(controlId);
                val.setTextValue(value);
                SView view = viewHolder.views.get(controlId);
                if (view != null) {
                    view.setValue(val);
                }

                formValues.get(position).addControlValue(val);

                formulasManager.onValueUpdated(val);

                if (view instanceof Refreshable) {
                    ((Refreshable)view).refresh();
                }
            }
        });

        // Default values are computed first, and each one is passed to formulasManager, so the
        // control value formulas run afterwards see the defaults.
        defaultValueFormulasManager.recalculateAll();
        formulasManager.recalculateAll();
    }

    @Override
    public void onDataLoaded(DataSourceAdapter dataSourceAdapter) {
        DataSourceAdapter dsAdapter = getDsAdapter();

        // Checks are mapped to the new positions before the list is redrawn.
        rebuildCheckedList(dsAdapter);

        // The redraw, scrolling and Listener callback are posted to the list view, so they run on
        // the UI thread after the current work.
        advancedListView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetInvalidated();
                // A pending refresh request scrolls to the top and is then cleared; otherwise the
                // position saved at load start is restored, and a saved position of 0 means no
                // scroll.
                if(advancedListView.isRefreshPosition()){
                    advancedListView.scrollToPosition(0);
                    advancedListView.setRefreshPosition(false);
                }else if(savedPosition != 0) {
                    advancedListView.scrollToPosition(savedPosition);
                }

                if (listener != null) {
                    listener.onDataLoaded(CellViewAdapter.this);
                }
            }
        });
    }

    /**
     * Rebuilds checkedList from hash codes: each loaded item whose hash code is in the set is
     * checked at its new index, so items with equal hash codes are all checked.
     */
    private void rebuildCheckedList(DataSourceAdapter dsAdapter) {
        if (dsAdapter != null) {
            checkedList.clear();
            for (int i = 0; i < dsAdapter.getCurrentCount(); i++) {
                DatasourceItem item = dsAdapter.getItem(i);
                int hashCode = item.hashCode();
                if (hashCodesToBeChecked.contains(hashCode)) {
                    checkedList.put(i, true);
                }
            }
        }
    }

    @Override
    public void onDataLoadingError(Exception error) {
        // From here getCount reports 1 and getView shows the error view until the next load
        // starts.
        isDataSourceError = true;
        notifyDataSetChanged();
        if (listener != null) {
            listener.onDataLoadingError(this, error);
        }
    }

    @Override
    public void onCacheReset(DataSourceAdapter dataSourceAdapter) {

    }

    @Override
    public void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter) {
        isDataSourceError = false;
        // Saved so onDataLoaded can return the list to where the user was.
        savedPosition = advancedListView.getFirstVisiblePosition();
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public EditSettings getEditSettings() {
        return editSettings;
    }

    /**
     * Leaving edit mode by passing null clears the checked positions but not the stored hash
     * codes.
     */
    public void setEditSettings(EditSettings settings) {
        this.editSettings = settings;
        if(settings == null){
            checkedList.clear();
        }
    }

    /**
     * A non-null array is adopted as is rather than copied; null clears the current one instead.
     */
    public void setCheckedList(SparseBooleanArray checkedList) {
        if(checkedList != null) {
            this.checkedList = checkedList;
        }else{
            this.checkedList.clear();
        }
    }

    public void refresh() {
        // Forces a new query; results arrive through onDataLoaded or onDataLoadingError.
        getDsAdapter().doQuery(true);
    }

    /**
     * Returns the values of checked items in ascending position order, since SparseBooleanArray
     * keeps its keys sorted; positions stored with false are skipped.
     */
    public List<Map<String,SValue>> getCheckedItems(){
        List<Map<String,SValue>> result = new ArrayList<Map<String, SValue>>();

        for (int i = 0; i < checkedList.size(); i++) {
            if (checkedList.valueAt(i)) {
                result.add(getItem(checkedList.keyAt(i)).getValues());
            }
        }

        return result;
    }

    public boolean isDataSourceError() {
        return isDataSourceError;
    }

    public boolean isInEditMode(){
        return editSettings != null;
    }

    /**
     * The checkbox goes to the right only for a TableSelectionControl configured for a right-side
     * checkbox; every other control gets it on the left.
     */
    private void doCheckBoxPosition(View overlay) {
        AdvancedControl advancedControl = advancedListView.getAdvancedControl();
        ViewGroup checkboxLayout = (ViewGroup) overlay.findViewById(R.id.cb_select_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) checkboxLayout.getLayoutParams();
        if(advancedControl instanceof TableSelectionControl && ((TableSelectionControl) advancedControl).isRightCheckBox()){
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }else{
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        checkboxLayout.setLayoutParams(layoutParams);
    }

    /**
     * Replaces the whole selection with the given hash codes, then maps them to positions in the
     * currently loaded data and redraws.
     */
    public void checkItemsWithHashCodes(Collection<Integer> hashCodes) {
        this.hashCodesToBeChecked.clear();
        this.hashCodesToBeChecked.addAll(hashCodes);

        rebuildCheckedList(getDsAdapter());
        notifyDataSetChanged();
    }

    public void resetSelection() {
        clearCheckedList();
    }

    public boolean hasMore() {
        return getDsAdapter().hasMore();
    }

    public void loadMore() {
        getDsAdapter().loadMore();
    }

    /**
     * Per-cell state kept in the view's VIEW_HOLDER_KEY tag: views keyed by control id, and the
     * two formula managers built for the cell.
     */
    protected static class ViewHolder {
        public Map<String, SView> views = new HashMap<String, SView>();
        public ControlValueFormulasManager formulasManager;
        public DefaultValueFormulasManager defaultValueFormulasManager;
    }

    /**
     * Handles a tap on a cell's custom button by building the button's action through
     * SButtonActionFactory with this row's form value.
     */
    private class CellViewSButtonListener implements SButtonListener{

        private DatasourceItem dsItem;
        private List<SnappiiButton> buttons;

        private CellViewSButtonListener(DatasourceItem dsItem, List<SnappiiButton> buttons) {
            this.dsItem = dsItem;
            this.buttons = buttons;
        }

        @Override
        public boolean onSButtonClick(SView view) {
            SFormValue formValue = null;
            try {
                // If the tag is missing, unparsable, or no form value exists for that position,
                // the error is logged and the action runs with a null form value.
                int position = Integer.parseInt(((View)view).getTag(-1).toString());
                formValue = formValues.get(position);
                // The item given at bind time is attached to the form value, so the action works
                // on the item this listener was made for.
                formValue.setDatasourceItem(dsItem);
            }catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            SButtonActionFactory buttonListenerFactory = new SButtonActionFactory()
                    .setRequestor(getDsAdapter().getRequestor())
                    .setButtons(buttons)
                    .setFormValue(formValue)
                    .setParentView(advancedListView);

            Executor executor = buttonListenerFactory.getListener(view);

            executor.execute();

            return true;
        }
    }

    /**
     * Edit-mode permissions; the no-argument constructor leaves update, delete and select all
     * false.
     */
    public static class EditSettings {
        private boolean update;
        private boolean delete;
        private boolean select;

        public EditSettings(){
        }

        public EditSettings(boolean update, boolean delete, boolean select) {
            this.update = update;
            this.delete = delete;
            this.select = select;
        }

        public boolean isUpdate() {
            return update;
        }

        public boolean isDelete() {
            return delete;
        }

        public boolean isSelect() {
            return select;
        }
    }

    /**
     * Callbacks to the list's owner; item callbacks pass the adapter position, and the loading
     * callbacks mirror DataSourceAdapter.Listener.
     */
    public interface Listener {
        void onItemEdit(CellViewAdapter adapter, int position);

        void onItemDelete(CellViewAdapter adapter, int position);

        void onItemCheck(CellViewAdapter adapter, int position, boolean isChecked);

        void onItemClick(CellViewAdapter adapter, int position);

        void onDataLoadingStarted(CellViewAdapter adapter);

        void onDataLoadingError(CellViewAdapter adapter, Exception error);

        void onDataLoaded(CellViewAdapter adapter);
    }

    /**
     * Applies only to form views created after this call; cells already built keep what they had.
     */
    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }
}
