package com.obvarel.usa_shopping_global_shipping.feeds;

/**
 * An RSS channel as RSS.Parse fills it: title, link, description and its items.
 */
public class Channel {
    private String title;
    private String link;
    private String description;
    private RssItem[] items;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RssItem[] getItems() {
        return items;
    }

    public void setItems(RssItem[] items) {
        this.items = items;
    }
}
