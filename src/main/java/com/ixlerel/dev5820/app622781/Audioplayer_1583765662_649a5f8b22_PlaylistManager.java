/*
 * Runs LOAD, EXPAND and SAVE requests for one shared playlist on the IntentService worker thread,
 * one intent at a time, while CANCEL is caught on the main thread in onStartCommand. A load opens
 * a file with a PlaylistLoader, rejects it by age, reads it and stores it in the static
 * currentPlaylist. An expansion builds a new playlist from four string-array resources and may
 * save it; SAVE writes currentPlaylist. Each step goes through setStatus, which keeps the status
 * in a field and in private SharedPreferences, where the static is* helpers read it. Results go
 * out as local broadcasts.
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
 * An {@link IntentService} that loads, expands and saves the current playlist
 * in the background and reports each step through local broadcasts.
 */
public class Audioplayer_1583765662_649a5f8b22_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; loads and expansions replace it, SAVE writes
     * it, and other components read or set it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * changes it on the worker thread; broadcastError sends whatever value it holds, so setStatus
     * must be called first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the worker in use so cancellation from the main thread can reach it; savePlaylist also
     * replaces loader with a saving loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Matches the start of the action and broadcast names; the extra keys use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.";
    }

    public Audioplayer_1583765662_649a5f8b22_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1583765662_649a5f8b22_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        /* A running load is only cancelled when the service is not saving.
         */
        if(status != PlaylistStatus.SAVING) {

            if(loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Called last so the cancellations above happen before IntentService stops its worker.
        super.onDestroy();
    }

    /**
     * Passing the component class makes the LOAD intent explicit to this service.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.action.LOAD", null, context, Audioplayer_1583765662_649a5f8b22_PlaylistManager.class);

		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);

		/* A maximum age of 0 milliseconds disables the staleness check.
		 */
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0 instead.
                long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // The error broadcast includes the filename only when it is not null, so an empty
                // string is still sent.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On failure this returns null, having already set STALE, NOT_FOUND or
                // ERROR_LOADING. A cancelled read leaves the status at LOADING.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                /* A cancelled load is reported as an error broadcast.
                 */
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Checked after loadPlaylist so a cancel during the read wins over any result;
                    // the expander test means a cancelled expansion earlier in this instance also
                    // marks the load cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The broadcast carries the status loadPlaylist left, such as STALE or NOT_FOUND,
                // so receivers can tell why loading failed.
                if (playlist == null) {

                    String playlistEvent = "com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

                    Intent localIntent = new Intent();
                    localIntent.setAction(playlistEvent);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(localIntent);

                } else {

                    if (playlist != null) {

                        String playlistEvent = "com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_LOADED";

                        Intent localIntent = new Intent();
                        localIntent.setAction(playlistEvent);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        /* Only the id is broadcast; receivers fetch the playlist
                         * itself from the service.
                         */
                        currentPlaylist = playlist;

                        localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
                        localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }

            } else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared static once so the rest of the branch works on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist playlist = currentPlaylist;

                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                /* The id of the original playlist is reported with cancellation
                 * and failure errors.
                 */
                String newId = playlist.id;

                // Each must name a string-array resource; the default 0 names no resource.
                int files = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypes = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
                // Needs SAVE_AFTER_EXPANDING true and a filename other than the empty string; a
                // null filename still yields true here and is rejected later in savePlaylist with
                // ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;

                // A cancelled expansion returns here, so no further error broadcast is sent.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if(playlist != null) {

                    Resources resources = getResources();

                    if(resources != null) {

                        // Stored in the field before expanding so a CANCEL on the main thread can
                        // call cancel on it mid-run.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if(expander != null) {

                            String[] sourceUrls = resources.getStringArray(files);
                            String[] sourceTitles = resources.getStringArray(titles);
                            String[] sourceDescriptions = resources.getStringArray(descriptions);
                            String[] sourceTypes = resources.getStringArray(trackTypes);

                            // A local copy so a later replacement of the field cannot change which
                            // expander is used; creator, info, annotation and image carry over
                            // from the source playlist.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.creator = playlist.creator;
                            currentExpander.info = playlist.info;
                            currentExpander.annotation = playlist.annotation;
                            currentExpander.image = playlist.image;

                            // The four arrays are passed side by side, and build on the value
                            // expand returns gives the new playlist.
                            newPlaylist = currentExpander.expand(sourceUrls, sourceTitles, sourceDescriptions, sourceTypes).build();
                        }
                    }
                }

                /* A cancelled expansion is reported as an error broadcast.
                 */
                if(expander != null && expander.isCancelled()) {
                    // Checked before the null test so a cancelled run reports CANCELLED_EXPANDING
                    // rather than ERROR_EXPANDING.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newId);
                    return;
                }

                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, newId);
                    return;
                } else {

                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (newPlaylist != null) {

                        String playlistEvent = "com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

                        Intent localIntent = new Intent();
                        localIntent.setAction(playlistEvent);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the shared one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = newPlaylist;

                        localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }

                    if(save) {
                        // Runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or a save error.
                        savePlaylist(newPlaylist, filename);
                    }
                }
            } else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds now; a null playlist or missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME"));

            } else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.action.CANCEL".equals(action)) {
                /* Cancellation is handled in onStartCommand.
                 */
            }

        }
    }

    /*
     * Reads the last status stored by the service in its own preferences file.
     */

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {

            if (settings.contains("STATUS")) {
                // Values are written by writeStatusPref as enum names; a name that is not a
                // PlaylistStatus constant would make valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaved(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // A save still in progress already counts as saved.
        return status == PlaylistStatus.SAVED || status == PlaylistStatus.SAVING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        // Stored in the field before opening so CANCEL or onDestroy can mark it cancelled while it
        // runs.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        Playlist playlist = null;

        try {

            // Taken before open, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();

            loader.open(this, filename);

            // Only failure sets a status here; cancellation is left for onHandleIntent to report.
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000 ms
            // before now is stale; a timestamp later than now gives a negative age and is stale
            // too.
            long age = now - loader.timestamp;

            /* Ignore saved playlist files older than the given maximum age
             * (in milliseconds); a maximum age of 0 disables the check.
             */
            if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.read(this);

            // FRESH is reached only after read returns without throwing.
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException ex) {
            // Must stay before the IOException catch, since FileNotFoundException is its subclass;
            // reversing the two does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so CANCEL takes effect while
            // the worker is still busy with an earlier request.
            if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }

        // Every intent, CANCEL included, is still handed to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);

    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preference, so a broadcast sent next and later readers
        // of the preference see the same value.
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager", MODE_PRIVATE);

        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // The error broadcast carries the filename when it is not null and never a playlist id.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with one wrapping the playlist, so onDestroy's SAVING test and
        // CANCEL act on this saving loader.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {

            loader.save(this, filename);

            // SAVED and PLAYLIST_SAVED follow only a save that did not throw.
            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {

        String playlistEvent = "com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_SAVED";

        Intent localIntent = new Intent();
        localIntent.setAction(playlistEvent);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {

        String playlistEvent = "com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.ERROR";

        Intent localIntent = new Intent();
        localIntent.setAction(playlistEvent);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always sent; FILENAME and PLAYLIST_ID are added only when not null, so
        // receivers must allow them to be absent.
        localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", status.name());

        if(filename != null) {
            localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }
}
