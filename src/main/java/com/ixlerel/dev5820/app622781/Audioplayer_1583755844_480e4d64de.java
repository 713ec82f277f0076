/*
 * Runs an Android screen that lists audio tracks and drives a bound AudioService with start
 * intents for play, pause, stop, previous and next. It follows the service's progress through
 * local broadcasts and a once-a-second seek bar updater. The playlist is built directly from
 * resource arrays, or, when the arrays call for expansion, it is loaded, expanded and saved by the
 * playlist manager service, whose broadcasts make PlaylistManagerReceiver install the manager's
 * current playlist. A second bound cache service feeds CacheSyncTask, which reconciles cache
 * records with files on disk and with what is playing. A per-track context menu reaches track info
 * dialogs, ringtone, notification and alarm settings behind the write-settings and storage
 * permission steps, sharing, and cache downloads. Services and receivers are bound and registered
 * in onStart and released in onStop, while shuffle and repeat modes persist in shared preferences.
 */
package com.ixlerel.dev5820.app622781;

import android.Manifest;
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is the click listener for every transport and indicator button, and the
 * PlaylistAdapter item-click and context-menu callbacks. Playback itself lives in AudioService;
 * this class only sends it intents and mirrors its state on screen.
 */
public class Audioplayer_1583755844_480e4d64de extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuPopulator {
    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog: one shows the
     * filled-in track info, the other is the indeterminate progress dialog shown while that info
     * is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids pick the action, while each menu item's id carries the playlist
     * position, as populateContextMenu passes position as the itemId. populateContextMenu adds the
     * track info, ringtone, notification, alarm and share groups; onContextItemSelected also
     * handles the download, playback and delete groups.
     */
    private static final int CTX_MENU_GROUP_RINGTONE = 1;
    private static final int CTX_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CTX_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CTX_MENU_GROUP_SHARE = 4;
    private static final int CTX_MENU_GROUP_TRACK_INFO = 6;
    private static final int CTX_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_GROUP_DOWNLOAD = 12;
    private static final int CTX_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_GROUP_START_TRACK = 14;
    private static final int CTX_MENU_GROUP_PLAY_TRACK_NOW = 15;
    private static final int CTX_MENU_GROUP_PAUSE_PLAYBACK = 16;
    private static final int CTX_MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int CTX_MENU_GROUP_REPLAY_ITEM = 18;
    private static final int CTX_MENU_GROUP_DELETE = 19;
    /**
     * These codes serve three roles: the value kept in pendingPermissionType, the runtime
     * permission request code, and the key that setAsSoundWithPermission maps to a RingtoneManager
     * sound type.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int ACT_CODE_ORDER_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open or loading
     * track info dialog and the toolbar refresh state survive recreation.
     */
    private static final String EXTRA_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML_URL = "LastBad7Html";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_RETAIN_PROGRESS_STATE = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's own preferences: saveListState writes all three, and
     * restoreListScroll reads the scroll position back when the list is rebuilt.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_PLAYLIST_SCROLL = "listIndex";
    /**
     * Shared helper consulted by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ThemeGate activityHelper = new AndromoActivity.ThemeGate();
    private static boolean initialized = true;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * the share actions use it for their fallback message.
     */
    int appNameResId = -1;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0
     * whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog rows; onPrepareDialog hides a row's heading, divider and
     * text whenever its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the fetch.
     * It is saved as a parcelable across recreation and cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * URI of the last live stream whose status request returned no data; isNewBadHtml compares
     * against it so that stream is not queried again. volatile makes a write from a callback
     * thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel listeners
     * clear it, and onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Created when the cache service connects and cancelled and dropped in onStop, so at most one
     * sync pass belongs to a start cycle.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several paths compare
     * it with the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, either when the service connects or in refreshPlaylistView, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is played once the service and
     * playlist are both available; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configChanging;
    /**
     * The pending sound request code and track index carried through the permission dialogs and
     * system screens; -1 in either means nothing is pending, and each exit from the flow puts both
     * back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
     * can start the spinner later. It is saved in the bundle so a rotation during expansion keeps
     * the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track arrays require the playlist manager to build the list; it decides between
     * building from resources in onCreate and loading, saving or expanding through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item whose action view becomes a progress spinner during expansion; null before the
     * menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Layout inflated for the track info dialog in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its rows and scroll view.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    /**
     * Rotation of the default display at creation time, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when the
     * service connects, or by the playlist manager's result when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Service instance taken from the binder in onServiceConnected; null until then and after
     * onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    private AudioCacheApi cacheSession;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the message instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Colour for active controls and texts; applyToolbarColors replaces this starting value from
     * onCreate and again when the toolbar swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Dimmer tint used for the shuffle and repeat indicators when their mode is off;
     * applyToolbarColors derives it from accentColor.
     */
    private int iconTint = 0xDFFFFFFF;

