/*
 * Runs playlist work as an IntentService. Load, expand and save requests arrive as intents and are
 * handled one at a time on a worker thread, while a cancel request is acted on at once in
 * onStartCommand. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so readStatus and the isLoading, isSaving and isExpanding helpers can report
 * progress to other components. The working playlist lives in a static field shared with callers
 * through getCurrentPlaylist and setCurrentPlaylist. Expand and save read that field, and a
 * successful load or expand replaces it. Results go out as local broadcasts carrying the status,
 * file name or playlist id.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ixlerel.dev5820.app622781.PlaylistStatus.*;

public class Audioplayer_1583758326_71317c6ba5_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app622781.Audioplayer_1583758326_71317c6ba5.PlaylistManager";
    private static final String KEY_PREFIX = "com.ixlerel.dev5820.app622781.Audioplayer_1583758326_71317c6ba5.PlaylistManager.";
    private static final String STATUS = "STATUS";
    /**
     * Action and broadcast names are KEY_PREFIX plus a suffix, for example KEY_PREFIX +
     * "action.LOAD".
     */
    private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a shorter prefix than KEY_PREFIX, so they do not start with the prefix that
     * getKeyPrefix returns.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives any one service instance and is shared with code that uses the getter
     * and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1583758326_71317c6ba5_PlaylistManager() {
        super("Audioplayer_1583758326_71317c6ba5_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1583758326_71317c6ba5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // read; without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string is turned back into the
     * enum by valueOf, which throws IllegalArgumentException for a name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus st = UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            String sts = STATUS;
            if (sp.contains(sts)) {
                String stus = sp.getString(sts, UNKNOWN.name());
                return PlaylistStatus.valueOf(stus);
            }
        }
        return st;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may be
        // followed by a save.
        return st == LOADING || st == EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == SAVING || st == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is the one savePlaylist created for writing, so it is left
        // alone; a load in progress is cancelled by setting its state directly.
        if (status != SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they would be queued behind running work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The load and expand branches check this flag, so a request that starts or
                // finishes after the cancel reports a cancelled status.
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
        // The cancel intent still reaches super and is queued, but onHandleIntent has no branch
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // A missing or empty file name fails at once with ERROR_LOADING. Otherwise the
                // status left by loadPlaylist goes out with the result, unless a cancel was seen.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 60*60*24*1000 = 86,400,000 ms, which is
                // one day; createLoadIntent passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)60*60*24*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancel that arrived during
                // open or read replaces whatever status loadPlaylist set.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null playlist here carries the status loadPlaylist left, such as STALE or
                    // NOT_FOUND, in the broadcast.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = Audioplayer_1583758326_71317c6ba5_PlaylistManager.currentPlaylist;
                // original keeps the playlist as it was before expansion, and
                // AudioService.onPlaylistExpanded receives it; the expanded playlist replaces
                // currentPlaylist.
                final Playlist original = playlist;
                String playlistId = null;

                // Each array resource id defaults to 0 when absent. getStringArray throws
                // Resources.NotFoundException for an id it cannot find, and 0 is never a valid
                // resource id.
                final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resIdDescr = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, so with the save flag set the expanded
                // playlist goes to savePlaylist, which then reports ERROR_SAVING.
                final boolean autoSave = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (playlist != null) {
                    playlistId = playlist.id;
                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(resIdFiles);
                                    final String[] titles = res.getStringArray(resIdTitles);
                                    final String[] descr = res.getStringArray(resIdDescr);
                                    final String[] types = res.getStringArray(resIdTypes);
                                    // Copies the original's metadata, so the built playlist keeps
                                    // creator, info, annotation and image alongside the expanded
                                    // tracks.
                                    expander.creator = playlist.creator;
                                    expander.info = playlist.info;
                                    expander.annotation = playlist.annotation;
                                    expander.image = playlist.image;
                                    playlist = expander.expand(files, titles, descr, types).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    } else {
                        // A cancel seen before expansion starts ends the request, and the error
                        // broadcast carries the original playlist's id.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                        return;
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a file name nor an id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancel during expansion takes precedence over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(EXPANDED);
                    com.ixlerel.dev5820.app622781.AudioService.onPlaylistExpanded(original);
                    broadcastPlaylistExpanded(playlist);
                    if (autoSave) {
                        // Saving runs on the same worker thread after the expanded broadcast,
                        // moving the status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now, set by setCurrentPlaylist or by an
                // earlier load or expand; a null playlist ends in ERROR_SAVING.
                final Playlist playlist = Audioplayer_1583758326_71317c6ba5_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Opens the file first and checks the age from the loader's timestamp before reading the body.
     * It returns null for stale, missing, failed or cancelled loads and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the time spent opening does not add to the
                // age.
                final long time = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = time - loader.timestamp;
                    // With the default one-day limit, a timestamp 90,000,000 ms old gives
                    // 90,000,000 > 86,400,000, so the result is STALE. A future timestamp gives a
                    // negative age and is also STALE. A max age of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(STALE);
                        playlist = null;
                    } else {
                        playlist = loader.read(this);
                        setStatus(FRESH);
                        com.ixlerel.dev5820.app622781.AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(loader.isCancelled() ? CANCELLED_LOADING : ERROR_LOADING);
                    playlist = null;
                }
            } catch (FileNotFoundException fnf) {
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every status change is written through to SharedPreferences for readStatus. The broadcasts
     * read the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so the stored value is current before the next step
                // or broadcast on this thread.
                e.commit();
            }
        }
    }

    /**
     * Sends the current status name; the file name and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing currentPlaylist before sending lets receivers get the new playlist through
            // getCurrentPlaylist; only the id travels in the intent.
            Audioplayer_1583758326_71317c6ba5_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as in the expanded broadcast: the static field is updated before the
            // intent goes out.
            Audioplayer_1583758326_71317c6ba5_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Needs a non-null playlist and a non-empty file name. Otherwise, or on IOException, it
        // falls through to ERROR_SAVING and an error broadcast with the file name.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared failure path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }
}
