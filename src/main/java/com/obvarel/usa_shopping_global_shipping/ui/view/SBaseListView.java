/*
 * Shows the records of one configured data source as a vertical list, a grid or a split-screen
 * gallery, under a toolbar and a translucent loading overlay. The constructor picks the scrolling
 * sub view from the control class and gallery mode, builds a query from the control settings and
 * binds a CellViewAdapter to it; that adapter reports loading, loaded, error, edit, delete and
 * click events back here. A tap loads one-to-one related records off the main thread, then fills
 * an inline detail form in split mode or pushes a detail form. Toolbar buttons drive add, edit and
 * share modes, searching, sorting and PDF export, and data source invalidations trigger reloads
 * while attached.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.asynctask.FileDownloader;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.AppColor;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedGalleryControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedListControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.ControlType;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceInvalidateListener;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceRemoveResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceUtils;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.database.relationship.Relationship;
import com.obvarel.usa_shopping_global_shipping.iap.InterstitialAdSettings;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.interfaces.HasSerializableState;
import com.obvarel.usa_shopping_global_shipping.interfaces.InvalidateListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.AuthenticationTokenExpiredException;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.network.SHttpException;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DataSourceAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.AdvancedSearchFragment;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.SortFragment;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.InputHistoryManager;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for list and gallery widgets; subclasses can replace createCellViewAdapter,
 * viewDetail, showDetailsScreen and loadDataToDetailView to change how cells are built and how a
 * tapped record is shown.
 */
