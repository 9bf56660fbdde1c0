/*
 * Shows businesses near a search text as a tappable list, with a button that opens them on a map.
 * setValue stores the value, then asks the requestor for businesses that match its text value. On
 * success the result is stored in data and renderList puts it on screen through a new adapter. A
 * row tap pushes a form holding the tapped Business, and the map button pushes a form holding the
 * whole current list. The requestor must be set, as createView does, before setValue runs, because
 * setValue calls it directly.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.Business;
import com.obvarel.usa_shopping_global_shipping.config.controls.NearbyBusinessListControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.NearbyListArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.List;

public class NearbyBusinessListView extends LinearLayout implements AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = NearbyBusinessListView.class.getName();
    private SnappiiFrame frame;
    private String controlId;
    
    private NewSnappiiRequestor requestor;
    
    private ListView nearByListView;
    private SystemButton mapViewButon; 
    /**
     * Set only by setValue; onItemClick uses its control id as the id of the form it pushes.
     */
    SValue value;
    
    //Data
    private List<Business> data;
    
    
    List<Business> getData() {
        return data;
    }
    
    void setData(List<Business> result) {
        this.data = result;
    }

    public NearbyBusinessListView(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        // Inflating with this as the root attaches the layout's children to this LinearLayout, so
        // the findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.nearby_list_layout, this);
        
        nearByListView = (ListView)findViewById(R.id.nearByListView);
        nearByListView.setOnItemClickListener(this);
        
        mapViewButon = (SystemButton)findViewById(R.id.nearbyMapViewButton);
        mapViewButon.setText(Utils.getLocalString("mapButton", "Map"));
        mapViewButon.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Built fresh on each press, so the map gets whatever list is loaded at that
                // moment, or null if nothing has loaded yet.
                SBusinessListValue value = new SBusinessListValue();
                value.setControlId(Config.ADDITIONAL_CONTROL_NEARBY_MAP_VIEW);
                value.setData(getData());
                SFormValue formValue = new SFormValue(Config.ADDITIONAL_CONTROL_NEARBY_MAP_VIEW_WRAPPER);
                formValue.addControlValue(value);
                SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_MAP_VIEW_ENTER);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter that renderList last set, so the item matches the row
        // on screen.
        final Business business = (Business)nearByListView.getAdapter().getItem(position);
        SBusinessValue value = new SBusinessValue();
        value.setControlId(Config.ADDITIONAL_CONTROL_NEARBY_ITEM);
        value.setBusiness(business);
        // Rows exist only after a load, and a load only starts inside setValue, so getValue is
        // already set by the time a row can be tapped.
        SFormValue formValue = new SFormValue(getValue().getControlId());
        formValue.addControlValue(value);
        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_ITEM_ENTER);
    }
    
    // SView implementation
    
    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * The listener is ignored; this view reports only by pushing forms through the form manager.
     */
    @Override
    public void setSViewListener(SViewListener listener) {
        //do nothing
    }
    
    @Override
    public SValue getValue() {
        return value;
    }
    
    @Override
    public void setValue(SValue value) {
        this.value = value;
        // The text value is the search query. The list changes only when onSuccess runs, and a
        // later setValue starts another request whose result replaces data.
        this.requestor.getBusinessesListFromGoogle(value.getTextValue(), new BaseAsyncHandler<List<Business>>() {

            @Override
            public void onSuccess(List<Business> result) {
                NearbyBusinessListView.this.setData(result);
                NearbyBusinessListView.this.renderList();
            }
        });
    }
    
    void renderList() {
        // Reports the count, for example a result of 12 items shows "12 business loaded."
        Toast.makeText(getContext(), getData().size() + " business loaded.", Toast.LENGTH_LONG).show();
        // A new adapter on each load replaces all the old rows instead of adding to them.
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(),
                getData());
        nearByListView.setAdapter(adapter);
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
     * Copies the control's id and frame and sets the requestor, so the view is ready for setValue.
     */
    public static SView createView(Context context, NearbyBusinessListControl listControl,
            NewSnappiiRequestor requestor) {
        NearbyBusinessListView view = new NearbyBusinessListView(context);
        view.setControlId(listControl.getControlId());
        view.setFrame(listControl.getFrame());
        view.setRequestor(requestor);
        return view;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }
    
}
