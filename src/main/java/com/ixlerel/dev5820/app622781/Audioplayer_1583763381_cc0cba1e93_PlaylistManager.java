/*
 * Runs playlist loading, expansion from resource arrays, and saving on the IntentService worker
 * thread, one queued intent at a time, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static readers
 * such as isLoading can query progress from any component without binding. The static pl holds the
 * current playlist: a successful load or expand replaces it, and EXPAND and SAVE read it, so they
 * need a prior load or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread
 * and sets flags that the worker checks after loading or expanding.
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
 * Encapsulate loading of playlist
 */
public class Audioplayer_1583763381_cc0cba1e93_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read in onDestroy and in broadcasts, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker after a load or an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest loader, created by loadPlaylist or savePlaylist, so that cancellation and
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any one service instance and is what the static getCurrentPlaylist
     * returns.
     */
    private static Playlist pl = null;

    /** Name of the preferences file */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app622781.Audioplayer_1583763381_cc0cba1e93.PlaylistManager";

    /** Preference key prefix */
    static final String PREFS = PREFS_NAME + ".";

    /** Prefix of the intent extras */
    private static final String EXTRAS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.";

    /**
     * Each action name adds a suffix to PREFS, for example PREFS + "broadcast.PLAYLIST_LOADED".
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFS + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFS + "broadcast.ERROR";

    /** Actions for IPC */
    private static final String PLAYLIST_ACTION_CANCEL = PREFS + "action.CANCEL";
    private static final String PLAYLIST_ACTION_LOAD = PREFS + "action.LOAD";
    private static final String PLAYLIST_ACTION_EXPAND = PREFS + "action.EXPAND";
    private static final String PLAYLIST_ACTION_SAVE = PREFS + "action.SAVE";

    /** Used to read/save status persistently */
    private static final String STATUS = "STATUS";

    /** Parameters for IPC */
    public static final String PLAYLIST_FILENAME = EXTRAS + "FILENAME";
    public static final String PLAYLIST_PLAYLIST_ID = EXTRAS + "PLAYLIST_ID";
    public static final String PLAYLIST_STATUS = EXTRAS + "STATUS";

    public static final String PLAYLIST_FILES_RES_ID = EXTRAS + "FILES_RES_ID";
    public static final String PLAYLIST_TITLES_RES_ID = EXTRAS + "TITLES_RES_ID";
    public static final String PLAYLIST_DESCRIPTIONS_RES_ID = EXTRAS + "DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_TRACK_TYPES_RES_ID = EXTRAS + "TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_SAVE_AFTER_EXPANDING = EXTRAS + "SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_MAX_AGE_MILLISECS = EXTRAS + "MAX_AGE_MILLISECS";

    // A local default value for staleness (one day)
    private static final long PLAYLIST_DEFAULT_MAX_AGE = (1000 * 60 * 60 * 24);

    /**
     * Creates a PlaylistManager IntentService.
     *
     */
    public Audioplayer_1583763381_cc0cba1e93_PlaylistManager() {
        super("Audioplayer_1583763381_cc0cba1e93_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for any stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Stays null until a load, an expansion or setCurrentPlaylist sets it.
     */
    static Playlist getCurrentPlaylist() {
        return pl;
    }

    public static String getKeyPrefix() {
        return PREFS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so an ongoing save is not marked cancelled.
        // Otherwise a running or pending loader is cancelled, and a running or pending expander
        // always is.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent would see this intent only
        // after the queued ones finish, so cancellation must be flagged here. The super call still
        // queues the intent, and onHandleIntent then ignores it.
        if (intent != null && PLAYLIST_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent to call the IntentService to load a playlist
     *
     * @param context a context
     * @param filename the filename of the playlist
     * @return an intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(PLAYLIST_ACTION_LOAD, null, context, Audioplayer_1583763381_cc0cba1e93_PlaylistManager.class);
        playlistIntent.putExtra(PLAYLIST_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness test, so the file is read however
        // old it is.
        playlistIntent.putExtra(PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // If the extra is absent, one day (86,400,000 ms) is used.
                final long staleness = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loaded = loadPlaylist(filename, staleness);
                // Cancellation outranks the result: even a playlist that was read is dropped, pl
                // is unchanged, and an error with CANCELLED_LOADING goes out.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loaded != null) {
                    if (loaded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // pl is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        pl = loaded;
                        broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_PLAYLIST_ID, loaded.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(PLAYLIST_STATUS, status.name());
                    broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (PLAYLIST_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = pl;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // All four ids must be supplied. A missing extra defaults to 0, which is not a
                // valid resource id.
                final int expandedId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
                final int expandedTitlesId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
                final int expandedDescId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                final int expandedTypesId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
                final String saveName = intent.getStringExtra(PLAYLIST_FILENAME);
                // A null saveName passes the empty-string test, so save follows the flag alone,
                // and savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean save = (!"".equals(saveName)) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = r.getStringArray(expandedId);
                            final String[] titles = r.getStringArray(expandedTitlesId);
                            final String[] desc = r.getStringArray(expandedDescId);
                            final String[] types = r.getStringArray(expandedTypesId);
                            // The expander keeps the current playlist's creator, info, annotation and
                            // image, and expand then supplies the resource arrays.
                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.image = playlist.image;
                            expanded = expander.expand(files, titles, desc, types).build();
                        }
                    }
                }
                // If the cancel was already seen before expansion, that branch set
                // CANCELLED_EXPANDING and broadcast it, so the status check stops a second error
                // broadcast.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, before pl
                        // is replaced and before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            pl = expanded;
                            broadcastIntent.putExtra(PLAYLIST_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving after the broadcast moves the status from EXPANDED through SAVING
                        // to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, saveName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (PLAYLIST_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If no playlist is current, pl is null and savePlaylist reports ERROR_SAVING.
                final Playlist playlist = pl;
                final String newName = intent.getStringExtra(PLAYLIST_FILENAME);

                savePlaylist(playlist, newName);
            } else if (PLAYLIST_ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Only a successful save returns early. An invalid playlist or filename, or an
        // IOException, falls through to ERROR_SAVING and an error broadcast with the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null unless the file is read as fresh. Status is left as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged if the loader is cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is read before open, so the time spent opening does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long lastModified = storage.timestamp;
                    final long diff = (now - lastModified);
                    // With maxAge 86,400,000, a file modified 2 hours ago gives diff 7,200,000 and
                    // is read as FRESH. One modified 25 hours ago gives 90,000,000 and is STALE,
                    // and so is a timestamp in the future, where diff is negative.
                    if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                        loaded = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notfound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Callers all run inside onHandleIntent on the worker thread, so the synchronous commit blocks
     * only that thread. readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status lets receivers tell which failure happened, for example ERROR_LOADING
        // or CANCELLED_EXPANDING.
        broadcastIntent.putExtra(PLAYLIST_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code install a playlist so EXPAND or SAVE can run without a prior load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        pl = playlist;
    }

}
