/*
 * Holds a formula string and whether it is inverted; the one-argument constructor sets the formula
 * with inversion off, and the empty constructor leaves the formula null.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class Formula {
    private boolean isInverted;
    private String formula;

    public Formula(String formula) {
        this();
        this.formula = formula;
        this.isInverted = false;
    }

    public Formula() {
    }

    public boolean isInverted() {
        return isInverted;
    }

    public void setInverted(boolean isInverted) {
        this.isInverted = isInverted;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
