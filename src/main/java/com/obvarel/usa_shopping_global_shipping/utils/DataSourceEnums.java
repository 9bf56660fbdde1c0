/*
 * Groups three enums that map display or config strings to constants. Each has a fromValue lookup
 * that falls back to a default constant instead of failing when nothing matches.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

public class DataSourceEnums {
    public enum FillFormFrom {
        CURRENT_ITEM  ("Current item"),
        SEARCH        ("search");

        private final String value;

        FillFormFrom(String value){
            this.value = value;
        }

        public String getValue(){ return value; }

        /**
         * Matching is exact and case-sensitive. Because the constant's string is the receiver of
         * equals, a null input simply returns CURRENT_ITEM.
         */
        public static FillFormFrom fromValue(String value){
            for(FillFormFrom type : FillFormFrom.values()){
                if(type.getValue().equals(value)){
                    return type;
                }
            }

            return FillFormFrom.CURRENT_ITEM; // Default value
        }
    }

    public enum AggregateFunctionType {
        FIRST("first"),
        LAST("last"),
        COUNT("count"),
        AVG("avg"),
        MAX("max"),
        MIN("min"),
        SUM("sum"),

        NONE("");

        private final String value;

        AggregateFunctionType(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }

        /**
         * Lowercases the input first, so "SUM" and "sum" both give SUM, and an empty string
         * matches NONE. Unlike the other two lookups, a null input throws at toLowerCase.
         */
        public static AggregateFunctionType fromValue(String value){
            final String lowerCaseValue = value.toLowerCase();
            for(AggregateFunctionType aggregateFunctionType : AggregateFunctionType.values()){
                if(aggregateFunctionType.getValue().equals(lowerCaseValue)){
                    return aggregateFunctionType;
                }
            }

            return AggregateFunctionType.NONE; // Return none as default value
        }
    }

    public enum SubmissionType {
        UPDATE  ("Update"),
        ADD     ("Add");

        private final String value;

        SubmissionType(String value){ this.value = value; }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match: "Update" gives UPDATE, but "update" or null gives ADD.
         */
        public static SubmissionType fromValue(String value){
            for(SubmissionType type : SubmissionType.values()){
                if(type.getValue().equals(value)){
                    return type;
                }
            }

            return SubmissionType.ADD; // Default value
        }
    }
}
