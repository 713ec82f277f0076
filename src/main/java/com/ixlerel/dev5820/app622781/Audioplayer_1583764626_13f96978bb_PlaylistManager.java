/*
 * Runs playlist LOAD, EXPAND and SAVE requests as an IntentService, so they are handled one at a
 * time on a worker thread. Each step records a PlaylistStatus in a volatile field and also in
 * private SharedPreferences, which lets the static helpers read the state from any context.
 * Results go back through LocalBroadcastManager. Before a loaded or expanded playlist is
 * announced, it is stored in the static currentPlaylist, and EXPAND and SAVE then work on that
 * same playlist. A CANCEL request is intercepted in onStartCommand on the main thread: it flags
 * the running loader or expander and stops the service.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling
 * requests to load, expand and save playlists.
 */
public class Audioplayer_1583764626_13f96978bb_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final String LOAD = "com.ixlerel.dev5820.app622781.Audioplayer_1583764626_13f96978bb.PlaylistManager.action.LOAD";
    public static final String SAVE = "com.ixlerel.dev5820.app622781.Audioplayer_1583764626_13f96978bb.PlaylistManager.action.SAVE";
    public static final String EXPAND = "com.ixlerel.dev5820.app622781.Audioplayer_1583764626_13f96978bb.PlaylistManager.action.EXPAND";
    public static final String CANCEL = "com.ixlerel.dev5820.app622781.Audioplayer_1583764626_13f96978bb.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent back to local receivers; ERROR and PLAYLIST_NOT_LOADED carry the
     * STATUS extra so receivers can tell which failure happened.
     */
    public static final String PLAYLIST_LOADED = "com.ixlerel.dev5820.app622781.Audioplayer_1583764626_13f96978bb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app622781.Audioplayer_1583764626_13f96978bb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.ixlerel.dev5820.app622781.Audioplayer_1583764626_13f96978bb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app622781.Audioplayer_1583764626_13f96978bb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR = "com.ixlerel.dev5820.app622781.Audioplayer_1583764626_13f96978bb.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; FILENAME and PLAYLIST_ID are used both in request intents and in outgoing
     * broadcasts.
     */
    public static final String FILENAME = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Read only by the EXPAND branch, with 0 as the default for the resource ids and false for
     * SAVE_AFTER_EXPANDING.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS";

    /**
     * Preference file where the status is stored, as the enum constant name, under STATUS_PREF.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app622781.Audioplayer_1583764626_13f96978bb.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    // one day
    private static final long MAX_AGE_DEFAULT = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. Once cancelled is set, it stays true for the rest of this
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1583764626_13f96978bb_PlaylistManager() {
        super("Audioplayer_1583764626_13f96978bb_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the
     * given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service. A max age of 0 makes loadPlaylist skip the
        // staleness check.
        Intent result = new Intent(LOAD, null, context, Audioplayer_1583764626_13f96978bb_PlaylistManager.class);
        result.putExtra(FILENAME, filename);
        result.putExtra(MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Loads the playlist from the given file. Returns null if it could not be
     * loaded or is older than maxAge (when maxAge is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
            // Status outcomes: a stale file gives STALE, a read gives FRESH, a failed open gives
            // ERROR_LOADING, and a missing file gives NOT_FOUND. If the loader is cancelled
            // without failing, the status stays LOADING and null is returned; the caller then
            // detects the cancel itself.
            Playlist result = null;

            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                try {
                    // The time is taken before open, so the age is measured from the moment the
                    // request started.
                    long now = System.currentTimeMillis();
                    loader.open(this, filename);
                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        long age = now - loader.timestamp;
                        // Example: with maxAge 86400000 and a timestamp 172800000 ms ago, age is
                        // greater than maxAge, so the result is STALE and null. A timestamp in the
                        // future gives a negative age, which is also STALE.
                        if (maxAge > 0 && (age < 0 || age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told only on a successful read, never for a stale
                            // file.
                            AudioService.onPlaylistLoaded(result);
                        }
                    } else if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            return result;
    }

    /**
     * Returns current playlist status in persistent storage
     * @param cw context wrapper, usually an activity
     * @return Returns current playlist status from persistent storage
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Gives UNKNOWN when nothing is stored. Enum.valueOf throws if the stored string is not a
        // constant name; saveStatusPref only ever writes names. The stored value may come from an
        // earlier service instance, because the preferences outlive the service.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS_PREF)) {
                result = PlaylistStatus.valueOf(pref.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getPrefsName() {
        return PREFS_NAME;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will read.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1583764626_13f96978bb_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * carrying that filename. Otherwise the playlist is wrapped in a new loader, which is stored
     * in the field; onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory field that the broadcasts read and the persisted copy that readStatus
     * reads, in that order.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus call elsewhere sees the new status as soon as
     * setStatus returns.
     */
    private void saveStatusPref(String pref, PlaylistStatus value) {
        final SharedPreferences sp = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(pref, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the status set just before this call, for example CANCELLED_LOADING. The
     * filename and the playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get current playlist. Should be called after a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast is received to get currently loaded playlist.
     *
     * @return the current playlist, or null if none was set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any ContextWrapper without binding
     * to the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent call, so the broadcast helpers
        // always find the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unfinished loads are cancelled by setting the loader's state directly. A save in
        // progress is spared, because savePlaylist uses the same loader field.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is set before the filename is validated, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // A missing extra falls back to one day; createLoadIntent passes 0 to disable the
                // age check.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
                        MAX_AGE_DEFAULT);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a CANCEL that arrived during loading
                    // overrides any result. Because cancelled is never reset, every later LOAD in
                    // the same instance also ends as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Reached for stale, missing or unreadable files; the STATUS extra tells
                        // which.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is used because broadcastPlaylistExpanded replaces the static field
                // during this branch.
                final Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // All four array ids must name existing string-array resources, because
                    // getStringArray throws Resources.NotFoundException for an unknown id such as
                    // the default 0.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // A null filename makes !"".equals(filename) true. If the flag is set,
                    // savePlaylist then rejects the null filename with ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel that arrived before expansion starts is reported at once, and the
                    // expansion is skipped.
                    if (cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist == null) {
                        newPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            newPlaylist = null;
                        } else {
                            // The expander starts from the old playlist's id and name, then copies
                            // its creator, info, annotation and image. expand(...).build() then
                            // produces the new playlist from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = oldPlaylist.creator;
                                expander.info = oldPlaylist.info;
                                expander.annotation = oldPlaylist.annotation;
                                expander.image = oldPlaylist.image;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Chooses exactly one outcome: already reported, cancelled during expansion
                    // (by CANCEL or onDestroy), success, or failure.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set before the broadcast. AudioService is passed the old
                        // playlist, while currentPlaylist becomes the new one. An optional save
                        // afterwards moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        broadcastPlaylistExpanded(oldPlaylistId, newPlaylist);
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // Always saves whatever currentPlaylist holds at this moment, which may be null.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // do nothing here
            }
        }
    }

    /**
     * Includes STATUS so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;
        intent.putExtra(FILENAME, filename);
        intent.putExtra(PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String oldPlaylistId,
                                           Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces currentPlaylist before the broadcast, as on load. The broadcast carries the
            // new id, not oldPlaylistId.
            currentPlaylist = newPlaylist;
            intent.putExtra(PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * onStartCommand runs on the main thread even while onHandleIntent is busy, so CANCEL takes
     * effect at once instead of waiting in the queue. super still queues the intent, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
