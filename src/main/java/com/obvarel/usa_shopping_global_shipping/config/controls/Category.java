package com.obvarel.usa_shopping_global_shipping.config.controls;

import java.io.Serializable;

/**
 * A nearby category: its name and icon URL, and the query text that finds its businesses.
 */
public class Category implements Serializable {

    private String name = "";
    private String icon = "";
    private String query = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
