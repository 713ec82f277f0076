/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Each step's status goes both to the status field and to shared preferences,
 * and each outcome is announced with a local broadcast. A load opens a PlaylistLoader, rejects
 * stale files, reads the playlist and stores it in the static currentPlaylist. An expand rebuilds
 * that playlist from four string-array resources, replaces currentPlaylist and can then save it.
 * Cancel requests are handled in onStartCommand on the main thread by setting flags that the
 * worker checks after its work.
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

public class Audioplayer_1583763654_09a5aa9f11_PlaylistManager extends
		IntentService {

	/**
	 * Static, so it outlives each service instance; load and expand store their results here, and
	 * expand and save read from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy and broadcastError read it from the main thread while the worker
	 * writes it through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so for the rest of this instance every later load or expand reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current loader or saver so that onStartCommand and onDestroy can mark it CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1583763654_09a5aa9f11_PlaylistManager() {
		super(Audioplayer_1583763654_09a5aa9f11_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, unlike the 86400000 ms
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String asset)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583763654_09a5aa9f11_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, asset);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. A failed loader sets
	 * ERROR_LOADING; a cancelled one leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile == null)
		{
			return playlist;
		}

		try
		{
			// Taken before open, so the file's timestamp is measured against the moment the load
			// began.
			long now = System.currentTimeMillis();
			
			playlistFile.open(this, fileName);
			
			if (playlistFile.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
			{
				return playlist;
			}
			
			// Example: a timestamp 1000 ms before now with a max age of 86400000 passes; a
			// timestamp after now gives a negative age and is treated as stale.
			long playlistAge = now - playlistFile.timestamp;
			
			// a non-positive maximum age disables the staleness check
			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// Only the read result is set here and AudioService is told; onHandleIntent sends the
			// broadcast.
			playlist = playlistFile.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex)
		{
			// This catch must stay ahead of the IOException one, since FileNotFoundException is a
			// subclass and would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Other components call this to see the worker's progress through shared preferences; an
	 * absent key gives UNKNOWN, and a stored name outside the enum makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * PREFS_NAME serves both as the shared preferences file name and as the base of every action
	 * and broadcast name, for example ACTION_LOAD is PREFS_NAME followed by ".action.LOAD"; extras
	 * use the separate EXTRA_PREFIX.
	 */
	static final String 
		PREFS_NAME = "com.ixlerel.dev5820.app622781.Audioplayer_1583763654_09a5aa9f11.PlaylistManager",
		ACTION_PREFIX = PREFS_NAME + ".",
		EXTRA_PREFIX = "com.ixlerel.dev5820.app622781.PlaylistManager";

	static final String 
		ACTION_LOAD = ACTION_PREFIX+"action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX+"action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	static final String 
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	static final String 
		EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX+".extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID",
		EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";

	static final String SHARED_PREFS_NAME = 
		PREFS_NAME;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets another component install the playlist that a later expand or save will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1583763654_09a5aa9f11_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null or empty name fails before any loader is created, so broadcastError reports
		// ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile means onDestroy sees the saver, but it leaves it running while
		// the status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile == null)
		{
			return;
		}

		try
		{
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field feeds broadcastError and the preference feeds readStatus, so both must be updated
	 * together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast or step.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever setStatus last wrote, which is why each caller sets the failure status
		// before calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is cancelled only when no save is in progress, so a save is allowed to finish;
		// a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Persisted first so that isLoadingOrExpanding reports true during the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than 86400000 ms, which is 24 hours, count as stale.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			
			// A cancel that arrives during the load wins, even if a playlist was read, and gives
			// CANCELLED_LOADING.
			if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
			{
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers that call getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, fileName);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING after a cancelled loader.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(i);
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Persisted first so that isExpanding and isLoadingOrExpanding report true while
			// resources are read.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Audioplayer_1583763654_09a5aa9f11_PlaylistManager.getCurrentPlaylist();
			
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;				
			}
			
			String playlistId = playlist.id;
			Playlist _p = null;
			// A missing extra leaves 0, which is not a valid resource id, so getStringArray would
			// throw for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag set and a non-empty name; a null name passes this check, but
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean save = !"".equals(fileName) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				_p = null;
				return;
			}
			else if (playlist != null)
			{
				final Resources res = getResources();
				
				if (res != null)
				{
					// The expander copies the current playlist's id, name and metadata, and the
					// built playlist takes its tracks from the four resource arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null)
					{
						expander.creator = playlist.creator;
						expander.annotation = playlist.annotation;
						expander.info = playlist.info;
						expander.image = playlist.image;
						_p = expander.expand(
								res.getStringArray(filesResId),
								res.getStringArray(titlesResId),
								res.getStringArray(descriptionsResId),
								res.getStringArray(trackTypesResId)
								).build();
					}
				}
			}

			// Checked after building, so a cancel during expand wins over a finished result.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;				
			}
			
			if (_p != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist from before expansion, while currentPlaylist
				// is set to the expanded one just below.
				AudioService.onPlaylistExpanded(playlist);
				
				if (_p != null)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = _p;
					i.putExtra(EXTRA_PLAYLIST_ID, _p.id);
					broadcastManager.sendBroadcast(i);
				}
				
				// Runs after the expanded broadcast, so any saved or error broadcast from
				// savePlaylist follows it.
				if (save)
				{
					savePlaylist(_p, fileName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whichever playlist the last load, expand or setCurrentPlaylist stored.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audioplayer_1583763654_09a5aa9f11_PlaylistManager.getCurrentPlaylist();
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
		}
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy; the intent is then queued anyway and reaches the empty cancel
		// branch of onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping leads to onDestroy, which repeats the loader and expander cancellation
			// checks.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
