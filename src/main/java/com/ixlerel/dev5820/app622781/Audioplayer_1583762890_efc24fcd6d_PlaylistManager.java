/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist from string-array resources, and saving it, one queued intent at a time. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static helpers
 * can read progress from any context, and reports the outcome by local broadcast. A successful
 * load or expand is kept in a static field that other code reads and writes through static
 * accessors. A CANCEL intent is acted on in onStartCommand on the main thread, by setting flags
 * that the worker checks after its steps.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev5820.app622781.Playlist.PlaylistExpander;
import com.ixlerel.dev5820.app622781.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583762890_efc24fcd6d_PlaylistManager extends IntentService
{
	/**
	 * An action indicating that a playlist should be loaded. The intent must include a String
	 * value for EXTRA_FILENAME.
	 * @see #EXTRA_FILENAME
	 */
	private static final String ACTION_LOAD =
		getPrefix() + "action.LOAD";
	
	/**
	 * An action indicating that the currently loaded playlist should be expanded into a full
	 * playlist, using the string array resources given in the extras.
	 */
	private static final String ACTION_EXPAND =
		getPrefix() + "action.EXPAND";

	/**
	 * An action indicating that playlist loading or expanding should be cancelled.
	 */
	private static final String ACTION_CANCEL =
			getPrefix() + "action.CANCEL";

	/**
	 * An action indicating that the loaded playlist should be saved to the file named by the
	 * FILENAME extra.
	 */
	private static final String ACTION_SAVE =
			getPrefix() + "action.SAVE";

	/**
	 * An action intent extra containing a filename for loading a playlist, or a save location
	 * for saving the loaded playlist.
	 * @see #ACTION_LOAD
	 */
	private static final String EXTRA_FILENAME =
		"com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME";
	
	/**
	 * Resource ID of the string array of track files, read with a default of 0 by ACTION_EXPAND;
	 * the titles, descriptions and track-type IDs below work the same way, and all four arrays go
	 * to the expander together.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Only honoured when the filename extra is not the empty string; the expanded playlist is then
	 * saved on the same worker thread.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Identifies a playlist in loaded, expanded and error broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * An action intent extra containing the maximum age in milliseconds of the playlist on disk.
	 * An older playlist is reported as stale and not loaded. A value of zero or less disables
	 * the check; when the extra is missing, one day is used.
	 * @see #ACTION_LOAD
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS =
			"com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it is shared by every instance of the service and outlives one; set after a
	 * successful load or expand and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set in onCreate; local broadcasts reach only receivers in this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1583762890_efc24fcd6d_PlaylistManager() 
	{
		super("Audioplayer_1583762890_efc24fcd6d_PlaylistManager");
	}

	/**
	 * Puts a max age of zero, which turns off the age check, so a load started from this intent
	 * never ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =
			new Intent(ACTION_LOAD,
					null,
					context,
					Audioplayer_1583762890_efc24fcd6d_PlaylistManager.class);
		
		intent.putExtra(Audioplayer_1583762890_efc24fcd6d_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1583762890_efc24fcd6d_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, or the loader was cancelled or
	 * reported an error. An error sets ERROR_LOADING; a cancel leaves the status as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;

		loader = new PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long startLoadingTime = System.currentTimeMillis();

				loader.open(this, filename);

				if (loader.isCancelled() == false && loader.hasFailed() == false)
				{
					// Age of the file when loading starts: start 1,000,000 and timestamp 900,000
					// give 100,000 ms, inside the one-day default of 86,400,000; a negative age
					// counts as stale unless the check is off.
					long deltaMilliSecs = startLoadingTime - loader.timestamp;
					
					// Ignore max age if it wasn't set
					if (maxAgeMilliSecs <= 0L || (deltaMilliSecs >= 0L && deltaMilliSecs <= maxAgeMilliSecs))
					{	
						// The contents are read only after open succeeded and the age check
						// passed; AudioService is then told of the new playlist.
						result = loader.read(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}

			catch (FileNotFoundException e)
			{
				// Must stay before the IOException handler, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the last value written by
	 * saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences =
				contextWrapper.getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583762890_efc24fcd6d.PlaylistManager", 0);

		if (preferences != null && preferences.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * The action constants are built from this prefix during class initialization, and broadcast
	 * actions append broadcast.* to it, so receivers must match the same prefix.
	 */
	public static String getPrefix() {
		return "com.ixlerel.dev5820.app622781.Audioplayer_1583762890_efc24fcd6d.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		Audioplayer_1583762890_efc24fcd6d_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks use the persisted status rather than the instance field, so callers need only a
	 * ContextWrapper, not the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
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
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the save and is left alone; otherwise a pending or
		// running load is marked cancelled, and the expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent != null)
		{
			String action = workIntent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// One day: 24*60*60*1000 = 86,400,000 ms, with the cast to long applied before
				// multiplying.
				long maxAgeMilliSecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// True when cancellation was flagged on the service or on either worker; a
					// cancel then wins over what loadPlaylist returned, even a loaded playlist.
					boolean isAnyTaskRunning =
							cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled());

					if (isAnyTaskRunning)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so a receiver calling
								// getLoadedPlaylist sees the new playlist.
								loadedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status names the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Expansion works on this snapshot of the static playlist; with none loaded it
				// reports ERROR_EXPANDING with no filename or ID.
				Playlist sourcePlaylist = loadedPlaylist;
				
				if  (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;

					int filesResId =
						workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					int titlesResId =
						workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					int descriptionsResId =
						workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					int trackTypesResId =
						workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) &&
						workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel received before expansion stops here without reading any resources.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							expander =
									new PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.name);

							if (expander != null)
							{
								String[] files =
									resources.getStringArray(filesResId);
								
								String[] titles =
									resources.getStringArray(titlesResId);
								
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								
								String[] trackTypes =
									resources.getStringArray(trackTypesResId);

								// Carry the source playlist's settings over to the expanded playlist
								expander.creator =
									sourcePlaylist.creator;
									
								expander.info =
									sourcePlaylist.info;
									
								expander.annotation =
									sourcePlaylist.annotation;

								expander.image = sourcePlaylist.image;

								playlist =
									expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander's own cancel flag is checked after expand(), so a cancel wins
					// even if a playlist was built.
					if (expander != null && expander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the loaded one before
							// the broadcast.
							loadedPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Status is SAVING from here, so onDestroy leaves the loader alone; savePlaylist
				// builds that loader.
				setStatus(PlaylistStatus.SAVING);

				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Nothing loaded, or a null or empty name, ends as ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loading loader with one wrapping the playlist, so a later CANCEL or
			// onDestroy acts on this save.
			loader = new PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent notifSavedIntent = new Intent();
		
		notifSavedIntent
		.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");

		notifSavedIntent
			.addCategory(Intent.CATEGORY_DEFAULT);

		notifSavedIntent
			.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(notifSavedIntent);
	}

	/**
	 * broadcastError reads the field, so each caller sets the status first and the broadcast
	 * carries the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences =
			getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583762890_efc24fcd6d.PlaylistManager", 0);
		
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor =
				preferences.edit();

			if (preferencesEditor != null)
			{
				preferencesEditor.putString(key, value.name());
				// commit writes synchronously on the calling thread, here the worker.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Filename and playlist ID are added only when non-null, so receivers must handle either being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		
		errorIntent
			.setAction(getPrefix() + "broadcast.ERROR");
		
		errorIntent
			.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent
			.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{ 
			String action = intent.getAction();

			// Runs on the main thread as soon as CANCEL arrives, ahead of queued work, so the
			// worker's later checks see the flags; stopSelf ends the service, whose onDestroy
			// cancels again.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = PlaylistLoader.LoadState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		
		// CANCEL still goes to super, which queues it for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
