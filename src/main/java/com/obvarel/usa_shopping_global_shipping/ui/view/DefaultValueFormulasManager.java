/*
 * Produces default-value calculations for the form buttons that declare a default formula, using
 * the buttons and form value held by the base manager. A static helper finds the controls that
 * have no stored value yet. Dependency filling is overridden to do nothing, and a calculation is
 * kept only when its dependency list is empty.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.obvarel.usa_shopping_global_shipping.config.controls.Formula;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.interfaces.HasDefaultValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultValueFormulasManager extends
		ControlValueFormulasManager {

	public DefaultValueFormulasManager(List<SnappiiButton> buttons,
			SFormValue formValue) {
		super(buttons, formValue);
	}


	/**
	 * Returns a copy of controls minus every control whose id matches the control id of some entry
	 * in values. For example, controls A, B and C with a value for B give A and C. The input list
	 * is not modified.
	 */
	public static List<SnappiiButton> getControlsWithoutValues(
			List<SnappiiButton> controls, List<SValue> values) {
		List<SnappiiButton> defatultValueControls = new ArrayList<SnappiiButton>(
				controls);
		for (final SnappiiButton control : controls) {
			boolean addControl = !Collections2.filter(
															values,
															new Predicate<SValue>() {
																@Override
																public boolean apply(
																		SValue input) {
																	return input.getControlId().equals(
																			control.getControlId());
																}
															}).isEmpty();
			
			if (addControl) {
				// remove drops only the first equal element, so a control listed twice would keep
				// one copy.
				defatultValueControls.remove(control);
			}
		}
		return defatultValueControls;
	}

	@Override
	protected List<? extends Calculation> getCalculationsFor(
			SnappiiButton button) {
		List<Calculation> calculations = null;
		if (button instanceof HasDefaultValue) {
			HasDefaultValue defaultControl = (HasDefaultValue) button;
			final String controlId = button.getControlId();
			String dvFormula = defaultControl.getDefaultValue();
			if (!StringUtils.isEmpty(dvFormula)) {
				calculations = new ArrayList<Calculation>();
				Calculation calculation = new Calculation();
				Formula formula = new Formula(dvFormula);
				calculation.setControlId(controlId);
				calculation.setFormula(formula);
				calculation.setGoal(CalculationGoal.DEFAULT_VALUE);
				// The override below does nothing, so the dependency check next sees whatever
				// getDependsOn holds for a new Calculation.
				fillDependencies(calculation);
				if (calculation.getDependsOn().isEmpty()) {
					calculations.add(calculation);
				}
			}
		}
		return calculations;
	}

	@Override
	protected void fillDependencies(Calculation calculation) {
	}

	protected void copyTo(DefaultValueFormulasManager other) {
		super.copyTo(other);
	}

	/**
	 * The new manager gets the same buttons and form value objects as this one, and copyTo then
	 * transfers the base manager's remaining state.
	 */
	@Override
	public DefaultValueFormulasManager clone() {
		DefaultValueFormulasManager newManager = new DefaultValueFormulasManager(getButtons(), getFormValue());
		copyTo(newManager);
		return newManager;
	}
	
}
