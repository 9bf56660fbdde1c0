/*
 * Works out form control values, enabled and visible flags, and server-filter inputs from formulas
 * that refer to other controls, the record being shown and table columns. init builds a map from
 * control name to control id. The overridden hooks turn each button into calculations, one per
 * goal. They set aside the value calculations that a CalculateButton runs by hand, and they record
 * which control ids each calculation depends on. A recalculation puts current values from the
 * shared SFormValue into the formula, resolves SUM, TOTAL and PRIMARYKEY, evaluates the result
 * with FormulasEngine, and passes the string to the listener registered for that goal. Table sums
 * run nested managers over each row.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.CalculateButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.CalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.DSCalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.DatetimeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.Formula;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.TextInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.database.DataField;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.formulas.FormulasEngine;
import com.obvarel.usa_shopping_global_shipping.interfaces.ServerFilteredControl;
import com.obvarel.usa_shopping_global_shipping.utils.ParsingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ControlValueFormulasManager extends FormulasManagerBase {

    private static final String TAG = ControlValueFormulasManager.class.getSimpleName();

    /**
     * Maps each button's name to its control id, because formulas and filter variables name
     * controls while values and calculations are keyed by id.
     */
    private Map<String, String> controlNames;

    /**
     * When false, postprocessCalculations splits the calculations a CalculateButton targets out of
     * the automatic list and assigns allCalculations, which recalculateControl iterates.
     */
    private boolean keepManualCalculations = false;

    /**
     * Copy of every calculation taken before the CalculateButton targets are removed, so that a
     * manual recalculation can still find them.
     */
    private List<Calculation> allCalculations;

    /**
     * One optional listener per calculation goal; a goal with no listener is still recalculated,
     * but its result is dropped.
     */
    private OnDefaultValueRecalculatedListener defaultValueRecalculatedListener;
    private OnValueRecalculatedListener valueRecalculatedListener;
    private OnEnableRecalculatedListener enableRecalculatedListener;
    private OnShowRecalculatedListener showRecalculatedListener;

    /**
     * Values of the form being evaluated; every lookup of a control's current value goes through
     * it, and setFormValue swaps it for each table row.
     */
    private SFormValue formValue;

    /**
     * The buttons go to the base class; formValue may be null at construction, as getTableSum
     * does, provided it is set before any recalculation.
     */
    public ControlValueFormulasManager(List<SnappiiButton> buttons, SFormValue formValue,
                                       boolean keepManualCalculations) {
        super(buttons);
        this.formValue = formValue;
        this.keepManualCalculations = keepManualCalculations;
    }

    @Override
    public void init() {
        controlNames = new HashMap<>();
        for (SnappiiButton button : getButtons()) {
            String name = button.getName();
            String controlId = button.getControlId();
            // If two buttons share a name, the later one's id overwrites the earlier entry.
            controlNames.put(name, controlId);
        }
        // The name map is filled before super.init() runs, so it is ready for anything the base
        // class does during init.
        super.init();
    }

    /**
     * Uses the default false, so calculations targeted by a CalculateButton are kept out of
     * automatic recalculation.
     */
    public ControlValueFormulasManager(List<SnappiiButton> buttons, SFormValue formValue) {
        this(buttons, formValue, false);
    }

    @Override
    protected List<? extends Calculation> getCalculationsFor(SnappiiButton button) {
        List<Calculation> calculations = new ArrayList<>();
        String controlId = button.getControlId();
        if (button instanceof CalculatedField) {
            CalculatedField calculatedField = (CalculatedField) button;
            String formula = calculatedField.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                Formula valueFormula = new Formula(formula);
                calculation.setControlId(controlId);
                calculation.setFormula(valueFormula);
                calculation.setGoal(CalculationGoal.VALUE);
                calculations.add(calculation);
            }
        }

        // A container counts as server-filtered when the control it wraps is; the calculation is
        // then registered under the wrapped control's id, not the container's.
        if (button instanceof ServerFilteredControl || (button.isControlContainer() && button.getWrappedControl() instanceof ServerFilteredControl)) {
            SnappiiButton wrappedControl;
            if (button.isControlContainer()) {
                wrappedControl = button.getWrappedControl();
            } else {
                wrappedControl = button;
            }

            ServerFilteredControl sfControl = (ServerFilteredControl) wrappedControl;
            ParsingUtils.ServerSearchConditions serverFilter = sfControl.getServerSearchConditions();
            if (serverFilter != null && !serverFilter.getVariables().isEmpty()) {
                Calculation calculation = new Calculation();
                calculation.setControlId(wrappedControl.getControlId());
                // Empty formula text: the value comes from the filter, and fillDependencies reads
                // the dependencies from the filter variables instead of parsing this text.
                Formula valueFormula = new Formula("");
                calculation.setFormula(valueFormula);
                calculation.setGoal(CalculationGoal.VALUE);
                calculations.add(calculation);
            }

            // An auto-fill filter adds a second VALUE calculation for the same control id, so that
            // control can be recalculated twice in one pass.
            if (sfControl instanceof UniversalFormControl) {
                ParsingUtils.ServerSearchConditions autoFillFilter = ((UniversalFormControl) sfControl).getAutoFillServerSearchFilter();
                if (autoFillFilter != null && !autoFillFilter.getVariables().isEmpty()) {
                    Calculation calculation = new Calculation();
                    calculation.setControlId(wrappedControl.getControlId());
                    Formula valueFormula = new Formula("");
                    calculation.setFormula(valueFormula);
                    calculation.setGoal(CalculationGoal.VALUE);
                    calculations.add(calculation);
                }
            }
        }

        Formula enablingFormula = button.getEnablingFormula();
        // Both the enabling and viewing formulas keep the button's own Formula object rather than
        // a new one.
        if (enablingFormula != null) {
            String formula = enablingFormula.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                calculation.setControlId(controlId);
                calculation.setGoal(CalculationGoal.ENABLE);
                calculation.setFormula(enablingFormula);
                calculations.add(calculation);
            }
        }

        Formula viewFormula = button.getViewingFormula();
        if (viewFormula != null) {
            String formula = viewFormula.getFormula();
            if (StringUtils.isNotBlank((formula))) {
                Calculation calculation = new Calculation();
                calculation.setControlId(controlId);
                calculation.setGoal(CalculationGoal.SHOW);
                calculation.setFormula(viewFormula);
                calculations.add(calculation);
            }
        }

        return calculations;
    }

    @Override
    protected void postprocessCalculations(List<Calculation> calculations) {
        if (!keepManualCalculations) {
            allCalculations = new ArrayList<>(calculations);
            List<Calculation> manualCalculation = new ArrayList<>();
            for (SnappiiButton button : getButtons()) {
                if (button instanceof CalculateButton) {
                    List<String> ids = ((CalculateButton) button).getCalculatedFieldsId();
                    Iterator<Calculation> iterator = allCalculations.iterator();
                    while (iterator.hasNext()) {
                        Calculation next = iterator.next();
                        String controlId = next.getControlId();
                        if (ids.contains(controlId)) {
                            if (next.getGoal() == CalculationGoal.DEFAULT_VALUE ||
                               next.getGoal() == CalculationGoal.VALUE) {
                                manualCalculation.add(next);
                            }
                        }
                    }
                }
            }
            // Removal happens only after all CalculateButtons are scanned, so a control listed by
            // two buttons is collected twice but removed in one step.
            calculations.removeAll(manualCalculation);
        }
    }

    @Override
    protected void fillDependencies(Calculation calculation) {
        List<String> dependsOf = new ArrayList<>();

        Formula formula = calculation.getFormula();
        Matcher matcher = FormulasEngine.variablesPattern.matcher(formula.getFormula());

        SnappiiButton control = SnappiiApplication.getConfig().getControlById(calculation.getControlId());
        List<String> dependedControlNames = new ArrayList<>();
        if (control instanceof ServerFilteredControl && (calculation.getGoal() == CalculationGoal.VALUE || calculation.getGoal() == CalculationGoal.DEFAULT_VALUE)) {
            // The ServerFilteredControl check is made on the looked-up control itself, and the
            // cast then takes the wrapped control when the control is a container.
            ServerFilteredControl sfControl = (ServerFilteredControl) (control.isControlContainer() ? control.getWrappedControl() : control);
            List<String> dependencies = sfControl.getServerSearchConditions().getVariables();
            dependedControlNames.addAll(dependencies);

            if (control instanceof UniversalFormControl) {
                ParsingUtils.ServerSearchConditions autoFillFilter = ((UniversalFormControl) control).getAutoFillServerSearchFilter();
                if (autoFillFilter != null) {
                    dependedControlNames.addAll(autoFillFilter.getVariables());
                }
            }
        } else {
            while (matcher.find()) {
                String full = matcher.group(0);
                // User and device placeholders are not controls on the form, so they add no
                // dependency.
                if (ArrayUtils.contains(UserLoginInfo.USER_VALUES, full) ||
                        ArrayUtils.contains(Utils.DEVICE_VALUES, full)) {
                    continue;
                }

                // Only the part before the first dot names the control; for example, a variable
                // whose group(1) is "Order.total" depends on the control named "Order".
                String[] name = matcher.group(1).split("\\.");
                Log.d(TAG, "Field: " + StringUtils.join(name, "."));
                String controlName = name[0];
                dependedControlNames.add(controlName);
            }
        }

        for (String controlName : dependedControlNames) {
            if (controlNames.containsKey(controlName)) {
                String dependId = controlNames.get(controlName);
                dependsOf.add(dependId);
            } else {
                Log.e(TAG, "Undefined field: " + controlName + " " + formula);
            }
        }

        // Dependencies are only appended, so calling this twice for one calculation repeats ids.
        if (!dependsOf.isEmpty()) {
            calculation.getDependsOn().addAll(dependsOf);
        }
    }

    /**
     * Runs every calculation for one control id from the full list, including the ones a
     * CalculateButton holds back, and sends each result to its goal's listener. It relies on
     * allCalculations having been assigned.
     */
    public void recalculateControl(String controlId) {
        for (Calculation calculation : allCalculations) {
            if (StringUtils.equals(calculation.getControlId(), controlId)) {
                String recalculate = recalculate(calculation);
                notifyValueRecalculated(calculation, recalculate);
            }
        }
    }

    /**
     * Unlike recalculateControl, this looks only at the automatic list, so calculations a
     * CalculateButton owns are skipped for these buttons.
     */
    public void recalculateControlIfAuto(List<SnappiiButton> snappiiButtons) {
        List<Calculation> autoCalculations = getCalculations();
        for (SnappiiButton button : snappiiButtons) {
            for (Calculation calculation : autoCalculations) {
                if (StringUtils.equals(calculation.getControlId(), button.getControlId())) {
                    String recalculate = recalculate(calculation);
                    notifyValueRecalculated(calculation, recalculate);
                }
            }
        }
    }

    @Override
    protected String recalculate(Calculation calculation) {
        String result = "";
        if (calculation != null) {
            String formula = calculation.getFormula().getFormula();

            switch (calculation.getGoal()) {
                case ENABLE:
                case SHOW:
                    result = recalculate(formula, DataType.BOOLEAN);
                    break;
                case DEFAULT_VALUE:
                case VALUE:
                   SnappiiButton control = SnappiiApplication.getConfig().getControlById(calculation.getControlId());
                   // For a server-filtered control this first refreshes the filter values. Its
                   // result, the control's label when it is neither a DSCalculatedField nor an
                   // AdvancedControl, stands unless the branches below assign another.
                   if (control instanceof ServerFilteredControl) {
                       result = recalculateServerFiltered(calculation);
                   }
                   if (control instanceof DSCalculatedField) {
                       result = calculateInDataSource(calculation);
                   } else if (control instanceof AdvancedControl) {
                       result = recalculateAdvancedControl(calculation);
                   } else {
                       DataType typeCalculatedField = null;
                       if (control instanceof CalculatedField) {
                           typeCalculatedField = ((CalculatedField) control).getFieldType();
                       } else if (control instanceof TextInput) {
                           DataType dataType = ((TextInput) control).getDataType();
                           // Only NUMBER keeps numeric evaluation for a text input; every other
                           // input type is evaluated as TEXT.
                           switch (dataType) {
                               case NUMBER:
                                   dataType = DataType.NUMBER;
                                   break;
                               case TEXT:
                               default:
                                   dataType = DataType.TEXT;
                               break;
                           }
                           typeCalculatedField = dataType;
                       } else if (control instanceof DatetimeInput) {
                           typeCalculatedField = ((DatetimeInput) control).getFormat();
                       }
                       // A control that is not a calculated field, text input or datetime input
                       // gets no formula evaluation here.
                       if (typeCalculatedField != null) {
                           result = recalculate(formula, typeCalculatedField);
                       }
                   }
                   break;
            }
        }

        return result;
    }

    /**
     * Copies current form values into the control's server search filter, and into its auto-fill
     * filter when it has one, before working out the control's result.
     */
    private String recalculateServerFiltered(Calculation calculation) {
        SnappiiButton button = SnappiiApplication.getConfig().getControlById(calculation.getControlId());
        ServerFilteredControl control = (ServerFilteredControl) button;
        assignReplaceValuesToFilter(control.getServerSearchConditions());
        if (control instanceof UniversalFormControl) {
            ParsingUtils.ServerSearchConditions filter = ((UniversalFormControl) control).getAutoFillServerSearchFilter();
            assignReplaceValuesToFilter(filter);
        }
        String result;
        if (control instanceof  DSCalculatedField) {
            result = calculateInDataSource(calculation);
        } else if (control instanceof  AdvancedControl) {
            result = recalculateAdvancedControl(calculation);
        } else {
            result = button.getLabel();
        }
        return result;
    }

    /**
     * Fills searchFilterValues from the filter's variables. A plain name is resolved through the
     * control map to the form value for that id. A dotted name such as "current.x" or "parent.x"
     * is read from the record being shown. Names that resolve to nothing are skipped. The existing
     * map is reused and stored back, and a new one is made only when it is null.
     */
    private void assignReplaceValuesToFilter(ParsingUtils.ServerSearchConditions searchFilter) {
        if (searchFilter != null) {
            List<String> variables = searchFilter.getVariables();
            if (variables != null) {
                HashMap<String, SValue> valuesMap = searchFilter.searchFilterValues;
                if (valuesMap == null) {
                    valuesMap = new HashMap<>();
                }
                for (String controlName : variables) {
                    if (!controlName.contains(".")) {
                        if (controlNames.containsKey(controlName)) {
                            String controlId = controlNames.get(controlName);
                            valuesMap.put(controlName, getFormValue().getValueByControlId(controlId));
                        }
                    } else {
                        DatasourceItem item = getFormValue().getDatasourceItem();
                        DSFormulaValue value = getFormulaValueFromItem(controlName, item);
                        if (value != null) {
                            valuesMap.put(controlName, value.value);
                        }
                    }
                }
                searchFilter.searchFilterValues = valuesMap;
            }
        }
    }

    /**
     * Replaces each variable in the string with a value from the record: a parent or current
     * prefixed name goes through getFormulaValueFromItem, and any other name is looked up directly
     * among the item's values. String.replace swaps every occurrence of the matched text at once,
     * and variables with no value are left as they were.
     */
    public static String replaceDataSourceItemTagsInString(String string, DatasourceItem datasourceItem) {
        String resultValue = string;
        Matcher matcher = FormulasEngine.variablesPattern.matcher(resultValue);
        while (matcher.find()) {
            String full = matcher.group(0);
            String name = matcher.group(1);
            DSFormulaValue dsFormulaValue = getFormulaValueFromItem(name, datasourceItem);

            if (dsFormulaValue != null) {
                String replacement = dsFormulaValue.value.toString();
                resultValue = resultValue.replace(full, replacement);
            } else {
                Map<String, SValue> values = datasourceItem.getValues();
                SValue sValue = values.get(name);
                if (sValue != null) {
                    String replacement = sValue.toString();
                    resultValue = resultValue.replace(full, replacement);
                }
            }
        }
        return resultValue;
    }

    private String recalculateAdvancedControl(Calculation calculation) {
        String result = "";
        return result;
    }


    private String calculateInDataSource(Calculation calculation) {
        return  "";
    }


    @Override
    protected void notifyValueRecalculated(Calculation calculation, String value) {
        String controlId = calculation.getControlId();
        Formula formula = calculation.getFormula();

        switch (calculation.getGoal()) {
            case VALUE:
                if (valueRecalculatedListener != null) {
                    valueRecalculatedListener.valueRecalculated(controlId, value);
                }
                break;
            case DEFAULT_VALUE:
                if (defaultValueRecalculatedListener != null) {
                    defaultValueRecalculatedListener.defaultValueRecalculated(controlId, value);
                }
                break;
            case ENABLE:
                if (enableRecalculatedListener != null) {
                    enableRecalculatedListener.enableRecalculated(controlId, getBooleanFormulaResult(value, formula));
                }
                break;
            case SHOW:
                if (showRecalculatedListener != null) {
                    showRecalculatedListener.showRecalculated(controlId, getBooleanFormulaResult(value, formula));
                }
                break;
        }
    }

    private String recalculate(String formula, DataType type) {
        // Substitutes each variable in the formula, then evaluates it. A name that matches a
        // control takes that control's current form value, formatted for that control. Otherwise,
        // when a non-empty record is shown, the name is read from the record, either through a
        // parent or current prefix or as a plain field of the record's own data source. Names
        // found nowhere, or controls with no value yet, are left as they were.
        SFormValue formValue = getFormValue();
        Matcher matcher = FormulasEngine.variablesPattern.matcher(formula);

        while (matcher.find()) {
            String full = matcher.group(0);
            String name = matcher.group(1);
            Log.d(TAG, "Field: " + name);
            DatasourceItem datasourceItem = formValue.getDatasourceItem();
            // Control names are checked before record fields, so a name that is both uses the form
            // control's value.
            if (controlNames.containsKey(name)) {
                String dependId = controlNames.get(name);
                SnappiiButton control = SnappiiApplication.getConfig().getControlById(dependId);
                SValue sValue = formValue.getValueByControlId(dependId);
                // A control with no value yet keeps its placeholder in the formula rather than
                // being replaced by an empty string.
                if (sValue == null) {
                    Log.d(TAG, control.toString());
                    continue;
                }
                String replacement = FormulasEngine.valueToString(control, sValue);
                formula = formula.replace(full, replacement);
            } else if (datasourceItem != null && !datasourceItem.isEmpty()) {

                DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceItem.getDataSourceId());

                DSFormulaValue dsFormulaValue = getFormulaValueFromItem(name, datasourceItem);

                if (dsFormulaValue != null) {
                    // A prefixed value may come from the parent record, so its field is looked up
                    // in that record's own data source, not in the current one.
                    DataSource formulaDataSource = SnappiiApplication.getConfig().getDataSourceById(dsFormulaValue.item.getDataSourceId());
                    DataField dataField = formulaDataSource.getFieldById(dsFormulaValue.fieldName);
                    String replacement = FormulasEngine.valueToString(dataField, dsFormulaValue.value);
                    formula = formula.replace(full, replacement);
                } else {
                    Map<String, SValue> values = datasourceItem.getValues();
                    SValue sValue = values.get(name);
                    if (sValue != null) {
                        DataField dataField = dataSource.getFieldById(name);
                        String replacement = FormulasEngine.valueToString(dataField, sValue);
                        formula = formula.replace(full, replacement);
                    }
                }
            } else {
                Log.e(TAG, "Invalid field:" + name);
            }
        }
        Log.d(TAG, "Formula: " + formula);
        String result = executeExpression(formula, type);
        Log.d(TAG, "Result: " + result);

        return result;
    }

    private String executeExpression(String expression, DataType dataType) {
        // Resolves the keywords the expression engine is not given directly, then evaluates. Each
        // SUM(...) is replaced by a column total across a table's rows. TOTAL becomes the record
        // count of the shown data source, or 0 with no record. PRIMARYKEY becomes the record's
        // key, or "-1" with no record.
        DatasourceItem datasourceItem = getFormValue().getDatasourceItem();
        String result;
        List<String> sums = new ArrayList<>();
        // Each piece after "SUM(" is cut at its first ")", so "SUM(<T.price>)*2" gives parts ""
        // and "<T.price>)*2", and the sum text "SUM(<T.price>)".
        String[] parts = expression.split("SUM\\(");
        if (parts.length > 1) {
	        for (int i = 1; i < parts.length; i ++) {
		        if (parts[i].contains(")")) {
			        String[] vars = parts[i].split("\\)");
			        sums.add("SUM("+ vars[0] + ")");
		        }
	        }
        }


        for (String sum : sums) {
            // Stripping "SUM(<" and ">)" leaves "T.price", the table name and column name that
            // getTableSum expects.
            String fieldName = sum.replace("SUM(<", "").replace(">)", "");
            Double tableSum = getTableSum(fieldName);
            // A table with no rows, or a row value that fails, makes the whole expression evaluate
            // to "".
            if (tableSum == null) {
                result = "";
                return result;
            }
            // Prints at most five decimal places with no trailing zeros, so 6.5 prints as "6.5"
            // and 3.0 as "3".
            DecimalFormat format = new DecimalFormat("#.#####");
            expression = expression.replace(sum, (tableSum != null ? format.format(tableSum) : "0.0"));
        }

        if (expression.contains("TOTAL")) {
            int total = 0;
            if (datasourceItem != null) {
                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                total = dataSourceManager.getDatasourceTotalCount(datasourceItem.getDataSourceId());
            }

            expression = expression.replaceAll("TOTAL", Integer.toString(total));
        }

        if (expression.contains("PRIMARYKEY")) {
            if (datasourceItem != null) {
                expression = expression.replaceAll("PRIMARYKEY", datasourceItem.getPrimaryKey());
            } else {
                expression = expression.replaceAll("PRIMARYKEY", "-1");
            }
        }

        result = FormulasEngine.executeExpression(expression, dataType);

        return result;
    }

    /**
     * Adds up one column of a table control across all its rows, with fieldName given as
     * "table.column". Each row is first brought up to date by running the table's default value
     * and value formulas against that row. The named column's value is then parsed as a double and
     * added. An empty table returns null.
     */
    private Double getTableSum(String fieldName) {
        Config config = SnappiiApplication.getConfig();
        Double sum = 0d;

        String[] name = fieldName.split("\\.");
        String tableName = name[0];
        String childControlName = name[1];

        String tableControlId = controlNames.get(tableName);
        STableInputValue tableValue = (STableInputValue) getFormValue().getValueByControlId(tableControlId);
        TableInput tableInput = (TableInput) config.getControlById(tableControlId);

        List<SFormValue> values = tableValue.getRows();

        // Each nested manager gets a null form value and switches to a row's values through
        // setFormValue inside the loop.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(tableInput.getControls(), null);
        formulasManager.setEnabled(true);

        DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(tableInput.getControls(), null);
        defaultValueFormulasManager.setEnabled(true);

        if (values.isEmpty()) {
            sum = null;
            return sum;
        }

        for (SFormValue tableRowValue : values) {
            defaultValueFormulasManager.setFormValue(tableRowValue);
            // A new listener per row writes the recalculated results back into that row's values
            // before they are summed.
            TableRowRecalculateListener recalculateListener = new TableRowRecalculateListener(tableRowValue);
            defaultValueFormulasManager.setDefaultValueRecalculatedListener(recalculateListener);

            formulasManager.setFormValue(tableRowValue);
            formulasManager.setValueRecalculatedListener(recalculateListener);

            // Defaults are recalculated before values, so value formulas read the defaults that
            // were just written into the row.
            defaultValueFormulasManager.recalculateAll();
            formulasManager.recalculateAll();

            SFormValue newRowValue = recalculateListener.getFormValue();
            List<SValue> controlsValue = newRowValue.getValues();
            for (SValue controlValue : controlsValue) {
                try {
                    String key = controlValue.getControlId();
                    SValue val = controlValue;
                    SnappiiButton controlById = config.getControlById(key);
                    String controlByIdName = controlById.getName();

                    // Only values whose control is named like the requested column are added; for
                    // example, column values "2.5" and "4" give 6.5.
                    if (childControlName.equals(controlByIdName)) {
                        String string = val.toString();
                        sum += Double.parseDouble(string);
                    }
                } catch (Exception exc) {
                    Log.e(TAG, exc.getMessage(), exc);
                    sum = null;
                    break;
                }
            }
        }

        return sum;
    }

    /**
     * Resolves a dotted name against a record. "parent.x" reads field x of the parent record,
     * "current.x" reads field x of the given record, and anything else gives null. Only the first
     * two segments are used, so "parent.a.b" reads field "a". A found field with no value still
     * returns an object whose value is null.
     */
    public static DSFormulaValue getFormulaValueFromItem(String controlName, DatasourceItem item) {
        DSFormulaValue result = null;
        String[] parts = controlName.split("\\.");
        if (parts.length > 1) {
            if (parts[0].equals("parent") && item != null) {
                DatasourceItem parentItem = item.getParentItem();
                if (parentItem != null) {
                    result = new DSFormulaValue();
                    result.fieldName = parts[1];
                    result.value = parentItem.getValues().get(parts[1]);
                    result.item = parentItem;
                }
            } else if (parts[0].equals("current") && item != null) {
                result = new DSFormulaValue();
                result.fieldName = parts[1];
                result.value =  item.getValues().get(parts[1]);
                result.item = item;
            }
        }

        return result;
    }

    public void setValueRecalculatedListener(OnValueRecalculatedListener valueRecalculatedListener) {
        this.valueRecalculatedListener = valueRecalculatedListener;
    }

    public void setDefaultValueRecalculatedListener(OnDefaultValueRecalculatedListener defaultValueRecalculatedListener) {
        this.defaultValueRecalculatedListener = defaultValueRecalculatedListener;
    }

    public void setEnableRecalculatedListener(OnEnableRecalculatedListener enableRecalculatedListener) {
        this.enableRecalculatedListener = enableRecalculatedListener;
    }

    public void setShowRecalculatedListener(OnShowRecalculatedListener showRecalculatedListener) {
        this.showRecalculatedListener = showRecalculatedListener;
    }

    /**
     * Replaces all four listeners at once; passing null for a goal removes its listener.
     */
    public void setListeners(OnValueRecalculatedListener valueRecalculatedListener,
                             OnDefaultValueRecalculatedListener defaultValueRecalculatedListener,
                             OnEnableRecalculatedListener enableRecalculatedListener,
                             OnShowRecalculatedListener showRecalculatedListener) {
        setValueRecalculatedListener(valueRecalculatedListener);
        setDefaultValueRecalculatedListener(defaultValueRecalculatedListener);
        setEnableRecalculatedListener(enableRecalculatedListener);
        setShowRecalculatedListener(showRecalculatedListener);
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    /**
     * Lets one manager be reused across table rows without rebuilding its calculations.
     */
    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * Receives the string result of a VALUE calculation for the given control id.
     */
    public interface OnValueRecalculatedListener {
        void valueRecalculated(String controlId, String value);
    }

    public interface OnDefaultValueRecalculatedListener {
        void defaultValueRecalculated(String controlId, String value);
    }

    /**
     * ENABLE and SHOW listeners receive the formula result already converted to a boolean.
     */
    public interface OnEnableRecalculatedListener {
        void enableRecalculated(String controlId, boolean value);
    }

    public interface OnShowRecalculatedListener {
        void showRecalculated(String controlId, boolean value);
    }

    /**
     * Collects recalculated results into one table row's values so that getTableSum can read them
     * back. Value results always replace the control's value, while default results only apply
     * where the existing value is still flagged as a default.
     */
    private static class TableRowRecalculateListener implements OnDefaultValueRecalculatedListener, OnValueRecalculatedListener {

        private SFormValue formValue;

        private TableRowRecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void valueRecalculated(String controlId, String value) {
            setControlValue(controlId, value);
        }

        /**
         * Builds a new SValue holding only the text result and adds it to the row under the
         * control's id.
         */
        private void setControlValue(String controlId, String value) {
            SValue newValue = new SValue(controlId);
            newValue.setTextValue(value);
            formValue.addControlValue(newValue);
        }

        public SFormValue getFormValue() {
            return formValue;
        }

        @Override
        public void defaultValueRecalculated(String controlId, String value) {
            SValue newValue = formValue.getValueByControlId(controlId);
            if (newValue.isDefault() != null && newValue.isDefault()) {
                newValue.setTextValue(value);
            }
            formValue.addControlValue(newValue);
        }
    }

    /**
     * A field value read from a record, together with the record it came from and the field name,
     * so that callers can look up the field in the right data source.
     */
    public static class DSFormulaValue {
        public DatasourceItem item;
        public String fieldName;
        public SValue value;
    }

    /**
     * Shares the same name map object with the other manager rather than copying it.
     */
    protected void copyTo(ControlValueFormulasManager other) {
        super.copyTo(other);
        other.controlNames = this.controlNames;
    }

    @Override
    public ControlValueFormulasManager clone() {
        ControlValueFormulasManager newManager = new ControlValueFormulasManager(getButtons(), formValue);
        copyTo(newManager);
        return newManager;
    }
}
