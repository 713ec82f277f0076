/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is committed to a private
 * SharedPreferences file, so the static readStatus, isExpanding and related checks can see
 * progress from other components without binding. The static currentPlaylist links the actions: a
 * successful LOAD or EXPAND sets it, EXPAND builds from it, and SAVE writes it. A CANCEL intent is
 * acted on in onStartCommand on the main thread. It sets volatile flags and loader or expander
 * state, and the worker checks these after its blocking steps.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1583762658_31dadbdb98_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * starts as UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save so that onStartCommand and onDestroy can mark the running one
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean canceled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives a single service instance while the process lives.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1583762658_31dadbdb98_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1583762658_31dadbdb98_PlaylistManager");
    }

    /**
     * MAX_AGE of 0 disables the staleness check in loadPlaylist; an intent without that extra gets
     * a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audioplayer_1583762658_31dadbdb98_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Shared by action names and broadcast names; with its trailing dot removed it also names the
     * preferences file.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app622781.Audioplayer_1583762658_31dadbdb98.PlaylistManager.";
    }

    /**
     * The field and the stored copy are updated together, so the in-memory status and readStatus
     * agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * With no stored key the result is UNKNOWN. A stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * commit() writes synchronously on the calling thread, so the new status is on disk before the
     * next broadcast is sent.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into every error broadcast so receivers can tell the kind of
     * failure; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String extraFilename, String extraPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", status.name());
        if (null != extraFilename) {
            intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", extraFilename);
        }
        if (null != extraPlaylistId) {
            intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", extraPlaylistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before any intent reaches
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for saving is not cancelled while SAVING, so a save in progress can
        // finish; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. The status
     * tells which, except cancel, which leaves it as the caller set it. Example: maxAgeMillis
     * 86400000 and a timestamp 172800000 ms before now give STALE. A
     * timestamp after now is STALE as well.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before opening so a CANCEL arriving during open or read can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return null;
        }
        Playlist result = null;
        try {
            // Now is taken before open, so the age counts from the start of this load.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // A maxAgeMillis of zero or below skips the age test, so for example the LOAD
                // intent from createLoadIntent accepts a file of any age.
                if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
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
        return result;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. An IOException
     * falls through to the same two lines. Success returns early, so exactly one broadcast is sent
     * per call.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist
                && null != filename
                && !"".equals(filename)) {
            // This also covers the save-after-expand path, where the status would otherwise still
            // read EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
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
     * All three checks read the persisted status, so they reflect the last committed value and not
     * this instance's field.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Intents arrive here in order on the worker thread; a CANCEL has already done its work in
     * onStartCommand by the time it reaches this method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // Committed before reading the file so that isLoadingOrExpanding is true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            final String extraFilename = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (null == extraFilename || "".equals(extraFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(extraFilename, null);
                return;
            }
            // Null here means cancelled, stale, not found or failed; loadPlaylist has already set
            // the status for every case except cancel.
            Playlist playlist = loadPlaylist(extraFilename, maxAgeMillis);
            // The service flag, this loader's state or a cancelled expander left over from an
            // earlier EXPAND each send the flow to CANCELLED_LOADING below.
            if (!canceled) { // Check user canceled yet?
                if (null == loader
                        || !loader.isCancelled()) { // Check user canceled?
                    if (null == expander
                            || !expander.isCancelled()) { // Check canceled expander thread?
                        if (null != playlist) {
                            final String extraPlaylistId = playlist.id;
                            // Broadcast Action: PLAYLIST_LOADED
                            if (null != playlist) {
                                String extraFilename2 = extraFilename;
                                Intent intent2 = new Intent();
                                intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver calling getCurrentPlaylist
                                // sees the playlist named by PLAYLIST_ID.
                                currentPlaylist = playlist;
                                intent2.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", extraFilename2);
                                intent2.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", extraPlaylistId);
                                localBroadcastManager.sendBroadcast(intent2);
                            }
                        } else {
                            // Broadcast Action: PLAYLIST_NOT_LOADED
                            Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status is STALE, NOT_FOUND or ERROR_LOADING here.
                            intent2.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", extraFilename);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                        // Both outcomes return here, so only the cancelled path reaches the lines
                        // below.
                        return;
                    }
                }
            }
            // Loading was canceled.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // Reports CANCELLED_LOADING, even if loadPlaylist had set another status just before.
            broadcastError(extraFilename, null);
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Check current playlist
            Playlist playlist = currentPlaylist;
            // Expanding needs a playlist from an earlier successful LOAD, EXPAND or
            // setCurrentPlaylist call in this process.
            if (null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            final String extraPlaylistId = playlist.id;
            // Each of the four ids is passed straight to getStringArray, so each must name a
            // string-array resource.
            final int extraFilesResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID", 0);
            final int extraTitlesResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int extraDescsResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int extraTrackTypesResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String extraFilename = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty-string test here; if SAVE_AFTER_EXPANDING is true,
            // savePlaylist then reports ERROR_SAVING.
            boolean extraSaveAfterExpanding = !"".equals(extraFilename) && intent.getBooleanExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            String[] files = null;
            String[] titles = null;
            String[] descs = null;
            String[] trackTypes = null;
            // Checked before any resources are read, so a service that was already cancelled does
            // no expansion work.
            if (canceled) {
                // Reported as canceled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (null != playlist
                    && null != getResources()) {
                // Stored in the field before the arrays are read, so a CANCEL arriving mid-expand
                // can reach it through onStartCommand.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (null != expander) {
                    int resId = extraFilesResId;
                    files = getResources().getStringArray(resId);
                    resId = extraTitlesResId;
                    titles = getResources().getStringArray(resId);
                    resId = extraDescsResId;
                    descs = getResources().getStringArray(resId);
                    resId = extraTrackTypesResId;
                    trackTypes = getResources().getStringArray(resId);
                    // Metadata is copied onto the expander before build, so the expanded playlist
                    // carries the source playlist's creator, info, annotation and image.
                    expander.creator = playlist.creator;
                    expander.info = playlist.info;
                    expander.annotation = playlist.annotation;
                    expander.image = playlist.image;
                    expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                }
            }

            // Cancellation is tested before the null check, so a cancelled expand is reported as
            // CANCELLED_EXPANDING even when it built nothing.
            if (null != expander
                    && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, extraPlaylistId);
                return;
            }

            if (null == expandedPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, extraPlaylistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            // The service receives the source playlist, not the expanded one built above.
            AudioService.onPlaylistExpanded(playlist);
            if (null != expandedPlaylist) {
                String playlistId = expandedPlaylist.id;
                // Broadcast Action: PLAYLIST_EXPANDED
                Intent intent2 = new Intent();
                intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before sending, so a later SAVE writes the expanded playlist.
                currentPlaylist = expandedPlaylist;
                intent2.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                localBroadcastManager.sendBroadcast(intent2);
            }

            // The save runs on the same worker pass after the EXPANDED broadcast, moving the
            // status on to SAVING and then SAVED or ERROR_SAVING.
            if (extraSaveAfterExpanding) {
                savePlaylist(expandedPlaylist, extraFilename);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String extraFilename = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
            Playlist playlist = currentPlaylist;
            // With no current playlist this ends in ERROR_SAVING and an error broadcast carrying
            // the filename.
            savePlaylist(playlist, extraFilename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * This runs on the main thread as soon as the intent is delivered, so CANCEL can reach a load
     * or expand already running on the worker. stopSelf() then requests the stop that triggers
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                canceled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
