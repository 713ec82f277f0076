/*
 * Plays one Playlist through a single MediaPlayer that is rebuilt for each track. A PLAY intent
 * either plays an index of the list already held or, for another list id, parks the request and
 * fires the list's load PendingIntent until onPlaylistLoaded delivers that list through the static
 * instance. startTrack prepares the player asynchronously; onPrepared starts it, onCompletion
 * advances by the playlist's rules and onError stops. Each state change goes through setState,
 * which keeps the foreground notification in step, runs the one-second position ticker while
 * playing and broadcasts the new state.
 */
package com.ixlerel.dev5820.app622781;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, in the foreground while a track is loaded.
 * Commands arrive as start intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); state, position, title
 * and errors go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing comes first while a player loads, then Playing and Paused alternate; stop, an
     * error or the end of the list lead to Stopped.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Actions, broadcasts and extras all share this prefix, so receivers must use full names such
     * as PREFIX + "broadcast.STATE_CHANGED".
     */
    private static final String PREFIX = "com.ixlerel.dev5820.app622781.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /** The running service, for the PlaylistManagers' static hooks. */
    private static volatile AudioService instance;

    /** Start offset (ms) of the next track started, unless persistent. */
    public int startPosition;

    /**
     * Filled by releasePlayer for a track that was playing or paused; onPrepared resumes from
     * rememberedPosition only when persistent is true and the same uri is prepared again.
     */
    private boolean persistent;
    private String rememberedUri;
    private int rememberedPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Written only for non-asset tracks, so isStreaming also checks the item type.
     */
    private boolean streaming;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The PLAYER_TYPE extra of the last PLAY, echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** TITLE extra of the last PLAY: the notification text while the track prepares. */
    private String playTitle;

    /** A PLAY for a list this service does not hold yet; it runs when that list is loaded. */
    private String pendingPlaylistId;
    /**
     * The index the pending PLAY asked for; play() validates it once the list arrives.
     */
    private int pendingTrackIndex;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The ticker posts itself again only while Playing, so any other state ends it, and
            // setState removes it first so at most one is queued.
            if (state == PlaybackState.Playing) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Called by a PlaylistManager's worker thread after it loaded a saved playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Hops to the main thread, where all other service state is touched; a load arriving after
        // onDestroy, or for a list that is no longer pending, is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a PlaylistManager's worker thread after it expanded the given list. The service
     * keeps playing its own instance, and a pending PLAY waits for the load of its list.
     */
    public static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Created in onCreate on the main thread, so the ticker runs there too.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releasing first remembers the position of a loaded track before the service goes away.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            playTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A null id, or the id of the list already held, plays at once; any other id waits for
            // its list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // the list is not here: ask its PlaylistManager to load it, then onPlaylistLoaded plays
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // A cancelled load intent drops the pending request; with no load intent
                        // the request stays pending until a list with that id is loaded.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                pendingPlaylistId = null;
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored while Preparing or Stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stop releases the player and leaves the foreground before the service stops itself.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The track restarts only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the current one (else the first) for an invalid index. The
     * track already loaded resumes when paused and goes on when playing or preparing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index -1 with a valid current index 3 plays track 3; with no valid current
        // index it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // A stopped service always restarts the track, since stop clears currentItem and
        // isSameTrack(null) is false; the same track while Playing or Preparing is left alone.
        if (!item.isSameTrack(currentItem)) {
            startTrack(item);
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void startTrack(AudioItem item) {
        // Releasing first lets a prepared previous track remember its position.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set before the broadcasts so that the notification shows the PLAY title
        // while the track loads.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(createBroadcast("broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // a downloaded track plays from its cached file
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String path = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : null;
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened stops playback and sends the ERROR broadcast.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: with persistent set, rememberedUri equal to this uri and rememberedPosition
        // 42000, playback seeks to 42000; otherwise startPosition is used, and 0 or less starts
        // from the beginning.
        int start = persistent && currentItem.uri.equals(rememberedUri) ? rememberedPosition : startPosition;
        if (start > 0) {
            mp.seekTo(start);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // the track ended, so there is no position to remember
        player.release();
        // Nulling player before startTrack or stop keeps releasePlayer from releasing it a second
        // time.
        player = null;
        rememberedUri = null;
        // With repeat ONE_TRACK the current item replays even when next returns false; otherwise
        // the end of the list stops playback.
        if (playlist.next(Playlist.AdvanceReason.AUTOMATIC)
                || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The failed player is released directly so stop does not query its position, and
        // returning true keeps MediaPlayer from also calling onCompletion.
        player.release();
        player = null;
        fail("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    private void fail(String message) {
        // Stopping first makes the ERROR broadcast follow any STATE_CHANGED to Stopped.
        stop();
        Intent intent = createBroadcast("broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        // Skipping an already Stopped state avoids a repeated broadcast and a second
        // stopForeground call.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /** Releases the player, remembering the position of a loaded track for setPersistent(true). */
    private void releasePlayer() {
        if (player != null) {
            // Only a playing or paused player is asked for its position; a preparing one is
            // released without remembering anything.
            if (isPrepared()) {
                rememberedUri = currentItem.uri;
                rememberedPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Any state other than Stopped keeps the service in the foreground, and calling
        // startForeground again with the same id refreshes the notification text.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_player_notification, createNotification());
        }
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, 1000);
        }
        Intent intent = createBroadcast("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification createNotification() {
        // While Preparing, the PLAY title is shown if one came; otherwise the current title
        // appears, or its uri when the title is empty.
        String text = state == PlaybackState.Preparing && playTitle != null ? playTitle : getNowPlayingText();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            // A tap opens the playlist's owner activity by class name, marked fromNotification and
            // reused when it is already on top.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private Intent createBroadcast(String name) {
        Intent intent = new Intent(PREFIX + name);
        // Receivers must include the default category in their filters to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition(int position) {
        Intent intent = createBroadcast("broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = createBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the uri when the title is null or empty, and gives "" with no current
        // track.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list. A loaded track goes on playing when the new list has its uri (the list's
     * current index then points at it); otherwise playback stops.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (currentItem != null) {
            // Example: a track at index 2 of the new list, whose current index is 0, moves the
            // current index to 2; a null list, or one without the uri, stops playback.
            int index = newPlaylist != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
            if (index == -1) {
                stop();
            } else if (!currentItem.isSameTrack(newPlaylist.getCurrentItem())) {
                newPlaylist.setCurrentIndex(index);
            }
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current item plays from its remote URL. */
    public boolean isStreaming() {
        // True only while a non-asset item is loaded from its remote uri rather than from a
        // downloaded file.
        return currentItem != null && !currentItem.isAsset() && streaming;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** -1 when unknown, as for a live stream. */
    public int getDuration() {
        return isPrepared() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /**
     * Ignored unless prepared; the requested position is broadcast at once, without waiting for
     * the seek to finish.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list these report SEQUENTIAL and OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
