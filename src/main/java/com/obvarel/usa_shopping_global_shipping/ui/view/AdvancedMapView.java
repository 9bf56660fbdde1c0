/*
 * Shows datasource items as pins on a Google Map inside a fragment, with toolbars to search, add,
 * edit, delete, refresh, share and switch to a list. The constructor inflates the layout and
 * commits the MapFragment. When the fragment reports the map through mapCreated, a
 * DataSourceAdapter is built and starts loading, and its onDataLoaded callback hands the items to
 * createMarker. The first time createMarker runs with a map it calls renderMap, which installs the
 * click and info-window handlers. Marker ids map to items in a shared table, the selected marker
 * rides as a tag on the edit and delete buttons, and runnables wait in two queues until the map or
 * the markers exist. Full-screen mode saves and restores layout, scroll and map type through a
 * chain of ScreenState objects.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedListControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedMapControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.ControlType;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceRemoveResult;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.iap.InterstitialAdSettings;
import com.obvarel.usa_shopping_global_shipping.interfaces.GoogleMapListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.HasSerializableState;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;
import com.obvarel.usa_shopping_global_shipping.interfaces.SImageViewListener;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DataSourceAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.MapFragment;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.AdvancedSearchClickListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.MapViewChangeListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.DistanceUtils;
import com.obvarel.usa_shopping_global_shipping.utils.InputHistoryManager;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;
import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A FrameLayout that hosts the map fragment, the search toolbar and the button bars. It receives
 * callbacks from both the MapFragment and the DataSourceAdapter it creates.
 */
public class AdvancedMapView extends FrameLayout implements GoogleMapListener, HasSerializableState, Refreshable, DataSourceAdapter.Listener, MapFragment.OnMapCreatedListener, CanSaveState, SView {
    private static final String TAG = AdvancedMapView.class.getName();

    /**
     * Cast to Activity for the layout inflater and the fragment manager, so the view must be built
     * with an Activity context.
     */
    private Context context;

    /**
     * Maps Marker.getId() to the item it was drawn for. Marker clicks, the info window, edit,
     * delete and the detail view all look items up here. Markers not in the table, such as the
     * current-position pin or the search-centre star, count as having no item.
     */
    private Map<String, DatasourceItem> data;
    /**
     * Created by renderMap when a location fix exists. setCurrentLoc then moves it or hides it.
     */
    private Marker currentPositionMarker;
    private AdvancedMapControl advancedMapControl;
    private Config config;
    private SnappiiFrame frame;
    /**
     * Starts as the normal map type and is applied to the map only in mapCreated. setGoogleMapType
     * and restoreScreenState just overwrite the field, and saveScreenState records it.
     */
    private int mapType;
    private DatasourceItem parentDatasourceItem;
    private NewSnappiiRequestor requestor;
    private SViewFactory viewFactory;
    /**
     * Runnables waiting for renderMap to find a map. Each one is posted once and then removed from
     * the list.
     */
    private List<Runnable> afterMapCreation = new ArrayList<Runnable>();
    /**
     * Runnables waiting for a batch of markers to be placed, such as a camera restore queued by
     * loadState. They are drained at the end of createMarker.
     */
    private List<Runnable> afterMarkersCreation = new ArrayList<Runnable>();
    /**
     * Id of the marker selected by the last click, or "" when nothing is selected. getState saves
     * it and loadState puts it back.
     */
    private String currentOpenedMarkerHash = "";
    /**
     * True while the view fills the main fragment. It decides whether addListeners wires the
     * toolbar buttons for FRAME controls.
     */
    private boolean isInFullScreen = false;

    private SystemButton advanceSearchButton;
    private SystemButton addButton;
    private SystemButton editButton;
    private SystemButton deleteButton;
    private SystemButton refreshButton;
    private SystemButton shareButton;
    private SystemButton listButton;
    private SystemButton viewButton;
    private ImageButton fullscreenButton;
    private ImageButton bottomMenuButton;
    private View bottomMenu;
    private Location currentLoc;
    /**
     * Collects every marker and location position over all createMarker calls. The camera fit uses
     * a separate builder per batch.
     */
    private LatLngBounds.Builder builder;
    private DataSourceAdapter dataSourceAdapter;
    /**
     * Full-size layer shown from onDataLoadingStarted until onDataLoaded or onDataLoadingError.
     */
    private View overlay;

    private LinearLayout simpleSearchToolbar;
    private SEditTextView toolbarSearchField;
    private SystemButton toolbarSimpleSearchButton;

    private MapWrapperLayout mapWrapperLayout;
    private MapFragment supportMapFragment;
    private BroadcastReceiver broadcastReceiver;

