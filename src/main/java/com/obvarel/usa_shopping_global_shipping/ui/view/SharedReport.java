package com.obvarel.usa_shopping_global_shipping.ui.view;

/**
 * This entity represents a report that was shared<br/>
 */
public class SharedReport
{
    public String name = "";
    public String url = "";
    public String formId = "";
    /**
     * Stays null until assigned.
     */
    public Type type;

    /**
     * this enum represents the type of report
     */
    public static enum Type
    {
        PDF("application/pdf"),
        XLS("application/vnd.ms-excel"),
        /**
         * Fallback for MIME types not listed above. Its value is empty.
         */
        INVALID("");

        private final String value;

        Type(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * Exact, case-sensitive match on the MIME type. Unknown or null input returns INVALID,
         * never null.
         */
        public static Type fromValue(String value)
        {
            for (Type type : values())
            {
                if (type.getValue().equals(value))
                {
                    return type;
                }
            }
            return INVALID;
        }
    }

    /**
     * This enum tells whether to save the document or to show it
     */
    public static enum Action
    {
        SAVE, VIEW;
    }
}
