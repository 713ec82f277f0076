/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Callers start it with a load intent (see newLoadIntent)
 * or with expand, save or cancel actions. onHandleIntent dispatches on the action: loadPlaylist
 * and savePlaylist drive a Playlist.PlaylistLoader, and the expand branch builds a new playlist
 * with a Playlist.PlaylistExpander from string-array resources. The static loadedPlaylist hands
 * results from one step to the next: a successful load or expand stores its result there, and
 * later expand and save requests read it. Every status change is also committed to shared
 * preferences so other components can poll it through the static helpers.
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

public class Audioplayer_1583764441_2e70004e0c_PlaylistManager extends IntentService
{
	/**
	 * Last status set by this instance. It is volatile because onDestroy on the main thread reads
	 * it while the worker writes it; the static helpers read the copy kept in preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set to true only in onStartCommand and never reset in this class, so once a cancel arrives,
	 * each later load handled by this instance reports cancellation, and so does each later expand
	 * that has a playlist to work on.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * setLoadedPlaylist and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Action names use PREFIX while extra keys use the shorter EXTRA_PREFIX, so senders and
	 * receivers must use these constants rather than rebuilding the strings.
	 */
	private final static String PREFIX = "com.ixlerel.dev5820.app622781.Audioplayer_1583764441_2e70004e0c.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.ixlerel.dev5820.app622781.PlaylistManager.";
	private final static String ACTION_LOAD = PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the shared-preferences file that holds the persisted status under KEY_STATUS.
	 */
	private final static String PREFIX_PER_SERVICE = "com.ixlerel.dev5820.app622781.Audioplayer_1583764441_2e70004e0c.PlaylistManager";
	private final static String KEY_STATUS = "STATUS";

	public Audioplayer_1583764441_2e70004e0c_PlaylistManager() {
        super("Audioplayer_1583764441_2e70004e0c_PlaylistManager");
    }

    static Intent newLoadIntent(Context application, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, application, Audioplayer_1583764441_2e70004e0c_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist, which applies a limit only when it
        // is greater than zero; an intent without this extra gets one day instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return i;
    }

    /**
     * Reads the status last committed by setStatus, which stays readable after the service has
     * stopped; UNKNOWN is returned when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper application) {
    	PlaylistStatus st = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = application.getSharedPreferences(PREFIX_PER_SERVICE, Context.MODE_PRIVATE);
    	if (sp != null && sp.contains(KEY_STATUS)) {
    		// valueOf throws IllegalArgumentException for a stored string that is not a constant
    		// name, so only putStatus should write this key.
    		st = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return st;
    }
    
    /**
     * Exposes the action prefix so receivers can match the BROADCAST_ actions, which all start
     * with it.
     */
    public static String getActionPrefix() {
    	return PREFIX;
    }
    
