/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as an in-process broadcast. Each status change goes
 * through setStatus, which keeps it in the volatile field and in shared preferences, so the static
 * getStatus, isLoading, isSaving and isExpanding queries can read it from any context. The last
 * loaded or expanded playlist sits in the static lastPlaylist; EXPAND and SAVE act on it, and
 * report an error when nothing was loaded or set. Cancellation arrives through onStartCommand on
 * the main thread and reaches the running job through the volatile loader, expander and cancelled
 * fields.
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

public class Audioplayer_1583758524_63c81814ee_PlaylistManager extends IntentService {
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; change it only through setStatus so the preference copy stays in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept as fields so onStartCommand and onDestroy can cancel the running job from the main
     * thread; each load or save replaces loader with a new instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances and by callers of getCurrentPlaylist and setCurrentPlaylist;
     * replaced after each successful load or expand.
     */
    private static Playlist lastPlaylist;
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app622781.Audioplayer_1583758524_63c81814ee.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app622781.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Carries a PlaylistStatus name in ERROR and NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Milliseconds; a value of 0 or less turns the staleness check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The action prefix without its trailing dot, used as the preferences file name.
     */
    private static final String SHARED_PREFS_BACKUP = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which the status enum name is stored.
     */
    private static final String SHARED_PREFS_STATUS = "STATUS";

    public Audioplayer_1583758524_63c81814ee_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1583758524_63c81814ee_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD intent for this service. Passing 0 overrides the 24-hour default
     * onHandleIntent would use, so loadPlaylist skips the staleness check and reads the file
     * whatever its age.
     */
    static Intent loadIntent(final Context context, final String filePath) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1583758524_63c81814ee_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        // Pass on 0 by default
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. A failure sets ERROR_LOADING; after a cancel the caller's LOADING stays.
     */
    private Playlist loadPlaylist(final String filePath
            , final long maxAgeMs) {
        // Stored in the field before open runs, so a CANCEL arriving on the main thread can mark
        // this loader cancelled while it is loading.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        // This local shadows the status field; only the two catch blocks set it, and it is applied
        // after them.
        PlaylistStatus status = null;
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when loading began.
                long nowMs = System.currentTimeMillis();
                loader.open(this, filePath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMs = nowMs - loader.timestamp;
                    // Example with maxAgeMs of 86,400,000 (24 h): a file stamped 25 h ago gives an
                    // age of 90,000,000, which is larger, so STALE is set and null returned; a
                    // timestamp in the future gives a negative age and is STALE as well.
                    if (maxAgeMs > 0
                            && (fileAgeMs < 0
                            || fileAgeMs > maxAgeMs)
                            ) {
                        // Ignore what we got, playlist was too old, ergo considered STALE
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the playlist before onHandleIntent stores it
                        // in lastPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it shows the last setStatus made by any instance in this app,
     * and UNKNOWN when nothing was ever stored; the stored text is an enum name written by
     * saveStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_BACKUP, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            _status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return _status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path sets ERROR_SAVING and broadcasts an error without
     * touching any file; otherwise the outcome is SAVED with a SAVED broadcast, or ERROR_SAVING
     * with an error broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        if (playlist == null
                || filePath == null
                || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field; while status is SAVING, onDestroy leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filePath);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filePath, null);
            }
        }
    }

    /**
     * Both copies change together: the field feeds the broadcasts, the preference feeds the static
     * queries.
     */
    private void setStatus(final PlaylistStatus _status) {
        this.status = _status;
        saveStatus(SHARED_PREFS_STATUS, _status);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus _status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_BACKUP, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, _status.name());
                // commit writes synchronously, so a getStatus call after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status sent comes from the field, so setStatus must run before this; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filePath
            , final String lastPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (lastPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus _status = getStatus(context);
        return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also returns true here.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus _status = getStatus(context);
        return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; every send in this class goes through this in-process
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy a pending or running load is cancelled unless status is SAVING, so a save in
        // progress keeps going; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read, so the status queries report LOADING for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means 24 h (86,400,000 ms); loadIntent always passes 0.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filePath != null && !"".equals(filePath)) {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMs);
                    // Cancellation is checked first, so even a playlist that finished loading is
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                        // this playlist.
                        lastPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filePath);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader was
                        // cancelled.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty path is reported as an error broadcast, not as a not-loaded
                    // result.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from the last load, expand or setCurrentPlaylist; when
                // there is none, the outer else reports ERROR_EXPANDING with a null id.
                final Playlist current = lastPlaylist;
                Playlist playlist = null;
                String lastPlaylistId = null;
                if (current != null) {
                    lastPlaylistId = current.id;
                    // A missing resource id defaults to 0; the four arrays read with these ids are
                    // passed to expand as files, titles, descriptions and track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes this test, and savePlaylist then reports ERROR_SAVING for
                    // it.
                    final boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so CANCEL or onDestroy can stop it; it takes id
                            // and name here, and creator, info, annotation and image below, from
                            // the current playlist.
                            expander = new Playlist.PlaylistExpander(current.id
                                    , current.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.creator = current.creator;
                                playlistExpander.info = current.info;
                                playlistExpander.annotation = current.annotation;
                                playlistExpander.image = current.image;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation before expanding has already been broadcast above.
                    } else if (expander != null && expander.isCancelled()) {
                        // A cancel during expansion overrides any result, and the error carries
                        // the id of the playlist being expanded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets current, the playlist as it was before expansion;
                        // lastPlaylist switches to the expanded one just after.
                        AudioService.onPlaylistExpanded(current);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before the SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds now; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                /* CANCEL handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super and queued, and onHandleIntent does
                // nothing with it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
