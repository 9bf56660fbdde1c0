/*
 * Lists businesses saved as favorites in the "favorites" shared preferences, below a button that
 * toggles the list adapter's deleting mode. The constructor adds the button row, then the list,
 * then loads the data, since loading sets the adapter on the list. Tapping a row pushes a form
 * value carrying that business onto the application's form manager.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.config.controls.FavoritesControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.FavoritesArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FavoritesView extends LinearLayout
        implements AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = FavoritesView.class.getName();

    private SnappiiFrame frame;
    private String controlId;
    private SValue value;
    private Button buttonDelete;
    private ListView listView;
    /**
     * Set by initDataFromPreferences; the delete button reads and toggles its deleting mode.
     */
    FavoritesArrayAdapter adapter;

    public FavoritesView(final Context context) {
        super(context);

        setOrientation(VERTICAL);

        addButtonsLayout(context);
        addListView(context);
        initDataFromPreferences();
    }

    /**
     * Reads "bizcount" entries stored as "biz0", "biz1" and so on, each a JSON string, so a count
     * of 3 reads biz0 to biz2. Entries that Business.getBusinessFromJson returns null for are
     * skipped, so the loaded count shown in the toast can be below bizcount. Each call builds a
     * new adapter and sets it on the list.
     */
    public void initDataFromPreferences() {
        SharedPreferences settings =
                PreferencesDelegate.getSharedPreferences("favorites");
        int bizCount = settings.getInt("bizcount", 0);
        List<Business> favorites = new ArrayList<Business>();
        for (int i = 0; i < bizCount; i++) {
            String json = settings.getString("biz" + i, "");
            Business biz = Business.getBusinessFromJson(json);
            if (biz != null) {
                favorites.add(biz);
            }
        }

        Toast.makeText(getContext(), favorites.size() + " favorites loaded.", Toast.LENGTH_LONG)
                .show();

        adapter = new FavoritesArrayAdapter(getContext(), favorites);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Wraps the tapped business in a value under the nearby-item control id and nests it in a
        // form value keyed by this view's control id, so the control id must be set before rows
        // are tapped.
        Business business = (Business) listView.getAdapter().getItem(position);
        SBusinessValue value = new SBusinessValue();
        value.setControlId(Config.ADDITIONAL_CONTROL_NEARBY_ITEM);
        value.setBusiness(business);
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(value);

        SnappiiApplication.getFormManager().pushForm(formValue);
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
        return value;
    }

    @Override
    public void setValue(SValue value) {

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
    public void setSViewListener(SViewListener sViewListener) {

    }

    /**
     * Control id and frame are set after the constructor, so the preference load inside the
     * constructor runs before they are known.
     */
    public static SView createView(Context context, FavoritesControl favoritesControl) {
        FavoritesView view = new FavoritesView(context);
        view.setControlId(favoritesControl.getControlId());
        view.setFrame(favoritesControl.getFrame());
        return view;
    }

    private void addButtonsLayout(Context context) {
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttons.setLayoutParams(buttonsParams);

        buttonDelete = new Button(context);
        buttonDelete.setText(Utils.getLocalString("deleteButton", "Delete"));
        buttonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the adapter's mode, relabels the button Done or Delete to match, and
                // redraws the rows so they reflect the mode.
                boolean deletingMode = !adapter.isDeletingMode();
                adapter.setDeletingMode(deletingMode);
                if (deletingMode) {
                    buttonDelete.setText(Utils.getLocalString("doneButton", "Done"));
                } else {
                    buttonDelete.setText(Utils.getLocalString("deleteButton", "Delete"));
                }
                adapter.notifyDataSetChanged();
            }
        });
        buttons.addView(buttonDelete);
        addView(buttons, buttonsParams);
    }

    private void addListView(Context context) {
        listView = new ListView(context);
        this.addView(listView);
        // Row taps go to this view's onItemClick.
        listView.setOnItemClickListener(this);
    }
}
