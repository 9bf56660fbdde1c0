/*
 * Decides which tabs are visible by evaluating their viewing formulas, as a plug-in to
 * FormulasManagerBase. For each button whose view is TAB and that has a viewing formula it builds
 * one SHOW calculation keyed by the control id; other controls yield no calculations. recalculate
 * evaluates the formula text as a boolean through FormulasEngine, and notifyValueRecalculated
 * converts that string result and reports it to the registered Listener. No dependencies between
 * calculations are recorded.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.formulas.FormulasEngine;
import com.obvarel.usa_shopping_global_shipping.ui.view.FormulasManagerBase;

import java.util.ArrayList;
import java.util.List;

public class TabsVisibilityManager extends FormulasManagerBase {
	
	/**
	 * Until setListener is called, recalculated visibility results are dropped.
	 */
	private Listener listener = null;
	
	public TabsVisibilityManager(List<SnappiiButton> controls) {
		super(controls);
	}
	
	@Override
	protected void fillDependencies(Calculation currentCalculation) {
		// nothing to do
	}
	
	@Override
	protected List<? extends Calculation> getCalculationsFor(SnappiiButton control) {
		// Returns null, not an empty list, for controls that are not tabs or have no viewing
		// formula.
		List<Calculation> calculationsList = null;
		if (control.getControlView() == SnappiiButton.ControlView.TAB && control.getViewingFormula() != null) {
			Calculation calc = new Calculation();
			calc.setGoal(CalculationGoal.SHOW);
			calc.setFormula(control.getViewingFormula());
			calc.setControlId(control.getControlId());	
			calculationsList = new ArrayList<Calculation>(); 
			calculationsList.add(calc);
		}
		return calculationsList;
	}
	
	@Override
	protected String recalculate(Calculation calculation) {
		String expression = calculation.getFormula().getFormula();
		// The result comes back as a string; notifyValueRecalculated turns it into a boolean.
		return FormulasEngine.executeExpression(expression, DataType.BOOLEAN);
	}
	
	@Override
	protected void notifyValueRecalculated(Calculation calc, String strResult) {
		if (listener != null) {
			// getBooleanFormulaResult from the base class converts the string result using the
			// calculation's formula.
			listener.showRecalculated(calc.getControlId(), getBooleanFormulaResult(strResult, calc.getFormula()));
		}
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	/**
	 * Receives each tab's control id and whether its formula says it should be visible.
	 */
	public interface Listener {
		public void showRecalculated(String controlId, boolean isVisible);
	}

}
