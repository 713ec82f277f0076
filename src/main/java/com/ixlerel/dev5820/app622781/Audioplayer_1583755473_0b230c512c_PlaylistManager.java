/*
 * Runs playlist load, expand and save requests one at a time on the worker thread that
 * IntentService provides, and reports each outcome as a local broadcast. Progress is kept in the
 * status field and also written to private SharedPreferences by setStatus, so the static queries
 * at the bottom can read it from any component. The static currentPlaylist connects the steps. A
 * load stores its result there, and expand and save take their input from it, so an expand or save
 * only works after a load or after setCurrentPlaylist. Cancel requests are caught in
 * onStartCommand, before queuing, so they can reach the loader or expander while it is running.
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

public class Audioplayer_1583755473_0b230c512c_PlaylistManager extends IntentService {
	// Constants
	public static final String ACTION_LOAD  = "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE  = "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND  = "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL  = "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED  = "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED  = "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR  = "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID  = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID  = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
	 * missing, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Name of the shared preferences file holding the status
	private static final String TAG = "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager";
	
	// Default maximum age of a cached playlist: 1 day
	private static final long DEFAULT_MAX_AGE_IN_MILLISECONDS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Written on the worker thread but read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader for a load and is replaced by a new one for a save, so onDestroy and
	 * onStartCommand can mark whichever is current as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives each service instance and is the hand-off between a load and a later
	 * expand or save.
	 */
	private static Playlist currentPlaylist; 
	
	/**
	 * Only onStartCommand sets this, and nothing here clears it, so after a cancel every later
	 * load or expand on the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1583755473_0b230c512c_PlaylistManager() {
		super(Audioplayer_1583755473_0b230c512c_PlaylistManager.class.getSimpleName());
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583755473_0b230c512c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check, so a cached file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has written the STATUS key at least once.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.ixlerel.dev5820.app622781.Audioplayer_1583755473_0b230c512c.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is being used for a save is not marked cancelled, so a save already under
		// way is not aborted.
		if(status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning()))
			playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the default of one day applies.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECONDS);
			if(fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAge);
			// The expander checked here may be left over from an earlier expand on this same
			// instance.
			if(cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
			// ERROR_LOADING, or LOADING if storage reported cancel.
			if(playlist == null)
			{
				final Intent _intent = new Intent();
				_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				_intent.addCategory(Intent.CATEGORY_DEFAULT);
				_intent.putExtra(EXTRA_STATUS, status.name());
				_intent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(_intent); 
				return;
			}
			if(playlist != null)
			{
				final Intent _intent = new Intent();
				_intent.setAction(BROADCAST_PLAYLIST_LOADED);
				_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast so that receivers calling getCurrentPlaylist see the
				// new playlist.
				currentPlaylist = playlist;
				_intent.putExtra(EXTRA_FILENAME, fileName);
				_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(_intent); 
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if(playlist != null)
				playlistId = playlist.id;
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Any resource id that was not supplied becomes 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name gets past the empty check, so with the flag set savePlaylist is
			// still called, and it fails with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Resources res = null;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			
			Playlist expandedPlaylist = null;
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if(playlist != null)
			{
				res = getResources();
				if(res != null)
				{
					// The name, creator, info, annotation and image come from the loaded playlist,
					// and build() returns a new playlist rather than changing that one.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if(playlistExpander != null)
					{
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						
						playlistExpander.creator = playlist.creator;
						playlistExpander.info = playlist.info;
						playlistExpander.annotation = playlist.annotation;
						playlistExpander.image = playlist.image;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation is checked first, so an expansion that was cancelled is never reported
			// as EXPANDED, even if build() returned a playlist.
			if(playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if(expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the playlist from before expansion; currentPlaylist is
				// replaced only on the next lines.
				AudioService.onPlaylistExpanded(playlist);
				final Intent _intent = new Intent();
				_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				_intent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(_intent);
				// The save runs right away on this same worker thread, so EXPANDED is soon
				// replaced by SAVING and then SAVED or ERROR_SAVING.
				if(saveAfterExpanding)
					savePlaylist(expandedPlaylist, fileName);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist or a null or empty file name ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(playlist, fileName);
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Wrapping the playlist in playlistStorage lets onStartCommand reach this loader during
		// the save.
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if(playlistStorage == null)
			return;
		try {
			playlistStorage.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Every caller runs on the worker thread, so the blocking commit in putStatusPref does not
	 * hold up the UI.
	 */
	private void setStatus(PlaylistStatus statusParam)
	{
		status = statusParam;
		putStatusPref("STATUS", statusParam);
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent); 
	}
	
	private void putStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
		playlistStorage = new Playlist.PlaylistLoader();
		if(playlistStorage != null)
			try {
				long now = System.currentTimeMillis();
				playlistStorage.open(this, fileName);
				// When the loader reports cancelled without failing, null is returned and the
				// status stays LOADING.
				if(playlistStorage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistStorage.isCancelled() || playlistStorage.hasFailed())
					return null;
				long lastModified = playlistStorage.timestamp;
				// Example with one day, 86,400,000 ms: a timestamp 25 hours old gives a difference
				// of 90,000,000, which is greater, so the result is STALE. A timestamp in the
				// future gives a negative difference and is also STALE.
				if(maxAgeInMilliseconds > 0 && ((now - lastModified) < 0l || (now - lastModified) > maxAgeInMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist playlist = playlistStorage.read(this);
				setStatus(PlaylistStatus.FRESH);
	    		// AudioService is told on the worker thread, before onHandleIntent sends
	    		// BROADCAST_PLAYLIST_LOADED.
	    		AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return null;
	}

	private void broadcastError(String fileName, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is sent so receivers can tell apart validation, cancel and I/O
		// failures that share this one action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist _currentPlaylist) {
		currentPlaylist = _currentPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null)
		{
			final String action = intent.getAction();
			if(action != null && ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(playlistStorage != null)
					playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These read the persisted status, so they reflect the last setStatus call even after the
	 * service has stopped.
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
}
