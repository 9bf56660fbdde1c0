package com.obvarel.usa_shopping_global_shipping.feeds;

/**
 * One item of an RSS channel. The publication date is kept as display text. Nothing fills the
 * media content, so it stays null.
 */
public class RssItem {
    private String title;
    private String link;
    private String description;
    private String pubDate;
    private String mediaContent;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getMediaContent() {
        return mediaContent;
    }
}
