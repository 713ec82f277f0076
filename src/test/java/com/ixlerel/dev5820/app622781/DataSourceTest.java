/*
 * Tests the DataSource AsyncTask, which fetches a stream server's status page and turns it into
 * AudioData. A local server records the requested path and User-Agent and returns whatever the
 * current test put in page. fetch() runs the task against "/live" and waits for it. It then idles
 * the main looper so the callbacks run, and every callback result goes into results in order.
 */
package com.ixlerel.dev5820.app622781;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {
    HttpServer server;
    String page;
    String path;
    String agent;
    /**
     * Holds an AudioData for each onDataLoaded and a "code message" string for each onError.
     */
    List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            path = ex.getRequestURI().getPath();
            agent = ex.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void fetch() throws Exception {
        DataSource task = new DataSource(new DataSource.DataCallback() {
            @Override
            public void onDataLoaded(AudioData data) {
                results.add(data);
            }

            @Override
            public void onError(String message, int code) {
                results.add(code + " " + message);
            }
        });
        // The URL ends in "/live", yet the server sees "/7.html", so the task requests its own
        // status path on the given host.
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
        // Waits up to ten seconds for the background work; the idle afterwards runs the callbacks
        // posted to the main thread.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStreamServer() throws Exception {
        // Seven comma-separated fields; the title is the rest of the text, so its own comma stays
        // in it.
        page = "<html><body>12,1,40,500,9,128,Band - Song, live</body></html>";
        fetch();
        assertEquals("/7.html", path);
        assertEquals("Mozilla/5.0", agent);
        assertEquals(1, results.size());
        AudioData data = (AudioData) results.get(0);
        assertEquals(12, data.currentListeners);
        assertEquals(1, data.streamStatus);
        assertEquals(40, data.peakListeners);
        assertEquals(500, data.maxListeners);
        assertEquals(9, data.uniqueListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Band - Song, live", data.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusPageGivesMinus3AndThenNoData() throws Exception {
        page = "<html><body>Not found</body></html>";
        fetch();
        // A page that is not a status page produces two callbacks: an error with code -3 carrying
        // the page, and then the shared empty AudioData, checked with assertSame.
        assertEquals(2, results.size());
        assertEquals("-3 " + page, results.get(0));
        assertSame(AudioData.empty(), results.get(1));
    }
}