    /**
     * bindRequested turns true as soon as bindService is called, while serviceBound waits for the
     * connection callback. onStop unbinds when either is set, so a bind that has not connected yet
     * is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds bindService's return value, so onStop unbinds the cache connection only if binding was
     * accepted.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;
    /**
     * Receivers are created and registered in onStart only when their field is null, then
     * unregistered and nulled in onStop, which prevents double registration across start cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers go through LocalBroadcastManager, so they only hear broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Per-action switches for the track context menu; each is checked both when adding the entry
     * and again when it is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Primary colour from the toolbar swatch, painted behind the music controls bar.
     */
    private int toolbarColor;

    /**
     * Flipped on every blink tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there; callbacks use
     * it to change dialogs from the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Supplies the parent activity class names from a string array resource for the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons, restore saved
     * state, read autoplay from the intent, pick how the playlist is obtained, then set up the
     * volume stream, the ad, the display rotation and the colours. Service binding happens later,
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1583755844_480e4d64de_activity_title);

        // The controls stub is swapped for the music_controls layout. setInflatedId(-1) leaves the
        // inflated root with whatever id its own layout gives it; if inflation yields nothing, the
        // stub is hidden.
        ViewStub vstub = (ViewStub) findViewById(R.id.music_controls);
        if (vstub != null) {
            vstub.setLayoutResource(R.layout.music_controls);
            vstub.setInflatedId(-1);
            View ctrl = vstub.inflate();
            if (ctrl == null) {
                vstub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached yet and are all routed to onClick, which
        // branches on the view id.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because setHasFixedSize is called without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved only once, while it still holds the -1 sentinel.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }

        // orientationChanged ends up true when the track info dialog was open or a fetch was
        // pending. In that case the later playlist load is sent with a max age of 0 instead of 24
        // hours.
        boolean orientationChanged = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_TRACK_INFO_SHOWING);
            orientationChanged = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML_URL);

            // A non-null pending item means the progress dialog was up when the activity was
            // recreated.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                orientationChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            // The restored status text is pushed into the title view right away, so the controls
            // bar keeps its text before the service reconnects.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are restored here, but on a fresh manager-driven path they are
            // recomputed below from the resource arrays.
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_RETAIN_PROGRESS_STATE);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // -1 is the default, so a launch without the extra autoplays nothing.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Any pending autoplay from a previous instance is discarded; only the intent's explicit
        // track index survives.
        autoPlayPending = false;
        // If the playlist manager is still working from an earlier instance, no new load is
        // started; its broadcast will deliver the result to PlaylistManagerReceiver.
        final boolean expansionInProgress = Audioplayer_1583755844_480e4d64de_PlaylistManager.isLoading(this);

        if (!expansionInProgress) {
            // Whether expansion is needed is decided from the track types and files arrays
            // together.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583755844_480e4d64de_track_types, R.array.Audioplayer_1583755844_480e4d64de_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 after a track-info recreation and 86400000 ms otherwise, which
                // is 24 × 60 × 60 × 1000, one day; loadPlaylist sends it to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = 0;
                if (!showingTrackInfo && !orientationChanged) {
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the files, titles,
                // descriptions and types arrays, using the saved shuffle and repeat modes, and
                // shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistKey = "Audioplayer_1583755844_480e4d64de/playlist_1";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander
                    .fromResources(this, R.array.Audioplayer_1583755844_480e4d64de_track_files, R.array.Audioplayer_1583755844_480e4d64de_track_titles, R.array.Audioplayer_1583755844_480e4d64de_track_descriptions, R.array.Audioplayer_1583755844_480e4d64de_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // refreshPlaylistView attaches the adapter; the service is usually not bound yet
                // here, so its autoplay step is skipped until onServiceConnected.
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes these; after recreation the bundle values already
            // apply.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583755844_480e4d64de_track_types, R.array.Audioplayer_1583755844_480e4d64de_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding rather than only loading, the toolbar spinner is
            // requested; it appears now or once the menu exists.
            final boolean isExpanding = Audioplayer_1583755844_480e4d64de_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation for later comparison.
        final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the accent colour from the toolbar theme until a
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Saves the list scroll position and playback cursor before the activity can be stopped or
     * killed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        // Resets the flag that onRetainCustomNonConfigurationInstance sets.
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback and cache services, registers the three local receivers, and then
     * refreshes the controls. Everything acquired here is released in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Binds only once per start cycle. The intent names the START action and player type 0,
        // and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startServiceIntent = new Intent("com.ixlerel.dev5820.app622781.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its connection callback launches a
        // CacheSyncTask.
        cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // This receiver follows the playback service's state, now-playing text, position, track
        // and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // This receiver hears the set-ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // This receiver hears the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts for this screen's playlist.
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects, this shows the idle state; onServiceConnected calls it
        // again with real data.
        updateSeekBarAndControls();
    }

    /**
     * Releases everything onStart acquired and saves an expandable playlist. stopBlinking runs
     * before trackTitleView is cleared, because it only restores the title's visibility while that
     * view is still referenced.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving, so two saves of the same file
        // never overlap.
        if (playlistExpandable) {
            if (!Audioplayer_1583755844_480e4d64de_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled with interruption; its loops also check isCancelled between
        // tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet; both flags
        // reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // The cached title and seek bar views are dropped, so setTrackTitle and
        // updateSeekBarAndControls look them up again after restart.
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receives the toolbar colours. A primaryColor of -1 leaves the controls background unchanged,
     * and the text colour, which may also be -1 and so fall back to the theme, retints every
     * control.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items based on flags. If an
     * expansion spinner was requested before the menu existed, startProgressWhenReady makes it
     * appear now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar as an always-visible action with the share
        // icon.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; otherwise refreshMenuItem is
        // nulled, so showRefreshAction falls back to setting the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument menu hook for its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes before the menu opens. SEQUENTIAL
     * marks shuffle-off and any other mode marks shuffle-on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Example: with a saved PLAYLIST_MODE of SHUFFLE, resId becomes shuffle_mode_on
                // and that radio item is checked.
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem menuItem = submenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat OFF, and any other unlisted value, checks repeat_mode_off; ONE_TRACK and
                // ALL_TRACKS check their own items.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem menuItem = submenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles mode changes, stop, refresh, current-track and share. Anything left unhandled,
     * including both shuffle items whose handled flag stays false, also reaches
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Shuffle changes apply even with no playlist, since setShuffleMode also updates the
            // service and the preferences.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes through startService with the service's own stop action; without a bound
            // service nothing is sent, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The scroll position is saved before expansion, so refreshPlaylistView can restore it
            // once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Builds the share text. A prepared service supplies "listening to" plus its
            // now-playing text, skipping the no_track placeholder, with the item URI appended
            // after a space when the item allows sharing it. Otherwise the local playlist's
            // current item is used, and an empty result falls back to "listening to" plus the app
            // name.
            case R.id.share: {
                String sharedMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharedMessage = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (sharedMessage.length() > 0) {
                            sharedMessage += " ";
                        }
                        sharedMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no prepared service, an index of -1 means no track is selected, so the
                    // text falls through to the app-name fallback.
                    sharedMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Example: a service with no now-playing text and a non-shareable item leaves
                // sharedMessage empty, so the app-name message is shared.
                if (sharedMessage.length() == 0) {
                    sharedMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the track info dialog state, the last failing stream URI, the refresh flags and the
     * title text. The scroll offset is written only while the dialog shows, so otherwise onCreate
     * reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML_URL, lastBadHtml);

        outState.putBoolean(EXTRA_TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the live scroll view, because trackInfoScrollY only
        // changes here and on reset.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRA_RETAIN_PROGRESS_STATE, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is underway before the base class returns its retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running metadata fetch and drops the service reference, so late callbacks do not
     * keep using the old service after destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the two managed dialogs. The info dialog's OK and cancel both clear
     * showingTrackInfo, so it is not restored after recreation. The progress dialog's cancel
     * aborts the fetch and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new view is inflated each time the dialog is created, replacing the
                // trackInfoView reference that onPrepareDialog fills.
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Indeterminate progress dialog with the getting_track_info message, shown while the
            // metadata task runs.
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);

                ProgressDialog p = (ProgressDialog) dialog;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                // Cancelling only does work while a task is tracked. removeDialog discards the
                // managed dialog, so onCreateDialog and onPrepareDialog run again next time.
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each row from the trackInfo fields.
     * For the progress dialog it starts the metadata fetch for pendingTrackInfoItem, choosing a
     * live-stream status query, an asset file read or a remote read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Rows are filled only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    // Artist, album, year, stream status and description each follow one rule: a
                    // non-empty string shows its heading, divider and text, and an empty one hides
                    // all three with GONE so no gap remains.
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);

                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the freshly set description has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // The fetch starts here, so any caller must set pendingTrackInfoItem first; with
            // nothing pending, the progress dialog removes itself.
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;

                    // For live streams, a DataSource status query runs unless this URI is the last
                    // one that returned nothing. A null or empty result records the URI in
                    // lastBadHtml, and an error shows the dialog with empty data.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final DataSource.DataCallback liveCallback = new DataSource.DataCallback() {
                                public void onDataLoaded(final AudioData audioData) {
                                    // Comparing against AudioData.empty() by reference assumes
                                    // DataSource returns that shared instance when it finds
                                    // nothing.
                                    if (audioData == null || audioData == AudioData.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, audioData);
                                }

                                public void onError(String message, int code) {
                                    showTrackInfo(item, AudioData.empty());
                                }
                            };
                            final DataSource dataSource = new DataSource(liveCallback);
                            trackInfoTask = dataSource;
                            dataSource.execute(new String[]{item.uri});
                        } else {
                            // A stream that already failed skips the network and opens the dialog
                            // straight away with only the item's own title and description.
                            showTrackInfo(item, AudioData.empty());
                        }
                    } else {
                        // Other tracks use a TrackInfoCallback that forwards the result to a
                        // helper built with this activity and the item.
                        pendingTrackInfoItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            public void onTrackInfo(final TrackInfo info) {
                                new Audioplayer_1583755844_480e4d64de$17(Audioplayer_1583755844_480e4d64de.this, item).onTrackInfo(info);
                            }

                            public void onCancelled() {
                            }
                        };

                        // Asset tracks are opened through AssetManager; the playlist folder, when
                        // non-empty, prefixes the path. Example: folder "music" and uri "a.mp3"
                        // open "music/a.mp3".
                        if (item.isAsset()) {
                            final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                // item.uri is treated as a path relative to the assets root.
                                String path = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor fd = assetManager.openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the progress dialog's removal is posted, so it happens after
                                // this preparation call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are read from their URI by
                            // RemoteMetadataTask.
                            final RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Reached when nothing is pending, for example after a cancelled fetch; the
                    // progress dialog is removed instead of waiting forever.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1583755844_480e4d64de_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always yields "audio_event": "Audio" lowercased plus the "_event" suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The up navigation is available only when the helper reports the "material" option enabled
     * for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isEnabled(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When ads load late, the content ad is loaded into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed from the manager's
     * last status: EXPANDED starts a new expansion, and SAVED reloads the file, accepting it if it
     * is up to one day old (86400000 ms). Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audioplayer_1583755844_480e4d64de_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Negative positions, such as the adapter's no-position value, are ignored; any other position
     * is handed to playTrack, which checks the index through the adapter.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the long-press menu for one track, storing the position as each entry's item id. An
     * invalid index adds nothing. A null item gets the generic title and no track info entry. The
     * ringtone entry also requires telephony.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // The header shows the track title, and track info is only offered when there is an
            // item to describe.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTX_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without a phone radio, where isPhoneAvailable is false, never see the
            // ringtone entry.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(CTX_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CTX_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CTX_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CTX_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, using the item id as the track index. Known
     * groups return true; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex == -1) {
            // only items of this activity's context menu carry a track index
            return super.onContextItemSelected(menuItem);
        }

        // For ringtone, notification and alarm, a device that can already write system settings
        // (any device below API 23 counts) goes straight to the storage permission step. Otherwise
        // the write-settings request runs first and resumes from onActivityResult.
        switch (menuItem.getGroupId()) {
            case CTX_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_CODE_RINGTONE, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, menuItemIndex);
                    }
                }
                break;

            case CTX_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, menuItemIndex);
                    }
                }
                break;

            case CTX_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_CODE_ALARM_SOUND, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, menuItemIndex);
                    }
                }
                break;

            case CTX_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            final String text = buildNowPlayingText(item);
                            // buildNowPlayingText wraps its result in the listening_to string, so
                            // the app-name fallback here applies only if that formatted string
                            // comes out empty.
                            final String sharedMessage = (text.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Setting the pending item before showDialog is required, because onPrepareDialog
            // starts the fetch from it.
            case CTX_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CTX_MENU_GROUP_PLAY_TRACK_NOW:
            case CTX_MENU_GROUP_START_TRACK:
                playTrack(menuItemIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Download-then-play for a downloadable, non-live track. A PLAY intent for
            // AudioService, carrying index, player type, playlist id, manager prefix, title and a
            // PendingIntent that reloads the playlist JSON, is wrapped in a PendingIntent. That
            // wrapper goes to the bound cache service, or, when unbound, rides in a DOWNLOAD start
            // intent as the autoplay intent.
            case CTX_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value, so the play
                        // wrapper and the load wrapper stay distinct.
                        final int requestCode = RequestCodes.next();

                        final Playlist activePlaylist = playlist;
                        final String itemTitle = item.title;

                        final Intent intent = new Intent("com.ixlerel.dev5820.app622781.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", menuItemIndex);
                        intent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            intent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_ID", activePlaylist.id);
                        }
                        intent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1583755844_480e4d64de_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.ixlerel.dev5820.app622781.extra.TITLE", itemTitle);
                        }
                        // The load intent points the service at the same playlist file that
                        // savePlaylist and loadPlaylist use.
                        final Intent loadIntent = Audioplayer_1583755844_480e4d64de_PlaylistManager.createLoadIntent(this, "Audioplayer_1583755844_480e4d64de_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service, the download is requested by
                                // starting the service with the URI, AUTOPLAY true and the play
                                // PendingIntent.
                                final Intent msgIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", item.uri);
                                msgIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", true);
                                msgIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(msgIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Plain download follows the same downloadable, non-live check; without a binding it
            // starts the cache service with AUTOPLAY false.
            case CTX_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent msgIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", item.uri);
                            msgIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        } else {
                            audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case CTX_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Pause and stop act only when the service is playing this same playlist and the
            // chosen row is its current index. Both reset startPosition and clear the persistent
            // flag before sending the service's own action.
            case CTX_MENU_GROUP_PAUSE_PLAYBACK: {
                boolean canPause = false;
                if (audioService != null && playlist != null) {
                    canPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                }
                if (canPause) {
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

            case CTX_MENU_GROUP_STOP_PLAYBACK: {
                boolean canStop = false;
                if (audioService != null && playlist != null) {
                    canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex);
                }
                if (canStop) {
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            // Replay rewinds the service to 0 when the row is the current track. In either case it
            // zeroes the cache item's recorded size when the cache service is bound, then redraws
            // the list if anything changed.
            case CTX_MENU_GROUP_REPLAY_ITEM:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    final boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                    // The same-playlist and current-index check ensures seekTo only rewinds the
                    // track the user picked.
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setPersistent(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // A track that is not current only has its cache size reset, and only when
                        // the cache service is bound.
                        audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting the cached copy goes straight to the bound cache service, or through a
            // DELETE start intent when it is not bound.
            case CTX_MENU_GROUP_DELETE:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            final Intent msgIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", item.uri);
                            startService(msgIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop need a bound service.
     * Previous and next drive the service only when it plays this playlist, and otherwise just
     * move the local cursor. Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF
     * with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts at its current index.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, the index sent is 0.
                    playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist, or none, previous and next only move
                // this list's highlight; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a toggle from it turns shuffle
                // off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: from OFF, one tap selects ONE_TRACK and shows repeating_current_song;
                // two more taps return to OFF.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track
     * selected in it. Both callers in this class pass the playlist field itself, so the equality
     * test compares the service's list with the new one. Nothing happens without a service or a
     * new list.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // With no service playlist, the new list is handed over as is, keeping its own current
        // index and playback state.
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();

            // Lists whose content differs are only reconciled when they are the same logical
            // playlist; otherwise the service keeps its own and this method returns without
            // handing over.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The service list's current index is trusted only if its item matches what the
                // service reports as playing.
                int currentIndex = servicePlaylist.getCurrentIndex();

                // Otherwise the playing item is searched in the new list, first by item and then
                // by URI. Example: a reload that reorders tracks moves the playing URI from index
                // 2 to 5, and index 5 is selected.
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        currentIndex = newPlaylist.indexOf(serviceItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // An index that cannot be found stays -1, fails isValidIndex, and leaves the new
                // list's cursor untouched.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // Copying the service state lets the list rows show playing or paused for the right
            // track.
            newPlaylist.playbackState = audioService.getState();
        }

        // startPosition is reset so the handover does not resume at an old offset.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Starts a playlist manager expansion. A template playlist with the fixed key, saved modes and
     * owner class is placed in the manager's static current slot before the service starts. The
     * intent names the four track arrays and the JSON file, and asks the manager to save after
     * expanding. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1583755844_480e4d64de_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistKey = "Audioplayer_1583755844_480e4d64de/playlist_1";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        // The manager reads its input from this static slot, so setCurrentPlaylist must run before
        // startService.
        Audioplayer_1583755844_480e4d64de_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1583755844_480e4d64de_track_files);
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1583755844_480e4d64de_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583755844_480e4d64de_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1583755844_480e4d64de_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583755844_480e4d64de_playlist.json");

        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to write the current playlist to the JSON file; the list travels through
     * the manager's static slot, which must be filled before the service starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.action.SAVE", null, this, Audioplayer_1583755844_480e4d64de_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583755844_480e4d64de_playlist.json");
        Audioplayer_1583755844_480e4d64de_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the JSON file if it is no older than the given age. PLAYLIST_LOADED
     * installs the result, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long rssFileMaxAgeMilliSecs) {
        final Intent loadIntent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.action.LOAD", null, this, Audioplayer_1583755844_480e4d64de_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583755844_480e4d64de_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", rssFileMaxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then restores the saved scroll. Once a service and playlist exist, it
     * runs the one-time autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity three times: as context, item-click listener and context
        // menu populator.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1583755844_480e4d64de);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Autoplay starts a track only if the service is stopped, or paused on a different
        // playlist, so a paused session of this playlist is not restarted.
        if (playlist != null && audioService != null) {
            // An explicit autoPlayTrack wins and is cleared even when it did not start. Example:
            // with autoPlayTrack 2 and the service paused on this same playlist, nothing plays and
            // the value becomes -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Pending autoplay starts track 0 under the same conditions; with neither autoplay
                // set, the method returns early.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then saves its
     * enum name under REPEAT_MODE with a synchronous commit. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saving the mode lets getRepeatMode, which reads the preference first, return
                // this value on later calls and launches.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, reshuffling on
     * SHUFFLE. It then updates the indicator, saves the name under PLAYLIST_MODE, and shows a
     * toast for any non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a different playlist object from the one shown, so its shuffle mode
        // is set separately.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean prepared = false;
                if (playlist != null) {
                    prepared = servicePlaylist.isSameInstance(playlist);
                }
                // When both refer to the same instance, it was already reshuffled above, so the
                // second shuffle is skipped.
                if (!prepared) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text, so rapid
     * taps replace it instead of stacking.
     */
    private void showToast(String message) {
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
     * SEQUENTIAL shows the shuffle icon with the dim tint and SHUFFLE keeps the icon with the
     * accent colour. An unlisted mode resets to the dim icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the accent
     * colour, and ALL_TRACKS shows the plain icon; an unlisted mode returns after a dim reset.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // For ALL_TRACKS, the filter applied at the end with SRC_IN uses accentColor,
                    // so that is the colour shown.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The saved preference wins. Because loadSavedShuffleMode returns SEQUENTIAL when nothing is
     * stored, the playlist and service fallbacks are only reached if getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException; the same holds for repeat modes.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL, just as a missing REPEAT_MODE defaults to OFF
            // below.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }

        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }

