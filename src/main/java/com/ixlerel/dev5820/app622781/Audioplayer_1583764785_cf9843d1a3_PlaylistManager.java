/*
 * MANAGES ONE PLAYLIST IN A BACKGROUND INTENT SERVICE. LOAD, EXPAND AND SAVE INTENTS ARE HANDLED
 * ONE AT A TIME ON THE WORKER THREAD, WHILE A CANCEL INTENT IS CAUGHT EARLIER IN ONSTARTCOMMAND SO
 * IT CAN FLAG THE JOB ALREADY RUNNING. EACH STEP RECORDS A PLAYLISTSTATUS BOTH IN A FIELD AND IN
 * PRIVATE SHARED PREFERENCES, SO THE STATIC HELPERS CAN READ PROGRESS FROM ANY CONTEXT. THE ACTIVE
 * PLAYLIST LIVES IN A STATIC FIELD: A SUCCESSFUL LOAD REPLACES IT FROM A FILE, AND EXPAND REBUILDS
 * IT FROM STRING-ARRAY RESOURCES AND CAN THEN SAVE IT. RESULTS GO OUT AS LOCAL BROADCASTS CARRYING
 * THE FILENAME, PLAYLIST ID OR STATUS NAME.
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

public class Audioplayer_1583764785_cf9843d1a3_PlaylistManager extends IntentService
{
    /**
     * STATIC, SO IT OUTLIVES ANY ONE SERVICE INSTANCE. SAVE WRITES THIS PLAYLIST AND EXPAND STARTS
     * FROM IT. IT IS SET ONLY BY A SUCCESSFUL LOAD OR EXPAND, OR THROUGH SETCURRENTPLAYLIST.
     */
    private static Playlist currentPlaylist;
    /**
     * LAST STATUS SET BY THIS INSTANCE. IT IS VOLATILE BECAUSE ONDESTROY READS IT ON THE MAIN
     * THREAD WHILE THE WORKER THREAD WRITES IT. BROADCASTERROR AND THE NOT-LOADED BROADCAST SEND
     * ITS NAME, SO IT MUST BE SET BEFORE THEY RUN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * THE LOADER AND EXPANDER OF THE CURRENT JOB ARE KEPT IN FIELDS SO THAT ONSTARTCOMMAND AND
     * ONDESTROY CAN CANCEL THEM FROM THE MAIN THREAD.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * SET BY A CANCEL INTENT AND NEVER CLEARED, SO EVERY LATER LOAD OR EXPAND HANDLED BY THIS
     * INSTANCE ENDS AS CANCELLED.
     */
    private volatile boolean cancelled;
    /**
     * CREATED IN ONCREATE. EVERY BROADCAST GOES THROUGH IT, SO RESULTS STAY INSIDE THIS APP'S
     * PROCESS.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1583764785_cf9843d1a3_PlaylistManager()
    {
        super("Audioplayer_1583764785_cf9843d1a3_PlaylistManager");
    }

    /**
     * BUILDS A LOAD INTENT FOR THE GIVEN FILE. ITS MAX AGE OF 0 TURNS OFF THE STALENESS CHECK IN
     * LOADPLAYLIST, WHEREAS A LOAD INTENT WITHOUT THAT EXTRA GETS A ONE-DAY LIMIT.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.action.LOAD", null,
                context, Audioplayer_1583764785_cf9843d1a3_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * RETURNS NULL WHEN THE LOADER WAS STOPPED, THE FILE IS STALE OR MISSING, OR READING FAILED.
     * STATUS TELLS WHICH, EXCEPT A CANCELLED LOADER, WHICH LEAVES STATUS AS THE CALLER SET IT.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // EACH CALL MAKES A NEW LOADER AND PUTS IT IN THE FIELD, SO A CANCEL REACHES THE LOADER
        // THAT IS RUNNING NOW.
        this.store = new Playlist.PlaylistLoader();

        if (this.store != null)
        {
            try
            {
                // TAKEN BEFORE OPEN, SO THE TIME SPENT OPENING THE FILE DOES NOT ADD TO THE AGE.
                long nowMillis = System.currentTimeMillis();
                this.store.open(this, filename);

                if (this.store.isCancelled() || this.store.hasFailed())
                {
                    // LOADER WAS STOPPED - PLAYLIST WAS NOT LOADED
                    if (!this.store.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    long ageMillis = nowMillis - this.store.timestamp;

                    // A MAX AGE OF ZERO OR LESS ACCEPTS ANY AGE. WITH A LIMIT OF 86400000 MS AND A
                    // FILE STAMPED 90000000 MS AGO, THE PLAYLIST IS STALE. A NEGATIVE AGE, WHICH
                    // COMES FROM A TIMESTAMP IN THE FUTURE, IS ALSO STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AUDIOSERVICE IS TOLD HERE, ON THE WORKER THREAD. THIS HAPPENS BEFORE
                        // ONHANDLEINTENT CHECKS FOR CANCELLATION AND SENDS THE LOADED BROADCAST.
                        playlist = this.store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException exc)
            {
                // A MISSING FILE IS REPORTED APART FROM OTHER READ ERRORS. FILENOTFOUNDEXCEPTION
                // EXTENDS IOEXCEPTION, SO THIS CATCH MUST COME FIRST.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * READS THE STATUS LAST PERSISTED BY SETSTATUS, SO IT WORKS WITHOUT A RUNNING SERVICE. IT
     * GIVES UNKNOWN IF NOTHING WAS EVER STORED. VALUEOF THROWS IF THE STORED TEXT IS NOT THE NAME
     * OF AN ENUM CONSTANT.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager", Context.MODE_PRIVATE);

        if (statusPrefs != null && statusPrefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * SHARED START OF EVERY ACTION AND BROADCAST NAME USED IN THIS CLASS. THE EXTRA KEYS USE A
     * DIFFERENT PREFIX.
     */
    public static String getActionPrefix()
    {
        return "com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1583764785_cf9843d1a3_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * WRITES THE PLAYLIST THROUGH A LOADER BUILT AROUND IT. A NULL PLAYLIST, OR A NULL OR EMPTY
     * FILENAME, FAILS AT ONCE WITH ERROR_SAVING AND AN ERROR BROADCAST. OTHERWISE THE STATUS GOES
     * TO SAVING, THEN TO SAVED WITH A SAVED BROADCAST, OR TO ERROR_SAVING ON AN IOEXCEPTION.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // STORED IN THE SAME FIELD AS A LOAD, BUT ONDESTROY SKIPS MARKING IT CANCELLED WHILE THE
        // STATUS IS SAVING.
        this.store = new Playlist.PlaylistLoader(playlist);

        if (this.store != null)
        {
            try
            {
                this.store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * KEEPS THE FIELD AND THE PERSISTED COPY IN STEP. THE FIELD FEEDS THE BROADCASTS, AND THE
     * PERSISTED COPY FEEDS THE STATIC QUERIES.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences statusPrefs = getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager", Context
                .MODE_PRIVATE);

        if (statusPrefs != null)
        {
            SharedPreferences.Editor editor = statusPrefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // COMMIT BLOCKS UNTIL THE WRITE TO STORAGE ENDS, SO THE STATUS IS STORED BEFORE
                // THE NEXT STEP RUNS.
                editor.commit();
            }
        }
    }

    /**
     * ONE ERROR BROADCAST SERVES ALL FAILURES AND CANCELLATIONS. ITS STATUS EXTRA COMES FROM THE
     * FIELD, SO CALLERS SET THE STATUS FIRST. A NULL FILENAME OR ID LEAVES THAT EXTRA OUT.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return Audioplayer_1583764785_cf9843d1a3_PlaylistManager.currentPlaylist;
    }

    /**
     * THESE CHECKS READ THE PERSISTED STATUS. THEY SEE ONLY THE LAST VALUE WRITTEN, WHICH REMAINS
     * AFTER THE SERVICE STOPS.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // MUST RUN BEFORE ANY INTENT IS HANDLED, BECAUSE EVERY BROADCAST METHOD USES THE
        // BROADCASTER WITHOUT A NULL CHECK.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A LOADER THAT IS STILL PENDING OR RUNNING IS MARKED CANCELLED, EXCEPT WHILE THE STATUS
        // IS SAVING.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning()))
        {
            this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
        {
            this.builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if ("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING IS PERSISTED BEFORE THE FILENAME CHECK, SO ISLOADINGOREXPANDING IS TRUE FOR
            // THE WHOLE JOB.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
            // AN INTENT WITHOUT THIS EXTRA GETS A ONE-DAY LIMIT: 86400 SECONDS TIMES 1000 MS.
            long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400 * 1000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // CANCELLATION WINS OVER THE LOAD RESULT. EVEN A PLAYLIST THAT WAS READ IS
                // DROPPED, AND CURRENTPLAYLIST STAYS AS IT WAS. THE EXPANDER TEST ALSO CATCHES ONE
                // LEFT BEHIND BY AN EARLIER EXPAND IN THIS INSTANCE.
                if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.builder != null && this.builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if (playlist != null)
                    {
                        // SUCCESS - CURRENT PLAYLIST IS UPDATED AND A BROADCAST INTENT IS SENT
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // THE STATUS STAYS FRESH, AS LOADPLAYLIST SET IT.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // FAILURE - CURRENT PLAYLIST IS NOT UPDATED AND A BROADCAST INTENT IS SENT BACK
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS TELLS WHY: STALE, NOT_FOUND OR ERROR_LOADING.
                        broadcastIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
        }
        else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND NEEDS A CURRENT PLAYLIST. WITHOUT ONE, IT ENDS WITH ERROR_EXPANDING AND AN
            // ERROR BROADCAST THAT HAS NEITHER A FILENAME NOR AN ID.
            Playlist appPlaylist = Audioplayer_1583764785_cf9843d1a3_PlaylistManager.currentPlaylist;

            if (appPlaylist != null)
            {
                String playlistId = appPlaylist.id;
                Playlist playlist = null;

                // EACH MISSING RESOURCE EXTRA DEFAULTS TO 0, WHICH NAMES NO RESOURCE, SO
                // GETSTRINGARRAY BELOW WOULD THROW.
                int arrayResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descrId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
                // AN EMPTY FILENAME TURNS SAVING OFF. A NULL FILENAME DOES NOT, AND THEN
                // SAVEPLAYLIST REPORTS ERROR_SAVING.
                boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(
                        "com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // CHECKED ONCE, BEFORE THE RESOURCES ARE READ. A CANCEL THAT ARRIVES LATER IS SEEN
                // THROUGH THE EXPANDER INSTEAD.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, appPlaylist.id);
                    return;
                }
                else
                {
                    if (appPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // THE NEW PLAYLIST KEEPS THE CURRENT PLAYLIST'S ID AND NAME, AND THE
                            // NEXT LINES COPY ITS CREATOR, INFO, ANNOTATION AND IMAGE.
                            this.builder = new Playlist.PlaylistExpander(appPlaylist.id, appPlaylist.name);

                            if (this.builder != null)
                            {
                                String[] files = resources.getStringArray(arrayResId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descrs = resources.getStringArray(descrId);
                                String[] types = resources.getStringArray(typesId);
                                this.builder.creator = appPlaylist.creator;
                                this.builder.info = appPlaylist.info;
                                this.builder.annotation = appPlaylist.annotation;
                                this.builder.image = appPlaylist.image;
                                // THE FOUR ARRAYS ARE PASSED IN THE ORDER FILES, TITLES,
                                // DESCRIPTIONS, TYPES.
                                playlist = this.builder.expand(files, titles, descrs, types).build();
                            }
                        }
                    }
                }

                if (this.builder != null && this.builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if (playlist != null)
                    {
                        // SUCCESS - CURRENT PLAYLIST IS UPDATED AND A BROADCAST INTENT IS SENT
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(appPlaylist);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // SAVING RUNS ONLY AFTER THE EXPANDED BROADCAST. SAVEPLAYLIST THEN MOVES
                        // THE STATUS FROM EXPANDED TO SAVING, AND ON TO SAVED OR ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVES WHATEVER PLAYLIST IS CURRENT AT THIS MOMENT. IF THAT IS NULL, SAVEPLAYLIST
            // REPORTS ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audioplayer_1583764785_cf9843d1a3_PlaylistManager.currentPlaylist,
                    intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.action.CANCEL".equals(action))
        {
            // NOT PERFORMED VIA onHandleIntent BECAUSE ONLY ONE INTENT CAN BE PROCESSED AT A TIME
            // INSTEAD WE USE onStartCommand TO INTERRUPT PROCESSING AND CALL stopSelf ON THE SERVICE
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // RUNS ON THE MAIN THREAD, SO IT CAN FLAG THE JOB THAT ONHANDLEINTENT IS RUNNING ON THE
        // WORKER THREAD INSTEAD OF WAITING BEHIND IT.
        if (intent != null && "com.ixlerel.dev5820.app622781.Audioplayer_1583764785_cf9843d1a3.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;

            if (this.store != null)
            {
                this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (this.builder != null)
            {
                this.builder.cancel();
            }

            // THE CANCEL INTENT IS STILL PASSED TO THE SUPER CALL BELOW AND QUEUED. THIS IS WHY
            // ONHANDLEINTENT HAS AN EMPTY CANCEL BRANCH.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
