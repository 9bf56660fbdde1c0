/*
 * Base for evaluating formulas attached to form controls. At construction it asks the subclass for
 * the calculations of each button, runs the fillDependencies and postprocessCalculations hooks so
 * each calculation's dependsOn list can be filled, and keeps them all in one list. Once enabled,
 * each updated value triggers recalculation of the calculations that list its control id, and each
 * new value goes to notifyValueRecalculated; evaluation and notification are left to subclasses.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.obvarel.usa_shopping_global_shipping.config.controls.Formula;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class FormulasManagerBase {

	private static final String TAG = FormulasManagerBase.class.getSimpleName();

	public enum CalculationGoal {
		VALUE, DEFAULT_VALUE, ENABLE, SHOW;
	}

	private List<SnappiiButton> buttons;
	/**
	 * False until setEnabled(true); value updates are ignored before that.
	 */
	private boolean enabled;

	/**
	 * Класс, описывающий формулу для конкретного контрола.
	 *
	 */
	public static class Calculation {
		private String controlId;
		private Formula formula;
		private CalculationGoal goal;

		/**
		 * Starts empty and is returned as the live list, so hooks fill it in place.
		 */
		private List<String> dependsOn = new ArrayList<String>();

		public List<String> getDependsOn() {
			return dependsOn;
		}

		public String getControlId() {
			return controlId;
		}

		public void setControlId(String formId) {
			this.controlId = formId;
		}

		public CalculationGoal getGoal() {
			return goal;
		}

		public void setGoal(CalculationGoal goal) {
			this.goal = goal;
		}

		public Formula getFormula() {
			return formula;
		}

		public void setFormula(Formula formula) {
			this.formula = formula;
		}

	}

	/**
	 * Список обсчетов
	 */
	private List<Calculation> calculations = new ArrayList<Calculation>();

	public FormulasManagerBase(List<SnappiiButton> buttons) {
		this.buttons = buttons;
		// init runs from this constructor, so any subclass overrides it calls execute before the
		// subclass's own fields are initialized.
		init();
	}

	public void init() {

		// Clearing first lets init be called again without duplicating entries; a button whose
		// list is null adds nothing.
		getCalculations().clear();
		for (SnappiiButton button : this.buttons) {
			List<? extends Calculation> list = getCalculationsFor(button);
			if (list != null) {

				for (Calculation calculation : list) {
					fillDependencies(calculation);
				}

				getCalculations().addAll(list);
			}
		}

		// заполнить поле Calculation dependsOn
		postprocessCalculations(getCalculations());

	}

	List<Calculation> getCalculations() {
		return calculations;
	}

	protected void fillDependencies(Calculation calculation) {

	}

	protected List<Calculation> getDependedCalculations(final String controlId) {
		Collection<Calculation> filteredCollection = Collections2.filter(getCalculations(), new Predicate<Calculation>() {
			public boolean apply(Calculation input) {
				return input.getDependsOn().contains(controlId);
			}
		});
		// The filtered view is copied into a new list, keeping the stored order.
		return Lists.newArrayList(filteredCollection);
	}

	/**
	 * Вызывается после того, как мы проинициализировали
	 * расчеты и нужно определить от каких контролов зависит тот или
	 * иной расчет.
	 * 
	 */
	protected void postprocessCalculations(List<Calculation> calculations) {

	}

	/**
	 * Переходим в режим обсчитывания
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void onValueUpdated(SValue value) {
		if (enabled) {
			String updatedControlId = value.getControlId();

			// Only calculations naming this control directly are found here.
			List<Calculation> dependens = getDependedCalculations(updatedControlId);
			Log.d(TAG, "To recalculate " + dependens.size());

			recalculate(dependens);
		}
	}

	protected List<SnappiiButton> getButtons() {
		return buttons;
	}

	/**
	 * Пересчитываем все поля, которые находятся в списке
	 * 
	 * @param list
	 */
	protected void recalculate(List<? extends Calculation> list) {
		for (Calculation calculation : list) {
			// Each result is reported as soon as it is computed, in list order.
			String newValue = recalculate(calculation);
			notifyValueRecalculated(calculation, newValue);
		}
	}

	/**
	 * Пересчитываем все поля
	 */
	public void recalculateAll() {
		recalculate(getCalculations());
	}

	/**
	 * Возвращает данные, которые заполняются для контрола
	 * 
	 * @param snappiiButton
	 * @return
	 */
	protected abstract List<? extends Calculation> getCalculationsFor(SnappiiButton snappiiButton);

	/**
	 * Пересчитываем значение для контрола
	 * 
	 * @param controlid
	 * @return новое значение
	 */
	protected abstract String recalculate(Calculation controlid);

	protected boolean getBooleanFormulaResult(String result, Formula f) {
		boolean tsigaValue;
		// Only exact strings count: normally just "true" gives true, inverted just "false" does;
		// null, "TRUE" or "1" give false in both cases.
		if (f.isInverted()) {
			tsigaValue = "false".equals(result);
		} else {
			tsigaValue = "true".equals(result);
		}
		return tsigaValue;
	}

	/**
	 * Будем дергать как необходимо
	 * 
	 * @param controlId
	 * @param newValue
	 */
	protected abstract void notifyValueRecalculated(Calculation controlId, String newValue);

	protected void copyTo(FormulasManagerBase anotherFormulasManager) {
		// The references are shared, not copied, so both managers then work on the same
		// calculation and button lists.
		anotherFormulasManager.calculations = this.getCalculations();
		anotherFormulasManager.buttons = this.buttons;
		anotherFormulasManager.enabled = this.enabled;
	}

}
