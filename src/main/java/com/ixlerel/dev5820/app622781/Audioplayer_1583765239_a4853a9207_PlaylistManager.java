/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast that carries the filename, the
 * playlist id or the status name. A load reads a file through Playlist.PlaylistLoader and may
 * reject it as stale by its timestamp; on success it stores the result in the static
 * currentPlaylist. An expand rebuilds that current playlist from four string-array resources
 * through Playlist.PlaylistExpander and can then save it. Every state change goes through
 * setStatus, which keeps the status field and a private SharedPreferences entry in step, so static
 * helpers such as isLoadingOrExpanding can read it without a service instance. A cancel intent is
 * caught in onStartCommand on the main thread, which flags the live loader and expander;
 * onHandleIntent would reach that intent only after the current job ends.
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

public class Audioplayer_1583765239_a4853a9207_PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app622781.PlaylistManager.extra";
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.action";
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast";
    /**
     * Each action, extra and broadcast name is one of the prefixes above plus a suffix, so senders
     * and receivers must use these full strings.
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_EXPAND_CURRENT_PLAYLIST = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_CANCEL_LOADING = ACTION_PREFIX + ".CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RESID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYER_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    /**
     * This is the name of the private preferences file that holds the persisted status under
     * PRESENCE_KEY; getActionPrefix also builds on it.
     */
    private static final String PRESENCE_PREFS = "com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager";
    private static final String PRESENCE_KEY = "STATUS";
    /**
     * Static, so it outlives one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. A successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus keeps the persisted copy equal to it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or, after savePlaylist, the loader doing the save;
     * onStartCommand and onDestroy reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;

    public Audioplayer_1583765239_a4853a9207_PlaylistManager() {
        super("Audioplayer_1583765239_a4853a9207_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every broadcast sent from onHandleIntent goes through the
        // in-process local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so marking it cancelled is
        // skipped; an expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The max age of 0 turns off the staleness test in loadPlaylist, so a readable file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1583765239_a4853a9207_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Start loading the playlist
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel flagged during the load wins even over a loaded playlist: the
                    // status becomes CANCELLED_LOADING, an error is broadcast and currentPlaylist
                    // keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent1);
                            }
                        } else {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name carries the reason loadPlaylist recorded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            intent1.putExtra(EXTRA_PLAYER_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    }
                } else {
                    // A null or empty filename skips loading entirely and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_CURRENT_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so the whole expansion works on one playlist even
                // if setCurrentPlaylist runs meanwhile.
                final Playlist playlistFile = currentPlaylist;
                if (playlistFile != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlistFile.id;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // read below and passed to expand in this same order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag extra and a filename that is not empty; savePlaylist
                    // checks the filename again and reports ERROR_SAVING if it is null.
                    final boolean save = !("".equals(saveAsFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this job started is reported here and no
                    // expander is created, so the checks below stop at their first test.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistFile.id);
                    } else {
                        if (playlistFile != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before expand runs, so a cancel from
                                // onStartCommand or onDestroy can stop it mid-way.
                                expander = new Playlist.PlaylistExpander(playlistFile.id, playlistFile.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies the playlist's metadata so the built playlist keeps
                                    // it; only the track list comes from the resource arrays.
                                    expander.creator = playlistFile.creator;
                                    expander.info = playlistFile.info;
                                    expander.annotation = playlistFile.annotation;
                                    expander.image = playlistFile.image;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The order matters: an early cancel that was already reported, then a cancel
                    // during expand, then success; anything else, such as null Resources, becomes
                    // ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported by the cancelled branch above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion;
                        // currentPlaylist is switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(playlistFile);
                        if (expandedPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                        if (save) {
                            // The save runs after the expanded broadcast, and its SAVED or
                            // ERROR_SAVING status replaces EXPANDED as the persisted value.
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If currentPlaylist is null or the filename is missing, savePlaylist reports
                // ERROR_SAVING through an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_LOADING.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, or is older than maxAgeMillisecs. In every
     * case but a cancel, the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before open, so a cancel in onStartCommand can mark this loader
        // while the file is being opened.
        Playlist.PlaylistLoader loading = loader = new Playlist.PlaylistLoader();
        if (loading != null) {
            try {
                // Taken before open, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loading.open(this, filename);
                // On a cancel no branch sets a status, so it stays LOADING until onHandleIntent
                // sets CANCELLED_LOADING.
                if (!loading.isCancelled() && !loading.hasFailed()) {
                    long age = now - loading.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale.
                    // Example: with a one-day limit, a file saved 25 hours ago has an age of
                    // 90,000,000 ms and is rejected.
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loading.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loading.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass; swapping them would turn a missing file into ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the persisted value, so it works from any context; with no stored entry the result
        // is UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PRESENCE_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PRESENCE_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(PRESENCE_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return PRESENCE_PREFS + ".";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1583765239_a4853a9207_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING without
        // touching the loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy avoids cancelling it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below; an IOException falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting every change lets the static helpers report progress without a service
        // instance; commit writes at once, before the next step runs.
        putStatus(PRESENCE_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PRESENCE_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the failing status first; filename and id are
        // added only when not null.
        intent.putExtra(EXTRA_PLAYER_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // Uses the persisted status, so this works even when no service instance is running.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onHandleIntent jobs one at a time, so a cancel must act here on the
        // main thread to reach the job in progress. The cancel intent is still queued by super and
        // does nothing in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING.equals(action)) {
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
