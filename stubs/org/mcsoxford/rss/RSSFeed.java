// Replacement for the org.mcsoxford.rss RSSFeed: the <channel> of an RSS 2.0 feed with its items in document order.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {
    String title;
    String description;
    Uri link;
    final List<RSSItem> items = new ArrayList<RSSItem>();

    public String getTitle() {
        return title;
    }

    /** Null when the channel has no description. */
    public String getDescription() {
        return description;
    }

    public Uri getLink() {
        return link;
    }

    public List<RSSItem> getItems() {
        return items;
    }
}
