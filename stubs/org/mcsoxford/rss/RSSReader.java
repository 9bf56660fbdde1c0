// Replacement for the org.mcsoxford.rss RSSReader: fetches a feed over HTTP and parses RSS 2.0 with the platform's XmlPullParser.
package org.mcsoxford.rss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

public class RSSReader {

    public RSSFeed load(String uri) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // A status other than 200 ends in an IOException here, where the library reports it as
            // an RSSReaderException carrying the status code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads title, description and link of the channel, and title, description, link and pubDate of
     * each item. Elements in a namespace and those nested deeper (image, source, ...) are skipped.
     */
    private RSSFeed parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        RSSFeed feed = new RSSFeed();
        RSSItem item = null;
        Deque<String> path = new ArrayDeque<String>();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                // Elements in a namespace (atom:link, dc:date, ...) are not RSS 2.0 fields.
                String name = "".equals(parser.getNamespace()) ? parser.getName() : parser.getNamespace() + ":" + parser.getName();
                String parent = path.peek();
                if ("channel".equals(parent) && "item".equals(name)) {
                    item = new RSSItem();
                    feed.items.add(item);
                    path.push(name);
                } else if ("channel".equals(parent) && isField(name)) {
                    String text = parser.nextText().trim();
                    if ("title".equals(name)) {
                        feed.title = text;
                    } else if ("description".equals(name)) {
                        feed.description = text;
                    } else if ("link".equals(name)) {
                        feed.link = Uri.parse(text);
                    }
                } else if ("item".equals(parent) && item != null && (isField(name) || "pubDate".equals(name))) {
                    String text = parser.nextText().trim();
                    if ("title".equals(name)) {
                        item.title = text;
                    } else if ("description".equals(name)) {
                        item.description = text;
                    } else if ("link".equals(name)) {
                        item.link = Uri.parse(text);
                    } else {
                        item.pubDate = parseDate(text);
                    }
                } else {
                    path.push(name);
                }
            } else if (event == XmlPullParser.END_TAG) {
                path.pop();
            }
            event = parser.next();
        }
        return feed;
    }

    private static boolean isField(String name) {
        return "title".equals(name) || "description".equals(name) || "link".equals(name);
    }

    /** RFC 822 date as RSS 2.0 uses it, e.g. "Sat, 07 Sep 2002 00:00:01 GMT". */
    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
