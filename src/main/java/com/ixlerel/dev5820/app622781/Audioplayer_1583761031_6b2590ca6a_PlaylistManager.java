/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers start it with intents such as the one
 * createLoadIntent builds. onHandleIntent dispatches on the action, calls loadPlaylist,
 * savePlaylist or a PlaylistExpander, and finishes with one of the broadcast methods. Each status
 * change goes both to the status field and to shared preferences, so the static
 * isLoadingOrExpanding-style checks can read progress from any context. The static currentPlaylist
 * holds the shared result: successful load and expand broadcasts replace it, and SAVE writes it
 * out. A CANCEL intent is acted on in onStartCommand on the main thread, which marks the running
 * loader or expander cancelled.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583761031_6b2590ca6a_PlaylistManager extends IntentService {

    //region Constants

    //incoming intent actions
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    //outgoing broadcast actions
    private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    //intent extras
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //dual purpose
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME";

    //outgoing broadcast extras
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS";

    // The current playlist.
    private static Playlist currentPlaylist = null;

    // Default maximum playlist age: one day
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 3600 * 1000;

    // The prefs for the player/playlist manager
    private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);

    //set by the intent handler while loading or saving
    private volatile Playlist.PlaylistLoader loader = null;
    //set by the intent handler while expanding
    private volatile Playlist.PlaylistExpander expander = null;
    //the current status of the playlist manager, used by the intent handler
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, so every broadcast method depends on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager = null;

    //endregion


    //region Constructors

    public Audioplayer_1583761031_6b2590ca6a_PlaylistManager()
    {
        super("Audioplayer_1583761031_6b2590ca6a_PlaylistManager");
    }

    //endregion


    //region Methods

    //Create an intent to load a playlist.
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        // An explicit intent naming this service, so startService delivers it to onHandleIntent
        // with ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583761031_6b2590ca6a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        //a maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when loading is cancelled or fails, when the file is stale or missing, or on an
     * IO error. A failed loader sets ERROR_LOADING; a cancelled one leaves the status as the caller
     * set it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxPlaylistAge)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The age is measured from just before open, so time spent opening the file does
                // not count towards it.
                long timeStarted = System.currentTimeMillis();
                loader.open(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    //reject playlists older than the maximum age
                    long playlistFileAge = timeStarted - loader.timestamp;
                    // With maxPlaylistAge 86,400,000, a file stamped 80,000,000 ms before
                    // timeStarted is FRESH; one stamped 90,000,000 ms before, or stamped after
                    // timeStarted (negative age), is STALE. A max age of 0 or less accepts any
                    // timestamp.
                    if ((maxPlaylistAge <= 0) || ((playlistFileAge >= 0) && (playlistFileAge <= maxPlaylistAge)))
                    {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the new playlist here, before broadcastPlaylistLoaded
                        // stores it as currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException io_e)
            {
                io_e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus, so a component can ask without a service instance;
     * UNKNOWN if nothing has been stored yet. The stored string must be a PlaylistStatus constant
     * name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences regPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((regPrefs != null) && regPrefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(regPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPrefix()
    {
        return "com.ixlerel.dev5820.app622781.Audioplayer_1583761031_6b2590ca6a.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist current)
    {
        currentPlaylist = current;
    }

    private void savePlaylist(Playlist playlist, final String fileName)
    {
        // A null playlist or a null or empty name is rejected before any loader is created,
        // reporting ERROR_SAVING with an error broadcast.
        if ((playlist == null) || (fileName == null) || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from a previous load. While status is SAVING, onDestroy does
        // not mark it cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;//prevent NPE

        try
        {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast follows the SAVED status, so a receiver that calls readStatus
            // sees SAVED.
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change goes through here, which keeps the in-memory field read by the
     * broadcasts in step with the persisted value read by the static checks.
     */
    private void setStatus(final PlaylistStatus status)
    {
        //put current status to memory
        this.status = status;

        //put current status to shared prefs
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String what, final PlaylistStatus status)
    {
        SharedPreferences regPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (regPrefs == null) return;

        SharedPreferences.Editor regPrefsEditor = regPrefs.edit();
        if (regPrefsEditor != null)
        {
            regPrefsEditor.putString(what, status.name());
            // commit writes synchronously, so the new status is stored before the handler moves on
            // to its next step.
            regPrefsEditor.commit();
        }
    }

    private void broadcastError(final String fileName, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status field, so callers must call setStatus first; the status is how
        // receivers tell which operation failed.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last recorded state even when no
     * service instance is running.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    //endregion


    //region Overrides

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set here rather than in a field initializer because the service's Context is attached
        // only after construction.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Loads still pending or running are marked cancelled when the service is destroyed. This
        // is skipped while status is SAVING, when loader is the one doing the save.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;//cancel all loading
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();//cancel all expanding
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its worker thread, one intent at a time, so load, expand and
        // save never overlap within one instance.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is recorded before the name is validated, so isLoadingOrExpanding reports
            // the request at once.
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

            // A null or empty name gives ERROR_LOADING and an error broadcast, and no loader is
            // created.
            if ((fileName == null) || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(fileName, maxPlaylistAge);
            // Cancellation takes priority over whatever loadPlaylist recorded: even a completed
            // load then reports CANCELLED_LOADING, and no loaded broadcast is sent.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (loadedPlaylist != null)
            {
                broadcastPlaylistLoaded(loadedPlaylist, fileName);
            }
            else
            {
                // A null result carries the status loadPlaylist left, e.g. STALE, NOT_FOUND or
                // ERROR_LOADING, in EXTRA_STATUS.
                broadcastPlaylistNotLoaded(fileName);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist loadedPlaylist = null;

            // Expansion needs a current playlist; without one it reports ERROR_EXPANDING with
            // neither a file name nor an ID.
            if (currentPlaylist != null)
            {
                final String playlistId = currentPlaylist.id;
                // Missing IDs read as 0, and getStringArray throws Resources.NotFoundException for
                // an ID that names no array, so callers must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a name other than empty. A null name passes this
                // test and then ends in ERROR_SAVING inside savePlaylist.
                final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel received before this point stops the expansion before anything is
                // built.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if ((currentPlaylist != null) && (this.getResources() != null))
                {
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (expander != null)
                    {
                        String[] files = getResources().getStringArray(filesResId);
                        String[] titles = getResources().getStringArray(titlesResId);
                        String[] descriptions = getResources().getStringArray(descriptionsResId);
                        String[] trackTypes = getResources().getStringArray(trackTypesResId);

                        // Creator, info, annotation and image carry over so
                        // the expanded playlist keeps them.
                        expander.creator = currentPlaylist.creator;
                        expander.info = currentPlaylist.info;
                        expander.annotation = currentPlaylist.annotation;
                        expander.image = currentPlaylist.image;

                        // expand takes the four parallel arrays and build produces the new
                        // Playlist; loadedPlaylist stays null if resources were unavailable.
                        loadedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();//expanded playlist
                    }
                }

                // Checked after building, so a cancel during expansion discards the result even
                // though a playlist was built.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (loadedPlaylist != null)
                {
                    // On success the status goes to EXPANDED before the service and receivers are
                    // told. broadcastPlaylistExpanded also makes the expanded playlist current. If
                    // saving was requested, the status then moves to SAVING and on to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(currentPlaylist);

                    broadcastPlaylistExpanded(loadedPlaylist);

                    if (saveAfterExpanding)
                    {
                        savePlaylist(loadedPlaylist, fileName);
                    }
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
            // SAVE writes currentPlaylist, so a LOAD or EXPAND must have set it; otherwise
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            //handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * loader or expander while onHandleIntent is still busy with an earlier intent. The CANCEL
     * intent is still passed to super and queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;//cancel load action
            }

            if (expander != null)
            {
                expander.cancel();//cancel expansion action
            }

            // stopSelf ends the service; onDestroy then cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(final Playlist loadedPlaylist, final String fileName)
    {
        if (loadedPlaylist == null) return;
        //post the finished playlist on a local broadcast
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The loaded playlist becomes currentPlaylist here, so the ID in the broadcast matches
        // what getCurrentPlaylist returns.
        currentPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist loadedPlaylist)
    {
        if (loadedPlaylist == null) return;
        //post the finished playlist on a local broadcast
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

        broadcastManager.sendBroadcast(intent);
    }

    //endregion

}
