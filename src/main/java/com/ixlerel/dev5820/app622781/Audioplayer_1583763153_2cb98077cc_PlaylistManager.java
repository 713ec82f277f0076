/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * mStatus and in private shared preferences, so the static helpers can query progress from any
 * context. Playlists pass between callers and the service through the static sSharedPlaylist:
 * EXPAND and SAVE read their input from it, and the loaded and expanded broadcasts replace it
 * before sending. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * current loader or expander instead of waiting in the queue.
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

/**
 * Intent Service allowing to load, expand and save playlists in the background.
 */
public class Audioplayer_1583763153_2cb98077cc_PlaylistManager extends IntentService {

	/**
	 * CANCEL is acted on in onStartCommand; the other three actions are handled in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager.action.SAVE";

	/**
	 * FILENAME is read by LOAD, EXPAND and SAVE and echoed in broadcasts, MAX_AGE_MILLISECS limits
	 * LOAD, the four *_RES_ID values name string-array resources read by EXPAND, and STATUS and
	 * PLAYLIST_ID are only put on outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	 * them; each carries Intent.CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file holding the last status under PREF_STATUS; readStatus and saveStatus both
	 * open it in MODE_PRIVATE.
	 */
	public static final String PREFS_NAME = "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	/**
	 * Applies when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS: 1000 * 60 * 60 * 24 = 86,400,000
	 * ms, an int product that fits before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	/**
	 * Input for EXPAND and SAVE, and replaced by the loaded and expanded broadcasts so receivers
	 * can fetch it with getSharedPlaylist.
	 */
	private static Playlist sSharedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile boolean mCancelled;
	private LocalBroadcastManager mLocalBroadcastManager;

	public Audioplayer_1583763153_2cb98077cc_PlaylistManager() {
		super("Audioplayer_1583763153_2cb98077cc_PlaylistManager");
	}

	/**
	 * Same text as PREFS_NAME with a trailing dot.
	 */
	public static String getPrefix() {
		return "com.ixlerel.dev5820.app622781.Audioplayer_1583763153_2cb98077cc.PlaylistManager.";
	}

