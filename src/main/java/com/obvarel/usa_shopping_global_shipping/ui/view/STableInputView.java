/*
 * Shows a table input as a list whose rows come from STableInputItemsAdapter, under a header that
 * acts as the add-row button. Tapping the header opens a table selection when a configured button
 * wraps a TableSelectionControl bound to this table that forbids new rows. Otherwise it pushes an
 * empty add-row form for result, with the table id as an argument. The clicked flag blocks further
 * taps until setValue installs a new value. setValue also rebuilds the adapter, updates the
 * required marker, notifies the listener and resizes the list to fit its contents.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.STableInputItemsAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.UserInputListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.TableSelectionClick;
import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class STableInputView extends ListView implements SCanBeChanged , SView<STableInputValue>{

	private static final String TAG = STableInputView.class.getName();
	private String controlId;
	private SnappiiFrame frame;
	private TableInput tableInput;
	private UserInputListener listener;
	private STableInputValue value;
	private STableInputHeaderView header;
	private SViewListener sViewListener = SViewListener.DUMMY;
	
	STableInputItemsAdapter adapter = null;
	/**
	 * Set on the first header tap and reset only in setValue, so later taps do nothing until a new
	 * value arrives.
	 */
	boolean clicked = false;

	public STableInputView(Context context, TableInput control) {
		super(context);
		controlId = control.getControlId();
		tableInput = control;
		frame = tableInput.getFrame();
		value = new STableInputValue(controlId);
		Activity activity = (Activity) context; 
		// The context must be an Activity, since its layout inflater creates the header.
		header=(STableInputHeaderView) activity.getLayoutInflater().inflate(R.layout.stable_input_header_view, null, false);
		header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!clicked){
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
							 Context.INPUT_METHOD_SERVICE);
					// The soft keyboard is hidden before navigating away from this view.
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
					boolean viewTableSelection = false;
					String tableSelectionWrapperControlId = checkTableSelection();
					
					if (StringUtils.isNotBlank(tableSelectionWrapperControlId)) {
						TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionControl(SnappiiApplication.getConfig().getControlById(tableSelectionWrapperControlId));
						// A linked selection that allows new rows falls through to the plain add
						// form instead.
						if(!tableSelectionControl.isAllowCreateNewRows()){
							viewTableSelection = true;
						}
					} 
					
					if(viewTableSelection){
						new TableSelectionClick(tableSelectionWrapperControlId, STableInputView.this, sViewListener, SnappiiApplication.getFormManager().getCurrentValue()).execute();
					} else {
						// After this the form will be shown to user
						SFormValue formValue = new SFormValue(controlId);
						DatasourceItem item = new DatasourceItem();
						item.setDataSourceId(tableInput.getDataSourceId());
						getValue();
						formValue.setDatasourceItem(item);
						Bundle arguments = new Bundle();
						arguments.putString("table_id", getControlId());
						// The form is pushed for a result, with "table_id" set to this control's
						// id.
						SnappiiApplication.getFormManager().pushFormForResult(formValue, FormManager.NavigationAction.ENTER_TABLE_ADD_FORM, arguments);	
					}
				}
				clicked = true;
			}
		});
		
		// The header is sized from the configured frame, with width and height truncated to int.
		AbsListView.LayoutParams layoutParams = new LayoutParams((int) frame.getWidth(), (int) frame.getHeight());
		header.setLayoutParams(layoutParams);
		// Added as non-selectable, so list item clicks never fire for it, and taps reach only its
		// own listener.
		addHeaderView(header, null, false);
		this.setDivider(null);
	}
	
	public static STableInputView createView(Context context, TableInput control){
		STableInputView view = new STableInputView(context, control);
		return view;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Work is done only on an actual change. The new state goes to the value, the header and
		// every child currently laid out.
		if(this.isEnabled() != enabled){
			super.setEnabled(enabled);
			value.setEnabled(enabled);
			header.setEnabled(enabled);
			int childCount = getChildCount();
			for(int i=0; i<childCount; i++){
				View child = getChildAt(i);
				child.setEnabled(enabled);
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
	public STableInputValue getValue() {
		return value;
	}

	@Override
	public void setValue(STableInputValue value) {
		// The enabled state follows the incoming value before it replaces the old one.
		setEnabled(value.isEnabled());
		this.value = value;
		if(value.isEmpty()){
			value.clear();
		}
		// The required marker shows only while a required table has no rows.
		header.setRequired(tableInput.isRequired() && value.isEmpty());
		adapter = new STableInputItemsAdapter(getContext(), this, sViewListener);
		setAdapter(adapter);
		adapter.notifyDataSetInvalidated();
		// Listeners that do not want updates are not called.
		if(sViewListener.wantReceive()){
			sViewListener.onValueChanged(this);
		}
		clicked = false;
		adjustHeight();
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
	 * The listener is also handed to the current adapter, if one exists. Adapters created later in
	 * setValue receive it through their constructor.
	 */
	public void setSViewListener(SViewListener listener){
		sViewListener = listener;
		
		if(adapter!=null){
			adapter.setSViewListener(listener);
		}
	}
	
	/**
	 * Scans every configured control for a button whose only child is a TableSelectionControl
	 * pointing at this table. Returns that button's control id for the first match, or null if
	 * there is none.
	 */
	private String checkTableSelection(){
		String tableSelectionControlId = null; 
		Collection<SnappiiButton> list = SnappiiApplication.getConfig().getControlMap().values();
		
		for(SnappiiButton button: list){
			if (button != null && button.getControls() != null && button.getControls().size() == 1
					&& button.getControls().get(0) instanceof TableSelectionControl) {
				
				TableSelectionControl control = (TableSelectionControl) button.getControls().get(0);
				
				if(controlId.equals(control.getTableInputId())){
					tableSelectionControlId = button.getControlId();
					break;
				}
			}
		}
		
		return tableSelectionControlId;
	}
	
	private void adjustHeight() {
		// Resizing is skipped until the view has a parent. After that, the height is set to the
		// list's measured height including the header, and the parent is asked to lay out again.
		ViewParent parent = getParent();
		if (parent != null) {
			getLayoutParams().height = ViewUtils.measureListWithHeader (this);
			parent.requestLayout();
		}
	}
	
	public int getHeaderHeight(){
		return header.getHeight();
	}
	
	@Override
	public void setUserInputListener(UserInputListener listener) {
		this.listener = listener;
	}
	
	public UserInputListener getUserInputListener() {
		return listener; 
	}
}
