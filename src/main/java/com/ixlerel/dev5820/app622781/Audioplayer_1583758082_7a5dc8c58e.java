package com.ixlerel.dev5820.app622781;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control-bar button, as the row click target of
 * PlaylistAdapter and as the builder of each row's context menu; onCreate wires the buttons to
 * this instance and refreshList hands the same instance to the adapter for all three roles.
 */
public class Audioplayer_1583758082_7a5dc8c58e
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuPopulator {

    //~ Static fields/initializers ---------------------------------------------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle: the id
     * above shows the finished track info, while this one is the progress dialog whose preparation
     * starts the metadata fetch that later swaps it for the info dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Ringtone kinds used by this activity, distinct from the RingtoneManager constants. They
     * double as permission request codes: startRingtoneSetting passes the kind to
     * requestPermissions and onRequestPermissionsResult switches on it, so 1 becomes
     * TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM before setRingtone runs.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Context menu group ids. Each menu entry's item id is the playlist position, so
     * onContextItemSelected takes the row from getItemId and the action from getGroupId.
     * populateContextMenu adds only the info, ringtone, notification, alarm and share groups; the
     * groups from 11 up are handled in onContextItemSelected as well.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_LOAD = 11;
    private static final int GROUP_QUEUE = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_DOWNLOADING = 14;
    private static final int GROUP_DOWNLOADED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Player type put on the play and start intents sent to the audio service.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 0;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), sent as the maximum playlist age
     * on normal loads; onCreate sends 0 instead when the activity returns to a track info dialog.
     */
    private static final long DAY_MILLIS = 86400000L;

    /**
     * Preferences file that keeps the shuffle and repeat modes as enum names. The scroll position
     * goes elsewhere, into getPreferences(MODE_PRIVATE), the activity's own file.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app622781.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Playlist key given to the expander template, and the file name under which the
     * PlaylistManager loads and saves this activity's list.
     */
    private static final String PLAYLIST_NAME = "Audioplayer_1583758082_7a5dc8c58e/playlist_4";
    private static final String PLAYLIST_FILENAME = "Audioplayer_1583758082_7a5dc8c58e_playlist.json";
    /**
     * Cache files given to the cache service on connection: the first is selected as the active
     * cache, the second is prefetched.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String ACTIVITY_CACHE_FILENAME = "Audioplayer_1583758082_7a5dc8c58e_cache.dat";

    /**
     * Actions handled by this activity's PlaylistManager service; each result comes back as one of
     * the playlist broadcasts declared further down.
     */
    private static final String ACTION_PLAYLIST_LOAD =
            "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND =
            "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE =
            "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.SAVE";

    /**
     * Extras for the PlaylistManager intents: the file name for every action, the maximum age for
     * a load, and the four resource array ids plus the save flag for an expand. The status extra
     * rides on the error broadcast.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts from the PlaylistManager, registered in onStart and handled by
     * PlaylistManagerReceiver; NOT_LOADED leads to an expand of the resources.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.ERROR";

    /**
     * PLAY is wrapped in the autoplay PendingIntent that fires after a download; START is the
     * intent used to bind the audio service in onStart.
     */
    private static final String ACTION_AUDIO_PLAY = "com.ixlerel.dev5820.app622781.audio.action.PLAY";
    private static final String ACTION_AUDIO_START = "com.ixlerel.dev5820.app622781.audio.action.START";
    /**
     * Cache service actions sent through startService only while the cache service is not bound;
     * when it is bound, the matching methods are called on it directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.ixlerel.dev5820.app622781.AudioCache.action.DELETE";

    /**
     * Extras shared with the audio service: a track index and player type on play requests, and
     * the playlist id, manager prefix, title and pending load intent packed into an autoplay
     * request.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev5820.app622781.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app622781.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.ixlerel.dev5820.app622781.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.ixlerel.dev5820.app622781.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev5820.app622781.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Extras of a cache download request: the source uri, whether to play once done, and the
     * PendingIntent that starts playback.
     */
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev5820.app622781.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.ixlerel.dev5820.app622781.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev5820.app622781.extra.AUTOPLAY_INTENT";
    /**
     * Extras read from the audio service broadcasts below.
     */
    private static final String EXTRA_STATE = "com.ixlerel.dev5820.app622781.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev5820.app622781.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev5820.app622781.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE";

    /**
     * Broadcasts from the audio service, all registered in onStart and handled by
     * AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev5820.app622781.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app622781.broadcast.ERROR";

    /**
     * Result broadcasts of SetRingtoneService and the extras setRingtone puts on its request: the
     * item, the playlist folder and a RingtoneManager type.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_SET_ERROR = "com.ixlerel.dev5820.app622781.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Needed before setRingtone can write the sound file; checked and requested in
     * startRingtoneSetting.
     */
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. KEY_GETTING_TRACK_INFO
     * holds the AudioItem whose info was being fetched, so its presence means a fetch was under
     * way.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Intent extras read in onCreate: a track index to play once the list and service are ready,
     * and a notification flag.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * Shared across instances; isParentReachable asks it whether the material theme is enabled.
     */
    private static AndromoActivity.ThemeGate themeGate = new AndromoActivity.ThemeGate();

    private static boolean firstLaunch = true;
    //~ Instance fields --------------------------------------------------------------------------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Owns the list layout; saveScrollPosition and restoreScrollPosition read and set the first
     * visible row through it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves the app name id; the share fallbacks use it to name the app.
     */
    int appId = -1;

    /**
     * Receivers are non-null only between onStart and onStop; onStart creates and registers each
     * one only when it is null, so a repeated onStart never registers the same kind twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside the app process; every receiver here is registered and
     * unregistered through this manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A ringtone request waiting for a permission or settings answer: the kind (1 to 3) and the
     * playlist position. -1 in either field means nothing is pending, and each outcome path resets
     * both.
     */
    private int pendingType = -1;
    private int pendingItem = -1;

    private int toolbarColor;
    /**
     * Last text put into the track title, recorded even when the view wasn't found.
     * updatePlaybackUi and AudioServiceReceiver compare it with the no_track string to decide
     * whether to overwrite it, and it is saved across recreation.
     */
    private String statusText;

    /**
     * The activity's list. After onServiceConnected or a playlist broadcast it may be the very
     * instance the service holds, so index and mode changes made here are then seen by the service
     * too.
     */
    private Playlist playlist;

    /**
     * autoPlayTrack comes from the launch intent and is played once, either when the service
     * connects or in refreshList, then reset to -1. autoPlayFirstTrack plays index 0 in the same
     * two places; onCreate sets it false.
     */
    private boolean autoPlayFirstTrack;
    private int autoPlayTrack = -1;

    /**
     * Views cached lazily by the setter methods below. onStop nulls seekBar and trackTitleText so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info dialog content. showTrackInfo fills it, onPrepareDialog copies it into the views,
     * and it is saved and restored with the instance so a recreated dialog shows the same text and
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState find child views through
     * it.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched; non-null while a fetch is pending. onPrepareDialog for
     * the progress dialog reads it, and showTrackInfo and the cancel paths clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Background metadata task for the pending fetch; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * A stream uri compared by isNotLastBad; a live stream whose uri equals it gets its info
     * dialog without a fetch. Saved and restored with the instance.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be showing; the dialog's button and cancel reset it,
     * and onCreate uses it to pick a zero maximum age for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Whether the list goes through the PlaylistManager. It decides whether onStop saves the list
     * and whether onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Keeps the refresh item in the options menu; set when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * A refresh spinner requested before the menu existed; onCreateOptionsMenu applies it once
     * refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    private AudioCacheApi audioCacheApi;

    /**
     * One Toast reused by showToast, so quick repeated feedback replaces the text rather than
     * queueing more toasts.
     */
    private Toast toast = null;

    /**
     * Tints for the control bar, white at alpha 0xdf until applyThemeColors replaces them.
     * normalColor marks active controls, accentColor the inactive shuffle and repeat states.
     */
    private int normalColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Switches for the row menu entries and the toolbar share action. The context handlers check
     * the same flags again, so a disabled entry does nothing even if selected.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Created with the activity on the main thread; metadata callbacks post through it so dialogs
     * are shown and removed on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Set from the binders in the connection callbacks and null until connected; audioService is
     * also dropped in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * bindRequested marks a player bind already asked for, so onStart and playTrack don't bind
     * twice before onServiceConnected; onStop unbinds when either flag is set. cacheBound holds
     * bindService's result for the cache service.
     */
    private boolean serviceBound = false, bindRequested = false, cacheBound;

    //~ Inner Classes ----------------------------------------------------------------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on each connection. The order matters: the UI is refreshed first, then the service
        // and activity agree on one playlist, and only then is a pending autoplay started, since
        // playTrack needs both the service and the list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder sb = (ServiceBinder) service;
            // The service comes out of the binder's reference; the code below checks audioService
            // for null before using it.
            Audioplayer_1583758082_7a5dc8c58e.this.audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            Audioplayer_1583758082_7a5dc8c58e.this.updatePlaybackUi();

            if (audioService != null) {
                // A paused track of this list restarts the blinking time display that
                // AudioServiceReceiver would otherwise start on a Paused broadcast.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // When the service already holds a non-empty list with the same identity, the activity
            // adopts that instance and the adapter shows it, so both work on one object. When the
            // service holds nothing or an empty list, this list is handed over. A different
            // non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing != null && playing.size() != 0) {
                    if (playlist.isSamePlaylist(playing)) {
                        playlist = playing;
                        audioService.startPosition = 0;
                        audioService.setPersistent(false);
                        // sync the visible list with the one that's playing
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                }

                // A track index from the launch intent wins over autoPlayFirstTrack; both are
                // consumed here so refreshList won't start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Icons follow the stored modes, read through getShuffleMode and getRepeatMode.
            Audioplayer_1583758082_7a5dc8c58e.this.updateShuffleIcon(getShuffleMode());
            Audioplayer_1583758082_7a5dc8c58e.this.updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The cache is selected and prefetched before CacheSyncTask starts; the task reads items
        // through audioCacheService, which is non-null only from this point on.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder sb = (ServiceBinder) service;
            Audioplayer_1583758082_7a5dc8c58e.this.audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
            audioCacheService.prefetchCache(ACTIVITY_CACHE_FILENAME);

            cacheSyncTask = new CacheSyncTask();
            // The task reaches all activity state through this field, so it is set before execute.
            cacheSyncTask.activity = Audioplayer_1583758082_7a5dc8c58e.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // audioCacheService keeps its reference; only the flag and audioCacheApi are cleared.
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Each tick of the blink timer flips the current-time text between visible and invisible; it
     * runs while this list's track is paused, and stopBlink ends it with the text visible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing: it moves the seek bar and time text, then
     * reposts itself only if still playing, so the loop ends by itself after a pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) {
                return;
            }

            int seekPosition;
            if (seekBar != null) {
                seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormat.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
                else {
                    seekBar.setProgress(seekPosition);
                    String timeString = "0:00";
                    setCurrentTimeText(timeString);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------------

    private String getNowPlayingText(AudioItem item)
    {
        // Builds the share text. With a title, artist, album and year follow in parentheses, comma
        // separated and skipping empty ones: title Song, artist A, no album, year 1999 gives Song
        // (A, 1999). Without a title the uri stands alone. Items that want their uri shared get it
        // appended after a space. The result goes into the listening_to string, so a null item
        // still yields that string with an empty argument.
        String resultStr = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    resultStr = itemTitle + " (";
                    if (hasArtist) {
                        resultStr += itemArtist;
                        if (hasAlbum) {
                            resultStr += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            resultStr += ", " + itemYear;
                        }
                    }
                    else if (hasAlbum) {
                        resultStr += itemAlbum;
                        if (hasYear) {
                            resultStr += ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        resultStr += itemYear;
                    }
                    resultStr += ")";
                }
                else {
                    resultStr = itemTitle;
                }

                if (item.shouldShareUri()) {
                    if (resultStr.length() > 0) {
                        resultStr += " ";
                    }
                    resultStr += item.uri;
                }
            }
            else {
                String itemFilename = item.uri;
                if (itemFilename != null && itemFilename.length() > 0) {
                    resultStr = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, resultStr);
    }

    private SharedPreferences getPrefs()
    {
        // Private preferences file for the shuffle and repeat modes, shared by every instance of
        // this activity.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stored shuffle mode, SEQUENTIAL when none was saved; valueOf throws if the stored text is
     * not a constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            return null;
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The stored value wins; the playlist, then the service, then SEQUENTIAL are used only
        // when getSavedShuffleMode returns null, which happens only when getPrefs does.
        Playlist.ShuffleMode result;
        result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stored repeat mode, OFF when none was saved; as with shuffle, valueOf throws on an unknown
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        else {
            return null;
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same fallback order as getShuffleMode: stored value, then playlist, then service, then
        // OFF.
        Playlist.RepeatMode result;
        result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Asks the PlaylistManager to load the saved list file with the given maximum age. The answer
     * arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the resources instead.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent loadIntent = new Intent(
                ACTION_PLAYLIST_LOAD,
                null,
                this,
                Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.class
        );
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the instance to save is placed in the manager's
     * static slot before the service is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                ACTION_PLAYLIST_SAVE,
                null,
                this,
                Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.class
        );
        saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playback state name
     * and current index, into the activity's own preferences file. Called from onPause and before
     * a manual refresh.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, 0 if nothing was saved; refreshList calls it after each adapter
     * update.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Puts the current list into the adapter, creating the adapter on first use, then restores the
     * scroll row and handles a pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1583758082_7a5dc8c58e
            ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Autoplay starts only when the service is stopped, or paused on a different list;
        // something playing is never interrupted. Example: the service plays another list and
        // autoPlayTrack is 3, so nothing plays but the request is still dropped to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused()
                                && !samePlaying))
                {
                    // new playlist or new track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirstTrack) {
                boolean samePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused()
                                && !samePlaying))
                {
                    // new playlist or new track
                    playTrack(0);
                }
            }
            else {
                // No autoplay is pending, so the flag below needs no reset.
                return;
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Starts a fresh build of the list from the resource arrays. The template carries key, source,
     * modes and owner class and goes through the manager's static slot; the intent names the four
     * arrays and asks for a save once done. The result arrives as PLAYLIST_EXPANDED, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                ACTION_PLAYLIST_EXPAND,
                null,
                getApplicationContext(),
                Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(EXTRA_FILES_RES_ID,
                R.array.Audioplayer_1583758082_7a5dc8c58e_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                R.array.Audioplayer_1583758082_7a5dc8c58e_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audioplayer_1583758082_7a5dc8c58e_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audioplayer_1583758082_7a5dc8c58e_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshIndicator();
    }

    private void startRefreshIndicator()
    {
        // Shows the spinner in the refresh item when the menu exists; otherwise the request is
        // remembered in startProgressWhenReady and applied by onCreateOptionsMenu.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshIndicator()
    {
        // Clears the spinner and any pending request for it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private static boolean isStorageMounted()
    {
        // Compares against the Environment.MEDIA_MOUNTED state, meaning external storage is
        // mounted for reading and writing.
        String state = Environment.getExternalStorageState();
        boolean storageMounted = "mounted".equals(state);
        return storageMounted;
    }

    /**
     * Entry point for setting a ringtone, notification or alarm sound from a row. The pending
     * fields are set first because both permission paths finish later, through the rationale
     * dialog or directly through requestPermissions, each using the kind as request code. With the
     * permission already granted it maps the kind to a RingtoneManager type, for example 2 to
     * TYPE_NOTIFICATION, calls setRingtone and clears the pending request.
     */
    private void startRingtoneSetting(int type, int position)
    {
        pendingType = type;
        pendingItem = position;

        // writing the sound file needs the external storage permission
        if (ContextCompat.checkSelfPermission(this, PERMISSION_WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user sees it first; OK requests the
            // permission with the pending kind as code, while Cancel or back drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Audioplayer_1583758082_7a5dc8c58e.this.pendingType = -1;
                                        Audioplayer_1583758082_7a5dc8c58e.this.pendingItem = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1583758082_7a5dc8c58e.this,
                                                new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE},
                                                Audioplayer_1583758082_7a5dc8c58e.this.pendingType
                                        );
                                        break;
                                    }
                                    default: {
                                        Audioplayer_1583758082_7a5dc8c58e.this.pendingType = -1;
                                        Audioplayer_1583758082_7a5dc8c58e.this.pendingItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audioplayer_1583758082_7a5dc8c58e.this.pendingType = -1;
                                Audioplayer_1583758082_7a5dc8c58e.this.pendingItem = -1;
                            }
                        }
                );
                return;
            }
            // No rationale is needed, so the system request is made straight away;
            // onRequestPermissionsResult picks it up by the same code.
            ActivityCompat.requestPermissions(this, new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        switch (type) {
            case RINGTONE_TYPE_RINGTONE: {
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingType = -1;
        pendingItem = -1;
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and a phone
     * radio when the target is the ringtone; each failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * broadcast.
     */
    private void setRingtone(int position, int type)
    {
        if (!isStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(EXTRA_AUDIO_ITEM, item);
                intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the device has a phone type other than none; a missing TelephonyManager counts as
     * having telephony. Used to hide and refuse the ringtone entry on devices without a phone
     * radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            int phoneType = mgr.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view can't be found, so the text survives into saved
        // state and later comparisons.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void setCurrentTimeText(String time)
    {
        // Looks the view up on first use and caches it; the total time setter below works the same
        // way.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setPlayPauseVisible(boolean isPlaying)
    {
        // The pause button shows only when playing and the service's list is this one; while a
        // track from another list plays, the play button stays visible.
        boolean ourTrack = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ourTrack) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ourTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 means take the toolbar theme's foreground color; any other value is used as
     * is. The inactive tint is derived from it when the toolbar theme exists and otherwise equals
     * it. Play, pause, previous, next and the time and title texts get the normal color; the
     * shuffle and repeat indicators start with the inactive one.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(
                    Audioplayer_1583758082_7a5dc8c58e.this,
                    R.attr.toolbar_theme
            );
            if (themeId != 0) {
                Context toolbarTheme = ThemeUtils.wrapTheme(
                        Audioplayer_1583758082_7a5dc8c58e.this,
                        themeId
                );
                int controlColor = ThemeUtils.getForegroundColor(toolbarTheme);
                normalColor = controlColor;
            }
        }
        else {
            normalColor = color;
        }

        accentColor = normalColor;

        int themeId = ThemeUtils.getAttrResourceId(
                Audioplayer_1583758082_7a5dc8c58e.this,
                R.attr.toolbar_theme
        );
        if (themeId != 0) {
            Context toolbarTheme = ThemeUtils.wrapTheme(
                    Audioplayer_1583758082_7a5dc8c58e.this,
                    themeId
            );
            accentColor = ThemeUtils.getInactiveColor(toolbarTheme, normalColor);
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Label used in the storage and live-stream toasts. Only the three RingtoneManager types are
     * accepted; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Sets the mode on both lists and shuffles each when turning shuffle on. The service's list is
     * shuffled only if it is a different object from this list, so a shared instance is shuffled
     * once, not twice; with no activity list it is shuffled in any case. The mode is stored, and
     * non-empty feedback is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The service gets the mode through its setter, the activity list through the field, and the
     * choice is stored so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Shuffle on shows the full normal tint; off and any other value restore the plain shuffle
     * icon with the inactive tint. The shuffle-on branch keeps whatever drawable is current.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Off shows the repeat icon in the inactive tint, one-track swaps to the repeat-one icon, and
     * all-tracks shows the plain repeat icon; both active modes end up in the normal tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, looking the seek bar
     * up afresh on each call. When the service holds this list the bar is enabled and, once the
     * player is prepared, sized to the duration with the progress poll started if playing;
     * otherwise everything resets to 0:00 and no_track.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none has been shown yet or it still reads
                    // no_track, so a title set by a broadcast is kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition;
                    seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormat.format(seekPosition);
                        setCurrentTimeText(timeString);
                    }
                    else {
                        seekBar.setProgress(0);
                        String timeString = "0:00";
                        setCurrentTimeText(timeString);
                    }
                    // A duration of -1 shows as 0:00.
                    int totalTime = audioService.getDuration();
                    String totalTimeString = "0:00";
                    if (totalTime != -1) {
                        totalTimeString = TimeFormat.format(totalTime);
                    }
                    setTotalTimeText(totalTimeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // User drags seek the player only while this list is the service's; the time text
                // follows the drag either way. Progress set from code is ignored through fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormat.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The play and pause buttons follow the service's playing flag, filtered again by
                // setPlayPauseVisible.
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);

                String timeString = "0:00";
                setCurrentTimeText(timeString);
                setTotalTimeText(timeString);

                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Final step of a metadata fetch, called by task callbacks and error paths. The pending fetch
     * is forgotten at once, and the dialog swap runs on the handler so it happens on the main
     * thread. Stream data adds the current song under the item title with two line separators
     * between, so Radio with song Tune shows Radio, an empty line, then Tune, plus a status block;
     * without data only the title and description remain.
     */
    void showTrackInfo(final AudioItem item, final AudioData data)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for that id builds a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (data != null && data != AudioData.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (data.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + data.getSongTitle() : item.title);
                        trackInfoShoutcast =
                                getString(data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                data.currentListeners,
                                                data.uniqueListeners
                                        ) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, data.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, data.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The info dialog opens scrolled to the top, and showing it makes
                    // onPrepareDialog copy these fields into its views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    private boolean isNotLastBad(String url)
    {
        // False for a null url or one equal to lastBadHtml; onPrepareDialog uses it to decide
        // whether a stream is queried.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Forgets the pending track info request.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The next showDialog(2) fills the views in onPrepareDialog; they show from the top.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Stores the request, explains why it is needed and, on OK, opens the system screen that
     * grants this package write-settings access; the result reaches onActivityResult with
     * REQUEST_MANAGE_WRITE_SETTINGS. Cancel, any other button or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingType = type;
        pendingItem = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen opens for the package named in this uri.
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app622781"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audioplayer_1583758082_7a5dc8c58e.this.pendingType = -1;
                                Audioplayer_1583758082_7a5dc8c58e.this.pendingItem = -1;
                                break;
                            }
                            default: {
                                Audioplayer_1583758082_7a5dc8c58e.this.pendingType = -1;
                                Audioplayer_1583758082_7a5dc8c58e.this.pendingItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audioplayer_1583758082_7a5dc8c58e.this.pendingType = -1;
                        Audioplayer_1583758082_7a5dc8c58e.this.pendingItem = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // Writing system settings needs a runtime grant only from Android 6.0 (API 23); earlier
        // versions grant it at install, so the check returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a list with the same identity as this one, whether it is
        // playing, paused or stopped. The broadcast handler and most controls gate on it.
        if (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void stopBlink()
    {
        // The timer is stopped only when the time view has been found; the text is then forced
        // visible so a stop during the hidden phase doesn't leave it blank.
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the playing track
     * selected. At the call sites the playlist field already equals newPlaylist, so the equality
     * check compares the service's list with the new one. An equal list is handed over directly; a
     * list with another identity returns early and the service keeps its own; a list with the same
     * identity gets its current index fixed first. A service with no list simply receives the new
     * one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.ensureInitialized();
                if (!playing.isEqualTo((Object) playlist)) {
                    if (!playing.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the track that is playing selected in the reloaded list
                    int index = playing.getCurrentIndex();
                    // The service's own index is trusted only if the item there is still the one
                    // playing. Otherwise the new list is searched by item and then by uri; for
                    // example, playing index 4 while the playing item now sits at 6 in the new
                    // list selects 6.
                    if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCacheFilePresent(String fileName)
    {
        // This is false without a bound cache service or with an empty name. Otherwise it checks
        // for the file at that path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    private static String getEventName()
    {
        // Builds the event name audio_event from the activity type.
        return "Audio".toLowerCase() + "_event";
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row and, when the adapter has an item there and the service is connected, makes
     * the service use this list and sends it a play request for that index. Without a connected
     * service only the selection changes. The title view is dropped from the cache so the next
     * update looks it up again.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPersistent(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            trackTitleText = null;
            // If the connection has not arrived yet, the same play intent is used to bind;
            // otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds a row's menu. Every entry uses the position as its item id, which
     * onContextItemSelected reads back. The info entry needs an item at that position; the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneItem && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     * The <var>resultCode</var> will be
     * {@link #RESULT_CANCELED} if the activity explicitly returned that,
     * didn't return any result, or crashed during its operation.
     * <p/>
     * <p>You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * <p/>
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     * @see #createPendingResult
     * @see #setResult(int)
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen, a pending request resumes only if the grant was given
        // and both pending values are set; a refusal clears them.
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingItem != -1) {
                        startRingtoneSetting(pendingType, pendingItem);
                    }
                }
                else {
                    pendingType = -1;
                    pendingItem = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Handles the control bar; play, pause and stop reach the service as intents to its own
        // class.
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and plays its current index, or 0 without a
            // list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, position);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next drive the service only when it holds this list; otherwise they
                // just move this list's selection and redraw the rows.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // shuffle is now on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // shuffle is now off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
            else {
                if (id == R.id.indicator_repeat) {
                    // The repeat button cycles off, one track, all tracks and back to off,
                    // toasting each new state.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            // repeat current one is now on
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            // repeat all is now on
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            // repeat is now off
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Dispatches a row menu choice. The item id is the position, so -1 means the entry didn't
        // come from a row and goes to the base class. Every handled group returns true even when
        // its checks stop it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();

        switch (menuGroup) {
            case GROUP_INFO: {
                // Showing the progress dialog starts the fetch: onPrepareDialog reads
                // trackInfoItem and launches the matching task.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        trackInfoItem = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case GROUP_RINGTONE: {
                // Each sound entry goes through canWriteSettings first; without the grant the
                // system settings screen is offered and the request resumes in onActivityResult.
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        startRingtoneSetting(RINGTONE_TYPE_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, position);
                    }
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        startRingtoneSetting(RINGTONE_TYPE_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, position);
                    }
                }
                break;
            }
            case GROUP_ALARM: {
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        startRingtoneSetting(RINGTONE_TYPE_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, position);
                    }
                }
                break;
            }
            case GROUP_SHARE: {
                if (showShareItem) {
                    Intent shareIntent = null;
                    AudioItem shareItem = null;
                    String text = "";
                    // Share text comes from getNowPlayingText with the app name as fallback; the
                    // share sheet opens only when an item was found.
                    if (playlist != null) {
                        shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            text = getNowPlayingText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo
                                        .getAppName(this, this.appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case GROUP_LOAD: {
                AudioItem loadItem = null;
                if (playlist != null) {
                    loadItem = playlist.getItem(position);
                    // Only downloadable, non-live items are fetched; the play intent is wrapped in
                    // a PendingIntent and passed with the download so playback begins when it
                    // completes.
                    if (loadItem != null && loadItem.isDownloadable() && !loadItem.type.isLiveStream()) {
                        // request the downloading of a new item by sending an intent with an
                        // autoplay pending intent to be sent when the download completes
                        int autoplayRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = loadItem.title;
                        Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.getKeyPrefix()
                        );
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        // The play request also carries a second PendingIntent that asks the
                        // PlaylistManager to load PLAYLIST_FILENAME.
                        Intent playlistLoadIntent = Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME
                        );
                        playIntent.putExtra(
                                EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0)
                        );
                        // Each PendingIntent takes its own request code from RequestCodes.next();
                        // PendingIntents that differ only in extras under the same code would
                        // resolve to the same one.
                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this,
                                autoplayRequestCode,
                                playIntent,
                                0
                        );
                        if (autoplayIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent, which also
                            // starts that service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(
                                        loadItem.uri,
                                        false,
                                        true,
                                        autoplayIntent
                                );
                            }
                            else {
                                Intent downloadIntent;
                                downloadIntent = new Intent(
                                        ACTION_CACHE_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra(EXTRA_FROM_URI, loadItem.uri);
                                downloadIntent
                                        .putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(
                                        EXTRA_AUTOPLAY_INTENT,
                                        autoplayIntent
                                );
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            }
            case GROUP_QUEUE: {
                AudioItem queueItem;
                // Queues a download without autoplay, with the same eligibility rule and the same
                // bound and unbound paths as the load entry.
                if (playlist != null) {
                    queueItem = playlist.getItem(position);
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(queueItem.uri);
                        }
                        else {
                            Intent intent;
                            intent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(EXTRA_FROM_URI, queueItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case GROUP_DOWNLOADING:
            case GROUP_DOWNLOADED: {
                // Rows that are downloading or downloaded simply play.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case GROUP_PAUSE: {
                // Pause and stop act only on the row that is this list's current track while the
                // service holds this list.
                if (audioService != null && playlist != null) {
                    Playlist playing = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(playing) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPersistent(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    Playlist playing = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(playing) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPersistent(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case GROUP_RESET_POSITION: {
                // The current track of this list is sought back to 0; the cached item size is set
                // to 0 whenever the cache service is bound, and the rows are redrawn.
                if (audioService != null && playlist != null) {
                    Playlist playing = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(playing) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPersistent(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case GROUP_CANCEL: {
                // Cancelling needs the bound cache service; deleting falls back to a DELETE intent
                // when it isn't bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            case GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        Intent deleteIntent;
                        if (audioCacheService == null) {
                            deleteIntent = new Intent(
                                    ACTION_CACHE_DELETE,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(playlistItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Called when the activity is first created.
     * This is where you should do all of your normal static set up to create views,
     * bind data to lists, and so on. This method is passed a Bundle object containing
     * the activity's previous state, if that state was captured.
     * Always followed by onStart().
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the control bar, the list and the saved dialog state, then decides how the
        // playlist is obtained, before ads, volume keys and colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1583758082_7a5dc8c58e_activity_title);

        // The control bar is inflated from a stub; NO_ID keeps the inflated root's own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes don't change its own size, so it can skip a
        // layout pass for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores dialog, title and refresh state saved by onSaveInstanceState; a stored fetch
        // item means the progress dialog was up.
        if (savedInstanceState != null) {
            boolean showingTrackInfo =
                    savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner request and refresh flags are restored so onCreateOptionsMenu rebuilds
            // the same menu.
            startProgressWhenReady =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable =
                    savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // check first to see if we are arriving from a notification
        Intent messageIntent = getIntent();
        if (messageIntent != null) {
            // A launch intent may name a track to play once the service and list are ready.
            autoPlayTrack = messageIntent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            messageIntent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        autoPlayFirstTrack = false;

        // check for playlist already loading
        if (!Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.isExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1583758082_7a5dc8c58e_track_types,
                    R.array.Audioplayer_1583758082_7a5dc8c58e_track_files
            );
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = 0L;
                // if the trackInfoItem is here we've been resumed from a trackInfo dialog so
                // skip the 24 hour period this time only
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = DAY_MILLIS;
                }
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // Built synchronously with the same key, source, modes and owner as the template
                // in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audioplayer_1583758082_7a5dc8c58e_track_files,
                        R.array.Audioplayer_1583758082_7a5dc8c58e_track_titles,
                        R.array.Audioplayer_1583758082_7a5dc8c58e_track_descriptions,
                        R.array.Audioplayer_1583758082_7a5dc8c58e_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // After recreation these flags came from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1583758082_7a5dc8c58e_track_types,
                        R.array.Audioplayer_1583758082_7a5dc8c58e_track_files
                );
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // tells Android which stream to manage with the volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into the layout slot; onDelayedAdLoad loads it again into the same
        // slot.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates the two managed dialogs; each is built again after removeDialog.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which)
                    {
                        // Closing by button or back clears the flag, so saved state no longer
                        // records the dialog as showing.
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, buttonListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner stops the fetch, forgets the item so saved state
                        // won't record a fetch, and removes the dialog so the next request builds
                        // a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Called to create the menu contents.
     * You only need to implement this method if you're using the menu.
     * Do not call this method directly yourself; you should
     * just return true if you want the menu to be displayed.
     *
     * @param menu
     * @return true to put initialize the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action stays in the bar only when enabled; the refresh item exists only for an
        // expandable list, and a spinner requested earlier is applied now that the item is known.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        //noinspection ConstantConditions
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                //noinspection ConstantConditions
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's own overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Perform any final cleanup before an activity is destroyed. This can happen either
     * because the activity is finishing (someone called {@link #finish} on it), or
     * because the system is temporarily destroying this instance of the activity to save
     * space. You can distinguish between these two scenarios with the {@link
     * #isFinishing} method.
     * <p/>
     * <p class="caution"><strong>Note: do not count on this method being called as a place
     * for saving data!</strong> For example, if an activity is editing data in a content
     * provider, those edits should be committed in either {@link #onPause} or
     * {@link #onSaveInstanceState}, not here. This method is usually implemented to
     * free resources like threads that are associated with an activity, so that a
     * destroyed activity does not leave such things around while the rest of its
     * application is still running. There are situations where the system will simply
     * kill the activity's hosting process without calling this method (or any others)
     * in it, so it should not be used to do things that are intended to remain around
     * after the process goes away.
     * <p/>
     * <p> <em>Derived classes must call through to the super class's
     * implementation of this method. If they do not, an exception will be
     * thrown.</em></p>
     */
    @Override
    public void onDestroy()
    {
        // Cancels any metadata fetch so its callback doesn't reach a destroyed activity, then
        // drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     * <p/>
     * <p>Derived classes should call through to the base class for it to
     * perform the default menu handling.
     *
     * @param item
     * @return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean consumed = false;
        // Items handled here set consumed; anything else, and any item left unconsumed, also goes
        // to the base class.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll row is saved before the expand so refreshList can restore it when the
                // new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items count as consumed only when a list exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // With a prepared player the service's now-playing text is shared, plus the uri
                // when the item allows it; otherwise the list's current item is described, and the
                // app name is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = getNowPlayingText(item1);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                consumed = true;
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll row is saved on every pause so refreshList can restore it later.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills a managed dialog just before it shows.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing to fill unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleTextView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is hidden, heading and divider included, when its text is empty.
                // showTrackInfo clears artist, album and year, so those sections show only with a
                // file's tags or with values restored from saved state.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll waits for a post so it runs after layout, when the saved
                        // offset can take effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses the fetch for the pending item: live streams query stream data unless
                // the uri is the last bad one, assets are read from the app's assets, and
                // everything else goes to the remote metadata task. Each callback ends in
                // showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNotLastBad(item.uri)) {
                            trackInfoItem = item;
                            DataSource.DataCallback trackInfoCallback = new DataSource.DataCallback()
                            {
                                @Override
                                public void onDataLoaded(
                                        final AudioData data)
                                {
                                    showTrackInfo(item, data);
                                }

                                @Override
                                public void onError(String message, int code)
                                {
                                    // A failed stream query still opens the dialog, with empty
                                    // data.
                                    showTrackInfo(item, AudioData.empty());
                                }
                            };
                            DataSource task = new DataSource(trackInfoCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, AudioData.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoCallback trackInfoCallback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(
                                    TrackInfo info)
                            {
                                new Audioplayer_1583758082_7a5dc8c58e$17(Audioplayer_1583758082_7a5dc8c58e.this, item).onTrackInfo(info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(trackInfoCallback);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor fd = null;
                                String source = item.uri;
                                // Asset paths are relative to the playlist folder when it has one:
                                // folder audio and uri a.mp3 give audio/a.mp3.
                                String dirPath = playlist != null ? playlist.folder : null;
                                String filePath;
                                if (dirPath != null && !"".equals(dirPath)) {
                                    filePath = dirPath + "/" + source;
                                }
                                else {
                                    filePath = source;
                                }
                                fd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                // An unreadable asset drops the fetch and still shows the dialog,
                                // with empty data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, AudioData.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask task = new RemoteMetadataTask(trackInfoCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No item to fetch, so the spinner is removed; the removal is posted rather
                    // than done during preparation.
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Called when you are no longer visible to the user.  You will next
     * receive either {@link #onRestart}, {@link #onDestroy}, or nothing,
     * depending on later user activity.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     */
    @Override
    public void onStop()
    {
        // Releases what onStart acquired, after saving the list.
        super.onStop();

        // The list is saved unless the manager is already saving or expanding it.
        if (playlistIsExpandable && !Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since it reads through
        // that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, so a later onStart begins with clear flags.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlink();

        // Cached views are dropped so the next lookups find fresh ones.
        trackTitleText = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current shuffle and repeat modes.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                MenuItem shuffleItem;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem repeatItem = repeatModeSubMenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // The request code is the ringtone kind from startRingtoneSetting. On a grant the pending
        // position is used for that kind; the pending fields are cleared afterwards whatever the
        // outcome.
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingItem = -1;
    }

    /**
     * Called after {@link #onStop} when the current activity is being
     * re-displayed to the user (the user has navigated back to it).  It will
     * be followed by {@link #onStart} and then {@link #onResume}.
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     *
     * @see #onStop
     * @see #onStart
     * @see #onResume
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Back from another screen with an expandable list, the manager's status decides: an
        // expanded list is expanded again, a saved one reloaded with the one-day limit, and other
        // states change nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called after {@link #onRestoreInstanceState}, {@link #onRestart}, or
     * {@link #onPause}, for your activity to start interacting with the user.
     * This is a good place to begin animations, open exclusive-access devices
     * (such as the camera), etc.
     * <p/>
     * <p>Keep in mind that onResume is not the best indicator that your activity
     * is visible to the user; a system window such as the keyguard may be in
     * front.  Use {@link #onWindowFocusChanged} to know for certain that your
     * activity is visible to the user (for example, to resume a game).
     * <p/>
     * <p><em>Derived classes must call through to the super class's
     * implementation of this method.  If they do not, an exception will be
     * thrown.</em></p>
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in {@link #onCreate} or
     * {@link #onRestoreInstanceState} (the {@link Bundle} populated by this method
     * will be passed to both).
     * <p/>
     * <p>This method is called before an activity may be killed so that when it
     * comes back some time in the future it can restore its state.  For example,
     * if activity B is launched in front of activity A, and at some point activity
     * A is killed to reclaim resources, activity A will have a chance to save the
     * current state of its user interface via this method so that when the user
     * returns to activity A, the state of the user interface can be restored
     * via {@link #onCreate} or {@link #onRestoreInstanceState}.
     * <p/>
     * <p>Do not confuse this method with activity lifecycle callbacks such as
     * {@link #onPause}, which is always called when an activity is being placed
     * in the background or on its way to destruction, or {@link #onStop} which
     * is called before destruction.  One example of when {@link #onPause} and
     * {@link #onStop} is called and not this method is when a user navigates back
     * from activity B to activity A: there is no need to call {@link #onSaveInstanceState}
     * on B because that particular instance will never be restored, so the
     * system avoids calling it.  An example when {@link #onPause} is called and
     * not {@link #onSaveInstanceState} is when activity B is launched in front of activity A:
     * the system may avoid calling {@link #onSaveInstanceState} on activity A if it isn't
     * killed during the lifetime of B since the state of the user interface of
     * A will stay intact.
     * <p/>
     * <p>The default implementation takes care of most of the UI per-instance
     * state for you by calling {@link android.view.View#onSaveInstanceState()} on each
     * view in the hierarchy that has an id, and by saving the id of the currently
     * focused view (all of which is restored by the default implementation of
     * {@link #onRestoreInstanceState}).  If you override this method to save additional
     * information not captured by each individual view, you will likely want to
     * call through to the default implementation, otherwise be prepared to save
     * all of the state of each view yourself.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves the dialog fields, the fetch item and the refresh flags; the scroll offset is read
        // live from the open info dialog.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the player, then the cache service, registers the three local receivers and
        // refreshes the controls.
        super.onStart();

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // The player is bound with a START intent and the playlist player type, only when it is
        // neither bound nor already requested.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
                startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
                bindService(
                        startIntent,
                        playerConnection,
                        BIND_AUTO_CREATE
                );
            }
        }
        // The cache bind runs on every start, and its result decides whether onStop unbinds.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_SET_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();

    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        // A primary color of -1 leaves the control bar background as it was; the accent is passed
        // on, and -1 there means derive from the theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout the base class sets as content.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1583758082_7a5dc8c58e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the theme gate reports the material theme enabled.
        return themeGate.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies audio service broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another list are ignored, so playback started elsewhere never
            // changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
                // The state extra must be a PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, the new title and a zeroed time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and clears a real title, leaving no_track in place.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows play and starts blinking the time.
                    case Paused: {
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }

            }
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormat.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty title shows no_track; while stopped, a new title replaces a real one
                // with empty text.
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if (BROADCAST_ERROR.equals(action)) {
                // An error message replaces the title.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {

            }
            else if (BROADCAST_RINGTONE_SET_ERROR.equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Installs lists produced by the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old one; a service with no list counts as the same.
                boolean samePlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist)));

                // The stored modes are read before replacing the list and put on the new one, so
                // the user's choices carry over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back to its file at once.
                    savePlaylist();

                    // This hands the new instance to the service so that later isSamePlaylist() checks in
                    // this activity compare against the list the service is using.
                    if (samePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved list could be loaded, so the resources are expanded instead.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as the load, without a save, since the expand was requested with
                // EXTRA_SAVE_AFTER_EXPANDING; the spinner stops here whatever the result.
                boolean samePlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshIndicator();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // Only an expansion error stops the spinner; other statuses change nothing.
                // valueOf throws for a name that is not a PlaylistStatus.
                String statusStr = intent
                        .getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshIndicator();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each list item with the files on disk and, when
     * the player is bound, with what is playing, on a background thread. It returns whether
     * anything changed so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the cache connection before execute; the task reads all its state through it.
         */
        Audioplayer_1583758082_7a5dc8c58e activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads start only when the connection checker allows downloads.
                boolean downloadEnabled = ConnectionChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, comparison uses an empty item, so no
                    // row counts as current.
                    AudioItem currentItem = (samePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked per item so onStop can end the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean sameAsCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    // A cached flag survives only with the cached file present.
                                    if (!activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A finished download that isn't flagged yet is flagged when
                                    // its file is present. If the file is missing it drops back
                                    // to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.isCacheFilePresent(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(filename, true);
                                        }
                                        else {
                                            activity.audioCacheService
                                                    .setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Queued items start downloading; records still marked playing or
                                // streaming that are not the current track of this list revert to
                                // STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(item.uri);
                                        }
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaying || !sameAsCurrent) {
                                        activity.audioCacheService
                                                .setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: streaming, playing or
                            // paused. Any other player state leaves the record as it is.
                            if (samePlaying && sameAsCurrent) {
                                AudioCacheService cache = activity.audioCacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cache.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        cache.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player only file reconciliation runs; an item needing no change
                    // continues without marking changed.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.cached) {
                                    if (activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setItemFlag(filename, false);
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.isCacheFilePresent(cacheItem.fileName)) {
                                            activity.audioCacheService
                                                    .setItemFlag(filename, true);
                                        }
                                        else {
                                            activity.audioCacheService
                                                    .setItemStatus(filename, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task leaves the list as it is; otherwise rows are redrawn only if a
            // record changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
