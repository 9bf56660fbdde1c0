/*
 * Handles a click on a favorites toggle button: depending on the button view's current state, it
 * either adds the form's current data source item to a favorites data source or removes it. Adding
 * builds a row name by putting item, device and user tags into the control's default name, may let
 * the user edit that name in a dialog, and then writes a map of values through DataSourceManager.
 * In reference mode the row stores the item's key and a field mapping, and a successful add or
 * remove flips the view to the opposite state. In the other mode the mapped field values are
 * copied, and the view state is left as it is.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.AddToFavoritesButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceAddResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.ui.view.ControlValueFormulasManager;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SAddToFavoritesButtonView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;
import com.obvarel.usa_shopping_global_shipping.utils.FavoritesUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SAddToFavoritesClick implements Executor {
    private static final String TAG = SAddToFavoritesClick.class.getSimpleName();
    private Context context;
    private SnappiiButton button;
    private SFormValue formValue;
    /**
     * The clicked view. Its state decides between add and remove, and it is updated after a
     * reference-mode add or remove succeeds.
     */
    private View currentView;
    /**
     * The enclosing view. It is read only to find the element id stored with parent-type reference
     * favorites.
     */
    private View parentView;

    public SAddToFavoritesClick(Context context, View view, View parentView, SnappiiButton button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
        this.parentView = parentView;
        this.currentView = view;
    }

    @Override
    public void execute() {
        // Views of any other type are ignored, which is what lets removeFromFavorites cast
        // currentView without checking. Any state other than ADD or REMOVE falls through with no
        // action.
        if (currentView instanceof SAddToFavoritesButtonView) {
            switch (((SAddToFavoritesButtonView) currentView).getButtonState()) {
                case ADD:
                    addToFavorites();
                    break;
                case REMOVE:
                    removeFromFavorites();
                    break;
            }
        }
    }

    private void removeFromFavorites() {
        final DatasourceItem item = formValue.getDatasourceItem();
        if (item != null) {
            final AddToFavoritesButton control = (AddToFavoritesButton) this.button;
            // Removal is handled only in reference mode; in other modes the click changes nothing.
            if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
                // The view returns to ADD only when the helper reports success, so a failed
                // removal keeps the REMOVE state.
                if (FavoritesUtils.removeFromFavoritesByParent(item, control.getDataSourceId())) {
                    ((SAddToFavoritesButtonView) currentView).setButtonState(SAddToFavoritesButtonView.ButtonState.ADD);
                }
            }
        }
    }

    private void addToFavorites() {
        final DatasourceItem item = formValue.getDatasourceItem();
        if (item != null) {
            final AddToFavoritesButton control = (AddToFavoritesButton) this.button;
            // Tags are replaced in this order: item field tags in the control's default name, then
            // device tags, then user tags from the logged-in user's info.
            String rowName = ControlValueFormulasManager.replaceDataSourceItemTagsInString(control.getNameDefaultValue(), formValue.getDatasourceItem());
            rowName = Utils.replaceDeviceTags(rowName);
            rowName = UserLoginInfo.replaceUserTags(rowName, SnappiiApplication.getInstance().getUserInfo());
            // When name entry is allowed, the add happens later from the dialog's OK handler, so
            // this method returns before anything is stored.
            if (control.isAllowEnterName()) {
                final String[] result = new String[1];
                result[0] = rowName;

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Enter name");

                final EditText input = new EditText(context);
                alert.setView(input);
                input.setText(rowName);
                alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newRowName = input.getText().toString();
                        // A name cleared to empty silently drops the add, and the dialog still
                        // closes.
                        if (!StringUtils.isEmpty(newRowName)) {
                            addToFavorites(item, control, input.getText().toString());
                        }
                    }
                });

                // Cancel only dismisses the dialog; nothing is stored.
                alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                alert.show();
            } else {
                addToFavorites(item, control, rowName);
            }

        }
    }

    /**
     * Builds the row as a flat string map, then adds it to the favorites data source named by the
     * control. The map holds fixed keys for the name, the mode and the source data source id, plus
     * entries that depend on the mode.
     */
    private void addToFavorites(final DatasourceItem item, final AddToFavoritesButton control, final String rowName) {
        Map<String, String> valuesMap = new HashMap<String, String>();
        valuesMap.put("favoritesRowName", rowName);
        valuesMap.put("favoritesMode", control.getFavoritesMode().toString());
        valuesMap.put("parentDataSourceId", String.valueOf(item.getDataSourceId()));
        // Reference mode stores a pointer back to the item instead of copies of its values.
        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
            valuesMap.put("referencePrimaryKey", item.getPrimaryKey());
            if (control.getDetailViewType() == FavoritesUtils.DetailViewType.PARENT) {
                String parentControlId;
                // A form view supplies its parent's control id, and any other parent view supplies
                // its own control id. A blank id is simply not stored.
                if(parentView instanceof FormView){
                    parentControlId = ((FormView)parentView).getParentControlId();
                }else{
                    parentControlId = ((SView)parentView).getControlId();
                }
                if(StringUtils.isNotBlank(parentControlId)) {
                    valuesMap.put("referenceElementId", parentControlId);
                }
            }
            // The mapping is serialized as a JSON object from favorites field id to parent field
            // id. For example, items (f1, p7) and (f2, p9) give {"f1":"p7","f2":"p9"}.
            JsonObject mappingJson = new JsonObject();
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : control.getFavoritesMapping()) {
                mappingJson.addProperty(mappingItem.favoritesFieldId, mappingItem.parentFieldId);
            }
            valuesMap.put("referenceMapping", mappingJson.toString());
        } else {
            // Copy mode puts each mapped field straight into the row, keyed by its favorites field
            // id. For example, (f1, p7) stores f1 as the item's raw value of p7. Items with an
            // empty parent field id are skipped.
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : control.getFavoritesMapping()) {
                if (!StringUtils.isEmpty(mappingItem.parentFieldId)) {
                    valuesMap.put(mappingItem.favoritesFieldId, item.getRawValues().get(mappingItem.parentFieldId));
                }
            }
        }

        try {
            DataSourceAddResult result = DataSourceManager.getInstance().add(control.getDataSourceId(), valuesMap);
            if (result.isSuccess()) {
                Toast.makeText(context, Utils.getLocalString("addToFavoritesSuccess", "Item was added on Favorites successfully"), Toast.LENGTH_LONG).show();
                // Only reference-mode favorites can be removed later, so only they switch the
                // button to REMOVE.
                if (currentView != null && currentView instanceof SAddToFavoritesButtonView && control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
                    ((SAddToFavoritesButtonView) currentView).setButtonState(SAddToFavoritesButtonView.ButtonState.REMOVE);
                }
            } else {
                Toast.makeText(context, Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

}
