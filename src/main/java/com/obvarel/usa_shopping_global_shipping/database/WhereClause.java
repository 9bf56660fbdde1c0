/*
 * Turns an ordered list of WhereItem filter rows into a boolean formula and tests records against
 * it. build first turns the rows into an infix token list, putting AND/OR operators between rows
 * and keeping bracket rows as brackets. It then reorders that list into postfix with a
 * shunting-yard pass that groups AND before OR. getResult walks the postfix list with a stack for
 * one record. build must run before getResult, since formula is null until then.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.config.controls.XMLDataWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

public class WhereClause {

    private List<FormulaItem> formula;
    private List<FormulaItem> infixFormula;
    private List<WhereItem> queryItems;
    HashMap<String, Integer> priorities = new HashMap<>();

    public void build(List<WhereItem> queryItems) throws Exception {

        // The table is cleared and refilled on each build. A lower number binds tighter, so AND
        // (1) groups before OR (2).
        priorities.clear();
        priorities.put("OR", 2);
        priorities.put("AND", 1);

        this.queryItems = queryItems;

        List<FormulaItem> infixFormula = makeInfixNotation(queryItems);
        List<FormulaItem> polishFormula = makePolishNotation(infixFormula);

        this.formula = polishFormula;
        this.infixFormula = infixFormula;

    }

    /**
     * Operands go straight to the output queue. Operators wait on the stack and drain to the queue
     * when a new operator of equal or looser rank arrives, so equal operators group left to right.
     * For A AND B OR C the result is A B AND C OR: OR arrives with AND on top, and 2 - 1 = 1 ≥ 0
     * pops AND first.
     */
    private List<FormulaItem> makePolishNotation(List<FormulaItem> infixFormula) throws Exception {


        List<FormulaItem> polishFormula = new ArrayList<>();
        Queue<FormulaItem> operandsQueue = new LinkedList<>();
        Stack<FormulaItem> operatorsStack = new Stack<>();

        for (FormulaItem item : infixFormula) {

            if (item.type == FormulaItem.ItemType.OPERAND) {

                operandsQueue.add(item);

            } else if (item.type == FormulaItem.ItemType.OPERATOR) {

                while(!operatorsStack.isEmpty() && operatorsStack.peek().type != FormulaItem.ItemType.LEFT_BRACKET && compareOperators(item, operatorsStack.peek()) >= 0) {
                    operandsQueue.add(operatorsStack.pop());
                }
                operatorsStack.push(item);

            } else if (item.type == FormulaItem.ItemType.LEFT_BRACKET) {

                operatorsStack.push(item);

            } else if (item.type == FormulaItem.ItemType.RIGHT_BRACKET) {

                // A right bracket drains operators back to its matching left bracket. If the stack
                // empties first, there is no match to pop.
                while(!operatorsStack.isEmpty() && operatorsStack.peek().type != FormulaItem.ItemType.LEFT_BRACKET) {

                    operandsQueue.add(operatorsStack.pop());
                }

                if (operatorsStack.isEmpty()) {
                    throw new Exception("Unbalanced brackets");
                }
                // Discards the matching left bracket, so this branch never outputs brackets.
                operatorsStack.pop();
            }
        }

        // Operators still on the stack follow all queued items, top first.
        polishFormula.addAll(operandsQueue);
        while(!operatorsStack.isEmpty()) {
            polishFormula.add(operatorsStack.pop());
        }
        return polishFormula;
    }

    /**
     * Returns zero or a positive value when first binds no tighter than second. An operator string
     * missing from priorities yields null, and unboxing it for the subtraction throws
     * NullPointerException.
     */
    private int compareOperators(FormulaItem first, FormulaItem second) {
        Integer firstPriority = priorities.get(first.operator);
        Integer secondPriority = priorities.get(second.operator);
        return firstPriority - secondPriority;
    }

    /**
     * Each non-bracket row becomes an operand, and the operator joining row i to row i+1 comes
     * from row i's comparator. No operator follows the last row, a left bracket, or a row just
     * before a right bracket. For example, rows X(AND), "(", Y(OR), Z, ")" yield X AND ( Y OR Z ).
     */
    private List<FormulaItem> makeInfixNotation(List<WhereItem> queryItems) {

        List<FormulaItem> infixFormula = new ArrayList<>();
        for (int i = 0; i < queryItems.size(); i++) {

            WhereItem queryItem = queryItems.get(i);

            if (queryItem.getCondition() != AdvancedSearchCondition.LEFT_BRACKET && queryItem.getCondition() != AdvancedSearchCondition.RIGHT_BRACKET) {
                infixFormula.add(FormulaItem.makeOperand(queryItem));
            }

            if (queryItem.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
                infixFormula.add(FormulaItem.makeLeftBracket(queryItem));
            }

            if (queryItem.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                infixFormula.add(FormulaItem.makeRightBracket(queryItem));
            }

            if (i < queryItems.size() - 1 && queryItem.getCondition() != AdvancedSearchCondition.LEFT_BRACKET && queryItems.get(i+1).getCondition() != AdvancedSearchCondition.RIGHT_BRACKET)  {
                infixFormula.add(FormulaItem.makeOperator(queryItem));
            }
        }
        return infixFormula;
    }

    /**
     * Each operand pushes whether the record's field value passes its row filter. Each operator
     * pops two values and pushes their combination. The field value is cast to String, so filtered
     * fields must hold strings. An empty formula makes the final pop throw EmptyStackException,
     * and leftover values throw "Invalid result".
     */
    public Boolean getResult(DataSourceRecord record) throws Exception {

        Stack<Boolean> stack = new Stack<>();

        for (FormulaItem item : this.formula) {


            if (item.type == FormulaItem.ItemType.OPERAND) {

                String fieldId = item.queryItem.getField().getId();
                String fieldValue = (String)record.getDataMap().get(fieldId);

                boolean passed = XMLDataWrapper.rowWasPassedFilterItem(fieldValue, item.queryItem);
                stack.push(passed);
            } else if (item.type == FormulaItem.ItemType.OPERATOR) {

                Boolean operand1 = stack.pop();
                Boolean operand2 = stack.pop();
                // Both sides are already evaluated and OR/AND are commutative, so pop order does
                // not change the result.
                if (item.operator.equals("OR")) {
                    operand1 = operand1 | operand2;
                } else if (item.operator.equals("AND")) {
                    operand1 = operand1 & operand2;
                } else {
                    throw new Exception("Invalid formula");
                }
                stack.push(operand1);

            }
        }

        Boolean value = stack.pop();

        if (!stack.isEmpty()) {
            throw new Exception("Invalid result");
        }

        return value;
    }

    /**
     * One formula token. queryItem is kept for every kind, while operator is set only on OPERATOR
     * tokens.
     */
    public static class FormulaItem {

        public enum ItemType {
            OPERAND,
            OPERATOR,
            LEFT_BRACKET,
            RIGHT_BRACKET
        }

        public ItemType type;
        public WhereItem queryItem;
        public String operator;

        public static FormulaItem makeOperand(WhereItem item) {
            FormulaItem formulaItem = new FormulaItem();
            formulaItem.type = ItemType.OPERAND;
            formulaItem.queryItem = item;
            return formulaItem;
        }

        /**
         * The operator text is the row's comparator, which compareOperators and getResult match as
         * "OR" or "AND".
         */
        public static FormulaItem makeOperator(WhereItem item) {
            FormulaItem formulaItem = new FormulaItem();
            formulaItem.type = ItemType.OPERATOR;
            formulaItem.operator = item.getComparator();
            formulaItem.queryItem = item;
            return formulaItem;
        }

        public static FormulaItem makeLeftBracket(WhereItem item) {
            FormulaItem formulaItem = new FormulaItem();
            formulaItem.type = ItemType.LEFT_BRACKET;
            formulaItem.queryItem = item;
            return formulaItem;
        }

        public static FormulaItem makeRightBracket(WhereItem item) {
            FormulaItem formulaItem = new FormulaItem();
            formulaItem.type = ItemType.RIGHT_BRACKET;
            formulaItem.queryItem = item;
            return formulaItem;
        }


    }



}
