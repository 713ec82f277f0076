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

public class Audioplayer_1583765662_649a5f8b22 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuPopulator {

    // theme
    private static AndromoActivity.ThemeGate themeGate = new AndromoActivity.ThemeGate();
    private static boolean enabled = true;

    // app info
    int appNameId = -1;

    // broadcasts
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver reference is non-null only between its registration in onStart and its
     * unregistration in onStop; onStart checks for null so a second onStart without an onStop does
     * not register a duplicate receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the player's broadcasts and mirrors them into the seek bar, play/pause buttons,
     * time labels and title. Every action is ignored unless isPlaylistActive is true, so while the
     * service plays another playlist, or is not bound, the controls on this screen keep the idle
     * state that updateSeekBar gave them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            // check for active playlist
            if (!isPlaylistActive()) {
                // Returning here also drops ERROR and NOW_PLAYING_TEXT_CHANGED messages that
                // belong to another playlist, so another list's errors never overwrite this
                // screen's title.
                return;
            }

            if ("com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the name of a PlaybackState constant, because
                // Enum.valueOf throws on null or on an unknown name.
                String stateName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the position display before
                    // audio starts. The title is read from the service, because the now-playing
                    // broadcast may arrive later.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar field is set to null in onStop, so it is looked up again here.
                    // After a stop, the title is cleared to an empty string, except when it
                    // already shows the no_track placeholder, which is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar re-reads the duration and position and, while the service
                    // reports playing, schedules progressUpdater to tick once per second.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The blinker toggles the current-time label on and off to mark the paused
                    // state. stopBlinking, called from the other states, ends the toggling and
                    // leaves the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The adapter is redrawn after every state change so the row marking the active
                // track follows the service. recyclerView is assigned in onCreate and is assumed
                // non-null from then on.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // updateSeekBar sets from getDuration. A missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app622781.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track placeholder. Non-empty text is replaced by
                // an empty string when the service is stopped and the title is not the
                // placeholder. For example, "Song A" arriving after a stop leaves the title blank
                // rather than showing a track that is not playing.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlerel.dev5820.app622781.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixlerel.dev5820.app622781.broadcast.ERROR".equals(action)) {
                // The error message takes the title slot; a null message leaves the current title
                // unchanged.
                String trackTitle = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone result actions. Neither action changes the UI, so
     * the outcome of SetRingtoneService is not shown on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.ixlerel.dev5820.app622781.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    // toolbar color
    private int toolbarColor;

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both replace the playlist with
     * the manager's copy, keep the user's shuffle and repeat modes, push the list to the service
     * and redisplay it. NOT_LOADED falls back to expandPlaylist, and an ERROR_EXPANDING status
     * ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // sameActive must be computed before the playlist field is replaced, because
                // isSamePlaylist compares against the old list. It is true when the service has no
                // list yet or plays the same playlist as this screen.
                boolean sameActive = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(playlist)));
                // The modes are captured first because getRepeatMode and getShuffleMode may fall
                // back to the current playlist's own values, and those must carry over to the
                // replacement list.
                Playlist.RepeatMode prevPlaylistRepeat = getRepeatMode();
                Playlist.ShuffleMode prevPlaylistMode = getShuffleMode();

                Playlist savedPlaylist =
                        Audioplayer_1583765662_649a5f8b22_PlaylistManager.getCurrentPlaylist();

                // A null manager copy leaves the current list, service and display unchanged.
                if (savedPlaylist != null) {
                    // update the playlist object
                    playlist = savedPlaylist;
                    // The loaded object's stored modes are overwritten so a reload never switches
                    // shuffle or repeat behind the user's back.
                    playlist.repeatMode = prevPlaylistRepeat;
                    playlist.shuffleMode = prevPlaylistMode;

                    // update the service
                    updateService(playlist);

                    // display the newly loaded list
                    setupPlaylistList();

                    // refresh playlist mode icon
                    updateShuffleIcon(getShuffleMode());
                    // updateService has already mapped the service's current track into the new
                    // list, so the adapter built by setupPlaylistList can mark the right row.
                    updateRepeatIcon(getRepeatMode());

                    // save the loaded playlist
                    savePlaylist();

                    // update the service
                    if (sameActive) {
                        // Only a service that had no list or this same playlist gets the new
                        // object, so playback started from another playlist is left alone.
                        // startPosition is reset so the next play starts from the beginning of the
                        // track.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes seek bar, times and buttons against the new list, which may now
                    // count as the active one.
                    updateSeekBar();

                    // The blinker is restarted because replacing the list went through
                    // updateSeekBar, which stops blinking.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        // show "paused" status
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist file can be used, the list is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement steps as for PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                boolean sameActive = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(playlist)));
                Playlist.RepeatMode prevPlaylistRepeat = getRepeatMode();
                Playlist.ShuffleMode prevPlaylistMode = getShuffleMode();

                Playlist savedPlaylist =
                        Audioplayer_1583765662_649a5f8b22_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    // update the playlist object
                    playlist = savedPlaylist;
                    playlist.repeatMode = prevPlaylistRepeat;
                    playlist.shuffleMode = prevPlaylistMode;

                    // update the service
                    updateService(playlist);

                    // display the newly expanded list
                    setupPlaylistList();

                    // refresh playlist mode icon
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // update the service
                    if (sameActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The indicator stops even when the manager's copy was null, so a finished
                // expansion never leaves the action spinning.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do here
            } else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the refresh indicator; other error statuses leave it as it is.
                String statusName = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Always yields "audio_event", built by lower-casing the activity type used for analytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // service
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. The cache-related handlers fall back to sending intents
     * to AudioCacheService while this is null.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * a bind call is issued. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    /**
     * Assigned from the bindService result in onStart and set to true again on connection; onStop
     * unbinds the cache service only while it is true.
     */
    private boolean cacheBound;
    /**
     * Cleared in onStop after unbinding, so the next onStart issues a fresh bind.
     */
    private boolean bindRequested = false;

    /**
     * The list this screen displays. It may be a different object from, or a different playlist
     * than, the one the service plays; isPlaylistActive compares the two.
     */
    private Playlist playlist;
    private PlaybackSource playerType = PlaybackSource.STREAM;

    /**
     * One task is started per cache connection and cancelled in onStop; the reference is dropped
     * after cancelling.
     */
    private CacheSyncTask cacheSyncTask;

    // menu
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before the options menu existed.
     * onCreateOptionsMenu replays it, and the flag is saved in the instance state so the indicator
     * survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh action appears in the options menu; it is set whenever the
     * playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * Reconciles the cache service's records with the files on storage and with the live player
     * state, on a background thread. It returns whether any record changed, and onPostExecute
     * redraws the list only in that case. The activity field must be assigned before execute.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Object, Object> {

        Audioplayer_1583765662_649a5f8b22 activity;

        @Override
        protected Object doInBackground(final Object... params) {
            // Becomes true on any record change; the Boolean result tells onPostExecute whether
            // the list needs redrawing.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Gates the restart of queued downloads on the connection check; file checks and
                // status corrections run regardless.
                boolean wifiOrMobile = ConnectionChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    // With a bound player, each track is also checked against the track the player
                    // is on, so stale playback statuses can be corrected.
                    boolean onActivePlaylist = playlist.isSamePlaylist(activity.audioService
                            .getPlaylist());

                    // When this list is not the one playing, an empty item stands in for the
                    // active track, so the per-track comparison has an object to compare against.
                    AudioItem activeTrack = (onActivePlaylist ?
                                             activity.audioService.getCurrentItem() :
                                             AudioItem.empty());
                    int size = playlist.size();
                    AudioItem track;
                    String fromUri;
                    CacheItem.CacheState status, otherStatus;
                    CacheItem item;
                    boolean on_active_track;
                    // Walks every index; null items are skipped and cancellation is checked before
                    // each step.
                    for (int n = 0; n < size; ++n) {
                        // onStop cancels the task, and this check lets the loop end at the next
                        // track instead of finishing the whole list.
                        if (isCancelled()) {
                            break;
                        }

                        track = playlist.getItem(n);
                        if (track == null) {
                            continue;
                        }

                        fromUri = track.uri;
                        on_active_track = track.isSameTrack(activeTrack);

                        // Only tracks the cache service already knows are reconciled; unknown URIs
                        // are skipped.
                        if (activity.cacheService.containsItem(fromUri)) {
                            item = activity.cacheService.getItem(fromUri);
                            // A record marked cached whose file is missing, empty-named or
                            // null-named loses the cached flag, so the list stops presenting it as
                            // available offline.
                            if (item.cached) {
                                boolean foundOnSDCard = (activity.cacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(item.fileName)
                                                .exists());
                                if (!foundOnSDCard) {
                                    activity.cacheService.setItemFlag(fromUri, false);

                                    changed = true;
                                }
                            } else {
                                // A record that is DOWNLOADED but not flagged is repaired both
                                // ways: the flag is set when the file exists, and otherwise the
                                // status drops back to NONE.
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundOnSDCard = (activity.cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(item.fileName)
                                                    .exists());
                                    if (foundOnSDCard) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // check for zombied items
                            status = item.state;
                            // Queued downloads are restarted only when downloads are allowed and
                            // the track is downloadable and not a live stream. A PLAYING or
                            // STREAMING status on any track other than the one the player is on in
                            // this list becomes STOPPED. For example, track 2 left as STREAMING
                            // while the player is on track 5 is reset.
                            if (wifiOrMobile &&
                                    status == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() &&
                                        !track.type.isLiveStream()) {
                                    activity.cacheService
                                            .startDownload(track.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    !(onActivePlaylist && on_active_track)) {
                                activity.cacheService.setItemStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // check the active track
                        if (onActivePlaylist && on_active_track) {
                            // The active track's status is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the stored status unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    otherStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    otherStatus = CacheItem.CacheState.PLAYING;
                                }
                                activity.cacheService.setItemStatus(fromUri, otherStatus);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                otherStatus = CacheItem.CacheState.PAUSED;
                                activity.cacheService.setItemStatus(fromUri, otherStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file-presence checks run, since no track can
                    // be known to be playing. The continue statements skip the change flag when a
                    // record needed no update.
                    int size = playlist.size();
                    AudioItem track;
                    String fromUri;
                    CacheItem.CacheState status;
                    CacheItem item;
                    for (int n = 0; n < size; ++n) {
                        if (isCancelled()) {
                            break;
                        }

                        track = playlist.getItem(n);
                        if (track == null) {
                            continue;
                        }

                        fromUri = track.uri;

                        if (activity.cacheService.containsItem(fromUri)) {
                            item = activity.cacheService.getItem(fromUri);
                            if (item.cached) {
                                boolean foundOnSDCard = (activity.cacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(item.fileName)
                                                .exists());
                                if (!foundOnSDCard) {
                                    activity.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    // A cached record whose file still exists needs nothing, so
                                    // the loop moves on without marking a change.
                                    continue;
                                }
                            } else {
                                status = item.state;
                                if (status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundOnSDCard = (activity.cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(item.fileName)
                                                    .exists());
                                    if (foundOnSDCard) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Any status other than DOWNLOADED on an unflagged record is
                                    // left alone here.
                                    continue;
                                }
                            }
                            // Reached after one of the repairs above, so the list is redrawn when
                            // the task ends.
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed into the Object result; onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // A cancelled task never touches the adapter, and an unchanged cache skips the redraw.
            if (!isCancelled() && (Boolean) result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // ui elements
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by setTrackTitle, setCurrentTime and setTotalTime. onStop
     * clears titleView, so the title view is looked up again after the screen returns.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // "now playing" elements, if built-in
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons keeps exactly one of the two visible: pause while this list is
     * playing, play otherwise.
     */
    private ImageButton pauseButton;

    // views
    protected RecyclerView recyclerView;
    /**
     * Used both to set up the list and to read or restore the first visible row in
     * saveScrollPosition and restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;

    // miscellaneous
    private String statusText;
    /**
     * A single Toast is created on first use and its text is replaced for each later message, so
     * shuffle and repeat notices reuse one toast.
     */
    private Toast toast = null;

    // Track Info overall
    boolean trackInfoShowing;
    /**
     * The trackInfo fields hold the content of the track-info dialog. The metadata callbacks fill
     * them, onPrepareDialog reads them, and onSaveInstanceState stores them so a recreated
     * activity can show the same content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated each time the track-info dialog is created; onPrepareDialog and onSaveInstanceState
     * read their views from it.
     */
    private View trackInfoView;

    // Icy Track Info
    AudioItem pendingItem;
    /**
     * The running metadata request, kept so it can be cancelled from the progress dialog or in
     * onDestroy. The result callbacks set it back to null.
     */
    TrackInfoLoader metadataTask;
    /**
     * Holds the URI of the last live stream whose status request failed with code -3 or -1.
     * isNewHtmlSource returns false for that URI, so asking again shows empty info without a new
     * request. It is volatile because the failure callback writes it.
     */
    volatile String lastHtmlSource;

    // retaining instance
    private boolean retainingInstance;

    // colors
    private int activeColor = 0xdfffffff;
    /**
     * Defaults until applyColorTheme replaces them. activeColor tints controls and text, and
     * inactiveColor tints the shuffle and repeat indicators while they are off.
     */
    private int inactiveColor = 0xdfffffff;

    // other stuff
    private boolean startPlaybackOnLoad;
    /**
     * Set when the resource arrays describe a playlist that must be expanded through the manager.
     * It decides whether onStop saves the playlist and whether onRestart re-syncs it.
     */
    private boolean playlistExpandable;
    /**
     * The four feature flags are all true here. They decide which context menu entries
     * populateContextMenu adds and which handlers in onContextItemSelected act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows share as an action-bar icon; otherwise the share item
     * is removed from the menu.
     */
    private boolean shareOnActionBar = true;
    /**
     * Flipped on every blinker tick so the current-time label alternates between visible and
     * hidden.
     */
    private boolean blinkVisible = false;

    // handler
    private final Handler handler = new Handler();

    // device display rotation
    private int displayRotation = -1;

    // permission requests
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingTrackIndex remember which sound action and track wait for a
     * permission answer; -1 means nothing is pending. Every path through the permission dialogs
     * resets both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * These request codes also select the sound kind: 1 sets the ringtone, 2 the notification
     * sound and 3 the alarm sound, both in setSoundWithPermission and in
     * onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_READ = 1;
    private static final int SET_RINGTONE_PERMISSION_REQUEST_WRITE = 2;
    private static final int SET_RINGTONE_PERMISSION_REQUEST_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound action when it returns with this code.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // constants
    private static final String LIST_INDEX = "listIndex";
    /**
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE_NAME are keys in the activity's own preferences
     * used by the scroll-position methods. The two mode keys live in the named preferences file
     * from getPrefs, and the remaining keys are Bundle keys for the instance state.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE_NAME = "playerState";
    private static final String PLAYLIST_MODE_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_NAME = "REPEAT_MODE";
    private static final String GETTING_TRACK_INFO_NAME = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_NAME = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_NAME = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_NAME = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_NAME = "TrackInfoArtist";
    private static final String TRACK_INFO_RELEASED_NAME = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_NAME = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_NAME = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_NAME = "TrackInfoScrollY";
    private static final String LAST_BAD7_HTML_NAME = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY_NAME =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_NAME = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_NAME =
            "PlaylistIsExpandable";
    private static final String STATUS_TEXT_NAME = "StatusText";
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent. It takes
     * priority over startPlaybackOnLoad and is reset once used.
     */
    private int pendingAutoPlayTrack = -1;

    // service connection
    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder must be a ServiceBinder whose serviceRef resolves to the AudioService;
        // otherwise the cast fails. Once connected, the display is refreshed and the service's and
        // screen's playlists are reconciled before any autoplay.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // refresh status
            updateSeekBar();

            // extra for paused status
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState
                            .Paused) {
                // Restarts the paused blinker, which updateSeekBar stopped just before.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // update playlist
            if (playlist != null && audioService != null) {
                // If the service already has a non-empty list of the same playlist, the screen
                // adopts the service's object so both share one current index and playback state,
                // and the adapter is pointed at it. A different playlist in the service is left
                // untouched. An empty or absent service list is replaced by this screen's list.
                Playlist activeList = audioService.getPlaylist();
                if (activeList != null && activeList.size() != 0) {
                    if (playlist.isSamePlaylist(activeList)) {
                        playlist = activeList;
                        audioService.startPosition = 0;
                        audioService.setPersistent(false);

                        // notify adapter
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView
                                        .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activeList);
                        }
                    }
                } else {
                    // The service had nothing to play, so this screen's list becomes its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                }

                // check for autoplay
                if (pendingAutoPlayTrack >= 0) {
                    // play initial track
                    playTrack(pendingAutoPlayTrack);
                    // The pending index is consumed and startPlaybackOnLoad is cleared too, so
                    // setupPlaylistList cannot start a second autoplay.
                    pendingAutoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else {
                    // play initial track
                    if (startPlaybackOnLoad) {
                        // A fresh launch that is not from the notification starts at track 0.
                        // Unlike setupPlaylistList, this path does not check the service state
                        // first.
                        playTrack(0);
                        startPlaybackOnLoad = false;
                    }
                }
            }

            // check for shuffle mode match
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The icons are refreshed once the service is bound because getShuffleMode and
            // getRepeatMode may fall back to the service's modes.
            updateShuffleIcon(shuffleMode);

            // check for repeat flag match
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection this selects the shared cache file first, then prefetches this screen's cache
     * file, then starts a new CacheSyncTask, so the sync reads records from the cache just
     * selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // select the audio cache
            cacheService.selectCache("audio_cache.dat");

            cacheService
                    .prefetchCache("Audioplayer_1583765662_649a5f8b22_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1583765662_649a5f8b22.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops the track loader reference.
            trackLoader = null;
        }
    };

    private AudioCacheApi trackLoader;

    // blinkers
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Runs on every blinker tick. Nothing happens until currentTimeView has been looked up by
        // setCurrentTime.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // progress updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run copies the service position into the seek bar and current-time label, then
            // posts itself again after 1000 ms only while the service reports playing, so the loop
            // ends on its own after a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" in the time label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // util

    private static boolean isExternalStorageMounted() {
        // setAsSound refuses to set a sound unless external storage reports MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 (M) writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite; earlier releases report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none. The result hides the ringtone menu entry and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    // overrides
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes come from the activity_000_classes string array
        // resource.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The up navigation is available only when the theme gate reports the "material" theme
        // enabled.
        return themeGate.isEnabled(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1583765662_649a5f8b22_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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

    // click listeners
    @Override
    public void onClick(final View view) {
        // Dispatches on the clicked view's id; ids not listed here do nothing.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is handed this screen's playlist first, so play always applies to
                // the list shown here. The track index is the playlist's current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // send intent to player
                Intent intent = new Intent(audioService
                        .getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
                startService(intent);

                // event details are computed but not sent
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop only send the action to the service; the broadcasts that follow
            // update the controls.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list, it moves to the previous track itself. Otherwise
            // only the local cursor moves and the list is redrawn, without starting playback.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Same split as for previous: the service advances when this list is active, otherwise
            // the local cursor advances with reason MANUAL.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any mode other than
            // SEQUENTIAL switches to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else { // SHUFFLE
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // list item click listener
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // start the player
        playTrack(position);

        // event details are computed but not sent
        getEventName();
        getActivityTitleForAnalytics();
    }

    // context menu populator
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id is the action, which
        // onContextItemSelected reads back. For example, sharing row 4 adds an entry with group 4
        // and id 4. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track-info entry (group 6) is offered only when the row has an item;
                // otherwise a generic header is shown.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature flag and a phone-capable device.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // context menu
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the row position; -1 marks an entry not built by
        // populateContextMenu, which goes to the superclass. Unknown group ids also fall through
        // to the superclass at the end.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // The three sound groups share one path: if system settings can be written, go
            // straight to the storage-permission step; otherwise first send the user to the
            // write-settings screen, and onActivityResult resumes the action.
            case 1: // set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(
                                SET_RINGTONE_PERMISSION_REQUEST_READ,
                                position);
                    } else {
                        requestWriteSettingsThenSet(
                                SET_RINGTONE_PERMISSION_REQUEST_READ,
                                position
                        );
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(
                                SET_RINGTONE_PERMISSION_REQUEST_WRITE,
                                position);
                    } else {
                        requestWriteSettingsThenSet(
                                SET_RINGTONE_PERMISSION_REQUEST_WRITE,
                                position
                        );
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(
                                SET_RINGTONE_PERMISSION_REQUEST_WRITE_ALARM,
                                position);
                    } else {
                        requestWriteSettingsThenSet(
                                SET_RINGTONE_PERMISSION_REQUEST_WRITE_ALARM,
                                position
                        );
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The share text comes from describeTrack, which wraps the title and
                            // details in the listening_to string.
                            String trackName = describeTrack(item);
                            if (trackName.length() == 0) {
                                trackName = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this,
                                                appNameId));
                            }
                            intent = new Intent(
                                    Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    trackName);
                        } else {
                            Toast.makeText(this, R.string
                                    .error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string
                                .error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    final AudioItem item =
                            playlist.getItem(position);
                    if (item != null) {
                        // The item is stored for onPrepareDialog, which starts loading the
                        // metadata when dialog 3 is shown.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Queues a download that starts playback when it finishes. The play intent carries the
            // position, the playlist id, the manager prefix, the title and a nested PendingIntent
            // that reloads the saved playlist file. The cache service fires it as a PendingIntent,
            // and each PendingIntent gets its own RequestCodes.next() value.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Live streams and non-downloadable items are skipped without any message.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent(
                                "com.ixlerel.dev5820.app622781.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.ixlerel.dev5820.app622781.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE",
                                0);
                        if (thisPlaylist != null) {
                            playIntent.putExtra(
                                    "com.ixlerel.dev5820.app622781.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.ixlerel.dev5820.app622781.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1583765662_649a5f8b22_PlaylistManager.getPrefix());

                        // send the title if available
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.ixlerel.dev5820.app622781.extra.TITLE",
                                    title);
                        }

                        // add the intent to load the playlist
                        Intent loadIntent = Audioplayer_1583765662_649a5f8b22_PlaylistManager
                                .createLoadIntent(this,
                                        "Audioplayer_1583765662_649a5f8b22_playlist.json");
                        playIntent.putExtra(
                                "com.ixlerel.dev5820.app622781.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // create the playback intent
                        PendingIntent trackLoadIntent = PendingIntent
                                .getService(this,
                                        playRequestCode,
                                        playIntent,
                                        0);

                        // queue the track
                        if (trackLoadIntent != null) {
                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true hands the same PendingIntent to
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.downloadFile(
                                        item.uri, false, true,
                                        trackLoadIntent);
                            } else {
                                Intent callbackIntent = new Intent(
                                        "com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                callbackIntent.putExtra(
                                        "com.ixlerel.dev5820.app622781.extra.FROM_URI",
                                        item.uri);
                                callbackIntent.putExtra(
                                        "com.ixlerel.dev5820.app622781.extra.AUTOPLAY",
                                        true);
                                callbackIntent.putExtra(
                                        "com.ixlerel.dev5820.app622781.extra.AUTOPLAY_INTENT",
                                        trackLoadIntent);
                                startService(callbackIntent);
                            }

                            // event details are computed but not sent
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() &&
                            !item.type.isLiveStream()) {
                        // Plain download: the bound service starts it directly, and without a
                        // binding a DOWNLOAD intent with AUTOPLAY false is sent.
                        if (cacheService == null) {
                            Intent callbackIntent = new Intent(
                                    "com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            callbackIntent.putExtra(
                                    "com.ixlerel.dev5820.app622781.extra.FROM_URI",
                                    item.uri);
                            callbackIntent.putExtra(
                                    "com.ixlerel.dev5820.app622781.extra.AUTOPLAY",
                                    false);
                            startService(callbackIntent);
                        } else {
                            cacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14: // play
            case 15: // play
                playTrack(position);

                // event details are computed but not sent
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause player
                // Pause and stop act only when the row is the current track of the service's list
                // and that list is this playlist, so a row cannot stop another list's playback.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop player
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // clear cache
                // Needs the bound player even when the row is not playing. If the row is the
                // playing track, playback is first sought to 0. The cache metadata size for the
                // row's URI is then set to 0 and the list redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // stop player?
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPersistent(false);
                        audioService.seekTo(0);

                        // update the metadata
                        if (cacheService != null) {
                            cacheService.setItemSize(
                                    playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        // update the metadata
                        cacheService.setItemSize(
                                playlist.getUri(position), 0);

                        changed = true;
                    }

                    // notify adapter
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Like download, deletion goes through the bound cache service when
                        // possible and otherwise through a DELETE intent to AudioCacheService.
                        if (cacheService == null) {
                            Intent callbackIntent = new Intent(
                                    "com.ixlerel.dev5820.app622781.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            callbackIntent.putExtra(
                                    "com.ixlerel.dev5820.app622781.extra.FROM_URI",
                                    item.uri);
                            startService(callbackIntent);
                        } else {
                            cacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group, including ones whose preconditions were not met, reports the
        // selection as consumed.
        return true;
    }

    // create
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call the base implementation
        super.onCreate(savedInstanceState);

        // initialize the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // initialize views
        setToolbarTitle(R.string.Audioplayer_1583765662_649a5f8b22_activity_title);

        // initialize the views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music-controls stub must be inflated before the button lookups below, because the
        // buttons live in that layout. With View.NO_ID the inflated root keeps the id from its own
        // layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets this activity as click listener; buttons missing from the layout are
        // skipped.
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

        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // initialize the recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set up before the playlist is attached, because setupPlaylistList needs the recycler and
        // the layout manager.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // initialize persisted variables
        boolean trackInfoPending;
        // Restoring state: a saved pendingItem means a track-info request was in flight, which
        // counts as track info pending. That makes the playlist load below pass a maximum age of 0
        // instead of 86,400,000 ms, which is 24 hours.
        if (savedInstanceState != null) {
            trackInfoPending =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO_NAME);
            trackInfoShowing = trackInfoPending;
            lastHtmlSource =
                    savedInstanceState.getString(LAST_BAD7_HTML_NAME);
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO_NAME);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_NAME);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM_NAME);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST_NAME);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_RELEASED_NAME);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST_NAME);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION_NAME);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_NAME, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_NAME);
            // The restored title is shown right away, and updateSeekBar may replace it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating =
                    savedInstanceState
                            .getBoolean(START_PROGRESS_WHEN_ACTION_READY_NAME);
            refreshNeeded =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION_NAME);
            playlistExpandable =
                    savedInstanceState
                            .getBoolean(PLAYLIST_IS_EXPANDABLE_NAME);
        } else {
            trackInfoPending = false;
        }

        // check the intent
        boolean calledFromNotification;
        // AutoPlayTrack picks a track to start, and fromNotification marks a launch from the
        // playback notification.
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            calledFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            calledFromNotification = false;
        }

        // Automatic playback happens only on a fresh start that did not come from the
        // notification; recreation after a configuration change never autoplays.
        startPlaybackOnLoad = (savedInstanceState == null &&
                !calledFromNotification);

        // build or load the playlist if none is loaded yet
        if (!Audioplayer_1583765662_649a5f8b22_PlaylistManager.isLoading(this)) {
            // If the manager is idle, an expandable list is requested from the saved file (a
            // NOT_LOADED answer then triggers expansion), and a plain list is built here from the
            // resource arrays. If the manager is already busy, its broadcast will deliver the
            // list, so only the flags are set, and only on a fresh start.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1583765662_649a5f8b22_track_types,
                    R.array.Audioplayer_1583765662_649a5f8b22_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // request the saved playlist
                loadPlaylist(
                        (!trackInfoShowing && !trackInfoPending) ?
                        86400000L : 0L);
            } else {
                // create the playlist
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // The same playlist key string is used in expandPlaylist, so both paths build
                // lists under one key.
                expander.playlistKey = "Audioplayer_1583765662_649a5f8b22/playlist_22";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audioplayer_1583765662_649a5f8b22_track_files,
                        R.array.Audioplayer_1583765662_649a5f8b22_track_titles,
                        R.array.Audioplayer_1583765662_649a5f8b22_track_descriptions,
                        R.array.Audioplayer_1583765662_649a5f8b22_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                // display the list of tracks
                setupPlaylistList();
            }
        } else {

            // store the needs internet flag
            if (savedInstanceState == null) {
                // Without saved state these flags would be unset, so both are derived from the
                // resource arrays.
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audioplayer_1583765662_649a5f8b22_track_types,
                                R.array.Audioplayer_1583765662_649a5f8b22_track_files);
            }

            if (Audioplayer_1583765662_649a5f8b22_PlaylistManager
                    .isExpanding(this)) {
                // An expansion already running gets the refresh indicator at once.
                startRefreshAnimation();
            }
        }

        // handle volume changes via hardware
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize the ad layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // determine device rotation
        Display display = ((WindowManager) getSystemService(Context
                .WINDOW_SERVICE)).getDefaultDisplay();
        // Until the display is read, displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // kick off the color selection
        applyColorTheme(-1);
    }

    private void applyColorTheme(int candidateColor) {
        // -1 means no explicit color: the foreground color of the toolbar theme attribute is used.
        // If that attribute is missing, activeColor keeps its previous value.
        if (candidateColor == -1) {
            int toolbarThemeAttr =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                candidateColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.wrapTheme(this, toolbarThemeAttr));
                activeColor = candidateColor;
            }
        } else {
            activeColor = candidateColor;
        }

        // inactiveColor starts equal to activeColor and is derived from it only when a toolbar
        // theme is set.
        inactiveColor = activeColor;
        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.wrapTheme(this, toolbarThemeAttr), activeColor);
        }

        // text color
        ImageView view = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next and the text labels take activeColor. The shuffle and repeat
        // indicators start with inactiveColor, and updateShuffleIcon and updateRepeatIcon re-tint
        // them by mode.
        if (view != null) {
            view.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void loadPlaylist(final long maxFileAge) {
        // Asks the manager to read the saved playlist file if it is no older than maxFileAge
        // milliseconds. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent(
                "com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1583765662_649a5f8b22_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME",
                "Audioplayer_1583765662_649a5f8b22_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAge);
        startService(loadIntent);
    }

    /**
     * The list skeleton is handed to the manager through setCurrentPlaylist before the request is
     * sent. The refresh indicator started here is stopped by both PLAYLIST_EXPANDED and an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        // create a playlist
        Intent expandIntent = new Intent(
                "com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1583765662_649a5f8b22_PlaylistManager.class);
        // The skeleton carries the key, source, owner and current modes, so the expanded list
        // inherits them.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audioplayer_1583765662_649a5f8b22/playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1583765662_649a5f8b22_PlaylistManager.setCurrentPlaylist(expander.build());

        // expand
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1583765662_649a5f8b22_track_files);
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1583765662_649a5f8b22_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1583765662_649a5f8b22_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1583765662_649a5f8b22_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME",
                "Audioplayer_1583765662_649a5f8b22_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    private void setupPlaylistList() {
        // The adapter is created once and later only re-pointed at the new playlist. After the
        // rows are set, the saved scroll position is restored.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audioplayer_1583765662_649a5f8b22);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the last position and bail if no track autostart
        restoreScrollPosition();

        // Autoplay needs both a list and a bound service; without them this returns after only the
        // display steps.
        if (playlist == null || audioService == null) {
            return;
        }

        // check for autoplay
        if (pendingAutoPlayTrack >= 0) {
            // see if the active playlist matches the loaded one
            boolean notOnActiveList =
                    !playlist.isSamePlaylist(audioService
                            .getPlaylist());
            // Autoplay runs only when the service is stopped, or paused on another playlist. A
            // paused track of this same list is not restarted. For example, with AutoPlayTrack 3
            // and the service paused on another list, track 3 starts.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && notOnActiveList)) {
                // play initial track
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        } else {
            // check for autoplay
            if (!startPlaybackOnLoad) {
                return;
            }
            // see if the active playlist matches the loaded one
            boolean notOnActiveList =
                    !playlist.isSamePlaylist(audioService
                            .getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && notOnActiveList)) {
                // play initial track
                playTrack(0);
            }
        }

        // Cleared after either autoplay path so later reloads do not start playback again.
        startPlaybackOnLoad = false;
    }

    private void playTrack(final int position) {
        if (playlist != null) {
            // The cursor moves even when nothing plays, so the list marks the chosen row.
            playlist.setCurrentIndex(position);
        }

        // see if we have what we want
        AudioItem item = null;
        // The item comes from the adapter; if the adapter has none at that position, nothing is
        // sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        // assume the selected list
        if (audioService != null) {
            // The service is given this list before the play action, so the index refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPersistent(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX",
                    position);

            // fire intent at the service
            startService(intent);

            // ensure the title view is looked up again
            titleView = null;

            // bind and/or wait for service to inform us
            if (!serviceBound) {
                // If the service is not yet bound, the play intent is also used to bind.
                // onServiceConnected then refreshes the display instead of updateSeekBar here.
                bindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateService(final Playlist newPlaylist) {
        // Moves the service's current track into a replacement list. If the service plays another
        // playlist, nothing changes. Otherwise the service's index is reused when the item there
        // is still the playing one; failing that, the playing item is searched by equality, then
        // by URI. The playback state is copied and the service gets the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.ensureInitialized();
                // The comparison uses the playlist field; both callers assign newPlaylist to that
                // field before calling.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // find the track the service is on
                    int oldTrack = activePlaylist.getCurrentIndex();
                    // For example, the service's list at index 4 still holds the playing item, so
                    // 4 is used. If it does not, and the item now sits at index 5 of the new list,
                    // indexOf yields 5.
                    if (oldTrack == -1 || !AudioItem.areSame(
                            activePlaylist.getItem(oldTrack),
                            audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            oldTrack = newPlaylist.indexOf(savedItem);
                            if (oldTrack == -1) {
                                oldTrack = newPlaylist.indexOfUri(savedItem.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(oldTrack)) {
                        newPlaylist.setCurrentIndex(oldTrack);
                    }
                }

                // preserve the playback state as well
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. loadShuffleModePref returns null only when getPrefs returns
        // null, and only then do the playlist, service and SEQUENTIAL fallbacks apply.
        Playlist.ShuffleMode mode = loadShuffleModePref();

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
        // Same order as getShuffleMode: preference, then playlist, then service, then OFF.
        Playlist.RepeatMode mode = loadRepeatModePref();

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

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only re-tints the button with activeColor and leaves the drawable as it is; the
        // other modes restore the shuffle drawable with inactiveColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL: // play sequentially
                button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE: // shuffle
                button.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one drawable; ALL_TRACKS uses the same drawable as OFF, told
        // apart only by the active tint.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must match a RepeatMode constant, since valueOf throws otherwise. A
            // missing key reads as OFF.
            String modeName = prefs.getString(REPEAT_MODE_NAME,
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw.
            String modeName = prefs.getString(PLAYLIST_MODE_NAME,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                final String toastText) {

        // update the local list if present
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update the active list if present
        Playlist activePlaylist;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !activePlaylist.isSameInstance(playlist) : true)) {
                activePlaylist.shuffle();
            }
        }

        // update button
        updateShuffleIcon(shuffleMode);

        // save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_NAME, shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode already sees the new
                // mode.
                editor.commit();
            }
        }

        // notify user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(
            final Playlist.RepeatMode repeatMode, String toastText) {
        // update the service if present
        if (audioService != null) {
            // The service's repeat mode is set through its own setter, while the local list only
            // gets the field.
            audioService.setRepeatMode(repeatMode);
        }

        // update the local list if present
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update button
        updateRepeatIcon(repeatMode);

        // save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_NAME, repeatMode.name());
                editor.commit();
            }
        }

        // notify user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in this named private file, separate from the per-activity
        // preferences used for the scroll position.
        return getSharedPreferences("com.ixlerel.dev5820.app622781.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is only remembered in refreshAnimating, and
        // onCreateOptionsMenu calls this again once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(
                    refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the remembered request too, so a recreated menu does not start spinning again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(
                    refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    // dialogs
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields. Artist, album, year, status and
        // description each show their heading, separator line and text only when the string is
        // non-empty, and hide all three otherwise.
        super.onPrepareDialog(id, dialog);
        TextView textView = null;
        String text = null;
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                // main title
                textView =
                        (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    text = trackInfoTitle;
                    // A missing title shows the track_has_no_title string instead of a blank
                    // heading.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string
                                .track_has_no_title);
                    }
                    textView.setText(text);

                }

                // artist
                View artistHeadingView =
                        trackInfoView.findViewById(R.id
                        .artist_heading);
                View artistLineView =
                        trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(
                                View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView
                                .setText(trackInfoArtist);
                        artistTextView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(
                                View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView
                                .setVisibility(
                                        View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView
                                .setVisibility(
                                        View.GONE);
                    }
                }

                // album
                View albumHeadingView =
                        trackInfoView.findViewById(R.id
                        .album_heading);
                View albumLineView =
                        trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(
                                View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(
                                View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView
                                .setVisibility(
                                        View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView
                                .setVisibility(
                                        View.GONE);
                    }
                }

                // release date
                View yearHeadingView =
                        trackInfoView.findViewById(R.id
                        .year_heading);
                View yearLineView =
                        trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(
                                View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(
                                View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView
                                .setVisibility(
                                        View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView
                                .setVisibility(
                                        View.GONE);
                    }
                }

                // status
                View statusHeadingView =
                        trackInfoView.findViewById(R.id
                        .shoutcast_heading);
                View statusLineView =
                        trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView statusTextView =
                        (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (statusHeadingView != null) {
                        statusHeadingView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                    if (statusLineView != null) {
                        statusLineView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                    if (statusTextView != null) {
                        statusTextView.setText(
                                trackInfoShoutcast);
                        statusTextView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                } else {
                    if (statusHeadingView != null) {
                        statusHeadingView
                                .setVisibility(View.GONE);
                    }
                    if (statusLineView != null) {
                        statusLineView
                                .setVisibility(View.GONE);
                    }
                    if (statusTextView != null) {
                        statusTextView
                                .setVisibility(View.GONE);
                    }
                }

                // description
                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id
                        .description_heading);
                View descriptionLineView =
                        trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() >
                        0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView
                                .setVisibility(
                                        View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView
                                .setText(
                                        trackInfoDescription);
                        descriptionTextView
                                .setVisibility(
                                        View.VISIBLE);
                        // The scroll restore is posted to the ScrollView's queue so it runs after
                        // the description text set just above is in place. trackInfoScrollY comes
                        // from the saved state or is 0 for a fresh dialog.
                        final ScrollView scroller =
                                (ScrollView) trackInfoView
                                .findViewById(R.id
                                .scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView
                                .setVisibility(
                                        View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView
                                .setVisibility(
                                        View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView
                                .setVisibility(
                                        View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // retrieve current item
            final AudioItem item = this.pendingItem;
            // Dialog 3 without a pending item cannot load anything, so its removal is posted to
            // the handler instead of done inside this callback.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // live streams report their server status
            if (item.type.isLiveStream()) {
                // For a live stream whose URI already failed, empty server info is shown straight
                // away; otherwise a DataSource request fetches the stream status.
                if (!isNewHtmlSource(item.uri)) {
                    showTrackInfo(item, AudioData.empty());
                    return;
                }

                // store track
                this.pendingItem = item;

                DataSource.DataCallback statusListener =
                        new DataSource.DataCallback() {
                            @Override
                            public void onDataLoaded(AudioData audioData) {
                                showTrackInfo(item, audioData);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // Codes -3 and -1 record the URI so the next request for it skips
                                // the fetch; other failures will be retried. Both cases show empty
                                // info now.
                                if (code == -3 || code == -1) {
                                    lastHtmlSource = item.uri;
                                }
                                showTrackInfo(item, AudioData.empty());
                            }
                        };

                // create a task
                DataSource statusTask = new DataSource(statusListener);
                // Stored so the progress dialog's cancel can stop it.
                metadataTask = statusTask;
                statusTask.execute(new String[]{item.uri});
                return;
            }

            // store track
            this.pendingItem = item;

            TrackInfoCallback metadataListener =
                    new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null info object gives a null title, which falls back to the item
                            // title, and empty artist, album and year.
                            String title = info != null ? info.title : null, artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                            metadataTask = null;
                            pendingItem = null;
                            trackInfoTitle = title != null && title.length() > 0 ?
                                    title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            if (handler != null) {
                                // The result may arrive off the main thread, so the dialog change
                                // is posted: the progress dialog goes away, the scroll resets, and
                                // dialog 2 opens.
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

            // Assets are read through an AssetFileDescriptor; every other non-live item goes to
            // RemoteMetadataTask with its URI.
            if (item.isAsset()) {
                // launch the task
                AssetMetadataTask assetTask =
                        new AssetMetadataTask(metadataListener);
                metadataTask = assetTask;

                try {
                    // prepend the folder name
                    String uri = item.uri;
                    String folderName = playlist != null ? playlist.folder : null;
                    // The asset path is prefixed with the playlist folder when one is set. For
                    // example, folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                    // folder leaves "a.mp3".
                    String path = folderName != null && !"".equals(folderName) ?
                            folderName + "/" + uri : uri;

                    // ask the asset manager for a real file descriptor
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    // the file was not present in the assets
                    e.printStackTrace();

                    // A missing asset clears the request and posts the dialog removal and a toast
                    // naming the title and URI.
                    metadataTask = null;
                    this.pendingItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(
                                        Audioplayer_1583765662_649a5f8b22.this,
                                        getString(
                                                R.string
                                                        .metadata_information_asset_not_found,
                                                item.title) +
                                                " (" + item.uri +
                                                ")",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
            }

            // create a task
            RemoteMetadataTask remoteTask =
                    new RemoteMetadataTask(metadataListener);
            metadataTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view, and both OK and cancel clear trackInfoShowing so a
        // recreated activity does not reopen it. Dialog 3 is an indeterminate progress dialog
        // whose cancel stops the running metadata request.
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                // A new view is inflated per dialog creation and stored in trackInfoView, which
                // onPrepareDialog and onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialog,
                                    final int whichButton) {
                                trackInfoShowing = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }
                        ).create();
                break;
            case 3: // track info loader

                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(
                        getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancel only acts while a request is running; it interrupts the task and
                        // drops the pending item so nothing is restored after recreation.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    void showTrackInfo(
            final AudioItem item, final AudioData audioData) {
        // The request is cleared immediately, and the UI work is posted because the data callback
        // may run off the main thread.
        metadataTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // dismiss progress dialog
                    removeDialog(3);

                    // populate the UI elements
                    String title;
                    String description;
                    // Real server data builds a two-part title and a status text. For example,
                    // item "Radio X" with song "Song Y" gives "Radio X", a blank line, then "Song
                    // Y". A non-zero streamStatus reads as online, followed by listener counts and
                    // bitrate. Empty data keeps the item title and an empty status.
                    if (audioData != null &&
                            audioData != AudioData.empty()) {
                        String lineSeparator =
                                System.getProperty("line.separator");
                        if (audioData.getSongTitle().length() > 0) {
                            title =
                                    item.title + lineSeparator +
                                    lineSeparator +
                                    audioData.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        description = getString(
                                audioData.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners,
                                        audioData.currentListeners, audioData.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners,
                                                audioData.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners,
                                                audioData.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate,
                                                audioData.bitrate);
                    } else {
                        title = item.title;
                        description = "";
                    }
                    // Artist, album and year are cleared because live-stream info has only the
                    // status block.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoTitle = title;
                    trackInfoScrollY = 0;

                    // show the dialog
                    trackInfoShowing = true;
                    showDialog(2);

                    isNewHtmlSource(item.uri);
                }
            });
        }
    }

    private boolean isNewHtmlSource(String sourceUrl) {
        // Returns true for any non-null URI other than the last failed one; a null URI always
        // returns false.
        return (sourceUrl != null && !sourceUrl.equals(lastHtmlSource));
    }

    /**
     * Forgets the pending track info request.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The next showDialog(2) fills the views in onPrepareDialog; they show from the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private void setSoundWithPermission(final int id, final int position) {

        // wait for permission grant
        pendingRequestCode = id;
        pendingTrackIndex = position;

        // check for a permission grant
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // See if the user has denied permission in the past
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {

                // explain why the permission is necessary
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int which) {
                        switch (which) {
                            // reset on cancel
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            // request the permission
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale's OK passes pendingRequestCode as the request
                                // code, so onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1583765662_649a5f8b22.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // reset if user aborted
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // reset on cancel
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(title, listener, cancelListener);
            } else {
                // tell the system we want permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
        } else {
            // we have the permission; do the task
            switch (id) {
                case SET_RINGTONE_PERMISSION_REQUEST_READ:
                    setAsSound(position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_RINGTONE_PERMISSION_REQUEST_WRITE:
                    setAsSound(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_RINGTONE_PERMISSION_REQUEST_WRITE_ALARM:
                    setAsSound(position,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // reset
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsSound(final int trackIndex, final int soundType) {

        // check for external storage
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // abort if streaming
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() &&
                        soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                else {
                    // write and place track into MediaStore
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra(
                            "com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }

            } else {
                Toast.makeText(this, R.string
                        .error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string
                    .error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(final int soundType) {
        // Only the three RingtoneManager types used by this activity have a name; any other value
        // throws IllegalArgumentException.
        String typeString = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(soundType));
        }
        return typeString;
    }

    private void requestWriteSettingsThenSet(final int id,
                                             final int position) {

        // stash pending action
        pendingRequestCode = id;
        pendingTrackIndex = position;

        // tell user what will happen
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog,
                                      final int which) {
                switch (which) {
                    // reset on cancel
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    // request the permission
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package so the user
                        // grants write access to it.
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app622781"));
                        startActivityForResult(intent,
                                WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        // reset if user aborted
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                // reset on cancel
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(title, listener, cancelListener);
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        // request pending?
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // check for the write settings permission
                if (canWriteSettings()) {
                    // The action resumes only when both pending values are set and the grant was
                    // given; a refused grant clears them.
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // create
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is promoted to the action bar or removed. The refresh item is kept only
        // when refreshNeeded, and a refresh requested before the menu existed is replayed on it.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // relocate the share icon to the action bar
        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // display or remove the refresh action item
        if (refreshNeeded) {
            // look for refresh menu item
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // call the superclass last, with no resource to inflate
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    // options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // The current-track item only shows a toast here.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // stash the top position
            saveScrollPosition();

            expandPlaylist();

            // event details are computed but not sent
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            String trackName = "";
            // Share text prefers the live player when prepared: the now-playing text, unless empty
            // or the no_track placeholder, plus the current item's URI when shouldShareUri.
            // Without a prepared player, the local current item is described. If everything is
            // empty, the app name is used.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    trackName = getString(R.string.listening_to,
                            nowPlaying);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.shouldShareUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackName = describeTrack(playlist.getCurrentItem());
            }

            if (trackName.length() == 0) {
                trackName =
                        getString(R.string.listening_to, AppInfo.getAppName(
                                this,
                                appNameId));
            }
            Intent intent = new Intent(
                    android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                    trackName);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items change the mode but leave handled false, so the superclass still
            // receives them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            handled = true;
        }
        if (handled) {
            return true;
        }

        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Marks the radio entries matching the effective modes, read through the same
        // preference-first getters as the buttons.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // resume
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After the activity returns to the foreground, an expandable list is re-synced from the
        // manager's stored status: EXPANDED triggers a new expansion, SAVED a load of a file up to
        // 24 hours old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1583765662_649a5f8b22_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // pause
    @Override
    public void onPause() {
        // The scroll position is stored on every pause, so restoreScrollPosition finds it after
        // recreation or a reload.
        super.onPause();

        // store the top position
        saveScrollPosition();

        // no longer saving
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The metadata request is cancelled with interruption so no late callback touches a
        // destroyed activity's dialogs.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // stop
    @Override
    public void onStop() {
        // Teardown order: save an unsaved expandable list, cancel the cache sync, release both
        // bindings, unregister the receivers, stop blinking, drop cached views and stop the
        // refresh indicator. onStart reverses these steps.
        super.onStop();

        // save playlist
        if (playlistExpandable &&
                !Audioplayer_1583765662_649a5f8b22_PlaylistManager
                        .isSaved(this)) {
            savePlaylist();
        }

        // stop the reconciliation task
        if (cacheSyncTask != null) {
            // Cancelling makes the task's loop stop at its next track and skips its onPostExecute
            // redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind player if appropriate
        if (serviceBound || bindRequested) {
            // Unbinding covers a bind still in progress (bindRequested) as well as an established
            // one.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // drop receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopBlinking();

        // drop transient views
        titleView = null;
        seekBar = null;

        // refresh action indicator
        stopRefreshAnimation();
    }

    // save
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // call the superclass first
        super.onSaveInstanceState(savedInstanceState);

        // save pending track info
        if (pendingItem != null) {
            // The pending track-info request is saved so onCreate treats it as still pending after
            // recreation.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_NAME,
                    pendingItem);
        }

        // save results of bad7 id check
        savedInstanceState.putString(LAST_BAD7_HTML_NAME, lastHtmlSource);

        // save track info dialog state
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_NAME,
                trackInfoShowing);
        // The live scroll offset is read from the open dialog's scroll view so the description
        // reopens at the same spot.
        if (trackInfoShowing && trackInfoView != null) {
            View scroller =
                    trackInfoView
                    .findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(
                        TRACK_INFO_SCROLL_Y_NAME, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_NAME, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_NAME, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_NAME,
                trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_RELEASED_NAME, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_NAME,
                trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_NAME,
                trackInfoDescription);

        // misc buttons state
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_NAME,
                refreshAnimating);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_NAME, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_NAME,
                playlistExpandable);

        // title
        savedInstanceState.putString(STATUS_TEXT_NAME, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the current playlist over through setCurrentPlaylist, then asks the manager to write
     * it. Completion arrives as PLAYLIST_SAVED, which needs no action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1583765662_649a5f8b22_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME",
                "Audioplayer_1583765662_649a5f8b22_playlist.json");
        Audioplayer_1583765662_649a5f8b22_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged. The foreground color is always
     * passed on, and a value of -1 makes applyColorTheme use the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch,
                                        int foregroundColor) {

        // tint the music controls if a swatch is available
        if (vibrantSwatch != -1) {
            toolbarColor = vibrantSwatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(foregroundColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playback source preference is read on every start.
        playerType = PodcastPreferences.getPlaybackSource(this);

        // bind to and/or request the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.ixlerel.dev5820.app622781.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and cacheBound records whether the bind call
        // succeeded.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        // register for updates
        if (audioServiceReceiver == null) {
            // The five player actions handled by AudioServiceReceiver are registered with the
            // local broadcast manager, so only broadcasts from inside the app arrive.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED");
            audioServiceFilter
                    .addAction("com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter saveIntentFilter = new IntentFilter(
                    "com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_SET");
            saveIntentFilter.addAction("com.ixlerel.dev5820.app622781.SetRingtoneService.ERROR");
            saveIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, saveIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583765662_649a5f8b22.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // handle seek bar
        updateSeekBar();
    }

    private void stopBlinking() {
        // Before the first setCurrentTime the label is unknown and nothing happens. Afterwards the
        // label is always left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateSeekBar() {
        // see if we have what we want
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Without a bound service, or while it plays another list, everything resets to the idle
        // look: bar disabled at 0, both times "0:00", title no_track, and the active row cleared.
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // clear active row
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Before the player is prepared, only the progress is reset. After preparation the maximum
        // becomes the duration, and a missing or placeholder title is replaced by the now-playing
        // text.
        if (!audioService.isPrepared()) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(audioService.getDuration());

            // title?
            if ((titleView == null || statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                String trackName = audioService.getNowPlayingText();
                setTrackTitle(trackName);
            }

            // position?
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // total time
            position = audioService.getDuration();
            // A duration of -1 shows "0:00" as the total.
            setTotalTime(position != -1 ? TimeFormat.format(position) :
                    "0:00");

            // start upkeep task if playing
            if (audioService.isPlaying()) {
                // Starts the once-per-second progress loop, which stops by itself when playback
                // ends.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

        // drag listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // A new listener is set on every call. User drags seek the service only while this
            // list is active, but the time label follows the drag in any case.
            @Override
            public final void onProgressChanged(final SeekBar seekBar,
                                                final int progress, final boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button appears only when the state is playing and this list is the active one;
        // in every other case the play button shows.
        boolean doubleDown = playing && isPlaylistActive();

        // refresh widget state
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doubleDown) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doubleDown) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(final String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is updated even when the title view is missing, so saved state and the
        // placeholder checks still see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and plays the same playlist as this screen; most UI
        // updates are gated on it.
        boolean active = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService
                        .getPlaylist()));
        return active;
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // store the top position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // save
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_NAME,
                                playlist.playbackState.name());
                        prefsEditor.putInt(CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // restore the top position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                // Defaults to row 0 when nothing was saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // initialize the ad layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // tell user what will happen
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // response to pending permission request
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_READ:
                // check the answer
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_RINGTONE_PERMISSION_REQUEST_WRITE:
                // check the answer
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_RINGTONE_PERMISSION_REQUEST_WRITE_ALARM:
                // check the answer
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // reset after response
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showToast(String toastMsg) {
        // Null or empty messages show nothing.
        if (toastMsg != null && toastMsg.length() > 0) {
            // show a toast
            if (toast == null) {
                toast = Toast
                        .makeText(this, "",
                                Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    private String describeTrack(final AudioItem item) {
        // Builds "title (artist, album, year)" with only the non-empty parts. For example, title
        // "Song", artist "Band" and year "Y" give "Song (Band, Y)", followed by the URI when
        // shouldShareUri. Without a title only the URI is used. The result is always wrapped in
        // the listening_to string, with an empty argument for a null item.
        String trackName = "";
        if (item != null) {
            String itemName =
                    item.title;
            if (itemName != null && itemName.length() > 0) {
                String artistName =
                        item.artist;
                String albumName = item.album;
                String releaseDateName =
                        item.year;
                boolean show_artist =
                        (artistName != null &&
                                artistName.length() > 0);
                boolean show_album = (albumName != null &&
                        albumName.length() > 0);
                boolean show_release =
                        (releaseDateName != null &&
                                releaseDateName.length() > 0);
                trackName = itemName;
                if (show_artist || show_album || show_release) {
                    trackName += " (";
                    if (show_artist) {
                        trackName += artistName;
                        if (show_album) {
                            trackName +=
                                    ", " + albumName;
                        }
                        if (show_release) {
                            trackName +=
                                    ", " + releaseDateName;
                        }
                    } else if (show_album) {
                        trackName += albumName;
                        if (show_release) {
                            trackName +=
                                    ", " + releaseDateName;
                        }
                    } else if (show_release) {
                        trackName += releaseDateName;
                    }
                    trackName += ")";
                }
                if (item.shouldShareUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                String saved =
                        item.uri;
                if (saved != null && saved.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        trackName = getString(R.string.listening_to, trackName);
        return trackName;
    }

}
