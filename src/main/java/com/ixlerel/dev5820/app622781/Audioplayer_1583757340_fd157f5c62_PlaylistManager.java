/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a named file through a
 * Playlist.PlaylistLoader and accepts it only if its timestamp is within a maximum age. An expand
 * builds a new playlist from the last one plus four string-array resources, and a save writes the
 * last playlist to a file. The static lastPlaylist links these steps, so EXPAND and SAVE need an
 * earlier successful LOAD, EXPAND or setLastPlaylist. Each status change is also written to
 * private shared preferences, which the static helpers read back from other components, while
 * CANCEL is acted on in onStartCommand so it can flag work already running.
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

public class Audioplayer_1583757340_fd157f5c62_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and broadcast action string starts with the prefix returned by
     * getActionPrefix, and receivers must match these exact strings.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_LOADED_ACTION = "com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = "com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a shorter prefix than the actions, so they cannot be built from
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance: a later instance can expand or save what
     * an earlier one loaded.
     */
    private static Playlist lastPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset in this class, so every later check on this instance sees a
     * cancel.
     */
    private volatile boolean cancelled;
    public Audioplayer_1583757340_fd157f5c62_PlaylistManager() {
        super("Audioplayer_1583757340_fd157f5c62_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; nothing is persisted until the first
        // setStatus, so readStatus still returns the last stored value.
        this.status = PlaylistStatus.UNKNOWN;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // During a save the loader is the object writing the file (see savePlaylist) and is left
        // untouched; otherwise a pending or running loader is marked CANCELLED through its state
        // field.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, one day; createLoadIntent always sends
                // 0, which lets a file of any age pass.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and broadcasts ERROR_ACTION with status
                // ERROR_LOADING.
                if (filename != null && !filename.equals("")) {
                    playlist = this.loadPlaylist(filename, maxAge);
                    // A cancel that arrives during the load overrides its result: even a loaded
                    // playlist is dropped and is not stored in lastPlaylist.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The NOT_LOADED broadcast carries the current status name, for example STALE when
                // the file's age exceeded maxAge, so receivers can tell the cases apart.
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is replaced only on success, so a failed load leaves the
                    // previous playlist available for EXPAND and SAVE.
                    Audioplayer_1583757340_fd157f5c62_PlaylistManager.lastPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                } else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                final String prevPlaylistId;
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so the checks and the expand below all use the
                // same playlist.
                final Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null) {
                    prevPlaylistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each of the four ids must name a string-array resource: a missing extra gives 0,
                // for which getStringArray throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test, but savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources app = getResources();
                    if (app != null) {
                        // The expander starts from the current playlist's id and name and copies
                        // its creator, info, annotation and image, so the expanded playlist keeps
                        // that metadata while expand takes the four arrays.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            final String[] files = app.getStringArray(filesResId);
                            final String[] titles = app.getStringArray(titlesResId);
                            final String[] descriptions = app.getStringArray(descriptionsResId);
                            final String[] tracktypes = app.getStringArray(trackTypesResId);
                            this.expander.creator = currentPlaylist.creator;
                            this.expander.info = currentPlaylist.info;
                            this.expander.annotation = currentPlaylist.annotation;
                            this.expander.image = currentPlaylist.image;
                            playlist = this.expander.expand(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }
                // Cancellation wins over a built playlist: the result is discarded and
                // lastPlaylist keeps the playlist from before the expand.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                    return;
                } else if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before the expand, and only after
                    // that is lastPlaylist replaced by the expanded one.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs on the same worker thread after the EXPANDED broadcast, so
                    // receivers see EXPANDED before SAVED or the save error.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, prevPlaylistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            // CANCEL was already handled in onStartCommand, so when it is taken off the queue
            // there is nothing left to do.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Requests that the service stop, and onDestroy then cancels any loader or
                // expander still pending or running.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Returns a playlist only when the header reads cleanly and its age is within maxAge. Status
     * becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the header read is cancelled, status
     * stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus finalStatus;
        long currentage;
        long lastmodified;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the file is opened, so the time spent opening does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    lastmodified = loader.timestamp;
                    // Example: with maxAge 86400000 and a file modified 90000000 ms ago,
                    // currentage exceeds maxAge and the status becomes STALE; a future timestamp
                    // gives a negative age, which is rejected unless maxAge is non-positive.
                    currentage = now - lastmodified;
                    // a non-positive maxAge accepts a file of any age
                    if (maxAge <= 0l || (currentage >= 0l && currentage <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for fresh loads, and it is called on the
                        // worker thread.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Normal path; the exception paths below fall through to record their status.
                return playlist;
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // in the other order this code would not compile.
                finalStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                finalStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(finalStatus);
        }
        return playlist;
    }
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a writer that wraps the playlist, so a CANCEL during the
            // save marks this object CANCELLED, while onDestroy leaves it alone while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Each call ends in one broadcast: SAVED with the filename, or ERROR with status
        // ERROR_SAVING, including when the playlist or filename is null or empty.
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * The field is updated first so that broadcasts built right after read the new status, and
     * then the same value is stored for readStatus in other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    private void saveStatus(String key, final PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus right after sees the value; every
                // caller runs from onHandleIntent, so it blocks the worker thread, not the main
                // thread.
                editor.commit();
            }
        }
    }
    private void broadcastError(final String filename, final String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells a receiver which step failed, for example CANCELLED_EXPANDING
        // versus ERROR_EXPANDING; the filename and playlist id are added only when they are not
        // null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * The shared prefix of every ACTION_ and broadcast action string, for receivers that filter by
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.";
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    static void setLastPlaylist(final Playlist playlist) {
        Audioplayer_1583757340_fd157f5c62_PlaylistManager.lastPlaylist = playlist;
    }
    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }
    /**
     * These checks read the stored value rather than the live field, so they work from any context
     * without a service instance, and they report the last status written even after the service
     * is destroyed partway through a step.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583757340_fd157f5c62_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // maxAge 0 makes loadPlaylist accept the file whatever its age, so this intent never
        // yields STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
