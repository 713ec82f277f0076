/*
 * Activity that shows an audio playlist in a RecyclerView. It drives playback through a bound
 * AudioService and keeps each track's download state in line with a bound AudioCacheService.
 * onCreate either builds the playlist straight from resource arrays or asks the playlist manager
 * service to load or expand it; the manager answers with local broadcasts that replace
 * currentPlaylist and hand it to the player. onStart binds both services and registers three local
 * receivers, and onStop undoes each of these and saves an expandable playlist. Control taps, the
 * context menu and the options menu act through the service or through started intents, and
 * results come back as broadcasts that redraw the controls.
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
import android.graphics.PorterDuff;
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

public class Audioplayer_1583765239_a4853a9207 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuPopulator {
    private static final String ANDROMO_MARKET = "material";
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen is enabled for ANDROMO_MARKET.
     */
    private static AndromoActivity.ThemeGate activityHelper = new AndromoActivity.ThemeGate();

    private int toolbarColor;
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared only in onDestroy. It is not cleared when onStop
     * unbinds, so serviceBound, not a null check on this field, tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful bindService in onStart until onStop unbinds; the cache connection
     * callback also sets it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is saved in the bundle and
     * applied after the description text is set, so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * These text fields back the track info dialog (id 2). setTrackInfo or the metadata callback
     * fills them, onPrepareDialog reads them, and onSaveInstanceState carries them across
     * recreation. An empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched for the progress dialog (id 3). It is set from the
     * context menu and cleared when a result arrives or the dialog is cancelled. It is parceled in
     * onSaveInstanceState, and its presence in the bundle makes onCreate load the playlist with a
     * zero max age.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader metadataTask;
    /**
     * Uri of the last live stream whose metadata fetch failed with code -1 or -3. hasNewHtml
     * rejects that uri, so the next request for the same stream opens the dialog with empty data
     * instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist the manager service must expand.
     * Only then is the playlist loaded, saved, refreshed and reloaded through that service.
     */
    private boolean playlistIsExpandable;
    private boolean pendingAutoPlay;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner requested before the options menu existed. onCreateOptionsMenu
     * starts the spinner once refreshItem is found, and the flag survives recreation through the
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps or removes the refresh item in onCreateOptionsMenu; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist currentPlaylist;
    private AudioCacheApi cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name used in share text; -1 until onCreate resolves it.
     */
    int appInfoId = -1;
    /**
     * Ringtone request waiting on a permission or settings grant. Type 1 is ringtone, 2 is
     * notification and 3 is alarm; the second field is the playlist row. -1 in both means nothing
     * is pending.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    private PlaybackSource playerType = PlaybackSource.STREAM;
    private Toast toast = null;
    /**
     * Tints for control icons and time texts. applyColors replaces both from the toolbar theme or
     * the swatch colour; inactiveColor is used for the shuffle and repeat indicators when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bindService call whose connection callback has not run yet. onStart
     * checks both flags so it binds at most once, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blinker applies to the elapsed-time text; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted from metadata callbacks runs
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder, reconciles the service's playlist with this activity's
     * playlist, and then performs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the code below checks
            // audioService for null because get() may return nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are drawn before the playlist hand-over, so they reflect the service's
            // playlist as it was when binding finished.
            updateControls();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // take over the service's playlist when it is the same one, otherwise hand ours to the service
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist goes to the else branch and receives ours. A
                // non-empty service playlist that is a different playlist is left in the service
                // untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the activity and the player share
                        // one Playlist object, so index and state changes made by the service
                        // appear in the list without copying.
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPersistent(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                }

                // Auto-play runs here only when the playlist is already present; otherwise
                // refreshList handles it when the playlist arrives. An explicit track index wins
                // over pendingAutoPlay, which starts from index 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder. Each connection selects the cache files and starts a
     * fresh CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache files are chosen before the sync task starts because the task reads item
            // states from this service.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.prefetchCache("Audioplayer_1583765239_a4853a9207_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1583765239_a4853a9207.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time text between visible and invisible, which makes a paused
     * track's time flash. stopBlinking ends the flashing and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and elapsed time. It reposts itself every 1000
     * ms only while the service reports playing, so the loop ends by itself after a pause or stop.
     * A position of -1 shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position;
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Formats a track for sharing as title (artist, album, year) using only the non-empty parts,
     * then wraps it in the listening_to string. Example: title Song, no artist, album Live, year
     * 2001 gives Song (Live, 2001); a title with no other parts stays bare. Without a title, only
     * the uri is used. A null item still returns the formatted listening_to string around empty
     * text.
     */
    private String buildTrackText(AudioItem audioItem)
    {
        String text;
        text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                        text += year;
                    text += ")";
                }
                else
                    text = title;

                // The uri is appended only in the titled branch and only when the item allows
                // sharing its uri, separated by one space.
                if (audioItem.shouldShareUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            }
            else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0)
                    text = audioItem.uri;
            }
        }
        String listening = getString(R.string.listening_to, text);
        return listening;
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage write permission is held. The type
     * doubles as the permission request code, so onRequestPermissionsResult can map the answer
     * back, and pendingItemIndex carries the row across the system dialog. When the system says a
     * rationale is due, an explanation dialog comes first, and only its OK button sends the
     * request.
     */
    private void setWithPermission(int type, int position)
    {
        pendingType = type;
        pendingItemIndex = position;
        int permissionCheck;
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation;
                explanation = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener;
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audioplayer_1583765239_a4853a9207.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel or any other button clears the pending pair, so no later
                                // result applies a row the user backed out of.
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener;
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(explanation, listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else {
            // With permission already held the sound is set at once. A type outside 1 to 3 does
            // nothing here but still clears the pending pair.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The max age travels as an
     * extra for the manager to apply. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent;
        intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.action.LOAD",
                    null,
                        this,
                        Audioplayer_1583765239_a4853a9207_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583765239_a4853a9207_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from metadata callbacks, possibly off the main thread. The request state is cleared
     * at once; the dialog work is posted to the handler, which swaps the progress dialog (3) for
     * the track info dialog (2) with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioData info)
    {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forgets the pending track info request.
     */
    void clearTrackInfo() {
        metadataTask = null;
        gettingTrackInfo = null;
    }

    /**
     * The next showDialog(2) fills the views in onPrepareDialog; they show from the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from live stream data. Example: item title Radio and song title Tune
     * give Radio, a blank line, then Tune. The stream section lists status, current and unique
     * listeners, peak, max and bitrate, one per line. With no data the item title stands alone and
     * the stream section is empty, which hides it. Artist, album and year are cleared on every
     * call.
     */
    private void setTrackInfo(AudioItem audioItem, AudioData info)
    {
        String shoutcast;
        // AudioData.empty() is compared by reference, so only that exact object counts as no data.
        if (info != null && info != AudioData.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * SEQUENTIAL and unrecognised modes reset the drawable and take the inactive tint. SHUFFLE
     * keeps the current drawable and only takes the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        int color;
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE (which getShuffleMode prefers), updates the icon, and shows the toast when
     * text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist playlist;
        playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when it is a different object. When both share
            // one instance, the shuffle above already applied, and a second call would reorder it
            // again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !playlist.isSameInstance(currentPlaylist)))
                playlist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously before returning, so the saved mode
                // is on disk when the toast appears.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and the other known modes use the plain
     * repeat drawable. Each known mode ends with the tint applied after the switch: active for
     * ONE_TRACK and ALL_TRACKS, inactive for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        int color;
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service itself rather than to the service's playlist, and
     * also to currentPlaylist. The mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this activity's playlist. Button views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean current;
        current = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (current)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (current)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks that the cached file exists on disk. It returns false whenever the cache service is
     * not connected, whatever the file.
     */
    private boolean isCachedFileValid(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Takes a stream uri. It returns true for any non-null value other than lastBadHtml, so a uri
     * that failed before skips the fetch.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. After an explanation, OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult then re-checks
     * the grant and, if allowed, resumes through setWithPermission with the saved type and row.
     */
    private void requestWriteSettings(int type, int position)
    {
        pendingType = type;
        pendingItemIndex = position;
        String explanation;
        explanation = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener;
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent;
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app622781"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener;
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(explanation, listener, cancelListener);
    }

    // Keeps the current track of the service when the reloaded playlist is the same one.
    private void switchPlaylist(Playlist playlist)
    {
        // Does nothing without a service or a playlist, so a playlist that arrives before binding
        // is handed over later by onServiceConnected.
        if (audioService == null || playlist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // When the service already holds an equal playlist, the index search is skipped and
            // only its playback state is copied.
            if (!servicePlaylist.isEqualTo((Object) currentPlaylist)) {
                // A service playing a different playlist makes the method return before handing
                // over, so that playback keeps its own list.
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;

                int trackIndex;
                trackIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only if the item there is the one it is
                // playing. Otherwise the playing item is searched for in the new list, first by
                // item, then by uri. A reload that reordered tracks still keeps the playing track
                // current.
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem audioItem;
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        trackIndex = playlist.indexOf(audioItem);
                        if (trackIndex == -1)
                            trackIndex = playlist.indexOfUri(audioItem.uri);
                    }
                    else
                        trackIndex = -1;
                }

                // An index of -1 or out of range leaves the new list's current index unchanged.
                if (playlist.isValidIndex(trackIndex))
                    playlist.setCurrentIndex(trackIndex);
            }
            // Copying the state lets the list mark the playing row correctly before the next state
            // broadcast.
            playlist.playbackState = audioService.getState();
        }
        // Reached when the service has no playlist, or after the matching above. The hand-over
        // resets the start position to 0.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Reuses one Toast so quick repeats replace the message instead of queueing. Null or empty
     * text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was supplied. The active tint then comes from the toolbar theme's
     * foreground; without a toolbar theme the previous activeColor stays. The inactive tint is
     * derived from the active one through the toolbar theme, or equals it when there is no theme.
     * Transport buttons and times take the active tint, and shuffle and repeat take the inactive
     * one until their update methods retint them.
     */
    private void applyColors(int color)
    {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for TYPE_RINGTONE a phone radio. Each failed check shows a long toast and stops. On success,
     * SetRingtoneService gets the item, the playlist folder and the type, and it reports back by
     * broadcast.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem;
                audioItem = null;
                if (currentPlaylist.isValidIndex(index))
                    audioItem = currentPlaylist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeString;
                        typeString = getRingtoneTypeName(ringtoneType);
                        String errorString;
                        errorString = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent;
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            String typeString, errorString;
            typeString = getRingtoneTypeName(ringtoneType);
            errorString = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Moves the list's current index first, then takes the item from the adapter. Without an
     * adapter item or a service nothing starts, though the index has already moved. The play
     * intent is started and, if no binding exists, also bound so the connection callback can
     * redraw the controls.
     */
    private void playTrackAt(int position)
    {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setPersistent(false);

            Intent intent;
            intent = new Intent(audioService.getPlayAction(),
                            null,
                                this,
                                audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Returns before updateControls because onServiceConnected calls it once the binding
            // completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. It throws
     * IllegalArgumentException for any other value, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int patternStringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                patternStringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                patternStringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                patternStringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(patternStringResId);
    }

    /**
     * statusText is recorded even when the view is missing. updateControls and
     * AudioServiceReceiver compare it with no_track to decide whether to overwrite the title, and
     * it is saved in the bundle.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Publishes a playlist built from an expander carrying key, source, modes and owner class as
     * the manager's current playlist. It then asks the manager to expand it from the four track
     * resource arrays and save the result to the JSON file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent;
        intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.action.EXPAND",
                    null,
                        getApplicationContext(),
                        Audioplayer_1583765239_a4853a9207_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audioplayer_1583765239_a4853a9207/playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audioplayer_1583765239_a4853a9207_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1583765239_a4853a9207_track_files);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1583765239_a4853a9207_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583765239_a4853a9207_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1583765239_a4853a9207_track_types);
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583765239_a4853a9207_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and afterwards swaps the playlist into it, then scrolls to
     * the saved row. With a service present it performs any pending auto-play: the track plays
     * only if the service is stopped, or paused on a different playlist. Example: service paused
     * on this same playlist with autoPlayTrack 2, so nothing plays, and autoPlayTrack is still
     * reset to -1.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1583765239_a4853a9207));
        else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            boolean preservingCurrentTrack;

            if (autoPlayTrack >= 0) {
                preservingCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused and on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !preservingCurrentTrack)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                if (pendingAutoPlay) {
                    preservingCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !preservingCurrentTrack)
                        playTrackAt(0);
                }
                else
                    return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlerel.dev5820.app622781.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value comes first. getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks here run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode. SEQUENTIAL is the stored default, so the fallbacks apply only
     * without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListPosition, or to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position;
            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. It stores the first completely visible row (0 when
     * none is), plus the playlist's playback state and current index, in this activity's own
     * preferences. Nothing is saved without a layout manager.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Used on a Stopped broadcast; looks up the seek bar if it was dropped in onStop.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Gate for most control updates. It is true only when the service exists and holds the same
     * playlist as currentPlaylist, as isSamePlaylist decides rather than by object identity.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the method reports it as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE hides the
     * ringtone option and blocks TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with the spinner layout when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation()
    {
        boolean startProgress;
        startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Restores the refresh icon and forgets any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from service state, and only when the seek bar view exists. When
     * the service plays this playlist it enables seeking, sets the bar's maximum to the duration,
     * fills the title if empty or no_track, shows position and duration (0:00 for -1), starts the
     * progress loop if playing, and attaches the seek listener. Otherwise it disables and zeroes
     * the bar, shows no_track, stops blinking and redraws the list.
     */
    private void updateControls()
    {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration;
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title;
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position;
                    position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    duration = audioService.getDuration();
                    if (duration != -1)
                        time = TimeFormat.format(duration);
                    else
                        time = "0:00";
                    setTotalTime(time);

                    // Starts the one-second refresh loop, which stops by itself when playback
                    // ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Dragging seeks the service only while it holds this playlist; the elapsed label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            String time;
                            time = TimeFormat.format(progress);
                            setCurrentTime(time);
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes currentPlaylist as the manager's current playlist before starting SAVE, because
     * the intent carries only the file name. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent;
        intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.action.SAVE",
                                null,
                                this,
                                Audioplayer_1583765239_a4853a9207_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583765239_a4853a9207_playlist.json");
        Audioplayer_1583765239_a4853a9207_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Reads the modes with the same preference-first rules as the menus, so icons and menu checks
     * agree.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Needs the elapsed-time view, which setCurrentTime looks up; stopping and restoring
     * visibility both depend on it.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem;
            audioItem = currentPlaylist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneOption && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (showNotificationOption)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (showAlarmOption)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (showShareOption)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1583765239_a4853a9207_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeGate with ANDROMO_MARKET.
        return activityHelper.isEnabled(this, ANDROMO_MARKET);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1)
                    setWithPermission(pendingType, pendingItemIndex);
            }
            else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands currentPlaylist to the service again and starts its current index, or 0 without a
     * playlist. Prev and next go to the service when it holds this playlist; otherwise they only
     * move the list's own current index and redraw, playing nothing. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * The group id selects the action and the item id carries the row position set in
     * populateContextMenu. Item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog (3); onPrepareDialog for
        // that dialog starts the fetch.
        if (groupId == 6) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(itemId);
                if (audioItem != null) {
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound type first needs write-settings on API 23 and up, then storage
            // permission, and either may go through a dialog. Meanwhile the row waits in
            // pendingItemIndex.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        setWithPermission(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        setWithPermission(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        setWithPermission(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildTrackText(audioItem);
                            // buildTrackText wraps its text, so the app-name fallback applies only
                            // when it returns empty.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Download then play. A PendingIntent that plays this row of this playlist, itself
            // carrying a second PendingIntent that reloads the playlist JSON, goes to the cache
            // service. It is passed directly when the service is bound, or in a DOWNLOAD intent
            // with autoplay on when it is not. Two RequestCodes.next values keep the two pending
            // intents distinct.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev5820.app622781.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1583765239_a4853a9207_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TITLE", title);
                        Intent loadIntent = Audioplayer_1583765239_a4853a9207_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1583765239_a4853a9207_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download without playing, for downloadable non-stream items, through the bound
            // service or a started DOWNLOAD intent.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.startDownload(audioItem.uri);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Both ids play the row exactly as a tap does.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only on the row the service is currently playing from this playlist;
            // other rows are ignored.
            case 16:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop follows the same current-row rule as pause.
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setPersistent(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart. For the playing row of this playlist the service seeks to 0. In either case
            // a bound cache service has the item's stored size reset to 0. The list redraws only
            // if one of these happened.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setPersistent(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(currentPlaylist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(currentPlaylist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a started DELETE
            // intent when unbound.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteCache(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1583765239_a4853a9207_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1)
            appInfoId = AppInfo.getAppNameId(this);

        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo becomes true when the dialog was open or a fetch was in progress.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading or expanding, this activity starts the work
        // itself.
        if (!Audioplayer_1583765239_a4853a9207_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1583765239_a4853a9207_track_types,
                    R.array.Audioplayer_1583765239_a4853a9207_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 86,400,000 ms, one day, old. While
                // track info is being restored, 0 is passed as the age limit.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audioplayer_1583765239_a4853a9207/playlist_20";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audioplayer_1583765239_a4853a9207_track_files,
                        R.array.Audioplayer_1583765239_a4853a9207_track_titles,
                        R.array.Audioplayer_1583765239_a4853a9207_track_descriptions,
                        R.array.Audioplayer_1583765239_a4853a9207_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // A plain playlist is ready at once, so refreshList can fill the list and consume
                // auto-play if the service is already bound.
                currentPlaylist = loaded.build();
                refreshList();
            }
        }
        else {
            if (bundle == null) {
                // While the manager is busy, expandability is computed here only on a fresh start;
                // a recreated activity has it from the bundle.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1583765239_a4853a9207_track_types,
                        R.array.Audioplayer_1583765239_a4853a9207_track_files);
            }
            // An expansion already running gets its spinner back.
            if (Audioplayer_1583765239_a4853a9207_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Tints come from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled and cleared; otherwise cancel just
                        // closes the spinner.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared service, the text is the now-playing text (unless empty or
                // no_track) plus the uri when the item allows sharing it. Otherwise the playlist's
                // current item is formatted by buildTrackText. Empty text falls back to the app
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    text = buildTrackText(currentPlaylist.getCurrentItem());

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    // Shows or hides a heading, its divider line and its text depending on whether there is any text.
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text)
    {
        // trackInfoView is inflated by onCreateDialog(2); onPrepareDialog checks it before calling
        // here.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out in
                            // the scroll view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream gets a DataSource only when hasNewHtml accepts its uri,
                    // that is, a non-null uri that differs from lastBadHtml. Otherwise the dialog
                    // opens with AudioData.empty().
                    if (hasNewHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        DataSource.DataCallback shoutcastListener = new DataSource.DataCallback() {
                            @Override
                            public void onDataLoaded(AudioData info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // Only codes -3 and -1 record the uri as bad; other errors still
                                // show empty data, but a later request fetches again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, AudioData.empty());
                            }
                        };
                        DataSource shoutcastTask = new DataSource(shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, AudioData.empty());
                    return;
                }

                gettingTrackInfo = audioItem;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null info gives a null title, which falls back to the item's title,
                        // and empty album, artist and year, which hide their sections.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
                        metadataTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets open relative to the playlist folder when one is set: folder music and
                // uri a.mp3 give music/a.mp3. An empty or missing folder uses the uri as is.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // A missing asset still opens the dialog, with the item's own title and
                        // description and empty stream data.
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, AudioData.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteMetadataTask fileTask = new RemoteMetadataTask(metadataListener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no item there is nothing to fetch, so the spinner is removed on the next
            // main-thread turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status;
            status = Audioplayer_1583765239_a4853a9207_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfo != null)
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackSource(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app622781.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The return value records whether binding succeeded, so onStop unbinds only a real
        // binding.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app622781.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app622781.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app622781.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Audioplayer_1583765239_a4853a9207_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        stopBlinking();
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int itemColor)
    {
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout layout;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyColors(itemColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();
            if (!"com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app622781.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded or expanded playlists replace
     * currentPlaylist and are reconciled with the player, a missing saved playlist triggers an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action;
            action = intent.getAction();
            if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean preserveCurrentTrack;
                // Computed before currentPlaylist is replaced. It is true when a service exists
                // and either has no playlist or holds the same playlist as the old
                // currentPlaylist. Example: a service playing a different playlist gives false, so
                // the new list is not pushed into it.
                preserveCurrentTrack = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1583765239_a4853a9207_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    // Saved modes override whatever the loaded file carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    switchPlaylist(currentPlaylist);

                    refreshList();
                    updateModeIcons();
                    // Saving right after a load writes the playlist back with the current modes.
                    savePlaylist();

                    // Repeats the hand-over even when switchPlaylist already did it, covering a
                    // service whose playlist was null at that point.
                    if (preserveCurrentTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved playlist, so it is built again through expansion.
            if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean preserveCurrentTrack;
                preserveCurrentTrack = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1583765239_a4853a9207_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    switchPlaylist(currentPlaylist);

                    refreshList();
                    updateModeIcons();

                    if (preserveCurrentTrack) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; only an ERROR with status ERROR_EXPANDING has an
            // effect.
            if (!"com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev5820.app622781.Audioplayer_1583765239_a4853a9207.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra;
                extra = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls. Every broadcast is ignored while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;
            action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED".equals(action)) {
                String extra;
                extra = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // bar to 0 before the track starts.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // The title is blanked unless it already reads no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // A paused track keeps its position and flashes its elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Moves the bar and elapsed label to the broadcast position, 0 when the extra is
            // absent.
            if ("com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position;
                    position = intent.getIntExtra("com.ixlerel.dev5820.app622781.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // Empty text becomes no_track. Non-empty text is blanked when the service is stopped
            // and the title is not already no_track.
            if ("com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                text = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR has an effect: its message replaces the title when present.
            if (!"com.ixlerel.dev5820.app622781.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev5820.app622781.broadcast.ERROR".equals(action)) {
                String extra;
                extra = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE");
                if (extra != null)
                    setTrackTitle(extra);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. doInBackground reads this activity's fields from
         * the background thread, and onPostExecute uses it to redraw the list.
         */
        Audioplayer_1583765239_a4853a9207 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean itemsChanged = false;
            // Work is done only when both a playlist and the cache service exist; otherwise the
            // result is false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean autoDownload = ConnectionChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrentItem is used only together with isCurrentPlaylist, so a track
                    // counts as current only in the service's own playlist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            boolean isCurrentItem = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    // A track marked cached loses the mark if its file no longer
                                    // exists in the cache path.
                                    if (!activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        itemsChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileValid(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(path, true);
                                    else
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        activity.audioCacheService.startDownload(track.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, and PAUSED when paused. When neither applies, continue
                            // skips the row and leaves itemsChanged as it was.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    audioCacheService = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(path, cacheState);
                                itemsChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the cached-flag repairs apply; play states are left
                    // untouched.
                    int tracks = playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileValid(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (activity.isCachedFileValid(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(path, true);
                                    else
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Returned as a Boolean for onPostExecute.
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
