/*
 * A favorites toggle button that switches between an add state and a remove state for one
 * data-source item. In reference mode, refresh queries the favorites data source asynchronously
 * while a spinner covers the button. It then sets REMOVE and remembers the found record's primary
 * key, or sets ADD and clears the key. While attached to a window, the view listens for
 * invalidations of that data source and refreshes when a record is added or when its remembered
 * key is affected. setButtonState rewrites the image path and title in the current value and in
 * the linked label.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.AddToFavoritesButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ControlType;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceInvalidateListener;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.interfaces.Refreshable;
import com.obvarel.usa_shopping_global_shipping.utils.FavoritesUtils;
import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SAddToFavoritesButtonView extends SCustomButtonView implements DataSourceInvalidateListener, Refreshable {

    public enum ButtonState {
        ADD,
        REMOVE
    }

    private DatasourceItem datasourceItem;
    /**
     * This is empty while the item is not known to be in favorites. It holds the first matching
     * record's key after a refresh that finds one, and invalidation events are matched against it.
     */
    private String favoritesItemPrimaryKey = "";
    private ButtonState buttonState;
    AddToFavoritesButton control;
    /**
     * Set only when the config names a linked control. Its title then replaces this control's own
     * title in the ADD state.
     */
    SnappiiButton linkedControl;
    private ProgressBar progressBar;

    public SAddToFavoritesButtonView(Context context, ButtonType type, ButtonTheme theme) {
        super(context, type, theme);
    }

    public SAddToFavoritesButtonView(Context context, ButtonType type) {
        super(context, type);
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    /**
     * A text control gets a theme derived from the control, and an image control gets none. Any
     * other control type throws IllegalArgumentException. setControlId also loads the config
     * control that later methods depend on.
     */
    public static SAddToFavoritesButtonView createView(Context context, SnappiiButton control, DatasourceItem item) {
        ControlType controlType = ((SnappiiButton) control).getControlType();
        SAddToFavoritesButtonView result;

        switch (controlType) {
            case BUTTON_TEXT:
                result = new SAddToFavoritesButtonView(context, ButtonType.TEXT_BUTTON, ButtonTheme.getButtonThemeForControl(control));
                break;
            case BUTTON_IMAGE:
                result = new SAddToFavoritesButtonView(context, ButtonType.IMAGE_BUTTON);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of control: " + ((SnappiiButton) control).getControlType().toString());
        }

        result.setFrame(control.getFrame());
        result.setControlId(control.getControlId());
        result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        result.setDatasourceItem(item);

        return result;
    }

    /**
     * The button starts in the ADD state. A hidden, centered, indeterminate progress bar is added
     * to the container so that startUpdate can show it.
     */
    @Override
    protected void init(ButtonType type, ButtonTheme theme) {
        super.init(type, theme);
        buttonState = ButtonState.ADD;

        progressBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lp);
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);
        container.addView(progressBar);
    }

    /**
     * This must run before refresh, attach or setButtonState, all of which dereference control.
     * The cast throws if the config entry for this id is not an AddToFavoritesButton.
     */
    @Override
    public void setControlId(String controlId) {
        super.setControlId(controlId);
        control = (AddToFavoritesButton) SnappiiApplication.getConfig().getControlById(getControlId());

        if (!StringUtils.isBlank(control.getLinkedControlId())) {
            linkedControl = (SnappiiButton) SnappiiApplication.getConfig().getControlById(control.getLinkedControlId());
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's layout size while the spinner shows over it.
     */
    private void startUpdate() {
        buttonImage.setVisibility(View.INVISIBLE);
        buttonText.setVisibility(View.INVISIBLE);
        if (linkedLabel != null) {
            ((View) linkedLabel).setVisibility(View.INVISIBLE);
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    private void finishUpdate() {
        buttonImage.setVisibility(View.VISIBLE);
        buttonText.setVisibility(View.VISIBLE);
        if (linkedLabel != null) {
            ((View) linkedLabel).setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless the favorites mode is REFERENCE and an item has been set. A successful
     * result with a total above 0 means the item is already a favorite.
     */
    @Override
    public void refresh() {
        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE && datasourceItem != null) {
            startUpdate();

            FavoritesUtils.requestFromFavorites(datasourceItem, control.getDataSourceId(), new AsyncHandler<DataSourceSelectResult>() {
                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    if (result.isSuccess() && result.getTotal() > 0) {
                        setButtonState(ButtonState.REMOVE);
                        favoritesItemPrimaryKey = result.getItems().get(0).getPrimaryKey();
                    } else {
                        setButtonState(ButtonState.ADD);
                        favoritesItemPrimaryKey = "";
                    }
                    finishUpdate();
                }

                @Override
                public void onError(Exception e) {
                    // On error the state and the stored key stay as they were, and only the
                    // spinner is removed.
                    finishUpdate();
                }
            });
        }
    }

    /**
     * Refreshing here lets the newly linked label receive the current title.
     */
    @Override
    public void setLinkedLabel(SView linkedText) {
        super.setLinkedLabel(linkedText);
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers and unregisters with the same listener and data-source id, so listening only
        // happens while the view is attached.
        DataSourceManager.getInstance().registerInvalidateListener(this, control.getDataSourceId());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        DataSourceManager.getInstance().unregisterInvalidateListener(this, control.getDataSourceId());
    }

    /**
     * If the view has no value, the state is left unchanged and only a log line is written. REMOVE
     * uses the remove image and remove title. ADD uses the normal image and the linked control's
     * title if there is one, otherwise this control's title. The value is modified and then set
     * again so the button redraws. The linked label's value is assumed to be non-null.
     */
    public void setButtonState(ButtonState buttonState) {
        SImageValue value = getValue();
        if (value == null) {
            Log.d(TAG, "Value of AddToFavoritesButton is null");
        } else {
            this.buttonState = buttonState;
            String imageUrl = buttonState == ButtonState.REMOVE ? control.getRemoveImageUrl() : control.getImageUrl();
            String title;
            if (buttonState == ButtonState.REMOVE) {
                title = control.getRemoveTitle();
            } else {
                title = linkedControl != null ? linkedControl.getTitle() : control.getTitle();
            }
            value.setPath(imageUrl);
            value.setTextValue(title);
            setValue(value);
            if (getLinkedLabel() != null) {
                SValue linkedValue = getLinkedLabel().getValue();
                linkedValue.setTextValue(title);
                getLinkedLabel().setValue(linkedValue);
            }
        }
    }

    public ButtonState getButtonState() {
        return buttonState;
    }

    /**
     * Only events for this control's data source count. Any RECORD_ADDED triggers a refresh,
     * because the new record may be this item. Other reasons trigger one only when the stored key
     * is among the affected keys. The refresh is posted to the UI thread when the event arrives on
     * another thread.
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> datasourceItemsPrimaryKeys) {
        if (dataSourceId == control.getDataSourceId()) {
            if (reason == Reason.RECORD_ADDED || (StringUtils.isNotEmpty(favoritesItemPrimaryKey)
                    && datasourceItemsPrimaryKeys.contains(favoritesItemPrimaryKey))) {
                if (ViewUtils.isInUIThread()) {
                    refresh();
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        }
    }
}
