/*
 * Holds an aggregate operation and the field it applies to. It is parsed from text such as
 * "sum(price)", and toString writes it back in the same form. Instances come only from fromString
 * or none and compare by type and field.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class AggregateFunction implements Serializable{

    private DataSourceEnums.AggregateFunctionType functionType = DataSourceEnums.AggregateFunctionType.NONE;
    private String affectedField;

    public DataSourceEnums.AggregateFunctionType getFunctionType() {
        return functionType;
    }
    public String getAffectedField(){return affectedField;}

    /**
     * Splits on either parenthesis and drops trailing empty pieces. "SUM(price)" gives
     * ["SUM","price"], so the type is SUM (matched case-insensitively) and the field is "price".
     * "count()" gives ["count"] and leaves the field null. "()" gives no pieces and reaches the
     * else branch. A null input throws.
     */
    public static AggregateFunction fromString(String functionString){
        final AggregateFunction result = new AggregateFunction();

        final String[] parts = functionString.split("[\\(\\)]");
        if (parts.length > 0) {
            result.functionType = DataSourceEnums.AggregateFunctionType.fromValue(parts[0]);
            if(parts.length > 1) {
                result.affectedField = parts[1];
            }
        }
        else {
            result.functionType = DataSourceEnums.AggregateFunctionType.NONE;
        }

        return result;
    }

    public static AggregateFunction none(){
        return new AggregateFunction();
    }

    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        final AggregateFunction aggregateFunction = (AggregateFunction) o;

        if(aggregateFunction.getFunctionType() != this.getFunctionType()){
            return false;
        }

        if(aggregateFunction.affectedField != null ? !aggregateFunction.affectedField.equals(this.affectedField) : this.affectedField != null){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode(){
        int result = functionType.hashCode();
        result = 31 * result + (affectedField != null ? affectedField.hashCode() : 0);
        return result;
    }

    @Override
    public String toString(){
        // NONE with no field prints "()", which fromString reads back as NONE with a null field,
        // so the round trip yields an equal object.
        final String result = functionType.getValue() + "(" + StringUtils.defaultString(affectedField) + ")";
        return result;
    }
}
