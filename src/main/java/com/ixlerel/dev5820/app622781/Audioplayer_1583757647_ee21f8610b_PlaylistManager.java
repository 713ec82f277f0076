/*
 * Runs playlist requests one at a time on the IntentService worker thread, choosing LOAD, EXPAND
 * or SAVE by the intent action and answering each with a local broadcast. Each step records a
 * PlaylistStatus in the volatile status field and also, by name, in private shared preferences,
 * and the static helpers report progress from that stored copy. The loaded or expanded playlist
 * sits in a static field that EXPAND and SAVE read, so either one needs a prior LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand, which sets the cancelled flag and
 * cancels the live loader and expander.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583757647_ee21f8610b_PlaylistManager
	extends
		IntentService{
	
	/**
	 * Base for the action strings and the preferences file name; EXTRA_PREFIX does not start with
	 * it, so extra keys and action strings differ in their middle segment.
	 */
	private static final String PACKAGE_NAME =
		"com.ixlerel.dev5820.app622781.Audioplayer_1583757647_ee21f8610b";
	
	public static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Each extra key is this prefix plus one of the short names below, for example EXTRA_PREFIX +
	 * FILENAME; a sender that uses the bare name is not read.
	 */
	protected static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app622781.PlaylistManager.";
	
	/**
	 * Preferences file whose only key written here is STATUS.
	 */
	protected static final String SHARED_PREFERENCES = PACKAGE_NAME + ".PlaylistManager";
	
	public static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	
	/**
	 * Serves both as an extra key suffix and as the preferences key for the status name.
	 */
	protected static final String STATUS = "STATUS";
	
	protected static final String FILENAME = "FILENAME";
	
	protected static final String PLAYLIST_ID = "PLAYLIST_ID";
	
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
		BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
		BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ACTION_ERROR = 
		BROADCAST_ACTION_PREFIX + "ERROR";
	
	protected static final String FILES_RES_ID = "FILES_RES_ID";
	
	protected static final String TITLES_RES_ID = "TITLES_RES_ID";
	
	protected static final String DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	
	protected static final String TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	
	protected static final String MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	
	/**
	 * 24 * 60 * 60 * 1000. It applies only when a LOAD intent has no max-age extra, which never
	 * happens for intents from createLoadIntent.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000l;  // 24 hours
	
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	public static final String ACTION_EXPAND =
		PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE =
		PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL =
		PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	
	protected static final String SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Shared by every instance in the process. It is written only by onHandleIntent on the worker
	 * thread and by setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds whichever loader ran last, for loading or saving; the main thread marks it CANCELLED
	 * directly through its state field.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/**
	 * Set only during EXPAND and kept afterwards, so later cancel checks see the last expander.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by a CANCEL start and never cleared in this class, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate, which the lifecycle runs before any onHandleIntent, so the broadcast
	 * helpers can rely on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	
	public Audioplayer_1583757647_ee21f8610b_PlaylistManager(){
		// The name labels the IntentService worker thread.
		super(Audioplayer_1583757647_ee21f8610b_PlaylistManager.class.getSimpleName());
	}
	
	
	/**
	 * Builds an explicit LOAD intent for this service that carries the filename under EXTRA_PREFIX
	 * + FILENAME.
	 */
	static Intent createLoadIntent(final Context context,
				final String filename){
		
		Intent i = new Intent(Audioplayer_1583757647_ee21f8610b_PlaylistManager.ACTION_LOAD,
							null, context, Audioplayer_1583757647_ee21f8610b_PlaylistManager.class);
		
		i.putExtra(EXTRA_PREFIX + Audioplayer_1583757647_ee21f8610b_PlaylistManager.FILENAME, 
				filename);
		
		// A maximum age of 0 disables the staleness check.
		i.putExtra(EXTRA_PREFIX + Audioplayer_1583757647_ee21f8610b_PlaylistManager.MAX_AGE_MILLISECS,
				0L);
		
		return i;
	}
	
	
	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader reports
	 * cancelled or failed. A failure sets ERROR_LOADING; a cancel leaves status as LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs){
		
		Playlist playlist = null;
		
		// Replacing the field first lets a CANCEL from the main thread reach this loader while
		// open runs.
		playlistFile = new Playlist.PlaylistLoader();
		
		if(playlistFile != null){
			try{
				// Taken before open, so time spent opening counts toward the age. Example: a
				// timestamp of 1000, a now of 5000 and a max of 3000 give an age of 4000, so the
				// status is STALE and read is never called.
				final long currentTime = System.currentTimeMillis();
				
				playlistFile.open(this, filename);
				
				if(!playlistFile.isCancelled() &&
						!playlistFile.hasFailed()){
					final long playlistAge = currentTime - playlistFile.timestamp;
					
					// A negative age means the file timestamp is later than now, which is also
					// treated as stale.
					if(maxAgeMillisecs > 0  &&
							(playlistAge < 0 ||
								playlistAge > maxAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is handed to AudioService here, before onHandleIntent
						// checks for cancellation.
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistFile.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(final FileNotFoundException ignored){
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the persisted status name rather than any instance field. An absent key gives UNKNOWN,
	 * and a stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(
				final ContextWrapper contextWrapper){
		
		PlaylistStatus playlistStatus =
			PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
										Audioplayer_1583757647_ee21f8610b_PlaylistManager.
												SHARED_PREFERENCES,
										Context.MODE_PRIVATE);
		
		if(sharedPreferences != null &&
				sharedPreferences.contains(
						Audioplayer_1583757647_ee21f8610b_PlaylistManager.STATUS)){
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(
										Audioplayer_1583757647_ee21f8610b_PlaylistManager.STATUS, 
										PlaylistStatus.UNKNOWN.name()));
		}
		
		return(playlistStatus);
	}
	
	
	public static String getActionPrefix(){
		
		return(Audioplayer_1583757647_ee21f8610b_PlaylistManager.ACTION_PREFIX);
	}
	
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(final Playlist playlist){
		
		Audioplayer_1583757647_ee21f8610b_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename: status then goes from
	 * SAVING to SAVED, and a PLAYLIST_SAVED broadcast carries the filename. Any other input, or an
	 * IOException from save, falls through to ERROR_SAVING and an error broadcast with the
	 * filename, which may be null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		
		if(playlist != null  &&
				filename != null  &&
				!"".equals(filename)){
			
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader replaces playlistFile; onDestroy does not mark it cancelled while
			// status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if(playlistFile == null){
				return;
			}
			
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below.
				return;
			}
			catch(final IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	
	/**
	 * commit in saveStatus finishes before this returns, so getStatus on another thread sees the
	 * new value afterwards.
	 */
	private void setStatus(final PlaylistStatus playlistStatus){
		
		status = playlistStatus;
		
		saveStatus(Audioplayer_1583757647_ee21f8610b_PlaylistManager.STATUS,
					playlistStatus);
	}
	
	
	private void broadcastPlaylistSaved(final String filename){
		
		final Intent i = new Intent();
		
		i.setAction(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
						BROADCAST_ACTION_PLAYLIST_SAVED);
		
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(Audioplayer_1583757647_ee21f8610b_PlaylistManager.EXTRA_PREFIX +
						Audioplayer_1583757647_ee21f8610b_PlaylistManager.FILENAME, 
					filename);
		
		broadcaster.sendBroadcast(i);
	}
	
	
	/**
	 * commit writes synchronously on the calling thread, which is the worker thread for every call
	 * made from onHandleIntent.
	 */
	private void saveStatus(final String key,
				final PlaylistStatus playlistStatus){
		
		final SharedPreferences sharedPreferences = getSharedPreferences(
							Audioplayer_1583757647_ee21f8610b_PlaylistManager.SHARED_PREFERENCES,
							Context.MODE_PRIVATE);
		
		if(sharedPreferences != null){
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			
			if(sharedPreferencesEditor != null){
				sharedPreferencesEditor.putString(key, playlistStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	
	/**
	 * The status extra is the current field value, so each caller sets the failure status before
	 * calling this. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId){
		
		final Intent i = new Intent();
		
		i.setAction(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
						BROADCAST_ACTION_ERROR);
		
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(Audioplayer_1583757647_ee21f8610b_PlaylistManager.EXTRA_PREFIX +
						Audioplayer_1583757647_ee21f8610b_PlaylistManager.STATUS, 
					status.name());
		
		if(filename != null){
			i.putExtra(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
							EXTRA_PREFIX +
							Audioplayer_1583757647_ee21f8610b_PlaylistManager.FILENAME, 
						filename);
		}
		
		if(playlistId != null){
			i.putExtra(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
							EXTRA_PREFIX +
							Audioplayer_1583757647_ee21f8610b_PlaylistManager.PLAYLIST_ID, 
						playlistId);
		}
		
		broadcaster.sendBroadcast(i);
	}
	
	
	static Playlist getCurrentPlaylist(){

		return(Audioplayer_1583757647_ee21f8610b_PlaylistManager.currentPlaylist);
	}
	
	
	/**
	 * All three checks read the persisted status, not the field.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper){
		
		return(getStatus(contextWrapper) ==
					PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * LOADING lasts from the start of a LOAD until loadPlaylist or the cancel check in
	 * onHandleIntent sets another status.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper){
		
		final PlaylistStatus playlistStatus =
			getStatus(contextWrapper);
		
		return(playlistStatus ==
					PlaylistStatus.LOADING ||
				playlistStatus ==
					PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper){
		
		final PlaylistStatus playlistStatus =
			getStatus(contextWrapper);
		
		return(playlistStatus ==
					PlaylistStatus.SAVING ||
				playlistStatus ==
					PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy(){
		// A pending or running loader is marked cancelled unless status is SAVING, so a loader
		// used for saving is left untouched.
		if(status != PlaylistStatus.SAVING  &&
				playlistFile != null){
			if(playlistFile.isPending()  ||
				playlistFile.isRunning()){
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if(playlistExpander != null  &&
				(playlistExpander.isPending() ||
					playlistExpander.isRunning())){
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent){
		
		if(intent != null){
			final String action = intent.getAction();
			
			Playlist localPlaylist = null;
			
			if(Audioplayer_1583757647_ee21f8610b_PlaylistManager.ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
										Audioplayer_1583757647_ee21f8610b_PlaylistManager.
												EXTRA_PREFIX +
												Audioplayer_1583757647_ee21f8610b_PlaylistManager.FILENAME);
				
				// Defaults to 24 hours when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(
						Audioplayer_1583757647_ee21f8610b_PlaylistManager.
								EXTRA_PREFIX +
								Audioplayer_1583757647_ee21f8610b_PlaylistManager.MAX_AGE_MILLISECS,
						Audioplayer_1583757647_ee21f8610b_PlaylistManager.
								DEFAULT_MAX_AGE_MILLISECS);
				
				if(filename != null  &&
						!"".equals(filename)){
					localPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation takes precedence over a result: even a playlist that
					// loadPlaylist returned is dropped, though it has already reached
					// AudioService, and currentPlaylist stays unchanged.
					if(cancelled  ||
							(playlistFile != null  &&
								playlistFile.isCancelled())  ||
							(playlistExpander != null  &&
								playlistExpander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(localPlaylist != null){
						final Intent localIntent = new Intent();
						
						localIntent.setAction(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
												BROADCAST_ACTION_PLAYLIST_LOADED);
						
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						Audioplayer_1583757647_ee21f8610b_PlaylistManager.currentPlaylist =
							localPlaylist;
						
						localIntent.putExtra(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
												EXTRA_PREFIX +
												Audioplayer_1583757647_ee21f8610b_PlaylistManager.FILENAME, 
											filename);
						
						localIntent.putExtra(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
												EXTRA_PREFIX +
												Audioplayer_1583757647_ee21f8610b_PlaylistManager.PLAYLIST_ID, 
											localPlaylist.id);
						
						broadcaster.sendBroadcast(localIntent);
					}
					else{
						// The status extra is STALE, NOT_FOUND or ERROR_LOADING.
						final Intent localIntent = new Intent();
						
						localIntent.setAction(Audioplayer_1583757647_ee21f8610b_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						localIntent.putExtra(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
												EXTRA_PREFIX +
												Audioplayer_1583757647_ee21f8610b_PlaylistManager.
													STATUS,
											status.name());
						
						localIntent.putExtra(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
												EXTRA_PREFIX +
												Audioplayer_1583757647_ee21f8610b_PlaylistManager.
													FILENAME,
											filename);
						
						broadcaster.sendBroadcast(localIntent);
					}
				}
				else{
					// A null or empty filename is a load error; when the filename was null, the
					// broadcast carries no filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(Audioplayer_1583757647_ee21f8610b_PlaylistManager.ACTION_EXPAND.equals(action)){
				// EXPAND works on the current playlist and replaces it with the expanded result.
				setStatus(PlaylistStatus.EXPANDING);
				
				localPlaylist = Audioplayer_1583757647_ee21f8610b_PlaylistManager.currentPlaylist;
				
				if(localPlaylist != null){
					final String playlistId = localPlaylist.id;
					
					// Keeps the unexpanded playlist, which is what AudioService receives on
					// success.
					final Playlist sourcePlaylist = localPlaylist;
					
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// throws Resources.NotFoundException for an id with no resource, so all four
					// ids must be supplied.
					final int audioFileNamesResId = intent.getIntExtra(
							Audioplayer_1583757647_ee21f8610b_PlaylistManager.
									EXTRA_PREFIX +
									Audioplayer_1583757647_ee21f8610b_PlaylistManager.FILES_RES_ID,
							0);
					
					final int audioFileTitlesResId = intent.getIntExtra(
							Audioplayer_1583757647_ee21f8610b_PlaylistManager.
									EXTRA_PREFIX +
									Audioplayer_1583757647_ee21f8610b_PlaylistManager.TITLES_RES_ID,
							0);
					
					final int audioFileDescriptionsResId = intent.getIntExtra(
							Audioplayer_1583757647_ee21f8610b_PlaylistManager.
									EXTRA_PREFIX +
									Audioplayer_1583757647_ee21f8610b_PlaylistManager.
											DESCRIPTIONS_RES_ID,
							0);
					
					final int trackTypesResId = intent.getIntExtra(
							Audioplayer_1583757647_ee21f8610b_PlaylistManager.
									EXTRA_PREFIX +
									Audioplayer_1583757647_ee21f8610b_PlaylistManager.
											TRACK_TYPES_RES_ID,
							0);
					
					final String localFilename = intent.getStringExtra(
							Audioplayer_1583757647_ee21f8610b_PlaylistManager.
									EXTRA_PREFIX +
									Audioplayer_1583757647_ee21f8610b_PlaylistManager.FILENAME);
					
					// True only when the flag is set and the filename is not empty. A null
					// filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(localFilename) &&
						intent.getBooleanExtra(
							Audioplayer_1583757647_ee21f8610b_PlaylistManager.
									EXTRA_PREFIX +
									Audioplayer_1583757647_ee21f8610b_PlaylistManager.
											SAVE_AFTER_EXPANDING,
							false));
					
					// A CANCEL that arrived before this point skips expansion; clearing
					// localPlaylist keeps the success branch below from running.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						localPlaylist = null;
					}
					else if(localPlaylist != null){
						final Resources resources = getResources();
						
						if(resources != null){
							// Built from the current playlist's id and name, with its creator,
							// info, annotation and image copied over before expanding.
							playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
							
							if(playlistExpander != null){
								final String[] audioFileNames =
									resources.getStringArray(audioFileNamesResId);
								
								final String[] audioFileTitles =
									resources.getStringArray(audioFileTitlesResId);
								
								final String[] audioFileDescriptions =
									resources.getStringArray(audioFileDescriptionsResId);
								
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.creator = localPlaylist.creator;
								playlistExpander.info = localPlaylist.info;
								playlistExpander.annotation = localPlaylist.annotation;
								playlistExpander.image = localPlaylist.image;
								
								// The four arrays go to expand in this order, and the built result
								// replaces localPlaylist.
								localPlaylist = playlistExpander.expand(audioFileNames,
											audioFileTitles,
											audioFileDescriptions,
											trackTypes).build();
							}
							else{
								localPlaylist = null;
							}
						}
						else{
							localPlaylist = null;
						}
					}
					
					// Checked after expanding, so a CANCEL that arrived during expand reports
					// CANCELLED_EXPANDING instead of a result.
					if(playlistExpander != null  &&
							playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(localPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						if(localPlaylist != null){
							final Intent localIntent = new Intent();
							
							localIntent.setAction(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
									BROADCAST_ACTION_PLAYLIST_EXPANDED);
							
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Updated before the broadcast, as in LOAD.
							Audioplayer_1583757647_ee21f8610b_PlaylistManager.currentPlaylist =
								localPlaylist;
							
							localIntent.putExtra(Audioplayer_1583757647_ee21f8610b_PlaylistManager.
									EXTRA_PREFIX +
									Audioplayer_1583757647_ee21f8610b_PlaylistManager.PLAYLIST_ID, 
									localPlaylist.id);
							
							broadcaster.sendBroadcast(localIntent);
						}
						
						// Saving follows the EXPANDED broadcast, so status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding){
							savePlaylist(localPlaylist, localFilename);
						}
					}
					else if(!cancelled){
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else{
					// Reached when there is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(Audioplayer_1583757647_ee21f8610b_PlaylistManager.ACTION_SAVE.equals(action)){
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				localPlaylist = Audioplayer_1583757647_ee21f8610b_PlaylistManager.currentPlaylist;
				
				final String filename = intent.getStringExtra(
										Audioplayer_1583757647_ee21f8610b_PlaylistManager.
												EXTRA_PREFIX +
												Audioplayer_1583757647_ee21f8610b_PlaylistManager.FILENAME);
				
				savePlaylist(localPlaylist, filename);
			}
			else if(Audioplayer_1583757647_ee21f8610b_PlaylistManager.ACTION_CANCEL.equals(action)){
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	@Override
	public int onStartCommand(final Intent intent,
							  final int flags,
							  final int startId){
		
		if(intent != null){
			final String action = intent.getAction();
			
			if(Audioplayer_1583757647_ee21f8610b_PlaylistManager.ACTION_CANCEL.equals(action)){
				cancelled = true;
				
				if(playlistFile != null){
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(playlistExpander != null){
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// super is still called, so the CANCEL intent is queued like any other and onHandleIntent
		// does nothing with it.
		return(super.onStartCommand(intent, flags, startId));
	}
	
	
}