    /**
     * Lets another component supply the playlist that the next expand or save request will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }

	/**
	 * Saves through a new loader built from the playlist. Success ends with SAVED and a saved
	 * broadcast. A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast that carries the filename when there is one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					return;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
    protected void onHandleIntent(Intent i) {
        // Runs on the worker thread, one intent at a time; a null intent is ignored.
        if (i != null) {
            final String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
    			final String filename = i.getStringExtra(EXTRA_FILENAME);
    			// Without the extra the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
    			final long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
    			final Playlist plIn;
            	if (filename != null && !"".equals(filename)) {            	
            		plIn = loadPlaylist(filename, maxAge);            		
            	}
            	else { //error loading
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
            	}            	
            	//cancelled while loading?
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        			// The check above catches a cancel flagged by onStartCommand, a loader marked
        			// cancelled, or an expander from an earlier expand that was cancelled. Each of
        			// these reports CANCELLED_LOADING and drops any playlist read.
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
            	}
    			// A non-null result becomes loadedPlaylist inside broadcastPlaylistLoaded. A null
    			// one means stale, missing or failed, and the not-loaded broadcast carries
    			// whichever status loadPlaylist set.
    			if (plIn != null) {
    				broadcastPlaylistLoaded(filename, plIn);
    			}				
				else { //not loaded
        			broadcastPlaylistNotLoaded(filename);
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works only on the playlist left by a previous load, expand or
            	// setLoadedPlaylist call; without one the request ends with ERROR_EXPANDING.
            	final Playlist plIn = loadedPlaylist;
            	final Playlist plOut;
            	final String plOutId;
            	final String filename;
            	final boolean saveAfterExpanding;
            	if (plIn != null) {
                	plOutId = plIn.id;
                	// All four resource ids default to 0 when absent, so callers must supply each
                	// string-array id for getStringArray to resolve.
                	final int expandFilesResID = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int expandTitlesResID = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int expandDescsResID = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int expandTypesResID = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filename = i.getStringExtra(EXTRA_FILENAME);
                	// The save flag is honoured only when the filename is not empty. A null
                	// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                	saveAfterExpanding = !"".equals(filename) ? 
                			i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                	
                	// A cancel that arrived before this point stops the request before any
                	// resources are read.
                	if (!cancelled) {                	            		
                		if (plIn != null) {
                    		Resources r = getResources();
                    		if (r != null) {
                                expander = new Playlist.PlaylistExpander(plIn.id, plIn.name);
                        		if (expander != null) {
                        			final String[] expandFiles = r.getStringArray(expandFilesResID);
                        			final String[] expandTitles = r.getStringArray(expandTitlesResID);
                        			final String[] expandDescs = r.getStringArray(expandDescsResID);
                        			final String[] expandTypes = r.getStringArray(expandTypesResID);

                        			// The expander starts from the source's id and name and
                        			// receives its creator, info, annotation and image before
                        			// expand and build produce the new playlist.
                        			expander.creator = plIn.creator;
                        			expander.info = plIn.info;
                        			expander.annotation = plIn.annotation;
                        			expander.image = plIn.image;
                            		plOut = expander.expand(expandFiles, expandTitles, expandDescs, expandTypes).build();
                        		}
                        		else {
                        			plOut = null;
                        		}
                    		}
                    		else {
                    			plOut = null;
                    		}                			
                		}
                		else {
                			plOut = null;
                		}
                	}
                	else { //cancelled before expanding
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, plIn.id);
            			return;
                	}
            	}
            	else { //original not loaded
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
            	}
            	//cancelled while expanding?
            	if (expander != null && expander.isCancelled()) {
        			// An expander cancelled during expand discards its output, even when build
        			// returned a playlist.
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, plOutId);
        			return;
            	}
            	// broadcastPlaylistExpanded replaces loadedPlaylist with the new playlist, so
            	// receivers see it through getLoadedPlaylist; the optional save then writes that
            	// playlist to the filename from the intent.
            	if (plOut != null) { //expanded
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(plIn);
                	broadcastPlaylistExpanded(plOut);
                	if (saveAfterExpanding) {
                    	savePlaylist(plOut, filename);
                	}            		
            	}
            	else { //not expanded
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, plOutId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever loadedPlaylist currently holds, whether it came from a load, an
            	// expand or setLoadedPlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(loadedPlaylist, i.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) { // do nothing
            }
        }
    }

	/**
	 * Updates the in-memory status and commits it to preferences. Callers set the status before
	 * broadcasting because broadcastError and broadcastPlaylistNotLoaded copy the current status
	 * into the intent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	/**
	 * Sends the error broadcast with the current status name. Filename and playlist id are added
	 * only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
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

	private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Stores the playlist before sending, so a receiver that calls getLoadedPlaylist on this
        // broadcast gets this playlist.
        loadedPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	loadedPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request. The intent is still passed to super and later
     * reaches onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Stopping leads to onDestroy, which also cancels a loader or expander that is
            	// still running, unless a save is in progress.
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * commit writes synchronously, so the status is stored before the next step or broadcast runs.
	 */
	private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences sp = getSharedPreferences(PREFIX_PER_SERVICE, Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor spe = sp.edit();
    		if (spe != null) {
	    		spe.putString(key, status.name());
	    		spe.commit();
    		}
    	}		
	}    

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;		
	}
		
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;		
	}

    /**
     * Opens the file, then reads it only if the loader is neither cancelled nor failed and its
     * timestamp is within the age limit. It sets STALE, FRESH, ERROR_LOADING or NOT_FOUND. Every
     * outcome but FRESH returns null, as does a cancelled loader, which sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is taken before open, so the time spent opening does not count toward
    			// the file's age.
    			final long timeNow = System.currentTimeMillis();
    			loader.open(this, filename);
    			if(!loader.isCancelled() && !loader.hasFailed()) { //not cancelled and not failed
	    			final long age = timeNow - loader.timestamp; //age in milliseconds
	    			// Example: with the one-day limit, a timestamp two hours old gives an age of
	    			// 7,200,000 ms and is read, while one 25 hours old (90,000,000 ms) is STALE. A
	    			// timestamp in the future gives a negative age and is also STALE whenever a
	    			// limit applies.
	    			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else { //age is fine
	    		    	// FRESH is set only after read returns, so an IOException from read
	    		    	// reports ERROR_LOADING instead.
	    		    	playlist = loader.read(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
	    			}
    			}
    			else if (loader.hasFailed()) { //failed without throwing
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e) {
    			// FileNotFoundException is caught before IOException, its superclass, so a missing
    			// file is told apart from other read errors.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per service instance and used by every broadcast method, so broadcasts stay
		// within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while saving so the file write can finish; otherwise a pending
		// or running loader is marked cancelled. A running or pending expander is cancelled in
		// every case.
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

}