	/**
	 * Creates an {@link Intent} that can be used to start this IntentService with the LOAD action.
	 *
	 * @param context  a context.
	 * @param filename the filename of the playlist to load.
	 * @return the created Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is never reported as STALE.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583763153_2cb98077cc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from file.
	 * To be called within a worker thread (IntentService).
	 *
	 * @param filename         the filename of the playlist to load.
	 * @param maxAgeMilliSecs  the max age of the playlist in milliseconds. Set to 0 for no age limit.
	 * @return the loaded playlist or {@code null} if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		// Stored in mLoader before opening so a CANCEL arriving meanwhile can mark this loader
		// cancelled.
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				mLoader.open(this, filename);
				// A cancelled or failed open returns null with ERROR_LOADING; onHandleIntent then
				// detects a cancellation through mLoader and reports CANCELLED_LOADING instead.
				if (mLoader.isCancelled() || mLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return loadedPlaylist;
				}
				// Age is measured from nowMillis, taken before open. Example: maxAge 86,400,000
				// and a timestamp 172,800,000 ms old gives STALE; a timestamp in the future gives
				// a negative age, also STALE. With maxAge 0 both cases read the file.
				long ageMillisecs = (nowMillis - mLoader.timestamp);
				if (maxAgeMilliSecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only this path reads the playlist and notifies AudioService; a STALE result
					// returns null.
					loadedPlaylist = mLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the status of this IntentService from the shared preferences.
	 *
	 * @param context  the context to get the shared preferences from.
	 * @return the read status or PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored value the result is UNKNOWN; a stored name that matches no PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * These checks read the persisted status, which onDestroy never resets, so they report
	 * whatever the last setStatus of any service instance stored.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPAND and SAVE take their playlist from this value, so it has to be set before those
	 * intents are handled.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sSharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sSharedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues every intent for its single worker thread, so a CANCEL handled only
		// in onHandleIntent would wait until the current job finished; here it acts at once on the
		// main thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (mExpander != null) {
					mExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super and later reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, because mLoader is reused for saves
		// and marking it cancelled would affect a save in progress.
		if (mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
			mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
			mExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistId;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any check so isLoadingOrExpanding reports true for
				// the whole job.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				// A null or empty filename ends with ERROR_LOADING and an error broadcast without
				// creating a loader.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after loading, so a playlist read before a CANCEL
				// arrived is dropped and reported as CANCELLED_LOADING rather than loaded.
				if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					broadcastPlaylistLoaded(filename, loadedPlaylist);
				} else {
					// Error: Send broadcast to UI
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the reason from mStatus: STALE, NOT_FOUND or ERROR_LOADING,
					// including when the loader failed without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					mLocalBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local because broadcastPlaylistExpanded later replaces
				// sSharedPlaylist with the expanded result, while AudioService must still get the
				// source.
				Playlist sourcePlaylist = sSharedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = sourcePlaylist.id;
				int contentFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int contentTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int contentDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int contentTrackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename; a null filename passes this test
				// and then ends in ERROR_SAVING inside savePlaylist.
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
				
				Playlist expandedPlaylist = null;
				// A CANCEL that arrived before expansion starts skips expandPlaylist and is
				// reported here.
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expandedPlaylist = expandPlaylist(sourcePlaylist, res, contentFilesArrayId, contentTitlesArrayId, contentDescriptionsArrayId, contentTrackTypesArrayId);
					}
				}
				// Outcomes are tested in order: early cancel, cancel during expansion, success,
				// then any other null result as ERROR_EXPANDING.
				if (mStatus == PlaylistStatus.CANCELLED_EXPANDING) {
					// Cancellation before expanding has been reported already.
				} else if (mExpander != null && mExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					// AudioService gets the source playlist while the broadcast carries the
					// expanded one; the optional save runs afterwards, so the stored status moves
					// on from EXPANDED to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(sourcePlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sSharedPlaylist holds when this job runs; a null playlist or
				// filename ends in ERROR_SAVING.
				Playlist playlist = sSharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Creates the expander for the given playlist, fills it with the contents of the given
	 * string array resources and returns the expanded playlist.
	 */
	private Playlist expandPlaylist(Playlist playlist, Resources res, int contentFilesArrayId,
									int contentTitlesArrayId, int contentDescriptionsArrayId,
									int contentTrackTypesArrayId) {
		// The expander is stored in mExpander before any work so onStartCommand and onDestroy can
		// cancel it while it expands.
		mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		if (mExpander == null) {
			return null;
		}
		String[] contentFiles = res.getStringArray(contentFilesArrayId);
		String[] contentTitles = res.getStringArray(contentTitlesArrayId);
		String[] contentDescriptions = res.getStringArray(contentDescriptionsArrayId);
		String[] contentTrackTypes = res.getStringArray(contentTrackTypesArrayId);
		Playlist.PlaylistExpander expander = mExpander;
		// Metadata is copied onto the expander so the built playlist keeps the source's creator,
		// info, annotation and image.
		expander.creator = playlist.creator;
		expander.info = playlist.info;
		expander.annotation = playlist.annotation;
		expander.image = playlist.image;
		return expander.expand(contentFiles, contentTitles, contentDescriptions, contentTrackTypes).build();
	}

	/**
	 * Saves the given playlist to the specified filename.
	 * @param playlist the playlist to save.
	 * @param filename the filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename reports ERROR_SAVING without
		// creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set here as well because EXPAND calls this method right after setting
		// EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// The save goes through a loader wrapping the playlist, kept in mLoader so a CANCEL can
		// mark it cancelled, while onDestroy skips it as long as the status is SAVING.
		mLoader = new Playlist.PlaylistLoader(playlist);
		if (mLoader != null) {
			try {
				mLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Saves the given status.
	 *
	 * @param status  the status to save.
	 */
	private void setStatus(PlaylistStatus status) {
		// mStatus feeds the EXTRA_STATUS of broadcasts and the onDestroy check, while the stored
		// copy serves readStatus; each failure path calls this before broadcastError so the
		// broadcast carries the new status.
		mStatus = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Saves the given status under the given key.
	 *
	 * @param key     the key under which to store the status.
	 * @param status  the status to be saved.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus returns the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		// Notify the UI we've loaded the playlist
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The shared playlist is replaced before sending so receivers can fetch it with
		// getSharedPlaylist when the broadcast arrives.
		sSharedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		// Notify the UI we've expanded the playlist
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loads, the expanded playlist becomes the shared one before receivers are told.
		sSharedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Notify the UI we've saved the playlist
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		// Notify the UI of an error
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from mStatus, so setStatus must run first; filename and playlist id
		// are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
