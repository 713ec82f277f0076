/*
 * Runs the same tests against each of the 23 playlist manager services, selected by their id
 * suffix. The constructor derives the class, the action prefix and the extra-key prefix from the
 * id. handle() runs a job by calling onHandleIntent reflectively on the test thread and turns the
 * resulting broadcasts into "NAME {KEY=value}" strings with the prefixes removed. Each manager
 * keeps its current playlist in static state. staticCall finds its getter and setter by signature,
 * so tests seed that playlist before saving and set it to null before a load, to prove the load is
 * what filled it.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 23 playlist managers, driven as the activities drive them: an intent per job, results caught
 * as local broadcasts. PMee21 reads its extras under its own key spelling.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.ixlerel.dev5820.app622781.";

    /**
     * name "{0}" labels each run with its id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> ids() {
        List<Object[]> ids = new ArrayList<>();
        // 23 ids; every test method runs once for each.
        for (String id : ("1583755473_0b230c512c 1583755844_480e4d64de 1583757340_fd157f5c62 1583757647_ee21f8610b "
                + "1583758082_7a5dc8c58e 1583758326_71317c6ba5 1583758524_63c81814ee 1583761031_6b2590ca6a "
                + "1583762658_31dadbdb98 1583762890_efc24fcd6d 1583763153_2cb98077cc 1583763381_cc0cba1e93 "
                + "1583763654_09a5aa9f11 1583763864_c30d51aeae 1583764044_f4846747d9 1583764247_83295bd119 "
                + "1583764441_2e70004e0c 1583764626_13f96978bb 1583764785_cf9843d1a3 1583764990_5848cfe13e "
                + "1583765239_a4853a9207 1583765452_6514429a6f 1583765662_649a5f8b22").split(" ")) {
            ids.add(new Object[] {id});
        }
        return ids;
    }

    private final String id;
    private final Class<? extends IntentService> cls;
    private final String action;
    private final String extra;
    private final List<Intent> received = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String id) throws ClassNotFoundException {
        this.id = id;
        // asSubclass throws ClassCastException if the class found does not extend IntentService.
        cls = Class.forName(P + "Audioplayer_" + id + "_PlaylistManager").asSubclass(IntentService.class);
        action = P + "Audioplayer_" + id + ".PlaylistManager.";
        // For example, FILENAME is read as P + "PlaylistManager.FILENAME" for that one id and as P
        // + "PlaylistManager.extra.FILENAME" for the others.
        extra = P + (id.endsWith("ee21f8610b") ? "PlaylistManager." : "PlaylistManager.extra.");
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(action + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void savedPlaylistLoadsBackWhenFresh() throws Exception {
        Playlist seed = seed();
        assertEquals(Arrays.asList("PLAYLIST_SAVED {FILENAME=p.json}"), run(job("SAVE").putExtra(extra + "FILENAME", "p.json")));
        assertTrue(new File(context.getFilesDir(), "p.json").exists());

        // Clears the static playlist, so the id checked after the load must have come from the
        // file.
        staticCall(Void.TYPE, (Object) null);
        // 86400000 ms is one day, and the file saved just above is well inside it.
        assertEquals(Arrays.asList("PLAYLIST_LOADED {FILENAME=p.json, PLAYLIST_ID=" + seed.id + "}"), run(load("p.json", 86400000L)));
        assertEquals(seed.id, ((Playlist) staticCall(Playlist.class)).id);

        // An empty file name makes the save fail, and it reports ERROR with the empty name.
        assertEquals(Arrays.asList("ERROR {FILENAME=, STATUS=ERROR_SAVING}"), run(job("SAVE").putExtra(extra + "FILENAME", "")));
    }

    @Test
    public void loadReportsStaleMissingAndEmptyName() throws Exception {
        seed();
        run(job("SAVE").putExtra(extra + "FILENAME", "old.json"));
        File file = new File(context.getFilesDir(), "old.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Backdates the saved timestamp by two days, past the one-day maximum age used below, so
        // the load reports STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Rewrites only the first "timestamp" number in the saved JSON and leaves the rest as
        // saved.
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\"\\s*:\\s*\\d+", "\"timestamp\":" + twoDaysAgo)
                .getBytes(StandardCharsets.UTF_8));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED {FILENAME=old.json, STATUS=STALE}"), run(load("old.json", 86400000L)));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED {FILENAME=none.json, STATUS=NOT_FOUND}"), run(load("none.json", 0L)));
        assertEquals(Arrays.asList("ERROR {FILENAME=, STATUS=ERROR_LOADING}"), run(load("", 0L)));

        // An unreadable file must not leave LOADING stored, or the activity never asks again.
        Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        // A lone "{" cannot be parsed; this is reported as PLAYLIST_NOT_LOADED with ERROR_LOADING,
        // not as an ERROR broadcast.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED {FILENAME=bad.json, STATUS=ERROR_LOADING}"), run(load("bad.json", 0L)));
    }

    @Test
    public void expandBuildsTheArrayTracksAndSavesThem() throws Exception {
        Playlist seed = seed();
        // With SAVE_AFTER_EXPANDING, EXPANDED is followed by SAVED under the given file name. The
        // resource arrays of one manager are used for every manager.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED {PLAYLIST_ID=" + seed.id + "}", "PLAYLIST_SAVED {FILENAME=e.json}"), run(job("EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Audioplayer_1583764044_f4846747d9_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audioplayer_1583764044_f4846747d9_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583764044_f4846747d9_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1583764044_f4846747d9_track_types)
                .putExtra(extra + "FILENAME", "e.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true)));
        String[] files = context.getResources().getStringArray(R.array.Audioplayer_1583764044_f4846747d9_track_files);
        String[] titles = context.getResources().getStringArray(R.array.Audioplayer_1583764044_f4846747d9_track_titles);
        Playlist expanded = (Playlist) staticCall(Playlist.class);
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            // Each track's URI and title must match the arrays at the same index.
            assertEquals(files[i] + " " + titles[i], expanded.getUri(i) + " " + expanded.getItem(i).title);
        }

        // Cleared again, so the checks after the load read the list back from e.json.
        staticCall(Void.TYPE, (Object) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED {FILENAME=e.json, PLAYLIST_ID=" + seed.id + "}"), run(load("e.json", 0L)));
        Playlist loaded = (Playlist) staticCall(Playlist.class);
        assertEquals(files.length, loaded.size());
        assertEquals(files[files.length - 1], loaded.getUri(files.length - 1));
    }

    @Test
    public void cancelTurnsLaterLoadAndExpandIntoCancelledErrors() throws Exception {
        String seedId = seed().id;
        run(job("SAVE").putExtra(extra + "FILENAME", "c.json"));
        // CANCEL goes through onStartCommand rather than onHandleIntent; the same instance pm then
        // handles the later jobs, and both report cancelled errors.
        IntentService pm = Robolectric.buildService(cls, job("CANCEL")).create().get();
        pm.onStartCommand(job("CANCEL"), 0, 1);

        assertEquals(Arrays.asList("ERROR {FILENAME=c.json, STATUS=CANCELLED_LOADING}"), handle(pm, load("c.json", 0L)));
        // EXPAND needs no resource extras here; the cancelled job still names the seeded
        // playlist's id.
        assertEquals(Arrays.asList("ERROR {PLAYLIST_ID=" + seedId + ", STATUS=CANCELLED_EXPANDING}"), handle(pm, job("EXPAND")));
    }

    /** Makes an empty playlist the manager's current one, as the activity sets its list before EXPAND or SAVE. */
    private Playlist seed() throws Exception {
        // An empty list whose id takes the form "Audioplayer_<id>/playlist_1".
        Playlist seed = new Playlist.PlaylistExpander("Audioplayer_" + id + "/playlist_1", "Seed").build();
        staticCall(Void.TYPE, seed);
        return seed;
    }

    private Intent job(String name) {
        // An explicit intent to the manager class whose action is the prefix + "action." + name.
        return new Intent(action + "action." + name, null, context, cls);
    }

    private Intent load(String fileName, long maxAge) {
        return job("LOAD").putExtra(extra + "FILENAME", fileName).putExtra(extra + "MAX_AGE_MILLISECS", maxAge);
    }

    private List<String> run(Intent intent) throws Exception {
        // Builds a new service instance for each job, with onCreate already run.
        return handle(Robolectric.buildService(cls, intent).create().get(), intent);
    }

    /** Runs the job on this thread and returns the broadcasts it sent, as "NAME {EXTRA=value, ...}". */
    private List<String> handle(IntentService pm, Intent intent) throws Exception {
        // Cleared so the result holds only this job's broadcasts.
        received.clear();
        Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(pm, intent);
        // Broadcasts sent from the job reach the receiver only after the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (Intent i : received) {
            // TreeMap sorts the keys, so the extras print in a fixed order, e.g.
            // "{FILENAME=p.json, PLAYLIST_ID=...}".
            Map<String, Object> extras = new TreeMap<>();
            for (String key : i.getExtras().keySet()) {
                // Cuts the same prefix used for the input extras from every broadcast key.
                extras.put(key.substring(extra.length()), i.getExtras().get(key));
            }
            // Removes the action prefix and "broadcast.", leaving names such as PLAYLIST_SAVED.
            sent.add(i.getAction().substring(action.length() + "broadcast.".length()) + " " + extras);
        }
        return sent;
    }

    /**
     * Calls the manager's static playlist getter (no argument, returns Playlist) or setter (one
     * Playlist argument); their names differ between managers (getCurrentPlaylist, getLastPlaylist, ...).
     */
    private Object staticCall(Class<?> returns, Object... args) throws Exception {
        // Returns the first static method matching both return type and parameters.
        // staticCall(Void.TYPE, (Object) null) passes one null argument and so finds the setter;
        // without the cast, a null array would be passed and args.length would throw.
        for (Method m : cls.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), args.length == 0 ? new Class<?>[0] : new Class<?>[] {Playlist.class})) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        // Fails the test when no declared static method has the wanted signature.
        throw new AssertionError("no static playlist accessor in " + cls);
    }
}
