/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent chooses the work from the
 * intent action: loading reads a file through Playlist.PlaylistLoader into the static
 * currentPlaylist, expanding rebuilds currentPlaylist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it, and saving writes currentPlaylist to a file.
 * Every status change goes through setStatus, which stores it both in a field and in shared
 * preferences, so the static readStatus and is* helpers can query it from other components. Cancel
 * intents are acted on in onStartCommand on the main thread, setting flags that the worker checks
 * between stages.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583764247_83295bd119_PlaylistManager extends IntentService {

    /**
     * Each action string, like each broadcast string below, begins with the text returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app622781." + "Audioplayer_1583764247_83295bd119.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app622781." + "Audioplayer_1583764247_83295bd119.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app622781." + "Audioplayer_1583764247_83295bd119.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app622781." + "Audioplayer_1583764247_83295bd119.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix without the Audioplayer part, so they do not match
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app622781." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app622781." + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app622781." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app622781." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app622781." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app622781." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app622781." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app622781." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app622781." + "PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app622781." + "Audioplayer_1583764247_83295bd119.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app622781." + "Audioplayer_1583764247_83295bd119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app622781." + "Audioplayer_1583764247_83295bd119.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app622781." + "Audioplayer_1583764247_83295bd119.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app622781." + "Audioplayer_1583764247_83295bd119.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file; the PREFS_STATUS key holds a PlaylistStatus enum name.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app622781." + "Audioplayer_1583764247_83295bd119.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; expand and save both read it at the moment
     * they are handled, and getCurrentPlaylist and setCurrentPlaylist expose it to callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false, so it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1583764247_83295bd119_PlaylistManager() {
        super("Audioplayer_1583764247_83295bd119_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context  the context
     * @param filename the name of the file holding the playlist
     * @return the generated intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillis > 0; without this extra, onHandleIntent would fall back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583764247_83295bd119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from file into memory.
     *
     * @param filename     the name of the file holding the playlist
     * @param maxAgeMillis the maximum age in milliseconds for the playlist
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null for every outcome except FRESH; the status set along the way records the
        // reason.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before opening, so the age is measured from when loading
                // began.
                long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.open(this, filename);
                // A cancelled or failed open returns null with ERROR_LOADING; onHandleIntent then
                // reports a cancelled load as CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAgeMillis 86400000 (one day) and a timestamp 90000000 ms
                    // old, age exceeds the limit and the status becomes STALE. A timestamp in the
                    // future gives a negative age, which is also STALE.
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status; this catch must come before the
                // IOException catch because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status.
     *
     * @param wrapper the caller
     * @return the status
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        // Reads the status persisted by saveStatus and falls back to UNKNOWN when none is stored;
        // valueOf throws IllegalArgumentException if the stored text is not an enum name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets ACTION prefix.
     *
     * @return ACTION prefix
     */
    public static String getActionPrefix() {
        // Receivers can match every action and broadcast string of this service against this one
        // prefix.
        return "com.ixlerel.dev5820.app622781.Audioplayer_1583764247_83295bd119.PlaylistManager.";
    }

    /**
     * Sets the current playlist by reference.
     *
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Only the reference is kept, so a later expand or save acts on this object in whatever
        // state it is in when that intent is handled.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to file.
     *
     * @param playlist  the playlist
     * @param filename the name of the file holding the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Invalid input is rejected before SAVING is recorded, and the error broadcast carries
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any loader left over from a load; while the status is SAVING, onDestroy
        // does not cancel it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below, which only an IOException reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status.
     *
     * @param status the status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field and the preferences entry are updated together so that in-process and
        // cross-component readers agree.
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    /**
     * Broadcasts playlist saved.
     * Intent: {@link Audioplayer_1583764247_83295bd119_PlaylistManager#BROADCAST_PLAYLIST_SAVED}.
     *
     * @param filename the name of the file where the playlist was saved
     */
    private void broadcastPlaylistSaved(final String filename) {
        // The filename is the only payload; receivers take the saved playlist from
        // getCurrentPlaylist if they need it.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the status.
     *
     * @param key   the key
     * @param value the status
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        // commit() writes synchronously on the calling worker thread, so the stored status is in
        // place before the next step or broadcast.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     * Intent: {@link Audioplayer_1583764247_83295bd119_PlaylistManager#BROADCAST_ERROR}.
     *
     * @param filename   the name of the file
     * @param playlistId the playlist id
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The status sent is whatever setStatus last stored, so callers set the failure status
        // before calling this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        // Null arguments leave their extras out, so expand errors carry only a playlist id and
        // load errors only a filename.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets whether this manager is active in expanding a playlist.
     *
     * @param wrapper the caller
     * @return a boolean flag
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        // Reads the persisted value rather than the field, so it works from any ContextWrapper
        // without a reference to the running service.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether this manager is active in loading or expanding a playlist.
     *
     * @param wrapper the caller
     * @return a boolean flag
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether this manager is active in saving or expanding a playlist.
     *
     * @param wrapper the caller
     * @return a boolean flag
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager; IntentService calls onCreate before any
        // onHandleIntent, so it is set by the time work runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a running or pending load is cancelled by setting
        // its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before validation, so isLoadingOrExpanding reports true as soon as
            // handling starts.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; createLoadIntent sets 0, which skips
            // the age check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading finishes; a cancelled load came back with ERROR_LOADING, which
            // becomes CANCELLED_LOADING here. A cancelled expander left from an earlier expand in
            // this instance also counts.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist changes only when the load succeeds; failures leave the
                    // previous playlist in place.
                    currentPlaylist = playlist;
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
            } else {
                Intent responseIntent = new Intent();
                responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                responseIntent.putExtra(EXTRA_STATUS, status.name());
                responseIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(responseIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the static currentPlaylist, so a successful load or a
            // setCurrentPlaylist call must come first; otherwise the error broadcast has neither
            // filename nor id.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // A missing resource id becomes 0, and getStringArray throws
            // Resources.NotFoundException for it, so an expand intent needs all four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns off saving. A null filename with the flag set still
            // reaches savePlaylist, which rejects it with ERROR_SAVING.
            final boolean saveAfter = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            // A cancel that arrived before this point ends the request before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expander is built from id and name only, so the remaining metadata
                        // is copied over from the source playlist.
                        playlistExpander.creator = playlist.creator;
                        playlistExpander.info = playlist.info;
                        playlistExpander.annotation = playlist.annotation;
                        playlistExpander.image = playlist.image;

                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation during expand is detected only after expand and build return.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the playlist as it was before expansion; currentPlaylist
                // switches to the expanded one just below.
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    Intent responseIntent = new Intent();

                    responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;
                    responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }

                // Saving runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist stores SAVING again unless its validation fails first.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final Playlist playlist = currentPlaylist;

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the intent reaches the worker queue, so a cancel
                // takes effect while an earlier request is still being handled.
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, the same way
                    // onDestroy does it.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the service to stop, and onDestroy then repeats the loader and
                // expander checks.
                stopSelf();
            }
        }

        // Passing to super also queues the cancel intent, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
