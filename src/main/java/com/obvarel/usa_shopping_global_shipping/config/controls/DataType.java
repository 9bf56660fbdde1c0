/*
 * Lists the value types a control or field can have and turns configuration type strings into
 * them.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public enum  DataType {
    TEXT, NUMBER, EMAIL, PASSWORD, DATETIME, DATE, TIME, BOOLEAN, DATASOURCE;

    /**
     * Matching is exact and case-sensitive, and email comes from "email address"; any other
     * string, including null, gives TEXT, and no string yields BOOLEAN or DATASOURCE.
     */
    public static DataType resolveType(String stringType) {
        DataType type = TEXT;

        if ("text".equals(stringType)) {
            type = TEXT;
        } else if ("number".equals(stringType)) {
            type = NUMBER;
        } else if ("email address".equals(stringType)) {
            type = EMAIL;
        } else if ("password".equals(stringType)) {
            type = PASSWORD;
        } else if ("date".equals(stringType)) {
            type = DATE;
        } else if ("time".equals(stringType)) {
            type = TIME;
        } else if ("datetime".equals(stringType)) {
            type = DATETIME;
        }

        return type;
    }
}
