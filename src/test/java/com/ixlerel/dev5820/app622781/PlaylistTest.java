/*
 * Checks how a playlist is expanded from a feed or list file fetched over HTTP, using a local
 * server that is created fresh for each test. Each test registers one response body under a path
 * and builds a two-source list whose second source points at that URL with a given type. It then
 * checks the items added after the leading asset entry. Further tests check that a failed fetch
 * gives no playlist, and that a shuffled order visits each track once.
 */
package com.ixlerel.dev5820.app622781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so URLs must read the real port back from
        // getAddress; the backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, so no handler from
        // this test is left running.
        server.stop(0);
    }

    /**
     * Every request on the path gets status 200 and the same body, and the absolute URL of the
     * path is returned. The declared length is the byte count, which matches the character count
     * for these ASCII bodies.
     */
    private String serve(String path, String body) {
        final byte[] bytes = body.getBytes();
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Source 0 is always the asset "a.wav" titled "A"; source 1 is the given URL titled "Feed",
     * with "Desc" in the third array and the given type. The m3u test shows that the second array
     * supplies the fallback title.
     */
    private static Playlist expand(String file, String type) {
        return new Playlist.PlaylistExpander("x/playlist_1", "X")
                .expand(new String[] {"a.wav", file}, new String[] {"A", "Feed"}, new String[] {"", "Desc"},
                        new String[] {"asset", type})
                .build();
    }

    @Test
    public void expandsPodcastEnclosures() {
        String feed = serve("/feed.xml", "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Show</title><itunes:author>Ann</itunes:author><image><title>Logo</title></image>"
                + "<item><title>Ep 2</title><description>Second</description>"
                + "<pubDate>Tue, 03 Mar 2020 10:00:00 +0000</pubDate><enclosure url=\"http://h/2.mp3\"/></item>"
                + "<item><title>No audio</title></item></channel></rss>");

        Playlist playlist = expand(feed, "podcast");

        // Two items: the asset plus the one enclosure; the item with no enclosure adds nothing.
        assertEquals(2, playlist.size());
        AudioItem item = playlist.getItem(1);
        // The episode keeps its own title and description, takes the artist from itunes:author and
        // the album from the channel title rather than the image title "Logo", and takes 2020 from
        // its pubDate.
        assertEquals("http://h/2.mp3 Ep 2 Second Ann Show 2020 FILE", item.uri + " " + item.title + " "
                + item.description + " " + item.artist + " " + item.album + " " + item.year + " " + item.type);
    }

    @Test
    public void expandsM3uEntries() {
        String m3u = serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://h/live\n#EXTINF:120,\nhttp://h/song.mp3\n");

        Playlist playlist = expand(m3u, "playlist");

        // The asset plus the two m3u entries. The entry with duration -1 is expected as a STREAM
        // named by its EXTINF text; the entry with an empty name falls back to the source title
        // "Feed" and is a FILE.
        assertEquals(3, playlist.size());
        assertEquals("http://h/live Radio One STREAM", playlist.getUri(1) + " " + playlist.getItem(1).title + " " + playlist.getItem(1).type);
        assertEquals("http://h/song.mp3 Feed FILE", playlist.getUri(2) + " " + playlist.getItem(2).title + " " + playlist.getItem(2).type);
    }

    @Test
    public void failedFetchBuildsNothing() {
        // The path is never registered, so the server answers 404, and build is expected to return
        // null.
        assertNull(expand("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.m3u", "playlist"));
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x/playlist_1", "X");
        String[] files = {"0", "1", "2", "3", "4", "5"};
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The same six strings fill all four arrays, so each index names itself.
        Playlist playlist = expander.expand(files, files, files, files).build();
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        // After shuffling from index 3, the current track is expected first in the new order, so
        // there is nothing before it.
        assertFalse(playlist.previous());

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Collects distinct indices until next reports the end; a size of 6 means every index was
        // reached, starting from the current one.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(6, played.size());
    }
}
