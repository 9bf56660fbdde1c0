/*
 * Recording quality levels read from configuration text.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public enum RecordQuality {
    LOW,
    MEDIUM,
    HIGH;

    /**
     * Case-sensitive; null or unmatched text, such as "LOW", gives MEDIUM.
     */
    public static RecordQuality fromString(String s){
        return ("low").equals(s) ? LOW : ("medium").equals(s) ? MEDIUM : "high".equals(s) ? HIGH: MEDIUM;
    }
}
