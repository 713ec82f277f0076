/*
 * Loads a playlist from a file, expands the currently loaded playlist from string-array resources,
 * and saves playlists, taking one intent at a time on the IntentService worker thread through
 * onHandleIntent. Each step records a PlaylistStatus in the volatile field and in private
 * SharedPreferences through setStatus, so the static helpers such as readStatus and
 * isLoadingOrExpanding can check progress without a service instance. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A successful load or expansion
 * replaces the static loadedPlaylist that later EXPAND and SAVE intents work on. A CANCEL intent
 * is acted on in onStartCommand on the main thread, so it can flag the running loader or expander
 * before the queued work reaches it.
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

public class Audioplayer_1583765452_6514429a6f_PlaylistManager extends IntentService {

    /**
     * Returned unchanged by getPrefix.
     */
    private static final String PACKAGE_PREFIX = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager.";
    /**
     * Name of the private preferences file shared by storeStatus and readStatus; both must use the
     * same name or readStatus only ever returns UNKNOWN.
     */
    private static final String PREFERENCES = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager";
    /**
     * Key under which the status enum name is stored in that preferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead, because
     * the worker thread may still be busy with an earlier intent.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app622781.Audioplayer_1583765452_6514429a6f.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID appear both in request intents and in the result
     * broadcasts; EXTRA_STATUS holds a PlaylistStatus name.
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

    /**
     * Static, so the playlist outlives a single service instance for as long as the process lives;
     * it is written by setLoadedPlaylist and the found and expanded broadcasts, and read by EXPAND
     * and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the stored status so broadcasts can attach it without reading preferences; volatile
     * because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile so that a cancel from onStartCommand or onDestroy reaches the exact loader or
     * expander the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1583765452_6514429a6f_PlaylistManager() {
        super("Audioplayer_1583765452_6514429a6f_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose max age of 0 makes loadPlaylist accept the file whatever its
     * timestamp, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1583765452_6514429a6f_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1583765452_6514429a6f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file with a new PlaylistLoader and reads it only if it is recent enough, returning
     * null on failure, cancellation, staleness or a missing file, with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from the start of the load.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled open returns null without changing the status; onHandleIntent then
                // turns the leftover LOADING into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                // STALE and is not read; a timestamp in the future gives a negative age and is
                // also STALE unless the max age is zero or less.
                long ageMilliSecs = now - loader.timestamp;
                // A max age of zero or less accepts a playlist of any age.
                if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                    // Only a fresh read notifies AudioService; the static loadedPlaylist is set
                    // later, by sendFoundPlaylistBroadcast.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rebuilds the status stored by storeStatus, giving UNKNOWN when nothing is stored yet;
     * valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1583765452_6514429a6f_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audioplayer_1583765452_6514429a6f_PlaylistManager.STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1583765452_6514429a6f_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return Audioplayer_1583765452_6514429a6f_PlaylistManager.PACKAGE_PREFIX;
    }

    /**
     * Supplies the playlist that later EXPAND and SAVE intents act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1583765452_6514429a6f_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it and broadcasts PLAYLIST_SAVED on
     * success; a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
     * and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Updates the field and commits to preferences synchronously, so readStatus elsewhere in the
     * app sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(Audioplayer_1583765452_6514429a6f_PlaylistManager.STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(final String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1583765452_6514429a6f_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum name, which readStatus turns back with valueOf; renaming a PlaylistStatus
     * constant makes earlier stored values unreadable.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(Audioplayer_1583765452_6514429a6f_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always includes the current status name so receivers can tell which step failed; filename
     * and id are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String id) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1583765452_6514429a6f_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Each of these helpers reads the stored status, so it works from any component that has a
     * context, without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every send method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load or expansion when the service is destroyed, but leaves the
        // loader alone while the status is SAVING so a write is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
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
            if (Audioplayer_1583765452_6514429a6f_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_FILENAME);
                // A missing extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMilliSecs = intent.getLongExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a load cancelled by a CANCEL
                    // intent, or after an earlier cancelled expansion, reports CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        sendFoundPlaylistBroadcast(filename, playlist);
                    } else {
                        // Reached when loadPlaylist returned null without cancellation.
                        sendNotFoundBroadcast(filename);
                    }
                } else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (Audioplayer_1583765452_6514429a6f_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static playlist left by an earlier load, expansion or
                // setLoadedPlaylist; without one the branch ends in ERROR_EXPANDING with no id.
                final Playlist playlist = Audioplayer_1583765452_6514429a6f_PlaylistManager.loadedPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // pass all four ids.
                    final int filesResId = intent.getIntExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL handled before this intent stops expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and name and
                            // copies its creator, info, annotation and image, so the expanded
                            // playlist keeps that metadata; expand takes the four arrays in this
                            // order.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expand takes priority over the result, so it is reported
                    // even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else {
                        // Order on success: the status becomes EXPANDED, AudioService gets the
                        // original playlist, the broadcast replaces loadedPlaylist with the
                        // expanded one, and only then is the expanded one saved.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        sendExpandedPlaylistBroadcast(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else {
                if (Audioplayer_1583765452_6514429a6f_PlaylistManager.ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves the static loadedPlaylist; savePlaylist sets SAVING again and reports
                    // success or failure itself.
                    savePlaylist(Audioplayer_1583765452_6514429a6f_PlaylistManager.loadedPlaylist, intent.getStringExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_FILENAME));
                    return;
                }
                // CANCEL needs no work here, because onStartCommand has already acted on it.
                Audioplayer_1583765452_6514429a6f_PlaylistManager.ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Audioplayer_1583765452_6514429a6f_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces loadedPlaylist before broadcasting, so a receiver calling getLoadedPlaylist on this
     * broadcast gets the expanded playlist; only its id travels in the intent.
     */
    private void sendExpandedPlaylistBroadcast(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1583765452_6514429a6f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Stores the loaded playlist statically before broadcasting, so receivers can fetch it with
     * getLoadedPlaylist; the intent carries only the filename and id.
     */
    private void sendFoundPlaylistBroadcast(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1583765452_6514429a6f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Tells receivers why the load gave nothing by attaching the current status name alongside the
     * filename.
     */
    private void sendNotFoundBroadcast(final String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1583765452_6514429a6f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audioplayer_1583765452_6514429a6f_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