    /**
     * Inflates the layout, finds the buttons, builds the search toolbar and commits the map
     * fragment. The map itself arrives later through mapCreated.
     */
    public AdvancedMapView(final Context context, AdvancedMapControl advancedMapControl) {
        super(context);

        AdvancedMapView.this.context = context;
        this.advancedMapControl = advancedMapControl;
        data = new HashMap<String, DatasourceItem>();
        config = SnappiiApplication.getConfig();
        frame = advancedMapControl.getFrame();
        mapType = GoogleMap.MAP_TYPE_NORMAL;
        ((Activity)context).getLayoutInflater().inflate(R.layout.snappii_map_control, this, true);
        advanceSearchButton = (SystemButton) findViewById(R.id.advanceSearchButton);
        addButton = (SystemButton) findViewById(R.id.addButton);
        editButton = (SystemButton) findViewById(R.id.editButton);
        deleteButton = (SystemButton) findViewById(R.id.deleteButton);
        refreshButton = (SystemButton) findViewById(R.id.refreshButton);
        shareButton = (SystemButton) findViewById(R.id.shareButton);
        listButton = (SystemButton) findViewById(R.id.listButton);
        viewButton = (SystemButton) findViewById(R.id.viewButton);
        fullscreenButton = (ImageButton) findViewById(R.id.fullscreenButton);
        bottomMenuButton = (ImageButton) findViewById(R.id.arrowButton);
        bottomMenu = findViewById(R.id.bottomMenu);
        // Snapshot of the last known location. The broadcast receiver and createMarker replace it
        // later.
        currentLoc = SnappiiApplication.getInstance().getLocation();
        builder = new LatLngBounds.Builder();

        // Inflated without attaching, so it can be added last at the end of the constructor with
        // MATCH_PARENT and sit above the map and the bars.
        overlay = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.control_overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(View.GONE);

        simpleSearchToolbar = (LinearLayout) findViewById(R.id.simpleSearchToolbar);
        simpleSearchToolbar.setVisibility(View.GONE);
        toolbarSearchField = new SEditTextView(getContext());
        toolbarSearchField.setHistoryEnabled(true);
        // Input history is keyed by the control id, the same key simpleSearch uses when it records
        // a query.
        InputHistoryManager.setInputHistory(advancedMapControl.getControlId(), toolbarSearchField);
        toolbarSearchField.setTypeface(StylingUtils.getAppTypeFace());
        toolbarSearchField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        toolbarSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        toolbarSearchField.setSingleLine();
        toolbarSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        toolbarSearchField.setVisibility(View.VISIBLE);
        simpleSearchToolbar.addView(toolbarSearchField);
        toolbarSimpleSearchButton = new SystemButton(getContext());
        toolbarSimpleSearchButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        toolbarSimpleSearchButton.setText(Utils.getLocalString("searchButton"));
        toolbarSearchField.setVisibility(View.VISIBLE);
        simpleSearchToolbar.addView(toolbarSimpleSearchButton);
        // A failure while setting up the map is logged, and the constructor carries on.
        try{
            mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.mapLayout);
            mapWrapperLayout.setMapView(this);
            supportMapFragment = new MapFragment();
            FragmentTransaction fragmentTransaction = ((Activity)context).getFragmentManager().beginTransaction();
            // The fragment is tagged with the control id, so each map control on a screen gets its
            // own fragment tag.
            fragmentTransaction.replace(R.id.fragmentHolder, supportMapFragment, advancedMapControl.getControlId());
            // commit() schedules the transaction rather than running it at once, so getGoogleMap()
            // has no map to return yet.
            fragmentTransaction.commit();
            // Runs before any data exists. It only sets button visibility, labels and listeners.
            renderView();
        } catch(Exception e){
            Log.e(TAG, e.getMessage(), e);
        }

