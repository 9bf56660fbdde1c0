// Replacement for the org.mcsoxford.rss RSSItem: one <item> of an RSS 2.0 channel.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

public class RSSItem {
    String title;
    String description;
    Uri link;
    Date pubDate;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Null when the item has no link. */
    public Uri getLink() {
        return link;
    }

    /** Null when the item has no date or it is not an RFC 822 date. */
    public Date getPubDate() {
        return pubDate;
    }
}
