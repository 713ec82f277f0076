/*
 * Tests the audio cache service by sending it start intents and checking its local broadcasts and
 * its own getters. Each test gets a local HTTP server that sends the same body for every path. The
 * status is 404 when the path contains "missing", and the content type is HTML for ".html" paths.
 * command() delivers an intent to the service, but any worker service it starts waits in the
 * application's queue until runNext() takes it and calls its onHandleIntent on the test thread.
 * Tests therefore decide when each worker runs and in what order. Broadcasts collect in the shared
 * sent list, and sent(action, extra) picks values out of it.
 */
package com.ixlerel.dev5820.app622781;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev5820.app622781.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix from which every action, broadcast and extra name in these tests is built.
     */
    static final String P = "com.ixlerel.dev5820.app622781.";
    /**
     * 5000 zero bytes sent as the body of every response, so a downloaded file can be compared
     * byte for byte with it.
     */
    static final byte[] AUDIO = new byte[5000];
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    String base;
    ServiceController<AudioCacheService> controller;
    AudioCacheService acs;
    /**
     * Every caught broadcast in arrival order; it is not cleared inside a test, so later
     * assertions also see earlier commands' broadcasts.
     */
    List<Intent> sent = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The body length is the same for a 404, so a failed download still receives the full
            // body and must be rejected because of its status.
            ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
            ex.getResponseBody().write(AUDIO);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ConnectionChecker.init(app); // done by the activities and AudioService in the app
        IntentFilter filter = new IntentFilter();
        // Only these seven cache broadcasts are recorded; anything else the service sends is
        // ignored by sent().
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate has run here; acs is the same instance that command() later delivers
        // intents to through controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    void command(String action, String extra, String value) {
        // The intent carries a single string extra under P + "extra." + extra; it is started with
        // flags 0 and start id 1.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, 1);
        // Idling the main looper delivers the broadcasts the service posted, so they are in sent
        // when command() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service the app started, as the system would, and returns its name. */
    String runNext() throws Exception {
        // getNextStartedService removes the intent from the queue, so each call runs a different
        // worker; with none queued, intent is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends android.app.Service> c = Class.forName(intent.getComponent().getClassName())
                .asSubclass(android.app.Service.class);
        Object service = Robolectric.buildService(c, intent).create().get();
        // getDeclaredMethod looks only at the class itself, so the worker must declare
        // onHandleIntent directly; setAccessible is needed because the method is protected.
        Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        // Runs the job synchronously instead of on an IntentService thread, so files and state are
        // final when the invoke returns.
        m.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return c.getSimpleName();
    }

    /**
     * Returns the given extra of each recorded broadcast with this action, in order; a broadcast
     * without that extra adds null.
     */
    List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent i : sent) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + action)) {
                values.add(i.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws Exception {
        String url = base + "/song.mp3";
        command("DOWNLOAD", "FROM_URI", url);
        // The download runs in a separate FileDownloader service, so nothing is fetched until
        // runNext().
        assertEquals("FileDownloader", runNext());
        String path = acs.getPath(url);
        assertTrue(path.startsWith(acs.getCacheDirectory() + "/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheState.DOWNLOADED, acs.getItem(url).state);
        assertTrue(acs.isDownloaded(url));
        // One status broadcast per step, in the order the download went through them.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("STATUS_CHANGE", "STATUS"));
        assertEquals(Arrays.asList(path), sent("DOWNLOADED", "TO_PATH"));

        // Asked again, the cached track is reported and no download notification stays.
        command("DOWNLOAD", "FROM_URI", url);
        // The second request queues no new worker and reports the cached track once.
        assertEquals(1, sent("ALREADY_IN_CACHE", "FROM_URI").size());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // Two kinds of failure: a 404 status, and a 200 whose content type is HTML instead of
        // audio.
        for (String url : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            command("DOWNLOAD", "FROM_URI", url);
            assertEquals("FileDownloader", runNext());
            assertEquals(CacheState.ERROR, acs.getItem(url).state);
            assertFalse(acs.isDownloaded(url));
            assertFalse(new File(acs.getPath(url)).exists());
        }
        // One ERROR per failed URL; the first is the 404 case, and its message carries the status
        // code.
        assertEquals(2, sent("ERROR", "FILE").size());
        assertTrue(sent("ERROR", "FILE").get(0).contains("404"));
        assertTrue(sent("DOWNLOADED", "TO_PATH").isEmpty());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = base + "/song.mp3";
        command("DOWNLOAD", "FROM_URI", url);
        runNext();
        String path = acs.getPath(url);
        command("DOWNLOAD", "FROM_URI", url); // already cached: nothing is fetched again
        // peekNextStartedService does not remove anything; null means the repeated request queued
        // no download.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(Arrays.asList(url), sent("ALREADY_IN_CACHE", "FROM_URI"));

        // Makes Robolectric's AsyncTasks run on the calling thread, so the delete finishes inside
        // command().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        command("DELETE", "FROM_URI", url);
        assertFalse(new File(path).exists());
        assertFalse(acs.isDownloaded(url));
        assertEquals(Arrays.asList(path), sent("DELETED", "TO_PATH"));
    }

    @Test
    public void cacheMapIsSavedLoadedAndUpdated() throws Exception {
        String url = base + "/a.mp3", url2 = base + "/b.mp3";
        // Selecting a cache with no file yet still starts a loader.
        acs.selectCache("t_cache.dat");
        assertEquals("AudioCacheLoader", runNext()); // no file yet
        acs.setItemWithStatus(url, 1234, CacheState.DOWNLOADED);
        acs.setItemFlag(url, true);
        command("SAVE_CACHE", "FILENAME", "t_cache.dat");
        assertEquals("AudioCacheSaver", runNext());
        assertEquals(Arrays.asList("t_cache.dat"), sent("SAVED", "FILENAME"));

        // Zeroes the size in memory, so a 1234 after the load below can only have come from the
        // saved file.
        acs.setItemSize(url, 0);
        command("LOAD_CACHE", "FILENAME", "t_cache.dat");
        assertEquals("AudioCacheLoader", runNext());
        assertEquals(Arrays.asList("t_cache.dat"), sent("LOADED", "FILENAME"));
        assertEquals(1234, acs.getItem(url).size); // the saved value came back from the file

        // a download for t_cache.dat that ends after the switch to u_cache.dat goes to the updater
        acs.startDownload(url2);
        acs.selectCache("u_cache.dat");
        // runNext() takes workers in the order they were started. The download was queued before
        // the switch, then the saver and loader of the switch, and the updater last, because the
        // download finished only after the map had changed.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater"),
                Arrays.asList(runNext(), runNext(), runNext(), runNext()));
        // A fresh map read straight from t_cache.dat shows what the file itself holds, apart from
        // the service's memory.
        AudioCacheMap stored = new AudioCacheMap();
        stored.loadFromFile(app, "t_cache.dat", new SimpleCancelSignal());
        assertTrue(stored.isDownloaded(url));
        assertEquals(1234, stored.getItem(url).size);
        assertTrue(stored.isDownloaded(url2));
        assertEquals(CacheState.DOWNLOADED, stored.getState(url2));
        assertTrue(new File(stored.getPath(url2)).exists());
        assertEquals(Arrays.asList(url2), sent("DOWNLOADED", "FROM_URI"));
    }

    @Test
    public void missingPrefetchFileIsNotAskedForAgain() throws Exception {
        // The first prefetch of a file that does not exist starts a loader, which finds nothing.
        acs.prefetchCache("none_cache.dat");
        assertEquals("AudioCacheLoader", runNext()); // FILE_NOT_FOUND
        // The second prefetch of the same missing file starts no service at all.
        acs.prefetchCache("none_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void evictionPastMaxItemsDeletesTheOldestDownload() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        List<String> deleted = new ArrayList<>();
        // Room for one item; the listener records url, file name and ok flag for each deletion.
        AudioCacheMap map = new AudioCacheMap(1, (url, fileName, ok) -> deleted.add(url + " " + fileName + " " + ok));
        map.setPath("a", file.getPath());
        map.setItemFlag("a", true);
        // A second item goes past the limit of one, so "a" is evicted, its file is removed and the
        // listener is called with ok true.
        map.setItemStatus("b", CacheState.QUEUED);
        assertFalse(map.containsItem("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a " + file.getPath() + " true"), deleted);
    }
}