        return null;
    }


    /**
     * Shuffle and repeat live in this named preferences file, while the scroll and cursor go to
     * the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app622781.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first row; with nothing saved, this is row 0.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_PLAYLIST_SCROLL, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row and, when a playlist exists, its playback state name
     * and current index in the activity's preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_PLAYLIST_SCROLL, listIndex);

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
     * Re-reads the seek bar and rebuilds the controls from the service. When the service plays
     * this playlist, the bar is enabled and set from position and duration, the title fills in, a
     * one-second progress loop starts if playing, and user drags seek. Otherwise everything resets
     * to 0:00, "no track" and a disabled bar.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only for this playlist, so dragging cannot seek a track from another
            // screen's playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when none is shown or it is the
                    // no_track placeholder, so an error message on screen is kept.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    // A position of -1 from the service shows 0:00 and an empty bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int duration = audioService.getDuration();
                    String totalTimeText = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);

                    // The progress loop is started only while playing; progressUpdater stops
                    // re-posting itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user-initiated changes seek, so programmatic setProgress calls from the
                // updater do not feed back into the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                // Idle state: the bar is disabled and zeroed, both times show 0:00, the title
                // shows no_track, blinking stops, and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause appears only when playing is true and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Zeroes the seek bar and current time without touching the total time.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value is saved for
     * recreation even when no view is found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the given track. The local cursor moves first, and the item must resolve through the
     * adapter or nothing else happens. With a service, the playlist is handed over and a PLAY
     * intent with the index is sent. If the binding has not connected yet, the same intent is used
     * to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is looked up through the adapter, so an index it cannot resolve stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // Without a service, only the cursor moves; onServiceConnected can later autoplay if
        // asked.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPersistent(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", index);
            startService(playIntent);

            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // When already bound, the controls refresh at once; otherwise onServiceConnected
            // refreshes them.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Finishes a metadata fetch from any thread. The task state clears immediately, and then, on
     * the main thread, the progress dialog is replaced by the info dialog with its fields set and
     * its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final AudioData audioData) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            // Posting to uiHandler keeps dialog work on the main thread even when the result
            // arrives from a background callback.
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfoFields(item, audioData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running fetch and its item without touching any dialog.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Resets the info dialog's saved scroll so the next display starts at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from the item and optional stream data. Artist, album and year are
     * always set empty, so those rows stay hidden, and the description comes from the item.
     */
    private void setTrackInfoFields(AudioItem item, AudioData audioData) {
        if (audioData != null && audioData != AudioData.empty()) {
            String newline = System.getProperty("line.separator");

            String description = audioData.getSongTitle();
            // Example: item title "Morning Show" with song title "Song A" becomes "Morning Show",
            // a blank line, then "Song A"; an empty song title leaves just the item title.
            if (description.length() > 0) {
                description = item.title + newline + newline + description;
            } else {
                description = item.title;
            }

            trackInfoTitle = description;
            // The status block has five lines: online when streamStatus is non-zero and offline
            // otherwise, then current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString((audioData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline
                + getString(R.string.metadata_current_listeners, audioData.currentListeners, audioData.uniqueListeners) + newline
                + getString(R.string.metadata_peak_listeners, audioData.peakListeners) + newline
                + getString(R.string.metadata_max_listeners, audioData.maxListeners) + newline
                + getString(R.string.metadata_bitrate, audioData.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Without stream data the status string is empty, so that row hides too.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both calls are skipped when no timer exists.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink and makes the title visible again; it does nothing unless the title view is
     * still referenced, which is why onStop calls it first.
     */
    private void stopBlinking() {
        if (blinkTimer != null && trackTitleView != null) {
            blinkTimer.stop();
            trackTitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A URI counts as cached only when the cache service is bound, the URI is non-empty and the
     * file at the service's path exists.
     */
    private boolean isFileCached(String uri) {
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            final String path = audioCacheService.getPath(uri);
            final File file = new File(path);
            return file.exists();
        } else {
            return false;
        }
    }

    /**
     * True when the URL is non-null and differs from the last stream that returned no data; a null
     * URL gives false.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int fileType) {
        int fileNameId;
        switch (fileType) {
            case RingtoneManager.TYPE_RINGTONE:
                fileNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                fileNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                fileNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + fileType);
        }

        return getString(fileNameId);
    }

    /**
     * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound, sending
     * the item, the playlist folder and the type. A toast explains each early exit.
     */
    private void setAsSound(final int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // The checks run in order: external storage mounted, a playlist present, a
                    // valid index and item, not a live stream, and a phone radio for ringtones.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs a phone radio.
                    if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The outcome arrives later as a broadcast that SetRingtoneReceiver is
                    // registered for.
                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when a service is bound, a playlist is shown, and both name the same logical
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as available; only a reported PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 (M) there is no write-settings grant, so the answer is always true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of the permission flow. The request is stored, and a confirm dialog is shown
     * whose OK opens the system write-settings screen for this package. The result returns to
     * onActivityResult under ACT_CODE_ORDER_WRITE_SETTINGS_PERMISSION. Cancel, back or any other
     * button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen is opened for this app's own package so the user lands on its
                        // toggle.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app622781"));
                        startActivityForResult(intent, ACT_CODE_ORDER_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the separate
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Second step: checks the WRITE_EXTERNAL_STORAGE runtime permission, then maps the request
     * code to a RingtoneManager type and calls setAsSound. The pending fields are set first
     * because a permission request finishes in onRequestPermissionsResult, which reads
     * pendingTrackIndex.
     */
    private void setAsSoundWithPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = index;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Without the permission, either a rationale dialog comes first or the system request goes
        // out directly, and the method returns.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // If the user chooses OK, the system request uses pendingPermissionType as its code,
            // which equals requestCode here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1583755844_480e4d64de.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the sound kind, so the result handler knows which type
            // to set.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }

        // With the permission held, the sound is set at once and the pending state cleared; an
        // unknown code sets nothing.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Completes the storage permission step. A grant for one of the three sound codes sets that
     * sound for pendingTrackIndex, other codes go to the base class, and the pending state is then
     * always cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // An empty grantResults, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing here ensures a later unrelated result cannot reuse a stale index.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings screen, the grant is checked again. If it is now held and
     * a request is pending, the flow continues into the storage permission step; if not, the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACT_CODE_ORDER_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Formats a track for sharing as title plus a parenthesised list of the non-empty artist,
     * album and year, separated by commas, with the URI appended after a space when the item
     * allows it. The whole text is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String trackDetails = "";
        if (item != null) {
            final String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String nowPlayingText = trackTitle;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = ((artist != null) && artist.length() > 0);
                boolean haveAlbum = ((album != null) && album.length() > 0);
                boolean haveYear = ((year != null) && year.length() > 0);

                // Example: title "Song", artist "Band", album "Live" and no year give "Song (Band,
                // Live)"; with none of the three, no parentheses are added.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                trackDetails = nowPlayingText;
                // Whether the URI is shared depends on shouldShareUri, the same rule the toolbar
                // share uses.
                if (item.shouldShareUri()) {
                    if (trackDetails.length() > 0) {
                        trackDetails += " ";
                    }
                    trackDetails += item.uri;
                }
            } else {
                // A track without a title is described by its URI alone; with neither, the
                // formatted text carries an empty detail.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDetails = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDetails);
    }

    /**
     * Sets the accent colour and the dimmer icon tint, then paints every control: buttons and time
     * and title texts use the accent colour, and the shuffle and repeat indicators use the dim
     * tint.
     */
    private void applyToolbarColors(int textColor) {
        // -1 means no explicit colour was given, so the foreground colour of the theme named by
        // toolbar_theme is used; with no such theme the current accent is kept.
        if (textColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                int styledTextColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, styleId));
                accentColor = styledTextColor;
            }
        } else {
            accentColor = textColor;
        }

        // The tint starts equal to the accent and is dimmed through the toolbar theme's inactive
        // colour when that theme exists.
        iconTint = accentColor;

        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            // refreshIndicators, run when the service connects, later recolours the indicator of a
            // mode that is on.
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, styleId), accentColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(accentColor);
        }

        final TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(accentColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(accentColor);
        }
    }

    /**
     * Binding to the playback service. The connection sets the service from the binder's weak
     * reference, refreshes the controls, blinks if paused on this playlist, and reconciles
     * playlists. It then runs any pending autoplay and updates the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef is a weak reference; its get() result is stored and then checked against
            // null by the later steps.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarAndControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // An empty or missing service playlist receives the local one. A service already
            // holding this same logical playlist lends its instance to the activity and the
            // adapter, so both share one cursor and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking the service's instance means later cursor moves in onClick act on the
                    // list the service plays.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshPlaylistView, this autoplay does not check whether the service is
                // stopped or paused before starting the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it selects and prefetches the cache files, then
     * starts a CacheSyncTask with a reference to this activity, so every bind begins a
     * reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache is selected first, then this screen's own cache file is prefetched.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.prefetchCache("Audioplayer_1583755844_480e4d64de_cache.dat");
            // The task is stored so onStop can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.player = Audioplayer_1583755844_480e4d64de.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Reapplies both indicator icons and colours from the current saved modes.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Background pass over the playlist that keeps cache records in line with files on disk and
     * with playback. It returns a Boolean saying whether the rows need redrawing, which
     * onPostExecute acts on when not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1583755844_480e4d64de player;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Without a playlist or a bound cache service, the pass changes nothing and returns false.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean updateView = false;
            final Playlist tracks = player.playlist;

            if (tracks != null && player.audioCacheService != null) {
                final boolean downloadAllowed = ConnectionChecker.isDownloadAllowed();

                if (player.audioService != null) {
                    final boolean isCurrentPlaylist = tracks.isSamePlaylist(player.audioService.getPlaylist());
                    // When the service plays another list, every track is compared with
                    // AudioItem.empty() rather than with the playing item.
                    final AudioItem currentItem = (isCurrentPlaylist) ? player.audioService.getCurrentItem() : AudioItem.empty();

                    int size = tracks.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = tracks.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentTrack = item.isSameTrack(currentItem);

                            // Only tracks that already have a cache record are reconciled.
                            if (player.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = player.audioCacheService.getItem(uri);

                                // Cached records whose file has disappeared lose their cached
                                // flag. DOWNLOADED records that are not flagged get the flag when
                                // the file exists, or are reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    final boolean isFileInCache = player.isFileCached(uri);
                                    if (!isFileInCache) {
                                        player.audioCacheService.setItemFlag(uri, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Either DOWNLOADED outcome changes the record, so the list is
                                    // always marked for redraw.
                                    final boolean isFileInCache = player.isFileCached(uri);
                                    if (isFileInCache) {
                                        player.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        player.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when ConnectionChecker allows
                                // downloads and the item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        player.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !currentTrack)) {
                                    // A PLAYING or STREAMING mark left on any track other than the
                                    // service's current one is downgraded to STOPPED.
                                    player.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused;
                            // other states leave the record alone.
                            if (isCurrentPlaylist && currentTrack) {
                                if (player.audioService.isPlaying()) {
                                    if (player.audioService.isStreaming()) {
                                        player.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        player.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateView = true;
                                } else if (player.audioService.isPaused()) {
                                    player.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file-versus-flag checks run, and no
                    // playback states are touched.
                    int size = tracks.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = tracks.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (player.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = player.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    final boolean isFileInCache = player.isFileCached(uri);
                                    if (!isFileInCache) {
                                        player.audioCacheService.setItemFlag(uri, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean isFileInCache = player.isFileCached(uri);
                                    if (isFileInCache) {
                                        player.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        player.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            } else if (player.playlist != null) {
                AudioCacheService audioCacheService = player.audioCacheService;
            }
            return updateView;
        }

        /**
         * Runs on the main thread after the pass and redraws the rows only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean updateView = (Boolean) object;
            if (!isCancelled() && updateView && player.recyclerView != null) {
                final RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors playback service broadcasts on screen, ignoring all of them unless the service plays
     * this playlist, so another screen's playback does not disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The check runs before the action is read, so errors from another playlist are also
            // ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw, since the extra is used
                // without a check.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the service text, switches to the pause button, stops
                    // blinking and zeroes the progress display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Playing rebuilds the controls, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the progress and buttons, and blanks the title unless it
                    // already shows the no_track placeholder.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the current time; a missing extra counts as
                // position 0.
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.ixlerel.dev5820.app622781.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormat.format(trackPosition));
                }
            } else if ("com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. With the service stopped, any other text
                // is blanked unless no_track is already showing.
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev5820.app622781.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app622781.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs the playlist manager's results. Loaded and expanded lists become the shown playlist
     * with the saved modes, are reconciled with the service and redrawn. A failed load starts an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist is replaced: true when the service has no playlist
                // or holds the same logical one as the old list, so the service only receives the
                // new list in that case.
                final boolean currentPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result travels through the manager's static slot, not the intent; a null
                // slot leaves everything unchanged.
                final Playlist currentPlaylistManagerPlaylist = Audioplayer_1583755844_480e4d64de_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylistManagerPlaylist != null) {
                    playlist = currentPlaylistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    refreshIndicators();
                    // The loaded list is saved back at once; on the expansion path the manager's
                    // own save-after-expanding covers this.
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be used, for example because it was older than the max
                // age, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case, but without the save, and the spinner is
                // hidden even when the slot was empty.
                final boolean currentPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist currentPlaylistManagerPlaylist = Audioplayer_1583755844_480e4d64de_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylistManagerPlaylist != null) {
                    playlist = currentPlaylistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    refreshIndicators();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the spinner that expandPlaylist started.
                hideRefreshAction();
            } else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583755844_480e4d64de.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is converted with valueOf; only ERROR_EXPANDING reacts, by
                // stopping the spinner.
                final String statusName = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the refresh item into a progress spinner. If the menu does not exist yet, it records
     * the request so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred spinner request, whether or not the
     * menu exists.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Once-a-second seek bar updater, posted on the seek bar. A position of -1 shows 0:00, and the
     * loop ends by not re-posting once the service stops playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Re-posting only while playing stops the loop by itself on pause or stop;
                // updateSeekBarAndControls starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Each blink tick flips the current-time view between visible and invisible, driven by
     * timeVisible; startBlinking and stopBlinking start and stop the ticks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
}
