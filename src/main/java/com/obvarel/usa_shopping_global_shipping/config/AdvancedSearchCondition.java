package com.obvarel.usa_shopping_global_shipping.config;

/**
 * Search conditions of where items. Each has the label shown in the search spinners (toString)
 * and the operator the server reads; RANGE, the brackets and DEFAULT_VALUE have none, because
 * they are written out separately.
 */
public enum AdvancedSearchCondition {
    DEFAULT_VALUE("Any", null),
    EQUALS("Equals", "="),
    NOT_EQUALS("Not equals", "!="),
    LESS("Less than", "<"),
    LESS_OR_EQUAL("Less or equal", "<="),
    GREATER("Greater than", ">"),
    GREATER_OR_EQUAL("Greater or equal", ">="),
    CONTAINS("Contains", "contains"),
    DOES_NOT_CONTAIN("Does not contain", "notContains"),
    RANGE("Between", null),
    WITHIN_X_MILES("Within", "<="),
    BEYOND_X_MILES("Beyond", ">="),
    LEFT_BRACKET("(", null),
    RIGHT_BRACKET(")", null);

    private final String label;
    private final String operator;

    AdvancedSearchCondition(String label, String operator) {
        this.label = label;
        this.operator = operator;
    }

    public static String getServerOperator(AdvancedSearchCondition condition) {
        return condition.operator;
    }

    /**
     * The first condition with the operator, so "<=" and ">=" give LESS_OR_EQUAL and
     * GREATER_OR_EQUAL. Unknown operators give DEFAULT_VALUE.
     */
    public static AdvancedSearchCondition getByOperator(String operator) {
        for (AdvancedSearchCondition condition : values()) {
            if (operator.equals(condition.operator)) {
                return condition;
            }
        }
        return DEFAULT_VALUE;
    }

    @Override
    public String toString() {
        return label;
    }
}