        // Reads the "location" extra of each broadcast. The receiver is registered only while the
        // view is attached to a window.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Location location = (Location) intent.getExtras().get("location");
                setCurrentLoc(location);
            }
        };
        // Added after the inflated layout, so it is drawn on top of every other child.
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Makes this view receive mapCreated, which starts the first data load.
        supportMapFragment.setMapCreatedListener(this);
    }

    /**
     * Builds the view, then sets the view factory, requestor and parent item. mapCreated and the
     * info windows read these, so they must be set before the map is created.
     */
    public static SView createView(Context context, AdvancedMapControl control, DatasourceItem datasourceItem, NewSnappiiRequestor requestor) {
        AdvancedMapView advancedMapView = new AdvancedMapView(context, control);
        advancedMapView.setViewFactory(new SViewFactory(context, requestor));
        advancedMapView.setRequestor(requestor);
        advancedMapView.setParentDatasourceItem(datasourceItem);
        return advancedMapView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LocationUtils.registerLocationBroadcastReceiver(getContext(), broadcastReceiver);
        supportMapFragment.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocationUtils.unregisterLocationBroadcastReceiver(getContext(), broadcastReceiver);
        supportMapFragment.stop();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        return p;
    }

    /**
     * Draws one batch of items. It shows a toast and returns when there is no map. Items whose
     * location field holds no SLocationValue are skipped. The camera is then fitted to this batch
     * and the current location.
     */
    public void createMarker(final List<DatasourceItem> data) {
        // renderMap also drains afterMapCreation and reinstalls the listeners, so this runs again
        // on every batch.
        if (!renderMap()) {
            showUnavailableMapMessage();
            return;
        }
        List<Marker> markers = new ArrayList<Marker>();
        for (DatasourceItem item : data) {
            SLocationValue location = (SLocationValue) item.getValues().get(advancedMapControl.getLocationFieldId());
            if(location != null) {
                // Every pin starts with the default drawable. A custom icon, if any, replaces it
                // once loaded.
                final Marker marker = getGoogleMap().addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_view_default_marker)));
                markers.add(marker);
                this.data.put(marker.getId(), item);
                builder.include(marker.getPosition());
                // A fixed pin icon URL on the control wins. Otherwise an image field on the item
                // supplies the path, and other value types leave the default pin.
                String iconUrl = null;
                if (advancedMapControl.getPinIcon() != null) {
                    iconUrl = advancedMapControl.getPinIcon();
                } else if (advancedMapControl.getPinIconField() != null) {
                    SValue value = (SValue) item.getValues().get(advancedMapControl.getPinIconField());
                    if (value instanceof SImageValue) {
                        iconUrl = ((SImageValue) value).getPath();
                    }
                }
                if (StringUtils.isNotBlank(iconUrl)) {
                    // This ImageView is never added to a layout. It only serves as the load
                    // target, capped at 39 dp to match the marker height used elsewhere.
                    ImageView imageView = new ImageView(getContext());
                    imageView.setMaxHeight(Utils.getPixelsFromDp(getContext(), 39));
                    imageView.setMinimumHeight(Utils.getPixelsFromDp(getContext(), 39));
                    ImageLoader.getInstance().displayImage(iconUrl, imageView, new PinLoaderListener(imageView, marker));
                }
            }
        }
        // Each where item with a "location" variable adds a circle and a star marker at its
        // centre. Neither shape is put in data, so clicking the star clears the selection.
        List<WhereItem> searchQueryItems = advancedMapControl.getWhereItems();
        if(searchQueryItems != null) {
            for(WhereItem item : searchQueryItems) {
                if(!StringUtils.isEmpty(item.getQueryVarValue("location"))) {
                    SLocationValue fieldLocation = LocationUtils.parseLocation(item.getQueryVarValue("location"), null);
                    double lat = fieldLocation.getLatitude();
                    double lng = fieldLocation.getLongitude();
                    // The radius arrives in "distance" with its unit in "distanceUnit". For
                    // "Miles", both mi2km and km2m run. For any other unit only km2m runs, so the
                    // value is treated as kilometres. CircleOptions takes metres.
                    double radius = Double.valueOf(item.getQueryVarValue("distance"));
                    if(item.getQueryVarValue("distanceUnit").equals("Miles")) {
                        radius = DistanceUtils.mi2km(radius);
                    }
                    radius = DistanceUtils.km2m(radius);
                    LatLng latLng = new LatLng(lat, lng);

                    CircleOptions circleOptions = new CircleOptions();
                    circleOptions.center(latLng).radius(radius).strokeColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());
                    getGoogleMap().addCircle(circleOptions);
                    getGoogleMap().addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
                    builder.include(latLng);
                }
            }
        }
        // One-shot listener: on the next camera change it animates to that same position, then
        // removes itself. moveCameraToPosition also removes it.
        getGoogleMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                try {
                    getGoogleMap().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } catch (IllegalStateException e) {
                    Log.w(TAG, e.getMessage(), e);
                }
                getGoogleMap().setOnCameraChangeListener(null);
            }
        });
        // The runnables are posted, not run here, so they execute after this method has started
        // the fit animation below. A queued moveCameraToPosition then stops that animation and
        // wins.
        doAfterMarkersCreation();
        currentLoc = SnappiiApplication.getInstance().getLocation();
        // Bounds cover only this batch's markers and the current location, when there is a fix.
        LatLngBounds.Builder b = new LatLngBounds.Builder();

        for(Marker m : markers) {
            b.include(m.getPosition());
        }
        if (currentLoc != null) {
            b.include(new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()));
        }
        // The fit is skipped while the view is GONE or when there is no point to fit. The last
        // argument is 15 px of padding inside the layout's size.
        if(getVisibility() != View.GONE && (currentLoc != null || !markers.isEmpty())) {
            // LatLngBounds.Builder.build() throws when nothing was included, which is why the
            // guard above needs at least one point. The size is taken from mapWrapperLayout, so
            // the fit depends on that layout already being measured.
            getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), mapWrapperLayout.getWidth(), mapWrapperLayout.getHeight(), 15));
        }
    }

    /**
     * Returns false without side effects when there is no map. Otherwise it runs the pending
     * after-map work and adds a current-position pin. It then installs the marker click, info
     * window and info window click handlers and returns true.
     */
    private boolean renderMap() {
        // Captured for the info window adapter, which inflates a fresh annotation layout on each
        // call.
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (getGoogleMap() == null) {
            return false;
        }
        doAfterMapCreation();
        if (currentLoc != null) {
            LatLng currentPosition = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
            builder.include(currentPosition);
            // A new pin is added on every call. The field keeps only the most recent one for
            // setCurrentLoc to move.
            currentPositionMarker = getGoogleMap().addMarker(new MarkerOptions().position(currentPosition)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_2)));
        }

        // Selects the clicked marker only if it has an item in data. Returning false keeps the
        // map's default behaviour of centring on the marker and opening its info window.
        GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (marker == null || data.get(marker.getId()) == null) {
                    setCurrentMarker(null);
                } else {
                    setCurrentMarker(marker);
                }
                return false;
            }
        };
        supportMapFragment.setOnMarkerClickListener(markerClickListener);
        // 39 dp, the same height the custom pin images are given.
        supportMapFragment.setMarkerHeight(getMarkerHeightWithoutGap(""));

        mapWrapperLayout.init(getGoogleMap());
        final GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(final Marker marker) {
                final DatasourceItem item = data.get(marker.getId());
                if (item == null) {
                    return null;
                }
                View v  = inflater.inflate(R.layout.advanced_map_annotation, null);
                ViewGroup annotationView = (ViewGroup) v.findViewById(R.id.annotationLayout);
                // The configured size is scaled by the config factors and truncated. For example,
                // a width of 200 with scaleX 1.5 gives 300 px.
                int height = (int) (advancedMapControl.getAnnotationHeight() * config.getScaleY()) ;
                int width = (int) (advancedMapControl.getAnnotationWidth() * config.getScaleX());
                annotationView.getLayoutParams().height = height;
                annotationView.getLayoutParams().width = width;
                annotationView.setTag("");
                View bottomAnnotationView = v.findViewById(R.id.bottomAnnotationImage);
                // The annotation layout's background must be a GradientDrawable, or this cast
                // fails. It is recoloured to the app background colour.
                GradientDrawable bgShape = (GradientDrawable)annotationView.getBackground();
                bgShape.setColor(config.getBackgroundColor().toColor());

                // Downward-pointing triangle below the annotation bubble
                Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(10, 0);
                path.lineTo(5, 10);
                path.lineTo(0, 0);
                // The path spans a 10 by 10 box with corners at (0,0), (10,0) and (5,10), so the
                // apex sits at the bottom centre. PathShape scales it to the image view's size.
                ShapeDrawable d = new ShapeDrawable(
                        new PathShape(path, 10, 10));
                d.setIntrinsicHeight(10);
                d.setIntrinsicWidth(10);
                d.getPaint().setColor(config.getBackgroundColor().toColor());
                d.getPaint().setStyle(Paint.Style.FILL);
                bottomAnnotationView.setBackgroundDrawable(d);

                ExpandableAbsoluteLayout cellLayout = new ExpandableAbsoluteLayout(getContext());

                final SImageViewListener sImageViewListener = new SImageViewListener() {
                    @Override
                    public void onImageLoaded() {

                    }
                };
                // Lays out the configured annotation controls for this item. Each created view is
                // given its value and then wired by type in onViewCreated.
                LayoutBuilder.buildLayout(advancedMapControl.getAnnotationControls(), cellLayout, item, true, viewFactory, new LayoutBuilder.LayoutBuilderListener() {
                    @Override
                    public void onBuildStarted() {

                    }

                    @Override
                    public boolean onPreCreated(SnappiiButton control) {
                        return true;
                    }

                    @Override
                    public void onViewCreated(SnappiiButton control, SView view) {
                        // The value is derived from the control and this marker's item, so every
                        // bubble shows its own item's fields.
                        SValue value = viewFactory.createControlValue(control, item);
                        view.setValue(value);
                        if (view instanceof SImageView) {
                            ((SImageView)view).setImageViewListener(sImageViewListener);
                        }
                        // Custom buttons wrap text over several lines. A click runs the button's
                        // configured action for this marker's item through onViewClick.
                        if (view instanceof SCustomButtonView) {
                            ((SCustomButtonView)view).setImageViewListener(sImageViewListener);
                            ((SCustomButtonView)view).setSingleLine(false);
                            ((View)view).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onViewClick((SView) v, marker);
                                }
                            });
                        }
                        // Calculated fields redraw when their value changes and compute once right
                        // away.
                        if (view instanceof DSCalculatedFieldView) {
                            view.setSViewListener(new SViewListener() {
                                @Override
                                public void onValueChanged(SView view) {
                                    ((View)view).invalidate();
                                }

                                @Override
                                public boolean wantReceive() {
                                    return true;
                                }
                            });
                            ((DSCalculatedFieldView)view).refresh();
                        }
                        if (view instanceof SAddToFavoritesButtonView) {
                            ((SAddToFavoritesButtonView) view).setDatasourceItem(item);
                        }
                    }

                    @Override
                    public void onBuildFinished() {

                    }
                });
                annotationView.addView(cellLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Hands the marker and its bubble to the wrapper layout, which was set up with
                // this map by init above.
                mapWrapperLayout.setMarkerWithInfoWindow(marker, annotationView);
                return v;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        };
        supportMapFragment.setInfoWindowAdapter(infoWindowAdapter);
        // Tapping a bubble closes it and opens the configured detail form for the marker's item.
        GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                marker.hideInfoWindow();
                UniversalFormControl listDetail = advancedMapControl.getListDetail();
                DatasourceItem item = data.get(marker.getId());
                showDetails(listDetail, item);
            }

        };
        supportMapFragment.setOnInfoWindowClickListener(infoWindowClickListener);
        return true;
    }

    /**
     * Does nothing when no detail form is configured. If interstitial ads are shown on detail
     * views, it increments the app-wide counter first, so a count of 3 becomes 4. It then pushes
     * the detail form with this control id as "parentControlId".
     */
    protected void showDetails(UniversalFormControl listDetail, DatasourceItem item){
        if(listDetail == null) {
            return;
        }
        listDetail.setAdSettings(advancedMapControl.getAdSettings());
        SnappiiApplication snappiiApplication = SnappiiApplication.getInstance();
        InterstitialAdSettings interstitialAdSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
        if(interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnDetailViews()) {
            int adBoundsCount = snappiiApplication.getAdBoundsCount();
            snappiiApplication.setAdBoundsCount(++ adBoundsCount);
        }
        SFormValue formValue = new SFormValue(listDetail.getControlId());
        formValue.setDatasourceItem(item);

        Bundle args = new Bundle();
        args.putString("parentControlId", getControlId());

        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, args);
    }

    /**
     * Removing through the iterator lets the list shrink during the walk. Each runnable is posted
     * to this view's queue once and then dropped, so it runs at most once.
     */
    private void doAfterMapCreation() {
        Iterator<Runnable> iterator = afterMapCreation.iterator();
        while (iterator.hasNext()) {
            Runnable runnable = iterator.next();
            post(runnable);
            iterator.remove();
        }
    }

    /**
     * Same drain as doAfterMapCreation, for work that must follow marker placement. It runs at the
     * end of every createMarker, but the list is empty after the first drain.
     */
    private void doAfterMarkersCreation() {
        Iterator<Runnable> iterator = afterMarkersCreation.iterator();
        while (iterator.hasNext()) {
            Runnable runnable = iterator.next();
            post(runnable);
            iterator.remove();
        }
    }

    /**
     * Runs the configured action of an annotation button. The factory gets the annotation controls
     * and a form value carrying the clicked marker's item.
     */
    private void onViewClick(SView view, Marker marker) {
        SButtonActionFactory buttonActionFactory = new SButtonActionFactory();
        buttonActionFactory.setRequestor(requestor).setParentView(this).setButtons(advancedMapControl.getAnnotationControls());

        SFormValue stubForDataSourceItem = new SFormValue(getControlId());
        stubForDataSourceItem.setDatasourceItem(data.get(marker.getId()));
        buttonActionFactory.setFormValue(stubForDataSourceItem);

        Executor executor = buttonActionFactory.getListener(view);
        executor.execute();
    }

    /**
     * Sets each bar and button from the control's flags and the user's permissions, applies
     * localized labels and sets up full-screen mode. It ends by calling addListeners.
     * makeFullScreen and restoreScreenState call it again after the layout changes.
     */
    private void renderView() {
        boolean searchable = advancedMapControl.isSearchable();
        advanceSearchButton.setVisibility(searchable && advancedMapControl.isShowAdvancedSearchButton() ? View.VISIBLE : View.GONE);
        simpleSearchToolbar.setVisibility(advancedMapControl.isShowSimpleSearch() ? View.VISIBLE: View.GONE);

        View searchSendBar = findViewById(R.id.searchSendBar);
        searchSendBar.setBackgroundColor(config.getBackgroundColor().toColor());
        searchSendBar.setVisibility(View.VISIBLE);
        View advancedSearchAndEdit = findViewById(R.id.addAndEditBar);
        advancedSearchAndEdit.setBackgroundColor(config.getBackgroundColor().toColor());
        // allowChangeToOwner shows add, edit and delete together with their bar, whatever the
        // individual permissions.
        if (advancedMapControl.isUserHasAddPermission() || advancedMapControl.isAllowChangeToOwner()) {
            advancedSearchAndEdit.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }
        if (advancedMapControl.isUserHasUpdatePermission() || advancedMapControl.isAllowChangeToOwner()) {
            advancedSearchAndEdit.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        }
        if (advancedMapControl.isUserHasDeletePermission() || advancedMapControl.isAllowChangeToOwner()) {
            advancedSearchAndEdit.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }
        if(advancedMapControl.isShowRefreshButton()) {
            refreshButton.setVisibility(View.VISIBLE);
            advancedSearchAndEdit.setVisibility(View.VISIBLE);
        }
        else {
            refreshButton.setVisibility(View.GONE);
        }
        // There is no else branch, so without the flag the share button keeps the visibility it
        // already has.
        if(advancedMapControl.isShowShareButton()) {
            shareButton.setVisibility(View.VISIBLE);
        }
        bottomMenu.setBackgroundColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());
        bottomMenuButton.setVisibility(View.VISIBLE);
        addButton.setText(Utils.getLocalString("addButton", "Add"));
        editButton.setText(Utils.getLocalString("editButton"));
        deleteButton.setText(Utils.getLocalString("deleteButton"));
        advanceSearchButton.setText(Utils.getLocalString("advSearchButton", "Advanced Search"));
        viewButton.setText(Utils.getLocalString("mapButton", "Map view"));
        listButton.setText(Utils.getLocalString("List", "List"));
        shareButton.setText(Utils.getLocalString("shareButton", "Share"));

        // Only FRAME controls get the full-screen toggle. Outside full screen, their top menu and
        // spinner holder are hidden.
        if (ControlType.FRAME.equals(advancedMapControl.getControlType())) {
            fullscreenButton.setVisibility(View.VISIBLE);
            fullscreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag drives the toggle. null means enter, then the tag becomes false.
                    // false means exit, then the tag becomes true. true means enter again. This
                    // tag is written after makeFullScreen returns, so it replaces the tag
                    // restoreScreenState sets.
                    Boolean mode = (Boolean) v.getTag();
                    makeFullScreen(mode == null || mode);
                    v.setTag(new Boolean(mode != null && !mode));
                }
            });
            if (!isInFullScreen) {
                findViewById(R.id.topMenu).setVisibility(View.GONE);
                findViewById(R.id.spinnerHolder).setVisibility(View.GONE);
            } else {
                findViewById(R.id.topMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.spinnerHolder).setVisibility(View.VISIBLE);
            }
        } else {
            fullscreenButton.setVisibility(View.GONE);
        }
        addListeners();
    }

    /**
     * FRAME controls not in full screen get no toolbar listeners here. Each call replaces the
     * click listeners set by an earlier call.
     */
    private void addListeners() {
        if (isInFullScreen || !ControlType.FRAME.equals(advancedMapControl.getControlType())) {
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
            addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the custom add form if one is configured, else this control's own
                    // form. It passes an empty item whose parent is this view's parent item, in
                    // mode 1; onItemEdit uses mode 2.
                    SFormValue formValue = new SFormValue(advancedMapControl.isCustomAddForm() ? advancedMapControl.getAddFormControlId() : getControlId());
                    DatasourceItem newItem = DatasourceItem.createEmpty();
                    newItem.setParentItem(parentDatasourceItem);
                    formValue.setDatasourceItem(newItem);
                    formValue.setMode(1);

                    Bundle arguments = new Bundle();
                    arguments.putString("parentControlId", advancedMapControl.getControlId());
                    SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, arguments);
                }
            });
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the marker stored by setCurrentMarker, so edit acts on the last
                    // clicked item marker. Without one, only a toast is shown.
                    Marker marker = (Marker)v.getTag();
                    if(marker != null) {
                        DatasourceItem item = data.get(marker.getId());
                        onItemEdit(item);
                    }
                    else {
                        Toast.makeText(v.getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
                    }
                }
            });
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation before deleting the selected marker's item. Without a
                    // selection it shows the same toast as edit.
                    final Marker marker = (Marker)v.getTag();
                    if(marker != null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder
                                .setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this item?"))
                                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The item is read before its entry is removed. The marker
                                        // leaves the map before the datasource call, so a failed
                                        // remove is only logged and the pin is already gone.
                                        DatasourceItem item = data.get(marker.getId());
                                        data.remove(marker.getId());
                                        supportMapFragment.hideInfoWindow();
                                        marker.remove();
                                        try {
                                            DataSourceRemoveResult remove = DataSourceManager.getInstance().remove(item.getDataSourceId(), item.getPrimaryKey());
                                            Log.d(TAG, remove.toString());
                                        } catch (Exception e) {
                                            Log.e(TAG, e.getMessage(), e);
                                        }
                                    }
                                })
                                .setNegativeButton(Utils.getLocalString("cancelButton"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog deleteDialog = builder.create();
                        deleteDialog.show();
                    }
                    else {
                        Toast.makeText(v.getContext(), Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
                    }
                }
            });
            advanceSearchButton.setOnClickListener(new AdvancedSearchClickListener(advancedMapControl, this));
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves a map snapshot as a PNG at the screenshot path and offers it through
                    // an ACTION_SEND chooser. Bitmap.compress ignores the quality value for PNG,
                    // and any exception is only printed.
                    GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                        Bitmap bitmap;

                        @Override
                        public void onSnapshotReady(Bitmap snapshot) {
                            if (getGoogleMap() == null) {
                                showUnavailableMapMessage();
                                return;
                            }
                            bitmap = snapshot;
                            try {
                                File file = new File(ViewUtils.getScreenShotPath()); // the File to save to
                                FileOutputStream fout = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                                fout.flush();
                                fout.close();
                                final Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                getContext().startActivity(intent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    };
                    getGoogleMap().snapshot(callback);
                }
            });
            // Search wiring exists only for searchable controls. The keyboard search action and
            // the toolbar button both call simpleSearch with the field's text.
            if (advancedMapControl.isSearchable()) {
                toolbarSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            simpleSearch(v.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });
                toolbarSearchField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        // Emptying the field clears the adapter's search text and reloads, so
                        // deleting the query shows the full data again.
                        if (StringUtils.isEmpty(charSequence)) {
                            if (getDataSourceAdapter() != null) {
                                getDataSourceAdapter().getQuery().setSearchText("");
                            }
                            refresh();
                            toolbarSearchField.clearFocus();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
                toolbarSimpleSearchButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        simpleSearch(toolbarSearchField.getText().toString());
                    }
                });
            }
            // Shows or hides the bottom menu and flips the arrow to match.
            bottomMenuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(bottomMenu.getVisibility() == View.VISIBLE) {
                        bottomMenu.setVisibility(View.GONE);
                        bottomMenuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.triangle_down));
                    }
                    else {
                        bottomMenu.setVisibility(View.VISIBLE);
                        bottomMenuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.triangle_up));
                    }
                }
            });
            new MapViewChangeListener(mapType, AdvancedMapView.this);
            // The listener gets the map type stored at the moment addListeners runs.
            viewButton.setOnClickListener(new MapViewChangeListener(mapType, AdvancedMapView.this));

            // Opens these items as a list. It registers a wrapper button and a list control
            // converted from this map control, with ids built from Config prefixes plus this
            // control id. It then pushes a form for the wrapper with the same parent item. In full
            // screen the list also opens full screen.
            listButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SnappiiButton button = new SnappiiButton();
                    button.setControlId(Config.ADDITIONAL_CONTROL_MAP_TO_LIST_WRAPPER + advancedMapControl.getControlId());
                    SnappiiApplication.getConfig().addControlToControlMap(button);
                    AdvancedListControl advancedListControl = advancedMapControl.toAdvanceList();
                    if(isInFullScreen) {
                        advancedListControl.setControlType(ControlType.FULL_SCREEN);
                    }
                    advancedListControl.setControlId(Config.ADDITIONAL_CONTROL_MAP_TO_LIST + advancedMapControl.getControlId());
                    SnappiiApplication.getConfig().addControlToControlMap(advancedListControl);

                    button.setControl(advancedListControl);
                    SFormValue value = new SFormValue(button.getControlId());
                    value.setDatasourceItem(parentDatasourceItem);
                    SnappiiApplication.getFormManager().pushForm(value);
                }
            });
        }


    }

    /**
     * Opens the custom update form if configured, else this control's form, in mode 2 with the
     * item to edit.
     */
    protected void onItemEdit(DatasourceItem item) {
        SFormValue formValue = new SFormValue(advancedMapControl.isCustomUpdateForm() ? advancedMapControl.getUpdateFormControlId() : getControlId());
        formValue.setMode(2);
        formValue.setDatasourceItem(item);

        Bundle arguments = new Bundle();
        arguments.putString("parentControlId", advancedMapControl.getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, arguments);
    }

    /**
     * Entering full screen stacks the current layout in the button tag, then sizes the view to the
     * measured size of the fragment tagged "mainFragment" at (0,0). It scrolls a lockable
     * grandparent to the top, locks it and brings the view to front. Leaving restores the top
     * saved state.
     */
    private void makeFullScreen(boolean isFullscreen) {
        if(isFullscreen) {
            ScreenState screenState = saveScreenState();
            // Tag key holding the screen state to return to when leaving full screen
            fullscreenButton.setTag(-123, screenState);
            // Requires a fragment tagged "mainFragment" with a view; its measured size becomes
            // this view's size.
            Fragment currentFragment = ((Activity)context).getFragmentManager().findFragmentByTag("mainFragment");
            frame = new SnappiiFrame(0d, 0d, 0d, 0d);

            setLayoutParams(new ExpandableAbsoluteLayout.LayoutParams(currentFragment.getView().getMeasuredWidth(), currentFragment.getView().getMeasuredHeight(), 0, 0, true));
            getParent().requestLayout();
            if (getParent() != null && getParent().getParent() != null) {
                ViewParent parentView = getParent().getParent();
                if(parentView instanceof LockableScrollView) {
                    ((LockableScrollView)parentView).scrollTo(0, 0);
                    ((LockableScrollView)parentView).setScrollingEnabled(false);
                    parentView.requestLayout();
                }
            }
            bringToFront();
            fullscreenButton.setImageResource(R.drawable.ic_action_return);
            // Set before renderView, so addListeners now wires the toolbar buttons even for a
            // FRAME control.
            isInFullScreen = true;
            renderView();
        }
        else {
            // The state saved on entry, which restoreScreenState applies and then pops.
            ScreenState screenState = (ScreenState)fullscreenButton.getTag(-123);
            restoreScreenState(screenState);
        }
    }

    /**
     * Captures the current layout position and size, map type, frame, the grandparent's scroll if
     * it is a LockableScrollView, and whether full screen is on. The state stored under tag key
     * -123 becomes prevScreenState, so repeated saves form a stack. The layout params must be
     * ExpandableAbsoluteLayout.LayoutParams, or the cast fails.
     */
    private ScreenState saveScreenState() {
        ScreenState screenState = new ScreenState();
        ExpandableAbsoluteLayout.LayoutParams lp = (ExpandableAbsoluteLayout.LayoutParams)getLayoutParams();
        screenState.left = lp.x;
        screenState.top = lp.y;
        screenState.width = lp.width;
        screenState.height = lp.height;
        screenState.mapType = mapType;
        screenState.frame = getFrame();
        if (getParent() != null && getParent().getParent() != null) {
            ViewParent parentView = getParent().getParent();
            if(parentView instanceof LockableScrollView) {
                screenState.parentScrollY = ((LockableScrollView)parentView).getScrollY();
                screenState.isParentScrollable = ((LockableScrollView)parentView).isScrollable();
            }
        }
        screenState.prevScreenState = (ScreenState)fullscreenButton.getTag(-123);
        screenState.isFullscreen = isInFullScreen;
        return screenState;
    }

    /**
     * Applies a saved state in order: the full-screen flag, the frame, the grandparent's scroll
     * lock and position, the layout, and the stored map type. It then pops the tag stack back to
     * prevScreenState and reruns renderView with the restored flag.
     */
    private void restoreScreenState(ScreenState screenState) {
        isInFullScreen = screenState.isFullscreen;
        ExpandableAbsoluteLayout.LayoutParams lp = new ExpandableAbsoluteLayout.LayoutParams(screenState.width, screenState.height, screenState.left, screenState.top, isInFullScreen);
        frame = screenState.frame;
        if (getParent() != null && getParent().getParent() != null) {
            ViewParent parentView = getParent().getParent();
            if(parentView instanceof LockableScrollView) {
                boolean isScrollable = screenState.isParentScrollable;
                ((LockableScrollView)parentView).setScrollingEnabled(isScrollable);
                int scrollY = screenState.parentScrollY;
                ((LockableScrollView)parentView).scrollTo(0, scrollY);
            }
        }
        setLayoutParams(lp);
        getParent().requestLayout();
        // Only stores the type. It reaches the map when mapCreated runs again.
        setGoogleMapType(screenState.mapType);
        fullscreenButton.setTag(-123, screenState.prevScreenState);
        // Sets the toggle's next action for restores that come from loadState or restoreState.
        // Restoring a full-screen state stores false, so the next click exits.
        fullscreenButton.setTag(!isInFullScreen);
        if(isInFullScreen) {
            fullscreenButton.setImageResource(R.drawable.ic_action_return);
            bringToFront();
        }
        else {
            fullscreenButton.setImageResource(R.drawable.ic_action_full_screen);
        }
        renderView();
    }

    /**
     * Clears the selection on null. Both button tags are updated together so edit and delete
     * always act on the same marker.
     */
    private void setCurrentMarker(Marker marker) {
        currentOpenedMarkerHash = marker != null? marker.getId(): "";
        editButton.setTag(marker);
        deleteButton.setTag(marker);
    }

    @Override
    public GoogleMap getGoogleMap() {
        return supportMapFragment.getMap();
    }

    @Override
    public void setGoogleMapType(int mapType) {
        this.mapType = mapType;
    }

    /**
     * Fed by the location broadcast. Before renderMap has added a current-position pin, only the
     * field changes. Afterwards a null fix hides the pin instead of removing it.
     */
    public void setCurrentLoc(Location currentLoc) {
        this.currentLoc = currentLoc;
        if (currentPositionMarker != null) {
            if(currentLoc != null) {
                currentPositionMarker.setPosition(new LatLng(currentLoc.getLatitude(),
                    currentLoc.getLongitude()));
                currentPositionMarker.setVisible(true);
            } else {
                currentPositionMarker.setVisible(false);
            }
        }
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
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {

    }

    @Override
    public String getControlId() {
        return advancedMapControl.getControlId();
    }

    @Override
    public void setControlId(String controlId) {
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    public DataSourceAdapter getDataSourceAdapter() {
        return dataSourceAdapter;
    }

    /**
     * Becomes the adapter's listener and starts loading right away. The argument must not be null.
     */
    public void setDataSourceAdapter(DataSourceAdapter dataSourceAdapter) {
        this.dataSourceAdapter = dataSourceAdapter;
        this.dataSourceAdapter.setListener(this);
        this.dataSourceAdapter.loadMore();
    }

    @Override
    public void onCacheReset(DataSourceAdapter dataSourceAdapter) {

    }

    @Override
    public void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter) {
        overlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataLoaded(DataSourceAdapter dataSourceAdapter) {
        overlay.setVisibility(View.GONE);
        int totalCount = dataSourceAdapter.getCurrentCount();
        List<DatasourceItem> locations = getLocations(dataSourceAdapter);
        if(totalCount == 0 && getVisibility() != GONE) {
            Toast.makeText(SnappiiApplication.getContext(), advancedMapControl.getEmptyDataMessage(), Toast.LENGTH_LONG).show();
        }
        createMarker(locations);
    }

    /**
     * Copies items 0 to getCurrentCount()-1 in order without filtering. createMarker skips the
     * items that have no location.
     */
    protected List<DatasourceItem> getLocations(DataSourceAdapter dataSourceAdapter) {
        List<DatasourceItem> locations = new ArrayList<DatasourceItem>();
        int totalCount = dataSourceAdapter.getCurrentCount();
        for (int i = 0; i < totalCount; i++) {
            locations.add(dataSourceAdapter.getItem(i));
        }
        return locations;
    }

    @Override
    public void onDataLoadingError(Exception e) {
        String message = e.getMessage();
        if(StringUtils.isEmpty(message)) {
            message = Utils.getLocalString("error");
        }
        overlay.setVisibility(View.GONE);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public DatasourceItem getParentDatasourceItem() {
        return parentDatasourceItem;
    }

    public void setParentDatasourceItem(DatasourceItem parentDatasourceItem) {
        this.parentDatasourceItem = parentDatasourceItem;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    public void setViewFactory(SViewFactory viewFactory) {
        this.viewFactory = viewFactory;
    }

    /**
     * Returns false with a toast when there is no map. Otherwise it clears the selection and every
     * map shape, and builds a query from the text and the current adapter's query, so an adapter
     * must already exist. The new adapter starts loading, and the text is added to this control's
     * input history.
     */
    private boolean simpleSearch(String query) {
        if (getGoogleMap() == null) {
            showUnavailableMapMessage();
            return false;
        }
        supportMapFragment.hideInfoWindow();
        setCurrentMarker(null);
        getGoogleMap().clear();
        SelectDataQuery selectDataQuery = advancedMapControl.getSimpleSearchQuery(query, getDataSourceAdapter().getQuery());
        DataSourceAdapter dataSourceAdapter = new DataSourceAdapter(selectDataQuery, requestor);
        setDataSourceAdapter(dataSourceAdapter);
        InputHistoryManager.addInputHistory(getControlId(), toolbarSearchField);
        return true;
    }

    private void showUnavailableMapMessage() {
        Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
    }

    @Override
    public void refresh() {
        if (getGoogleMap() == null) {
            overlay.setVisibility(View.GONE);
        } else {
            setCurrentMarker(null);
            getGoogleMap().clear();
            getDataSourceAdapter().getQuery().setWhereItems(advancedMapControl.getSearchOptions());
            // Caching is turned off only around this doQuery call. Turning it back on afterwards
            // lets later queries use the cache.
            getDataSourceAdapter().getQuery().setAllowSelectFromCache(false);
            getDataSourceAdapter().doQuery(true);
            getDataSourceAdapter().getQuery().setAllowSelectFromCache(true);
        }
    }

    @Override
    public Serializable getState() {
        // Before the map exists there is no camera to keep; loadState ignores a null state.
        if (getGoogleMap() == null) {
            return null;
        }
        // Records the camera target, zoom, tilt and bearing, the selected marker id, and the
        // full-screen layout.
        State state = new State();
        CameraPosition pos = getGoogleMap().getCameraPosition();
        state.lat = pos.target.latitude;
        state.lon = pos.target.longitude;
        state.bearing = pos.bearing;
        state.tilt = pos.tilt;
        state.zoom = pos.zoom;

        state.openedMarker = currentOpenedMarkerHash;
        state.screenState = saveScreenState();
        return state;
    }

    @Override
    public void loadState(Serializable serializable) {
        final State state = (State) serializable;
        if(state == null) {
            return;
        }
        final CameraPosition cameraPosition = new CameraPosition(new LatLng(state.lat, state.lon), state.zoom, state.tilt, state.bearing);
        currentOpenedMarkerHash = state.openedMarker;
        if (getGoogleMap() != null) {
            moveCameraToPosition(cameraPosition);
        } else {
            afterMarkersCreation.add(new Runnable() {
                @Override
                public void run() {
                    moveCameraToPosition(cameraPosition);
                }
            });
        }
        if(state.screenState != null) {
            restoreScreenState(state.screenState);
        }
    }

    /**
     * Removes createMarker's one-shot camera listener and stops any running animation, such as the
     * bounds fit, so neither can override the position. The camera then jumps without animation.
     */
    private void moveCameraToPosition(CameraPosition cameraPosition) {
        getGoogleMap().setOnCameraChangeListener(null);
        getGoogleMap().stopAnimation();
        getGoogleMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void saveState(StateBundle stateBundle) {
        stateBundle.setMapState(getControlId(), saveScreenState());
    }

    @Override
    public void restoreState(StateBundle stateBundle) {
        ScreenState state = (ScreenState) stateBundle.getMapState(getControlId());
        if (state != null) {
            restoreScreenState(state);
        }
    }

    /**
     * markerId is not used. 59 dp is 20 dp more than getMarkerHeightWithoutGap.
     */
    public int getMarkerHeight(String markerId) {
        return Utils.getPixelsFromDp(getContext(), 59);
    }

    public int getMarkerHeightWithoutGap(String markerId) {
        return Utils.getPixelsFromDp(getContext(), 39);
    }

    @Override
    public void mapCreated(GoogleMap googleMap) {
        googleMap.setMapType(mapType);
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(advancedMapControl.getDataSourceId());
        query.setParentDataSourceItem(parentDatasourceItem);
        query.setWhereItems(advancedMapControl.getSearchOptions());
        query.setPageSize(Integer.MAX_VALUE);
        DataSourceAdapter dataSourceAdapter = new DataSourceAdapter(query, requestor);
        setDataSourceAdapter(dataSourceAdapter);
    }

    /**
     * Refreshes now if the map exists. Otherwise the refresh waits in afterMapCreation, which
     * renderMap drains on the first createMarker with a map.
     */
    public void postRefreshIfNotCreated() {
        if (getGoogleMap() == null) {
            afterMapCreation.add(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        } else {
            refresh();
        }
    }

    /**
     * Serializable snapshot made by getState and read by loadState: the camera, the selected
     * marker id and the screen layout.
     */
    public static class State implements Serializable {
        public double lat;
        public double lon;
        public float tilt;
        public float zoom;
        public float bearing;
        public String openedMarker;
        public ScreenState screenState;
    }

    /**
     * Layout and scroll snapshot used to leave full screen or to restore a saved screen.
     */
    public static class ScreenState implements Serializable {
        public int left;
        public int top;
        public int width;
        public int height;
        public int mapType;
        public int parentScrollY;
        public boolean isParentScrollable;
        public SnappiiFrame frame;
        /**
         * The state saved before this one. It links the stack kept under fullscreenButton's tag
         * key -123.
         */
        public ScreenState prevScreenState;
        public boolean isFullscreen;
    }

    /**
     * Swaps a marker's default icon for its downloaded pin image. The marker is held weakly, so a
     * pending download does not keep it reachable.
     */
    private class PinLoaderListener implements ImageLoadingListener {

        private ImageView view;
        private WeakReference<Marker> marker;

        private PinLoaderListener(ImageView view, Marker marker) {
            this.view = view;
            this.marker = new WeakReference<Marker>(marker);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // The icon is replaced only while the marker is still reachable and visible. A failed
            // load leaves the default pin, and an IllegalArgumentException from setIcon is
            // ignored.
            Marker strongMarkerRef = marker.get();
            if (strongMarkerRef != null && strongMarkerRef.isVisible()) {
                try{
                    strongMarkerRef.setIcon(BitmapDescriptorFactory.fromBitmap(loadedImage));
                } catch (IllegalArgumentException e) {
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    }
}
