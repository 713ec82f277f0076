/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Each stage's status is stored both in a
 * field and in SharedPreferences, so the static readStatus helpers can query it from any context
 * while the service is idle or stopped. The static currentPlaylist links the actions: load and
 * expand replace it, while expand and save read it. Cancel intents are intercepted in
 * onStartCommand on the main thread, which sets volatile fields that the worker checks after the
 * blocking load or expand returns.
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

public class Audioplayer_1583763864_c30d51aeae_PlaylistManager extends IntentService {

    /**
     * Every action string starts with this prefix, which getActionPrefix exposes to callers.
     */
    final static private String ACTION_PREFIX = "com.ixlerel.dev5820.app622781.Audioplayer_1583763864_c30d51aeae.PlaylistManager.";
    final static private String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    final static private String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static private String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static private String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final static private String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    final static private String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    final static private String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    final static private String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    final static private String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    final static private String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Extras use their own prefix, distinct from the action prefix, so senders and receivers must
     * use these exact keys.
     */
    final static private String EXTRA_PREFIX = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.";
    final static private String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static private String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    final static private String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final static private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    final static private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Only the single key PREF_STATUS is stored in this preference file, holding the enum constant
     * name of the last status.
     */
    final static private String PREF_FILE = "com.ixlerel.dev5820.app622781.Audioplayer_1583763864_c30d51aeae.PlaylistManager";
    final static private String PREF_STATUS = "STATUS";

    /**
     * Shared across service instances and with callers through getCurrentPlaylist and
     * setCurrentPlaylist; a successful load or expand replaces it, and expand and save read it.
     */
    static private Playlist currentPlaylist;

    /**
     * Mirrors the last setStatus value so onDestroy, which runs on the main thread, can see
     * whether a save is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread and read on the worker, and never reset in this class, so later load
     * and expand intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recently created loader and expander so the main thread can cancel them from
     * onStartCommand or onDestroy while the worker is blocked in them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These checks read the persisted status, not the field, so they work without a running
     * service instance and report false when no status was ever stored.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * putStatus stores name(), which valueOf maps back to the constant; a stored string that is
     * not a constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences p = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (p != null && p.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp; the one-day default applies only to load intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583763864_c30d51aeae_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audioplayer_1583763864_c30d51aeae_PlaylistManager() {

        // Names the worker thread that processes queued intents.
        super("Audioplayer_1583763864_c30d51aeae_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent
        // may still be blocked in a load or expand; the intent is still passed to super
        // afterwards, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled  = true;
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

    @Override
    public void onDestroy() {

        // During SAVING the loader field holds the saving loader, so it is not cancelled on
        // destroy; loads and expansions are.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Stored before any work begins so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing or empty filename fails at once; with a null filename the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation, a cancelled loader, or an expander left cancelled all end as
                    // CANCELLED_LOADING, even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast so that receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {

                        // The status extra tells receivers why no playlist was produced; for
                        // example, a file saved two days ago with the one-day default makes
                        // loadPlaylist set STALE, which arrives here as STALE.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once so that the source stays fixed even if the field
                // changes during expansion.
                Playlist source = currentPlaylist;

                if (source == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    Playlist playlist = null;
                    String playlistId = source.id;

                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    // All four array resource ids must be supplied, because 0 is not a valid
                    // resource id and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a non-empty filename; a null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began returns early without creating
                    // an expander.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;

                    } else if (source != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(source.id,
                                    source.name);

                            if (expander != null) {

                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // The source's metadata is copied onto the expander so the
                                // expanded playlist keeps it.
                                expander.creator = source.creator;
                                expander.info = source.info;
                                expander.annotation = source.annotation;
                                expander.image = source.image;

                                // expand blocks the worker; a cancel from onStartCommand marks the
                                // expander cancelled, which the next check detects.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is discarded.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist as it was before expansion,
                        // not the expanded result.
                        AudioService.onPlaylistExpanded(source);

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast for the same reason as after a load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Runs in the same handler call, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING, and the saved broadcast
                            // follows the expanded one.
                            savePlaylist(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load fails or is cancelled, or the file is stale, not found or
     * unreadable, and the status says which. A failed loader sets ERROR_LOADING, and a cancelled
     * loader leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // Assigned to the field before open so that a cancel on the main thread can reach this
        // loader while it blocks.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // The time is taken before open, so time spent opening the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {

                    long age = now - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds maxAge
                    // and the status is STALE; a future timestamp gives a negative age and is also
                    // STALE; a maxAge of 0 or less skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread before the playlist is
                        // returned to onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException is caught before its superclass IOException so that a
                // missing file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // Saving reuses the loader field, which is why onDestroy leaves the loader alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED status is stored before the broadcast, so receivers that call
                    // readStatus see SAVED.
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {

                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through this method, which keeps the volatile field and the
     * persisted value in step.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus v) {

        SharedPreferences p = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        if (p != null) {

            SharedPreferences.Editor editor = p.edit();

            if (editor != null) {

                editor.putString(key, v.name());

                // commit writes synchronously, so the new status is on disk before the worker
                // moves on and before any broadcast sent after it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reports the status set just before the call; the filename and playlist id extras are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
