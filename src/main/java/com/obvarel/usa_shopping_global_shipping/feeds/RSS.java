/*
 * Loads an RSS feed from the stored URL with RSSReader and copies the channel's description, link
 * and title and each item into a Channel that holds an array of RssItem objects. Parse must run
 * before getChannel, which returns null until a load gets as far as creating the channel. Any
 * exception during loading or copying is logged with the URL and swallowed, so a failure part way
 * leaves the channel filled only as far as it got.
 */
package com.obvarel.usa_shopping_global_shipping.feeds;

import android.util.Log;

import java.util.Date;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

public class RSS {
    private static final String TAG = RSS.class.getSimpleName();

    private String url = "";
    private String rawRss = "";
    private Channel channel = null;

    public RSS(String url) {
        this.url = url;
    }



    public String getUrl() {
        return url;
    }

    public void Parse() {

        try {

            RSSReader reader = new RSSReader();
            RSSFeed feed = reader.load(getUrl());
            channel = new Channel();
            // A missing feed description becomes an empty string.
            channel.setDescription(feed.getDescription()==null ? "" : feed.getDescription());
            channel.setLink(feed.getLink().toString());
            channel.setTitle(feed.getTitle());

            List<RSSItem> items = feed.getItems();
            // The array is sized from the feed's item list, so index i holds the copy of the
            // feed's i-th item.
            RssItem[] snappiiItems = new RssItem[feed.getItems().size()];
            for (int i = 0; i < items.size(); i++) {
                RSSItem feedItem = items.get(i);
                RssItem item = new RssItem();
                item.setDescription(feedItem.getDescription());
                item.setLink(feedItem.getLink().toString());
                Date itemPubDate = feedItem.getPubDate();
                // setPubDate is only called for items that have a publication date, and the date
                // is stored as a locale-formatted string.
                if(itemPubDate != null){
                    item.setPubDate(itemPubDate.toLocaleString());
                }
                item.setTitle(feedItem.getTitle());

                snappiiItems[i] = item;
            }

            channel.setItems(snappiiItems);
        } catch (Exception e) {
            Log.e(TAG, "On rss parse. Url: "+url, e);
        }
    }

    public Channel getChannel() {
        return channel;
    }
}
