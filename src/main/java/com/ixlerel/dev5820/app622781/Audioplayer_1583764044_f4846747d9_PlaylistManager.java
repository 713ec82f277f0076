/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The status is kept both in a field and in shared
 * preferences. onHandleIntent dispatches by action: loading reads a file through a PlaylistLoader
 * and hands the result to AudioService; expanding builds a new playlist from four resource string
 * arrays around the static current playlist; saving writes that playlist to a file. A successful
 * load or expand replaces the static current playlist and save and expand read it, so an expand
 * needs an earlier load or setCurrentPlaylist. Cancel intents set flags in onStartCommand on the
 * main thread, and the worker checks them after loading or expanding.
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

public class Audioplayer_1583764044_f4846747d9_PlaylistManager extends IntentService {

    // Actions this IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.action.SAVE";
    /**
     * CANCEL is acted on in onStartCommand; when the queued intent later reaches onHandleIntent,
     * nothing more is done.
     */
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.action.CANCEL";

    /**
     * These go out through LocalBroadcastManager, so only receivers in this process see them, and
     * each broadcast carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the string arrays handed to the expander; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Status name put on error and not-loaded broadcasts so receivers can tell the cause.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS";

    /**
     * Preferences file holding the last status under PREF_STATUS; unlike the status field, it
     * outlives each service instance.
     */
    private static final String SHARED_PREFS_NAME = "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so that a playlist loaded by one service instance can be expanded or saved by a later
     * one, since an IntentService stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and write these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the current load or save; a cancel or onDestroy marks it CANCELLED through its
     * state field.
     */
    private volatile com.ixlerel.dev5820.app622781.Playlist.PlaylistLoader playlistFile;
    private volatile com.ixlerel.dev5820.app622781.Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so once set, every later load and expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * The name passed to super is used for the worker thread.
     */
    public Audioplayer_1583764044_f4846747d9_PlaylistManager() {
        super("Audioplayer_1583764044_f4846747d9_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. Because its max age is 0, a load started this
     * way never reports STALE.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583764044_f4846747d9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 disables the staleness check, so the playlist is always loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable. It also returns null when the
     * file is already cancelled or failed; a failure sets ERROR_LOADING, and a cancel leaves the
     * status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader goes into the field before open, so a cancel arriving on the main thread can
        // mark it CANCELLED while the file is being opened.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // now is taken before open, so the time spent opening does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                // Only read when the file is neither cancelled nor failed.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    // Check playlist age...
                    long age = now - this.playlistFile.timestamp;
                    // A negative age, from a timestamp later than now, also counts as stale. With
                    // the one-day default of 86,400,000 ms, a file loaded 90,000,000 ms ago is
                    // stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // The stored playlist is stale, so it is not read.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // read runs only for a file that passed the age check; AudioService gets the
                    // playlist here, before onHandleIntent sends any broadcast.
                    playlist = this.playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notify the audio service of the playlist just loaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other read error is logged and reported as ERROR_LOADING, and the method
                // returns null.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when the key was never written; a stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String sta = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(sta);
        }
        return result;
    }

    /**
     * Returns the prefix shared by the names of the actions and broadcasts of this manager.
     *
     * @return the prefix of the actions of this manager.
     */
    public static String getActionPrefix() {
        // The literal matches the start of every ACTION_ and BROADCAST_ constant, so a constant
        // renamed on its own would no longer share it.
        return "com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.";
    }

    /**
     * Manually set current playlist so manager expanding and saving it later on knows the playlist instance.
     *
     * @param playlist The playlist to be set as current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a playlist made elsewhere be expanded or saved without ACTION_LOAD; the next
        // successful load or expand replaces it.
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty name with ERROR_SAVING and an ERROR broadcast.
     * Otherwise it sets SAVING, writes through a new loader that wraps the playlist, and ends with
     * SAVED plus PLAYLIST_SAVED, or ERROR_SAVING plus ERROR on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile lets onDestroy see the save loader; while status is SAVING,
        // onDestroy leaves it running.
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every change goes to both the field, which broadcasts read, and the preference, which the
     * static checks read; commit writes synchronously before returning.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The only caller, setStatus, passes PREF_STATUS as the key.
     */
    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is whatever setStatus last stored, so callers set the status before calling
     * this. A null filename or playlist id is left off the intent instead of being sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns current playlist.
     *
     * @return Current playlist or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if this manager is currently expanding a playlist.
     *
     * @return True if expanding is running, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Like the other static checks, this reads shared preferences rather than the field, so it
        // works from any ContextWrapper without a service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if this manager is currently loading or expanding a playlist.
     *
     * @return True if loading or expanding is running, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if this manager is currently saving or expanding a playlist.
     *
     * @return True if saving or expanding is running, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because a service has no usable context until onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a pending or running
        // loader is marked CANCELLED directly through its state field.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
            if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        // super.onDestroy comes last; in IntentService it quits the worker looper.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in the order they arrived; a null intent
        // is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Start loading...
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents that lack the extra, unlike those from createLoadIntent, get the one-day
                // default and so can report STALE.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins over any result: even a loaded playlist is dropped and
                // CANCELLED_LOADING is sent as an error, though loadPlaylist has already handed it
                // to AudioService.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // about to broadcast playlist loaded notification
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so after a failed load the
                        // previous playlist is still there to expand or save.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // about to broadcast playlist not loaded notification
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING if the file was cancelled.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Start expanding...
                setStatus(PlaylistStatus.EXPANDING);
                // ACTION_EXPAND without an earlier successful load or setCurrentPlaylist takes the
                // else branch, giving ERROR_EXPANDING and an error broadcast with no playlist id.
                final Playlist playlist = currentPlaylist;
                String playlistId;
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                String filename;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so saveAfterExpanding can be true with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the id, name and metadata of the current playlist
                            // and builds a new playlist from the arrays, passed in the order
                            // files, titles, descriptions, track types.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while expand runs, and
                    // its result is then dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // about to broadcast playlist expanded notification
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one before the broadcast,
                            // so a receiver reading getCurrentPlaylist sees the new instance.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving follows the expanded broadcast, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING; for example, an intent with a file
                        // name and the save flag set ends in PLAYLIST_SAVED after
                        // PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    playlistId = null;
                    // Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Start saving...
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
