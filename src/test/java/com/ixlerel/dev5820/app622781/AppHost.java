package com.ixlerel.dev5820.app622781;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app and Robolectric leaves out: the bound services get live
 * instances, and the intents started for services are run on them.
 */
final class AppHost {

    static AudioService player;
    static AudioCacheService cache;

    /** The web as the tests see it: http URL → page (absent = 404), served through a local proxy. */
    static final Map<String, byte[]> web = new HashMap<>();
    private static HttpServer proxy;

    private AppHost() {
    }

    /**
     * Creates the player and cache services and answers the screens' bindService with them; the
     * media player takes every source as a minute of audio.
     */
    static void start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService.registerCache("audio_cache.dat", null); // the static registry outlives a test
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /**
     * Points the app's plain-http connections at a proxy on 127.0.0.1 that answers from
     * {@link #web}. Call {@link #stop} after the test.
     */
    static void serveWeb() throws IOException {
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = web.get(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
            if (page != null) {
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    }

    static void stop() {
        web.clear();
        if (proxy != null) {
            proxy.stop(0);
            proxy = null;
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (cache != null) { // its local receivers would outlive the test otherwise
            cache.onDestroy();
            cache = null;
        }
    }

    /** Runs every intent started for a service so far, and those they start, then the main looper. */
    static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.getAction() == null && type == AudioCacheService.class) {
                continue; // a bindService, which Robolectric lists with the started services
            } else if (type == AudioService.class) {
                player.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
