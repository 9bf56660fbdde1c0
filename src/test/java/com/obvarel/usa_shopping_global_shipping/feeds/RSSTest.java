/*
 * Serves a feed file over a local HTTP server and checks that RSS parses it into a Channel of
 * items, and that a 404 leaves no channel. serveFeed starts the server before each test, stop
 * shuts it down afterwards, and url builds request addresses from whatever port the server bound.
 */
package com.obvarel.usa_shopping_global_shipping.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Reading a small feed into the channel and items the RSS screen lists. */
@RunWith(RobolectricTestRunner.class)
public class RSSTest {

    private HttpServer server;

    @Before
    public void serveFeed() throws IOException {
        final byte[] feed = Files.readAllBytes(Paths.get("src/test/resources/feeds/small.rss"));
        // Port 0 lets the system choose a free port, so url must read the real port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/small.rss");
                // A length of -1 sends no body for the 404, while a 200 declares the exact byte
                // count of the feed.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? feed.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (found) {
                    out.write(feed);
                }
                // Closing the body stream completes the exchange, including for the empty 404
                // reply.
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void parseReadsTheChannelAndEachItem() throws Exception {
        RSS rss = new RSS(url("/small.rss"));
        rss.Parse();
        Channel channel = rss.getChannel();
        RssItem[] items = channel.getItems();
        assertEquals(2, items.length);
        assertEquals("New rates", items[0].getTitle());
        assertEquals("http://news.example/rates", items[0].getLink());
        assertEquals("Rates fall by 5%.", items[0].getDescription());
        // The expected value is parsed and printed with toLocaleString, so it follows the JVM's
        // default zone and locale instead of a fixed string.
        assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse("Tue, 10 Jun 2025 04:00:00 GMT")
                .toLocaleString(), items[0].getPubDate());
        assertEquals("Holiday hours", items[1].getTitle());
        assertNull(items[1].getPubDate());
        assertNull(items[1].getDescription());
    }

    @Test
    public void aFeedThatCannotBeReadLeavesNoChannel() {
        RSS rss = new RSS(url("/missing.rss"));
        rss.Parse();
        assertNull(rss.getChannel());
    }
}
