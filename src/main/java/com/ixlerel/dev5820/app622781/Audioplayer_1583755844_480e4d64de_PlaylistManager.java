/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by action strings built from getActionPrefix(). Each step records a PlaylistStatus both
 * in the volatile status field and in private SharedPreferences, so the static readStatus,
 * isLoading, isSaving and isExpanding checks can see it from other components. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. EXPAND and SAVE work on the
 * static currentPlaylist, so a successful LOAD or a setCurrentPlaylist call must come first. A
 * CANCEL intent is handled in onStartCommand on the main thread, where it sets flags that the
 * worker checks after its current step.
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

public class Audioplayer_1583755844_480e4d64de_PlaylistManager extends IntentService {

	/**
	 * Preferences file that both persistStatus and readStatus open, so a status written by the
	 * service is readable from any context using the same name.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

    /**
     * Last status passed to updateStatus. It is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its name, so the status they report must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset in this class, so once set it
     * holds for every later intent this service instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the current load or save, replaced on each. onStartCommand and onDestroy mark it
     * CANCELLED from the main thread, and onHandleIntent checks isCancelled after loadPlaylist
     * returns.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Expander for the current EXPAND. It is cancelled from the main thread and checked by the
     * worker after expand returns.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the last loaded or expanded list outlives this service instance and stays
     * readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
	public Audioplayer_1583755844_480e4d64de_PlaylistManager() {
		
		//call the superclass constructor, specifying a string to
		// use for the name of the worker thread.
		super("Audioplayer_1583755844_480e4d64de_PlaylistManager");	
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate(); // if we override onCreate, we need this line
		
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// handled, so it is never null when a broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Builds an explicit LOAD intent for this service. A LOAD intent built elsewhere that omits
     * the max-age extra gets DateUtils.DAY_IN_MILLIS as its limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename
    		) {

        final Intent intent = new Intent(
                Audioplayer_1583755844_480e4d64de_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Audioplayer_1583755844_480e4d64de_PlaylistManager.class
        );
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
        // 0 means no age limit
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns null on every failure path and leaves the reason in status. Age example: with
     * maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before now, delta exceeds the limit
     * and the result is STALE. A stamp in the future gives a negative delta and is STALE too.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile == null) {
            return playlist;
        }

        try {
            // The clock is read before open, so time spent opening the file is not counted toward
            // its age.
            final long timestamp = System.currentTimeMillis();
            playlistFile.open(this, filename);

            if (playlistFile.hasFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancel that lands during open returns null with no status change here.
            // onHandleIntent then sees isCancelled and records CANCELLED_LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                return playlist;
            }

            // we check freshness of list and we don't want it to be too old
            final long ts = playlistFile.timestamp;
            final long delta = timestamp - ts;

            if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
                updateStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // we return the list to be used
            playlist = playlistFile.read(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService is told about the list before onHandleIntent stores it as the current
            // playlist.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // NOT_FOUND to be recorded rather than ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD", so
     * senders and receivers must build names with the same concatenation.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app622781" +
                ".Audioplayer_1583755844_480e4d64de." +
                "PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1583755844_480e4d64de_PlaylistManager.currentPlaylist = playlist;
    }
    
	/**
	 * A null list, a null filename or an empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException from save is logged and falls through to that same path. Only a
	 * successful save returns early, after setting SAVED and sending PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist list, final String filename) {
		
        if (list != null && filename != null && !"".equals(filename)) {

            updateStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(list);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

	}

    /**
     * Updates the in-memory field and the preferences together, so readStatus reflects the change
     * as soon as this returns.
     */
    private void updateStatus(final PlaylistStatus status) {

        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {

        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1583755844_480e4d64de_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum name so that readStatus can rebuild the constant with valueOf. commit writes
     * synchronously, blocking the calling worker thread until the write finishes.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name and adds filename and playlistId only when they are non-null,
     * so receivers must treat both extras as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1583755844_480e4d64de_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist(
    		) {

        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so this stays true for the whole of an expand.
     */
    static boolean isLoading(ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Runs on the worker thread, one queued intent at a time. A null intent, an unknown action or
	 * CANCEL does nothing here.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

            final String action = intent.getAction();

            // -------------
            //ACTION_LOAD
            // -------------
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
                // The default limit is one day when the extra is absent. A value of 0 turns the
                // age check off.
                final long maxAge = intent.getLongExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);


                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                final Playlist list = loadPlaylist(filename,
                        maxAge);

                // Checked even when a list came back, so a cancel overrides a successful load and
                // no PLAYLIST_LOADED is sent.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    // we leave the cancelled status when broadcasting
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (list != null) {

                    if (list != null) {

                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audioplayer_1583755844_480e4d64de_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The list is stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new list.
                        setCurrentPlaylist(list);
                        broadcast.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", list.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }

                // Sent when loadPlaylist returned null without a cancel. The status extra tells
                // receivers why, for example NOT_FOUND or STALE.
                final Intent broadcast = new Intent();
                broadcast.setAction(Audioplayer_1583755844_480e4d64de_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);


            }
            // -------------
            //ACTION_EXPAND
            // -------------
            else if ((getActionPrefix() + "action.EXPAND")
                    .equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist origList = Audioplayer_1583755844_480e4d64de_PlaylistManager.currentPlaylist;

                if (origList == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String baseId = origList.id;

                // An intent that lacks any of these extras passes 0 to getStringArray. No resource
                // has id 0, so Resources.NotFoundException is thrown.
                final int fileResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int trackTypesRedId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String playlistFileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
                // Saving after the expand needs the SAVE_AFTER_EXPANDING flag and a name that is
                // not empty. A null name still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean save = !"".equals(playlistFileName) && intent.getBooleanExtra
                        ("com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newList = null;

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the expand entirely.
                if (cancelled) {

                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origList.id);
                    return;
                } else {

                    final Resources res = getResources();

                    if (res != null) {

                        // Keeps the original id and name, copies its creator, info, annotation and
                        // image, then builds the new list from the four parallel string arrays.
                        expander = new Playlist.PlaylistExpander(origList.id, origList.name);

                        if (expander != null) {

                            final String[] files = res.getStringArray(fileResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descResId);
                            final String[] trackTypes = res.getStringArray(trackTypesRedId);
                            expander.creator = origList.creator;
                            expander.info = origList.info;
                            expander.annotation = origList.annotation;
                            expander.image = origList.image;
                            newList = expander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives while expand is running stops here, so the list is neither
                // made current nor saved.
                if (expander != null && expander.isCancelled()) {

                    // op was interrupted by user, so we don't persist
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseId);
                    return;
                }

                if (newList != null) {

                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original list here, while currentPlaylist is
                    // replaced by newList just below.
                    AudioService.onPlaylistExpanded(origList);

                    if (newList != null) {

                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audioplayer_1583755844_480e4d64de_PlaylistManager.getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED");

                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(newList);
                        broadcast.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", newList.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs after newList has become current, and sends PLAYLIST_SAVED or an error
                    // broadcast of its own.
                    if (save) {

                        savePlaylist(newList, playlistFileName);
                    }
                } else {

                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, baseId);
                }
            }
            // -----------
            //ACTION_SAVE
            // -----------
            else if ((getActionPrefix() + "action.SAVE").equals
                    (action)) {

                // Saves whatever the last load or expand stored. If none exists, savePlaylist
                // reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1583755844_480e4d64de_PlaylistManager.currentPlaylist, intent.getStringExtra
                        ("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME"));

            }
            // -------------
            //ACTION_CANCEL
            // -------------
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                // handled in onStartCommand
            }
		}
		
	}

    /**
     * The loader is left as it is while status is SAVING, so a save in progress is not marked
     * cancelled. A pending or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile
                .isPending() || playlistFile.isRunning())) {

            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread when the intent arrives, so CANCEL takes effect while the worker is
     * busy instead of waiting in the queue behind it. stopSelf then leads to onDestroy. The intent
     * is still passed to super like any other.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // the cancelled flag stops a pending load or expand
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