public abstract class SBaseListView extends FrameLayout implements DataSourceInvalidateListener,
        HasSerializableState, InvalidateListener, Refreshable, CanSaveState, CellViewAdapter.Listener,
        IAdvancedListSubView.ScrollChangedListener, SView, WaitActivityResult {
    /**
     * Every log call here uses this tag, so entries from this view appear under CellViewAdapter's
     * simple class name.
     */
    public static final String TAG = CellViewAdapter.class.getSimpleName();

    /**
     * Set by setAdapter and read directly by the send button and allowEdit; most other code goes
     * through getAdapter(), which asks the sub view for its adapter instead.
     */
    private CellViewAdapter adapter;
    /**
     * Set to true by every refresh() and exposed through isRefreshPosition; nothing in this class
     * sets it back to false.
     */
    private boolean refreshPosition;

    /**
     * Notified at the start of simpleSearch, before the search query is built and the adapter
     * reloads.
     */
    public interface AdvancedListListener {
        void onSearchStarted(SBaseListView baseGalleryListWidget, String searchString);
    }

    /**
     * Position currently shown in the split-screen detail form, -1 before any selection;
     * showDetails compares against it so scrolling onto the same cell again does not reload the
     * form.
     */
    private int selectedDetailViewPosition = -1;
    /**
     * Guards setEmptyView so the empty-data placeholder is added to the container only on the
     * first completed load.
     */
    private boolean firstDataLoaded = false;

    /**
     * True between entering and leaving share mode in share(); toolbarUpdate reads it to keep the
     * add and edit buttons hidden while it is set.
     */
    private boolean isInShareMode = false;

    /**
     * list of Runnable which will be run after dataSet loaded
     */
    private List<Runnable> afterDataLoaded = new ArrayList<Runnable>();
    /**
     * Source of every setting used here; replaced only through setAdvancedControl, which does not
     * rebuild the toolbar, query or sub view.
     */
    private AdvancedControl advancedControl;
    private LinearLayout container; // container for gallery, list
    private LinearLayout simpleSearchToolbar;
    protected LinearLayout listToolbar;
    /**
     * Translucent layer added after the container so it draws over the toolbar and the rows while
     * data or related records load.
     */
    private FrameLayout overlay;
    private SEditTextView toolbarSearchField;
    private SystemButton toolbarAddButton;
    private SystemButton toolbarEditButton;
    private SystemButton toolbarSimpleSearchButton;
    private SystemButton toolbarAdvancedSearchButton;
    private SystemButton toolbarSortButton;
    private SystemButton toolbarShareButton;
    private SystemButton toolbarRefreshButton;
    /**
     * Shown only while share mode is on; its click collects the checked rows and asks how to share
     * them.
     */
    protected SystemButton toolbarSendButton;
    protected String controlId;
    protected SnappiiFrame frame;
    private AdvancedListListener listener;
    private NewSnappiiRequestor requestor;
    /**
     * Inline detail form, created only when the control has a list detail and the gallery runs in
     * split mode 1; it stays null otherwise, so detail-form calls check splitView first.
     */
    protected FormView detailsView;
    /**
     * Set only for gallery mode 1; it decides whether taps fill the inline form or push a separate
     * detail form, and whether state and activity results reach detailsView.
     */
    protected boolean splitView;
    protected FrameLayout detailsViewContainer;
    /**
     * Overlay over the inline detail form only, shown while related records for the selected item
     * load.
     */
    private FrameLayout detailsViewOverLay;
    /**
     * Outside receiver of invalidation events; when it is null, invalidations from the adapter
     * fall back to refresh() here.
     */
    private InvalidateListener invalidateListener;
    private DataSource dataSource;
    private DatasourceItem parentDataSourceItem;
    /**
     * Starts as the DUMMY listener so callers of getsViewListener get an object even when none has
     * been set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Lets anonymous click listeners pass this view as the Refreshable for the search and sort
     * dialogs.
     */
    final private SBaseListView self = this;
    /**
     * Scrolling list, grid or split-screen gallery chosen in the constructor; it also owns the
     * CellViewAdapter returned by getAdapter().
     */
    private IAdvancedListSubView subView;


    /**
     * Order matters here: the toolbar is built before the sub view so it becomes the container's
     * first child, controlId is assigned only after toolbarInit, which therefore reads the id from
     * advancedControl, and the adapter is attached last once the sub view, detail form and overlay
     * exist.
     */
    public SBaseListView(final Context context, final AdvancedControl advancedControl, final DatasourceItem parentDatasetItem) {
        super(context);
        this.advancedControl = advancedControl;

        Config config = SnappiiApplication.getConfig();
        // May be null when the configuration has no data source with this id; allowAdd, allowEdit
        // and onDataSourceInvalidated check for that.
        this.dataSource = config.getDataSourceById(advancedControl.getDataSourceId());

        container = new LinearLayout(context);
        container.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated now so toolbarInit can run, but added to this view only after the container so
        // it stacks on top.
        overlay = inflateOverlay(config, inf);

        toolbarInit(inf);
        // First-init pass skips the edit button, because allowEdit reads the adapter, which is not
        // set until setAdapter at the end of the constructor.
        toolbarUpdate(true);

        controlId = advancedControl.getControlId();

        this.frame = advancedControl.getFrame();

        LinearLayout.LayoutParams layoutParams = null;
        if (advancedControl instanceof AdvancedListControl) {
            // default (classic view)
            subView = new SVerticalListSubView(context);
            // A FRAME control gets no inner scrolling; its height is instead grown to fit all rows
            // by adjustHeight after each load.
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getSubView().setInnerScrollEnabled(advancedControl.getControlType() != ControlType.FRAME);
        } else if (advancedControl instanceof AdvancedGalleryControl) {
            AdvancedGalleryControl c = (AdvancedGalleryControl) advancedControl;
            // Gallery mode 0 is a grid with the configured column count; mode 1 is a split screen
            // whose selection fills the inline detail form; mode 2 is a split screen with no
            // selection listener and no inline form. Modes 1 and 2 limit the strip height to the
            // cell view height.
            switch (c.getGalleryMode()) {
                case 0:
                    subView = new SGalleryGridSubView(context, c.getColumnsCount());
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    break;
                case 1:
                    subView = new SGallerySplitScreenSubView(context,
                            advancedControl.isShowDetailOnScroll(),
                            new SGallerySplitScreenSubView.SelectItemListener() {
                        @Override
                        public void itemSelected(int position) {
                            // Passing force as false means selecting the already shown position
                            // does not reload the detail form.
                            showDetails(position, false);
                        }
                    });

                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, c.getCellViewHeight());
                    splitView = true;
                    break;
                case 2:
                    subView = new SGallerySplitScreenSubView(context, false, null);
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, c.getCellViewHeight());
                    break;
                default:
                    break;
            }

            // Gallery sub views always scroll internally, whatever the control type.
            getSubView().setInnerScrollEnabled(true);
        }


        container.setOrientation(LinearLayout.VERTICAL);
        // Added after the toolbar, so the sub view sits below it in the vertical container;
        // layoutParams were chosen per mode above.
        container.addView(getSubView().getView(), layoutParams);
        getSubView().init();
        getSubView().setScrollChangedListener(this);
        // One requestor per view, shared by the data adapter, PDF export, OAuth and relationship
        // lookups; it is destroyed when the view leaves the window.
        requestor = new NewSnappiiRequestor(SnappiiApplication.getContext());

        // A control without a list detail has nothing to open on tap, so rows are made
        // non-clickable.
        UniversalFormControl listDetail = advancedControl.getListDetail();
        if (listDetail != null) {
            setClickable(true);
            if (splitView) {
                // The inline form is forced to the framed type and stacked with its own overlay
                // beneath the gallery strip in the same vertical container.
                listDetail.setFrameType(UniversalFormControl.FrameType.FRAMED_VIEW);
                detailsView = FormView.createView(getContext(), listDetail);
                detailsViewOverLay = inflateOverlay(config, inf);
                detailsViewContainer = new FrameLayout(context);
                detailsViewContainer.addView(detailsView);
                detailsViewContainer.addView(detailsViewOverLay);
                container.addView(detailsViewContainer);
            }

        } else {
            setClickable(false);
        }


        addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the container so the overlay covers the whole widget when shown.
        addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // set configuration
        setParentDataSourceItem(parentDatasetItem);

        // Initial query takes the data source, parent record, sort options and server search
        // conditions from the control; refresh() later replaces the where items with the control's
        // search options.
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(advancedControl.getDataSourceId());
        query.setParentDataSourceItem(parentDatasetItem);
        query.setSortOptions(advancedControl.getSortOptions());
        query.setWhereItems(advancedControl.getServerSearchConditionList());

        if (ControlType.FRAME.equals(advancedControl.getControlType())) {
            // A FRAME control shows every row in one page, matching adjustHeight, which sizes the
            // widget to its full content instead of scrolling.
            query.setPageSize(Integer.MAX_VALUE);
        }

        DataSourceAdapter dataSourceAdapter = new DataSourceAdapter(query, requestor);
        // Built through the overridable hook so subclasses can supply their own adapter before
        // setAdapter binds it.
        CellViewAdapter cellViewAdapter = createCellViewAdapter(context, dataSourceAdapter);
        // This view takes focus before its children, so the search field does not grab focus as
        // soon as the widget is shown.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        setAdapter(cellViewAdapter);
    }

    protected IAdvancedListSubView getSubView() {
        return subView;
    }

    /**
     * Inflated with this view as parent only for layout params and not attached; the caller
     * decides where it goes.
     */
    private FrameLayout inflateOverlay(Config config, LayoutInflater inf) {
        FrameLayout overlay = (FrameLayout) inf.inflate(R.layout.overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        final int alpha = 66;
        AppColor aColor = config.getBackgroundColor();
        // Alpha 66 of 255 over the app background colour gives a light tint, e.g. a white
        // background becomes argb(66, 255, 255, 255), about 26% opaque.
        overlay.setBackgroundColor(Color.argb(alpha, aColor.getRed(), aColor.getGreen(), aColor.getBlue()));
        return overlay;
    }

    /**
     * Subclass hook; the adapter's invalidations are routed to invalidated() here, which forwards
     * them with the original sender.
     */
    protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter dataSourceAdapter) {
        CellViewAdapter cellViewAdapter = new CellViewAdapter(context, this, dataSourceAdapter);
        cellViewAdapter.setInvalidateListener(this);
        return cellViewAdapter;
    }

    /**
     * Runs once, from the first onDataLoaded. The placeholder is added to the container hidden and
     * handed to the sub view, which decides when to show it.
     */
    private void setEmptyView() {
        Config config = SnappiiApplication.getConfig();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View empty = inflater.inflate(R.layout.empty_data, null);

        TextView emptyMessage = (TextView) empty.findViewById(R.id.empty_message);
        // Text size is the configured initial size scaled by the vertical factor, in pixels, e.g.
        // 14 × 1.5 = 21 px, and the minimum height matches so one line always fits.
        float textSize = (float) (config.getInitTextSize() * config.getScaleY());
        emptyMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        emptyMessage.setMinHeight((int) textSize);
        emptyMessage.setText(advancedControl.getEmptyDataMessage());
        emptyMessage.setTextColor(config.getListHeaderColor().toColor());
        emptyMessage.setTypeface(StylingUtils.getTypeFaceOneOf(config.getGlobalFont(), "Verdana"));

        empty.setBackgroundColor(config.getListBackgroundColor().toColor());
        // Placeholder is one cell tall, using the control's cell view height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, advancedControl.getCellViewHeight());
        container.addView(empty, layoutParams);
        empty.setVisibility(GONE);

        // set empty view to the sub view
        getSubView().setEmptyView(empty);
    }

    /**
     * Inflates the toolbar against the container for layout params, wires every button and adds
     * the toolbar as the container's first child. It runs from the constructor before the sub view
     * and adapter exist, so button handlers may only reach them at click time.
     */
    public void toolbarInit(LayoutInflater inf) {
        listToolbar = (LinearLayout) inf.inflate(R.layout.list_toolbar, container, false);

        toolbarAddButton = (SystemButton) listToolbar.findViewById(R.id.toolbarAddButton);
        toolbarAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                add();
            }
        });
        toolbarAddButton.setText(Utils.getLocalString("addButton", "Add"));

        toolbarEditButton = (SystemButton) listToolbar.findViewById(R.id.toolbarEditButton);
        toolbarEditButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                edit();
            }
        });
        toolbarEditButton.setText(Utils.getLocalString("editButton", "Edit"));

        toolbarShareButton = (SystemButton) listToolbar.findViewById(R.id.toolbarShareButton);
        toolbarShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        toolbarShareButton.setText(getShareButtonCustomTitle());

        toolbarRefreshButton = (SystemButton) listToolbar.findViewById(R.id.toolbarRefreshButton);
        toolbarRefreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field also fires the text watcher below; the query's search text is
                // reset explicitly because refresh() rebuilds only the where items, sort and
                // parent.
                toolbarSearchField.setText("");
                getAdapter().getDsAdapter().getQuery().setSearchText("");
                refresh();
            }
        });
        toolbarRefreshButton.setText(Utils.getLocalString("rssRefreshButton", "Refresh"));

        toolbarSendButton = (SystemButton) listToolbar.findViewById(R.id.toolbarSendButton);
        toolbarSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked rows are read when Send is pressed, before the dialog opens, so leaving
                // share mode in the OK handler does not lose them.
                final List<Map<String, SValue>> listSelectedItems = adapter.getCheckedItems();
                if (listSelectedItems.isEmpty()) {
                    Toast.makeText(getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(getContext());

                    alertDlgBuilder.setTitle(Utils.getLocalString("shareOptionsTitle", "Share"));
                    CharSequence[] sequenses;
                    // Options come from the control's share option list; with none configured the
                    // dialog offers only "email".
                    if (!advancedControl.getShareOptions().isEmpty()) {
                        sequenses = new CharSequence[advancedControl.getShareOptions().size()];
                        for (int i = 0; i < sequenses.length; i++) {
                            sequenses[i] = (CharSequence) advancedControl.getShareOptions().get(i);
                        }
                    } else {
                        sequenses = new CharSequence[] {"email"};
                    }

                    // No option starts selected and no listener is set; the OK handler reads the
                    // single checked entry from the dialog's list view instead.
                    alertDlgBuilder.setSingleChoiceItems(sequenses, -1, null);
                    alertDlgBuilder.setCancelable(false);
                    alertDlgBuilder.setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Leaves share mode first, restoring the toolbar, before acting on the
                            // chosen option.
                            share();// finish sharing
                            dialog.dismiss();
                            long[] checked = ((AlertDialog) dialog).getListView().getCheckItemIds();
                            // With no option checked nothing is sent; the dialog only closes and
                            // share mode ends.
                            if (checked.length == 1) {
                                SnappiiApplication.getConfig().getDataSourceById(advancedControl.getDataSourceId());
                                final String shareOption = (String) ((AlertDialog) dialog).getListView().getItemAtPosition((int) checked[0]);

                                // Email format 0 builds the PDF on the server, downloads it, then
                                // opens a viewer for "print" or a compose screen for "email";
                                // other option names do nothing. Any other format asks the server
                                // to email the PDF itself and ignores the chosen option.
                                if (advancedControl.getEmailFormat() == 0) {
                                    try {
                                        requestServerToMakePdf(listSelectedItems, new AsyncHandler<File>() {
                                            @Override
                                            public void onSuccess(File result) {
                                                if (shareOption.equals("print")) {
                                                    viewPdf(result);
                                                } else if (shareOption.equals("email")) {
                                                    sendEmail(result);
                                                }
                                            }

                                            // Nothing more is needed here: requestServerToMakePdf
                                            // already shows the error message in a dialog before
                                            // calling this.
                                            @Override
                                            public void onError(Exception e) {
                                            }
                                        });
                                    } catch (Exception e1) {
                                        Log.e(TAG, e1.getMessage(), e1);
                                    }
                                } else {
                                    try {
                                        requestServerToSendPdf(listSelectedItems);
                                    } catch (Exception e1) {
                                        Log.e(TAG, e1.getMessage(), e1);
                                    }
                                }
                            }
                        }
                    });

                    alertDlgBuilder.setNegativeButton(Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = alertDlgBuilder.create();
                    alert.show();
                }
            }
        });
        toolbarSendButton.setText(Utils.getLocalString("sendButton", "Send"));


        //simple toolbarSearch section
        simpleSearchToolbar = (LinearLayout) listToolbar.findViewById(R.id.toolbarSimpleSearch);
        simpleSearchToolbar.setVisibility(View.GONE); //hide section by default


        // The search field is built in code rather than inflated; its input history is keyed by
        // the control id, the same key simpleSearch uses to store new entries.
        toolbarSearchField = new SEditTextView(getContext());
        toolbarSearchField.setHistoryEnabled(true);
        InputHistoryManager.setInputHistory(advancedControl.getControlId(), toolbarSearchField);
        toolbarSearchField.setVisibility(View.VISIBLE);
        toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
        // Weight 1 lets the field take the free width of the search row, while the button added
        // below has weight 0 and wraps its text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(5, 2, 0, 5);
        toolbarSearchField.setLayoutParams(params);
        toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        toolbarSearchField.setSingleLine();
        toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // Only the IME search action runs a search and is consumed; other editor actions fall
        // through to default handling.
        toolbarSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    simpleSearch(v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        toolbarSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the search field reloads the list without waiting for a search action,
                // and without the old search text.
                if (StringUtils.isEmpty(s)) {
                    // Where items, sort and parent are rebuilt by refresh() from the control, so
                    // only the search text must be cleared here.
                    getAdapter().getDsAdapter().getQuery().setSearchText("");
                    refresh();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        simpleSearchToolbar.addView(toolbarSearchField);

        toolbarSimpleSearchButton = new SystemButton(getContext());
        toolbarSimpleSearchButton.setVisibility(View.VISIBLE);
        toolbarSimpleSearchButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));

        // Button and IME action both pass the field's current text to simpleSearch.
        toolbarSimpleSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                simpleSearch(toolbarSearchField.getText().toString());
            }
        });

        simpleSearchToolbar.addView(toolbarSimpleSearchButton);

        //advanced toolbarSearch
        toolbarAdvancedSearchButton = (SystemButton) listToolbar.findViewById(R.id.toolbarAdvancedSearchButton);
        toolbarAdvancedSearchButton.setText(Utils.getLocalString("advSearchButton"));
        toolbarAdvancedSearchButton.setSingleLine(true);
        toolbarAdvancedSearchButton.setEllipsize(TextUtils.TruncateAt.END);
        toolbarAdvancedSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the context is an Activity; the dialog fragment gets this view as its
                // Refreshable and the control id under the "guid" key.
                FragmentTransaction ft = ((Activity) self.getContext()).getFragmentManager().beginTransaction();
                AdvancedSearchFragment newFragment = new AdvancedSearchFragment();
                newFragment.setRefreshable(self);
                Bundle bundle = new Bundle();
                bundle.putString("guid", advancedControl.getControlId());
                newFragment.setArguments(bundle);
                newFragment.show(ft, "dialog");
            }
        });

        // toolbarSort
        toolbarSortButton = (SystemButton) listToolbar.findViewById(R.id.toolbarSortButton);
        toolbarSortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = ((Activity) self.getContext()).getFragmentManager().beginTransaction();
                SortFragment fragment = new SortFragment();
                fragment.setRefreshable(self);
                Bundle bundle = new Bundle();
                // The sort dialog receives the control id under "advancedListId" rather than
                // "guid" as the advanced search dialog does.
                bundle.putString("advancedListId", advancedControl.getControlId());
                fragment.setArguments(bundle);
                fragment.show(ft, "dialog");
            }
        });
        // Added before the sub view, so the toolbar sits at the top of the vertical container.
        container.addView(listToolbar);
    }

    /**
     * A non-blank email button title from the control wins; blank or whitespace-only titles fall
     * back to the localized "Share".
     */
    private String getShareButtonCustomTitle() {
        return StringUtils.isNotBlank(advancedControl.getEmailButtonTitle())
                ? advancedControl.getEmailButtonTitle()
                : Utils.getLocalString("shareButton", "Share");
    }

    /**
     * Does nothing when the downloaded file is missing; otherwise opens it through a VIEW intent
     * typed as application/pdf.
     */
    private void viewPdf(File reportFile) {
        if (reportFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(reportFile);
            intent.setDataAndType(uri, "application/pdf");
            getContext().startActivity(intent);
        }
    }

    /**
     * The server call, with the send flag false, returns a string that is given to FileDownloader
     * both at construction and to execute. The download target is set in onPreExecute, and the
     * finished file is passed to the handler; server errors are shown in a dialog and then
     * forwarded to the handler.
     */
    private void requestServerToMakePdf(final List<Map<String, SValue>> checkedItemsList, final AsyncHandler<File> handler) throws Exception {
        requestor.sendDataItemsPDF(checkedItemsList, advancedControl, false, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(final String result) {
                final FileDownloader pdfDownload = new FileDownloader(getContext(), result, true) {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        String reportFileName = advancedControl.getReportFileName();
                        // Blank names skip tag replacement; otherwise user tags and then device
                        // tags are substituted before the ".pdf" suffix is added.
                        if (StringUtils.isNotBlank(reportFileName)) {
                            UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
                            reportFileName = UserLoginInfo.replaceUserTags(reportFileName, userInfo);
                            reportFileName = Utils.replaceDeviceTags(reportFileName);
                        }
                        // The downloader's fileManager must be set before setDst, since the target
                        // lives in that manager's cache directory.
                        fileManager = SnappiiApplication.getInstance().getFileManager();
                        setDst(new File(fileManager.getCacheDir(), reportFileName + ".pdf"));
                    }

                    @Override
                    protected void onPostExecute(File resultFile) {
                        super.onPostExecute(resultFile);
                        handler.onSuccess(resultFile);
                    }
                };

                // Forced replacement overwrites an earlier report with the same name, so a
                // repeated export does not reuse an old file.
                pdfDownload.setForceReplace(true);
                pdfDownload.execute(result);
            }

            @Override
            public void onError(Exception e) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setMessage(e.getMessage());
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
                handler.onError(e);
            }
        });
    }

    /**
     * Same server call with the send flag true: the server emails the report itself, so success
     * shows only the control's configured success message and errors show the exception message.
     */
    private void requestServerToSendPdf(List<Map<String, SValue>> checkedItemsList) throws Exception {
        requestor.sendDataItemsPDF(checkedItemsList, advancedControl, true, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setMessage(advancedControl.getEmailSuccessMessage());
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }

            @Override
            public void onError(Exception e) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                alertDialog.setMessage(e.getMessage());
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Reads the laid-out height, which is 0 until the toolbar has gone through a layout pass.
     */
    public int getToolBarHeight() {
        return listToolbar.getHeight();
    }

    /**
     * Recomputes every toolbar button from the control and current state. isShowHeaderPanel is
     * true unless the control is both FRAME type and a gallery, in which case the control's own
     * header-panel flag decides; e.g. a FRAME gallery with that flag off hides refresh, add, edit
     * and share, while sort and search are unaffected.
     */
    private void toolbarUpdate(boolean firstInit) {
        // Sorting is offered only when the control is sortable and server sort options are not
        // always forced.
        boolean isSortVisible = advancedControl.isSortable() && !advancedControl.isAlwaysApplyServerSortOptions();
        boolean isSearchVisible = advancedControl.isSearchable();
        toolbarSetSortVisible(isSortVisible);
        toolbarSetSearchVisible(advancedControl.isShowSimpleSearch(),
                isSearchVisible && advancedControl.isShowAdvancedSearchButton());
        boolean isShowHeaderPanel = (!ControlType.FRAME.equals(advancedControl.getControlType()) ||
                !(advancedControl instanceof AdvancedGalleryControl)) || advancedControl.isShowHeaderPanel();
        toolbarSetRefreshVisible(advancedControl.isShowRefreshButton() && isShowHeaderPanel);
        toolbarSetAddVisible(allowAdd() && isShowHeaderPanel);
        // The edit button is left alone on the first pass because its rule reads the adapter,
        // which is not yet set.
        if (!firstInit) {
            toolbarSetEditVisible(allowEdit() && isShowHeaderPanel);
        }
        // Applied after the normal rules so share mode hides add and edit even when they would
        // otherwise show.
        if (isInShareMode) {
            toolbarSetAddVisible(false);
            toolbarSetEditVisible(false);
        }
        toolbarSetShareVisible(advancedControl.isShowShareButton() && isShowHeaderPanel);
    }

    /**
     * Adding needs a known data source, the user's add permission, an add command on the data
     * source, and a data source that is not of FAVORITES type.
     */
    private boolean allowAdd() {
        boolean allowed = false;
        if (dataSource != null) {
            boolean userHasRights = advancedControl.isUserHasAddPermission() && dataSource.getDataSourceActionsProvider().isHasAddCommand();
            boolean isFavoritesDataSource = dataSource.getType() == DataSource.Type.FAVORITES;
            allowed = userHasRights & ((!isFavoritesDataSource) ? true : false);
        }
        return allowed;
    }

    public void toolbarSetEditVisible(boolean visible) {
        toolbarEditButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toolbarSetShareVisible(boolean visible) {
        toolbarShareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toolbarSetSendVisible(boolean visible) {
        toolbarSendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toolbarSetSearchVisible(boolean simpleVisible, boolean advancedVisible) {
        simpleSearchToolbar.setVisibility(simpleVisible ? View.VISIBLE : View.GONE);
        toolbarAdvancedSearchButton.setVisibility(advancedVisible ? View.VISIBLE : View.GONE);
    }

    public void toolbarSetRefreshVisible(boolean visible) {
        toolbarRefreshButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toolbarSetSortVisible(boolean visible) {
        toolbarSortButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toolbarSetAddVisible(boolean visible) {
        toolbarAddButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Editing needs update or delete rights, a load without error, at least one row, and an update
     * command on the data source; e.g. delete rights only, no update rights, three rows and an
     * update command present still show the button.
     */
    private boolean allowEdit() {
        boolean allowed = false;
        if (dataSource != null) {
            // allow to update or delete items
            boolean allowToUpdateOrDelete = allowUpdate() || allowDelete();
            //	allow to update or delete only you have rights and data is loaded
            allowToUpdateOrDelete = allowToUpdateOrDelete && !adapter.isDataSourceError() && adapter.getCount() > 0;

            allowed = allowToUpdateOrDelete && dataSource.getDataSourceActionsProvider().isHasUpdateCommand();
        }
        return allowed;
    }

    /**
     * The owner-change flag counts as update rights as well as the explicit update permission.
     */
    private boolean allowUpdate() {
        return dataSource != null && (advancedControl.isUserHasUpdatePermission()||advancedControl.isAllowChangeToOwner());
    }

    /**
     * Unlike allowUpdate this does not check the data source; allowEdit calls it only after its
     * own null check.
     */
    private boolean allowDelete() {
        // allow to update or delete items
        return advancedControl.isUserHasDeletePermission()||advancedControl.isAllowChangeToOwner();
    }

    public void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Valid only in split view, where detailsViewOverLay exists.
     */
    public void showDetailsOverlay() {
        detailsViewOverLay.setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        overlay.setVisibility(View.GONE);
    }

    public void hideDetailsOverlay() {
        detailsViewOverLay.setVisibility(View.GONE);
    }

    // propagate clickable settings to individual elements
    @Override
    public void setClickable(boolean isClickable) {
        // The flag goes to the sub view only; super is not called, so this FrameLayout's own
        // clickable state is left unchanged. The null check covers calls made before the sub view
        // exists.
        if (getSubView() != null) {
            getSubView().setClickable(isClickable);
        }
    }

    /**
     * Returns 0 when no sub view exists, which saveState then stores as the scroll position.
     */
    public int getFirstVisiblePosition() {
        return getSubView() != null ? getSubView().getFirstVisiblePosition() : 0;
    }

    public void scrollToPosition(final int position) {
        // Negative positions are ignored, so a restored or remembered value below zero never
        // scrolls.
        if (position >= 0) {
            if (getSubView() != null) {
                getSubView().scrollToPosition(position);
            }
        }
    }

    /**
     * Reads the adapter from the sub view rather than the adapter field; any exception, such as a
     * missing sub view, is logged and null returned.
     */
    public CellViewAdapter getAdapter() {
        try {
            return getSubView().getCellViewAdapter();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * The field is set and this view registered as listener before the sub view receives the
     * adapter, so callbacks triggered by that hand-off already find both in place.
     */
    public void setAdapter(CellViewAdapter adapter) {
        this.adapter = adapter;
        this.adapter.setListener(this);

        // Registered observer overrides nothing, so every data set notification reaches the
        // default no-op methods.
        DataSetObserver dataObserver = new DataSetObserver() {
        };
        adapter.registerDataSetObserver(dataObserver);
        getSubView().setCellViewAdapter(adapter);
    }

    public void onItemClick(CellViewAdapter cellViewAdapter, int position) {
        onItemClick(position);
    }

    private void showDetails(int position, boolean force) {
        // Reopens the same position only when forced, as onDataLoaded does after a reload.
        // Positions at or beyond the row count are logged, e.g. position 5 with 5 rows logs
        // "Request to scroll 5 of 5 element".
        if (selectedDetailViewPosition != position || force) {
            int count = getAdapter().getCount();
            if (position < count) {
                // for update details view after data set change.
                selectedDetailViewPosition = position;
                onItemClick(position);
            } else {
                Log.e(TAG, String.format("Scroll error. Request to scroll %d of %d element", position, count));
            }
        }
    }

    /**
     * Tap flow: ignored in edit mode or after a load error; otherwise the tapped record is fetched
     * first, then its one-to-one child records are loaded in the background and merged into it
     * before viewDetail shows it.
     */
    protected void onItemClick(final int position) {
        Log.d(TAG, "otItemClick");

        // if we are on edit mode or error take no action
        if (getAdapter().isInEditMode() || getAdapter().isDataSourceError()) return;
        final DatasourceItem item = getAdapter().getItem(position);

        List<Relationship> relations = new ArrayList<Relationship>();
        // Only one-to-one relationships where this data source is the parent are looked up for the
        // tapped record.
        for (Relationship relationship : dataSource.getRelationships()) {
            if (Relationship.Type.ONE_TO_ONE.equals(relationship.getType()) && relationship.getParentDataSourceId() == dataSource.getId()) {
                relations.add(relationship);
            }
        }

        new AsyncTask<Relationship, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.d(TAG, "onPreExecute");
                // Split view covers only the inline form, so the list stays usable; otherwise the
                // whole widget is covered.
                if (splitView) {
                    showDetailsOverlay();
                } else {
                    showOverlay();
                }
            }

            @Override
            protected Void doInBackground(Relationship... params) {
                Log.d(TAG, "doInBackground");
                for (Relationship relation : params) {
                    DataSourceSelectResult selectResult = DataSourceUtils.getOneToOneDatasourceItemSync(relation.getChildDataSourceId(), item, requestor);
                    // A child is merged only when exactly one matching record comes back; zero or
                    // several results add nothing.
                    if (selectResult != null && selectResult.getItems().size() == 1) {
                        DatasourceItem result = selectResult.getItems().get(0);
                        for (String fieldKey : result.getValues().keySet()) {
                            // Child fields are stored in the tapped record's own values under
                            // "childDataSourceId.field", e.g. data source 12 with field "name"
                            // gives key "12.name"; an existing key with the same name is
                            // overwritten.
                            item.getValues().put(result.getDataSourceId() + "." + fieldKey, result.getValues().get(fieldKey));
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Log.d(TAG, "onPostExecute");
                super.onPostExecute(result);
                if (splitView) {
                    hideDetailsOverlay();
                } else {
                    hideOverlay();
                }

                // Called after the overlay is hidden, on the main thread, with the record already
                // carrying the merged child fields.
                viewDetail(item);
            }
        }.execute(relations.toArray(new Relationship[relations.size()]));
    }

    /**
     * Split view fills the inline form; otherwise the list detail form is pushed as a new screen.
     */
    protected void viewDetail(DatasourceItem item) {
        if (splitView) {
            loadDataToDetailView(item);
        } else {
            UniversalFormControl listDetail = advancedControl.getListDetail();
            showDetailsScreen(item, listDetail);
        }
    }

    /**
     * Nothing happens when the control has no list detail. The list detail control is switched to
     * detail-view mode and given this control's ad settings before being pushed with this
     * control's id as parentControlId.
     */
    protected void showDetailsScreen(DatasourceItem item, UniversalFormControl listDetail) {
        if (listDetail != null) {
            SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
            InterstitialAdSettings interstitialAdSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
            // Each detail screen opened while interstitial ads on detail views are enabled adds
            // one to the application-wide ad counter.
            if ((interstitialAdSettings != null) && interstitialAdSettings.isShowAdsOnDetailViews()) {
                int adBoundsCount = snappiiApplication.getAdBoundsCount();
                snappiiApplication.setAdBoundsCount(++adBoundsCount);
            }
            listDetail.setControlView(SnappiiButton.ControlView.DETAIL_VIEW);
            listDetail.setAdSettings(getAdvancedControl().getAdSettings());
            SFormValue value = new SFormValue(listDetail.getControlId());
            value.setDatasourceItem(item);
            Bundle bundle = new Bundle();
            bundle.putString("parentControlId", getControlId());
            SnappiiApplication.getFormManager().pushForm(value, FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, bundle);
        }
    }

    protected void loadDataToDetailView(DatasourceItem datasourceItem) {
        FormView formView = detailsView;
        // No-op outside split view, where detailsView is null; otherwise the record is wrapped in
        // a value keyed by the form's own control id.
        if (formView != null) {
            formView.setParentControlId(getControlId());
            SFormValue value = new SFormValue(formView.getControlId());
            value.setDatasourceItem(datasourceItem);
            formView.setValue(value);
            formView.requestLayout();
        }
    }

    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }

    public AdvancedControl getAdvancedControl() {
        return advancedControl;
    }

    public void setAdvancedControl(AdvancedControl sInternalControl) {
        this.advancedControl = sInternalControl;
    }

    /**
     * Covers the widget with the overlay until onDataLoaded or onDataLoadingError hides it.
     */
    public void onDataLoadingStarted(CellViewAdapter adapter) {
        showOverlay();
    }

    /**
     * After each load: add the empty placeholder once, hide the overlay, recompute the toolbar now
     * that the row count is known, reselect the first item in gallery mode 1, run queued work such
     * as a restored scroll, and finally resize FRAME controls to their content.
     */
    public void onDataLoaded(CellViewAdapter adapter) {
        if (!firstDataLoaded) {
            setEmptyView();
            firstDataLoaded = true;
        }
        hideOverlay();
        toolbarUpdate(false);
        if (advancedControl instanceof AdvancedGalleryControl) {
            int mode = ((AdvancedGalleryControl) advancedControl).getGalleryMode();
            // In split mode the first item is forced into the inline form even if position 0 was
            // already shown, because its data may have changed; with no rows the form's overlay is
            // hidden instead.
            if (1 == mode) {
                if (adapter.getCount() > 0) {
                    showDetails(0, true);
                } else {
                    hideDetailsOverlay();
                }
            }
        }

        Iterator<Runnable> iterator = afterDataLoaded.iterator();
        while (iterator.hasNext()) {
            // Each queued Runnable is posted rather than run directly, so it executes after the
            // current layout pass, and it is removed so it runs only once.
            post(iterator.next());
            iterator.remove();
        }

        if (needAdjustHeight()) {
            adjustHeight();
        }
    }

    /**
     * Only FRAME controls whose sub view can expand are resized to fit their rows.
     */
    protected boolean needAdjustHeight() {
        return advancedControl.getControlType() == ControlType.FRAME && getSubView() != null && getSubView().canExpand();
    }

    /**
     * Height becomes the toolbar's unconstrained measured height plus the sub view's measured
     * content height, e.g. 48 + 300 = 348 px; it is skipped when the view has no parent, and the
     * parent is asked to lay out again.
     */
    protected void adjustHeight() {
        ViewParent viewParent = getParent();
        if (viewParent != null) {
            if (getSubView() != null) {
                listToolbar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                getLayoutParams().height = listToolbar.getMeasuredHeight() + getSubView().measureHeight();
            }
            Log.d(TAG, "requestLayout after dataLoaded. this height " + getLayoutParams().height);
            viewParent.requestLayout();
        }
    }

    public void onItemDelete(CellViewAdapter adapter, final int postition) {
        // Remembered before the delete so the list can return to the same place after the adapter
        // is invalidated.
        final int oldFirstVisiblePosition = getFirstVisiblePosition();
        try {
            final DatasourceItem item = adapter.getItem(postition);
            // Removes the record synchronously through the data source manager by data source id
            // and primary key; only a successful result removes the row from the adapter.
            DataSourceRemoveResult rs = DataSourceManager.getInstance().remove(item.getDataSourceId(), item.getPrimaryKey());
            if (rs.isSuccess()) {
                adapter.remove(item);
                Log.d(TAG, rs.toString());
                if (needAdjustHeight()) {
                    adjustHeight();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Runs whether or not the delete succeeded; the toolbar update can hide the edit button
        // once the last row is gone.
        adapter.notifyDataSetInvalidated();
        scrollToPosition(oldFirstVisiblePosition);
        toolbarUpdate(false);

    }

    /**
     * Opens the update form, or this control's own form when no custom update form is set, in mode
     * 2 with the record and this control's id as parentControlId.
     */
    public void onItemEdit(CellViewAdapter adapter, int postition) {
        DatasourceItem item = adapter.getItem(postition);
        SFormValue formValue = new SFormValue(advancedControl.isCustomUpdateForm() ? advancedControl.getUpdateFormControlId() : controlId);
        formValue.setMode(2);
        Bundle bundle = new Bundle();
        bundle.putString("parentControlId", getControlId());

        formValue.setDatasourceItem(item);
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
    }

    /**
     * Nothing is tracked here; the send button reads the adapter's checked items when pressed.
     */
    public void onItemCheck(CellViewAdapter adapter, int postition, boolean checked) {
    }

    /**
     * Picks the message in priority order: an expired token shows the localized authentication
     * title and starts OAuth; an SHttpException shows its own message; otherwise the exception
     * message; otherwise the disconnected text when offline. Any null or empty result falls back
     * to the localized generic error, e.g. a message-less exception while online.
     */
    public void onDataLoadingError(CellViewAdapter adapter, Exception exception) {
        hideOverlay();
        toolbarUpdate(false);

        String message = null;
        if (exception instanceof AuthenticationTokenExpiredException) {
            message = Utils.getLocalString("oAuthTitle", "Authentication Needed");
            startOAuth();
        } else if (exception instanceof SHttpException) {
            message = ((SHttpException)exception).getSnappiiMessage();
        } else if (exception.getMessage() != null) {
            message = exception.getMessage();
        } else if (!Utils.isConnected()) {
            message = Utils.getLocalString("internetIsDisconnected");
        }

        if (message == null || message.isEmpty()) message = Utils.getLocalString("error");

        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the server in the background for an authorization URL for this data source; any
     * exception leaves the result empty, which shows an error toast instead of the dialog.
     */
    private void startOAuth() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    result = requestor.startOAuth(dataSource.getId());
                } catch (Exception x) {
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (StringUtils.isEmpty(result)) {
                    Toast.makeText(getContext(), Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error"), Toast.LENGTH_SHORT).show();
                } else {
                    showOAuthDialog(result);
                }
            }
        }.execute();
    }

    /**
     * Loads the authorization URL in a WebView with JavaScript enabled and watches each finished
     * page. A URL containing the success callback notifies the outside listener and closes the
     * dialog; one containing the failure callback shows an error toast and closes it; other pages
     * keep the dialog open.
     */
    private void showOAuthDialog(String result) {
        final Dialog oAuthDialog = new Dialog(getContext());
        oAuthDialog.setCancelable(false);
        oAuthDialog.setContentView(R.layout.oauth_dialog);
        oAuthDialog.setTitle("Authorization");
        WebView wv = (WebView) oAuthDialog.findViewById(R.id.authorization_webview);


        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);
        wv.loadUrl(result);

        wv.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                String successUrl = getContext().getString(R.string.oauthCallbackSuccessUrl);
                String failureUrl = getContext().getString(R.string.oauthCallbackFailureUrl);

                if (url.contains(successUrl)) {
                    // The no-argument notifier reaches only an outside listener; with none set, no
                    // reload happens here.
                    notifyInvalidated();
                    oAuthDialog.dismiss();
                } else if (url.contains(failureUrl)) {
                    Toast.makeText(getContext(), Utils.getLocalString("OAuthUnknownErrorMsg", "Unknown error."), Toast.LENGTH_SHORT).show();
                    oAuthDialog.dismiss();
                }
            }
        });

        // Overrides the earlier setting, so the dialog is shown cancelable.
        oAuthDialog.setCancelable(true);
        oAuthDialog.show();
    }

    /**
     * Opens the add form, or this control's own form when no custom add form is set, in mode 1
     * with an empty record whose parent is this list's parent record.
     */
    private void add() {
        DatasourceItem item = DatasourceItem.createEmpty();
        item.setParentItem(parentDataSourceItem);
        SFormValue formValue = new SFormValue(advancedControl.isCustomAddForm() ? advancedControl.getAddFormControlId() : controlId);
        formValue.setDatasourceItem(item);
        formValue.setMode(1);
        Bundle bundle = new Bundle();
        bundle.putString("parentControlId", getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
        // Only an outside invalidate listener is told; with none set this list is not reloaded
        // here.
        notifyInvalidated();
    }

    /**
     * Toggles edit mode through the adapter's edit settings: existing settings are cleared and the
     * button shows Edit again; otherwise settings with the current update and delete rights, and
     * the third flag false, are set and the button shows Done.
     */
    private void edit() {
        CellViewAdapter ad = getAdapter();
        CellViewAdapter.EditSettings settings = ad.getEditSettings();
        if (settings != null) {
            settings = null; // switch off edit mode
            toolbarEditButton.setText(Utils.getLocalString("editButton", "Edit"));
        } else {
            toolbarEditButton.setText(Utils.getLocalString("doneButton", "Done"));
            settings = new CellViewAdapter.EditSettings(allowUpdate(), allowDelete(), false);
        }
        ad.setEditSettings(settings);
        // Cells must be rebuilt to show or hide their edit controls.
        ad.notifyDataSetChanged();
    }

    /**
     * Toggles share mode through the same edit settings slot as edit mode. Entering sets settings
     * with update and delete off and the third flag true, hides add and edit and shows Send;
     * leaving clears them, restores the button title and lets toolbarUpdate recompute the toolbar.
     */
    protected void share() {
        CellViewAdapter ad = getAdapter();
        CellViewAdapter.EditSettings settings = ad.getEditSettings();
        if (settings != null) {
            settings = null; // switch off edit mode
            toolbarShareButton.setText(getShareButtonCustomTitle());
            isInShareMode = false;
            toolbarUpdate(false);
        } else {
            toolbarShareButton.setText(Utils.getLocalString("cancelButton", "Cancel"));
            settings = new CellViewAdapter.EditSettings(false, false, true);
            isInShareMode = true;
            toolbarAddButton.setVisibility(GONE);
            toolbarEditButton.setVisibility(GONE);
        }
        toolbarSetSendVisible(settings != null);
        ad.setEditSettings(settings);
        ad.notifyDataSetChanged();
    }

    /**
     * Unlike notifyInvalidated(Object), this version has no fallback to refresh() when no listener
     * is set.
     */
    private void notifyInvalidated() {
        if (invalidateListener != null) {
            invalidateListener.invalidated(this);
        }
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    /**
     * Notifies the search listener, then builds the simple search query from the current one;
     * local-scope searches are tied to this list's parent record. The adapter reloads directly
     * rather than through refresh(), so the control's search options and sort are not reapplied,
     * and the entry is saved to input history afterwards.
     */
    protected void simpleSearch(String searchString) {
        if (listener != null) {
            listener.onSearchStarted(SBaseListView.this, searchString);
        }
        SelectDataQuery sdq = advancedControl.getSimpleSearchQuery(searchString, getAdapter().getDsAdapter().getQuery());
        if (advancedControl.getSearchScope() == DataSource.Scope.LOCAL)
            sdq.setParentDataSourceItem(parentDataSourceItem);

        getAdapter().resetSelection();
        getAdapter().refresh();
        InputHistoryManager.addInputHistory(getControlId(), toolbarSearchField);
    }

    // Implementing refreshable interface
    public void refresh() {
        // Reloads from scratch: marks the refresh, stops scrolling so no load-more fires
        // mid-reload, rebuilds where items, sort and parent from the control, and clears the
        // selection. Any search text already in the query is kept.
        setRefreshPosition(true);
        stopScroll();
        DataSourceAdapter dsAdapter = getAdapter().getDsAdapter();
        SelectDataQuery query = dsAdapter.getQuery();
        query.setWhereItems(advancedControl.getSearchOptions());
        query.setSortOptions(advancedControl.getSortOptions());
        query.setParentDataSourceItem(parentDataSourceItem);

        // Cache selection is turned off only around the adapter's refresh call and turned back on
        // once that call returns.
        query.setAllowSelectFromCache(false);
        getAdapter().resetSelection();
        getAdapter().refresh();
        getAdapter().getDsAdapter().getQuery().setAllowSelectFromCache(true);
    }

    protected void stopScroll() {
        if (getSubView() != null) {
            getSubView().stopScroll();
        }
    }

    /**
     * Composes an email with the control's address, subject and message; user tags are replaced in
     * the message only. The PDF is attached only when the file exists.
     */
    private void sendEmail(File reportFile) {
        String emailAddress = advancedControl.getEmailAddress();
        String subject = advancedControl.getSubject();
        String text = advancedControl.getMessage();
        String MIME_PDF = "application/pdf";

        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        text = UserLoginInfo.replaceUserTags(text, userInfo);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The intent is aimed at one specific compose activity by package and class name rather
        // than letting the user pick an app.
        intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        intent.setType(MIME_PDF);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (reportFile.exists())
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(reportFile));
        getContext().startActivity(intent);
    }

    /**
     * Only the inline detail form in split view receives activity results; false is returned in
     * every case.
     */
    @Override
    public boolean onActivityResult(SBundle sActivityResult) {
        if (splitView) {
            detailsView.sendActivityResults(Arrays.asList(sActivityResult));
        }
        return false;
    }

    protected SViewListener getsViewListener() {
        return sViewListener;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    /**
     * Scroll events from the sub view drive paging through fireScrollChanged.
     */
    @Override
    public void scrollChanged(int firstVisible, int visibleCount, int totalCount) {
        fireScrollChanged(firstVisible, visibleCount, totalCount);
    }

    public AdvancedListListener getListener() {
        return listener;
    }

    public void setListener(AdvancedListListener listener) {
        this.listener = listener;
    }

    /**
     * Stores only the first visible position, keyed by this control's id.
     */
    public void saveState(StateBundle sCtrlBundle) {
        sCtrlBundle.setScrollPosition(controlId, getFirstVisiblePosition());
    }

    /**
     * The scroll is deferred until the next completed load, when onDataLoaded posts it; negative
     * stored positions are skipped.
     */
    public void restoreState(StateBundle sCtrlBundle) {
        final int position = sCtrlBundle.getScrollPosition(controlId);
        if (position >= 0) {
            afterDataLoaded.add(new Runnable() {
                @Override
                public void run() {
                    scrollToPosition(position);
                }
            });
        }
    }

    /**
     * Adapter invalidations are forwarded with the original sender, not this view.
     */
    public void invalidated(Object sender) {
        notifyInvalidated(sender);
    }

    /**
     * Passes the sender to the outside listener when one is set; otherwise this list reloads
     * itself.
     */
    private void notifyInvalidated(Object sender) {
        Log.i(TAG, "notifyInvalidated");
        if (invalidateListener != null)
            invalidateListener.invalidated(sender);
        else
            refresh();
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * The list holds no single value, so it returns null and setValue below does nothing.
     */
    public SValue getValue() {
        return null;
    }

    public void setValue(SValue value) {
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Loads the next page when the visible window reaches the end, e.g. first 10 plus 5 visible
     * against 15 total, provided the adapter reports more data.
     */
    private void fireScrollChanged(int firstVisible, int visibleCount, int totalCount) {
        // be sure this is the last item (compare first visible and visible
        // count vs total count)
        if ((firstVisible + visibleCount) >= totalCount) {
            // be sure that adapter has more data to load
            CellViewAdapter adapter = getAdapter();
            if (adapter != null && adapter.hasMore()) {
                adapter.loadMore();
            }
        }
    }

    /**
     * Only split view stores anything beyond the flag: the inline form's value and its state keyed
     * by the form's control id.
     */
    public Serializable getState() {
        State result = new State();
        result.splitView = splitView;
        if (splitView) {
            result.detailsViewValue = detailsView.getValue();
            result.galleryDetailsStates.put(detailsView.getControlId(), detailsView.getState());
        }
        return result;
    }

    /**
     * Ignores anything that is not a State. The value is restored before the form's own state, so
     * that state applies to the restored record, and only when an entry for the form's control id
     * exists.
     */
    public void loadState(Serializable state) {
        // restore child controls

        if (state instanceof State) {
            State s = (State) state;
            if (splitView && s.galleryDetailsStates.containsKey(detailsView.getControlId())) {
                // restore detail value
                if (s.detailsViewValue != null) {
                    detailsView.setValue(s.detailsViewValue);
                }
                detailsView.loadState(s.galleryDetailsStates.get(detailsView.getControlId()));
            }
        }
    }

    public boolean isRefreshPosition() {
        return refreshPosition;
    }

    public void setRefreshPosition(boolean refreshPosition) {
        this.refreshPosition = refreshPosition;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Subscribes to invalidations of this control's data source while attached;
     * onDetachedFromWindow removes the subscription.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // subscribe on data source invalidates
        DataSourceManager.getInstance().registerInvalidateListener(this, advancedControl.getDataSourceId());
    }

    /**
     * Reacts only to this list's data source and skips record deletions, which onItemDelete
     * already reflects by removing the row itself.
     */
    @Override
    public void onDataSourceInvalidated(int datasourceId, Reason reason, List<String> affectedRecordsPrimaryKeys) {
        if (dataSource != null && dataSource.getId() == datasourceId && reason != Reason.RECORD_DELETED) {
            // Posting runs the refresh from this view's message queue rather than inside the
            // manager's call.
            post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The requestor is released on detach; any request still running through it is tied to
        // this view's lifetime.
        if (requestor != null) {
            requestor.destroy();
        }
        super.onDetachedFromWindow();
        // unsubscribe from data source invalidates
        DataSourceManager.getInstance().unregisterInvalidateListener(this, advancedControl.getDataSourceId());
    }

    /**
     * Serializable snapshot used by getState and loadState; its fields are package-private and
     * read directly.
     */
    public static class State implements Serializable {
        boolean splitView = false;
        // value for details view
        SFormValue detailsViewValue = null;
        // List of gallery view child controls state
        HashMap<String, Serializable> galleryDetailsStates = new HashMap<String, Serializable>();
    }
}
