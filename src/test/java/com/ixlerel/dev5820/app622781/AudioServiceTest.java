/*
 * Tests the playback service through its start actions, with Robolectric's ShadowMediaPlayer
 * giving each of the three URIs a 5000 ms duration. send() calls onStartCommand directly and then
 * runs the tasks already due on the main looper. idle(ms) moves the clock forward, which lets
 * position updates, the end of a track and scheduled errors happen. Every local broadcast is
 * flattened into a string such as "STATE_CHANGED Playing" or "POSITION_CHANGED 3000" and kept in
 * received in arrival order. Each test starts with the three-track "file" playlist from setUp,
 * whose owner class becomes the target of the notification.
 */
package com.ixlerel.dev5820.app622781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.ixlerel.dev5820.app622781.";
    /**
     * Tracks 0 to 2 of every test playlist; their titles are A, B and C.
     */
    private static final String[] URIS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // MediaInfo(5000, 0) means a 5000 ms duration and no preparation delay, so prepare
            // finishes as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the prefix from the action, then appends each extra that is present in a
                // fixed order; for example, a state broadcast becomes "STATE_CHANGED Paused".
                String action = intent.getAction().substring((P + "broadcast.").length());
                String[] extras = {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"};
                for (String extra : extras) {
                    if (intent.hasExtra(P + "extra." + extra)) {
                        action += " " + intent.getExtras().get(P + "extra." + extra);
                    }
                }
                received.add(action);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = list("test/playlist_1", "file");
        // The notification's content intent is expected to open this class; the first test checks
        // it.
        playlist.ownerClassName = "com.example.Owner";
        service.setPlaylist(playlist);
    }

    /**
     * All three tracks get the same type; the last test uses "stream" to check streaming with an
     * unknown duration.
     */
    private Playlist list(String id, String type) {
        return new Playlist.PlaylistExpander(id, "Test")
                .expand(URIS, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {type, type, type})
                .build();
    }

    /**
     * trackIndex -1 is used for actions that do not choose a track.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs only tasks due now, such as prepare completion and broadcasts; no playback
        // time passes.
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playSendsPreparingThenPlayingAndGoesForeground() {
        send(service.getPlayAction(), 1);

        // The order shows that the now-playing title is announced between preparing and playing.
        assertEquals("[STATE_CHANGED Preparing, NOW_PLAYING_TEXT_CHANGED B, STATE_CHANGED Playing]", received.toString());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(5000, service.getDuration());
        // Takes the PendingIntent of the last foreground notification and recovers the Intent it
        // wraps.
        Intent content = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.example.Owner", content.getComponent().getClassName());
        assertTrue(content.getBooleanExtra("fromNotification", false));

        // After one second of playback, the first position broadcast follows the three start
        // broadcasts at index 3.
        idle(1000);
        assertTrue(received.get(3).startsWith("POSITION_CHANGED "));
    }

    @Test
    public void pauseResumeAndStop() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);

        assertEquals("STATE_CHANGED Stopped", received.get(received.size() - 1));
        // Play gave indexes 0 to 2, so pause is index 3 and the resume is index 4.
        assertEquals("STATE_CHANGED Paused", received.get(3));
        assertEquals("STATE_CHANGED Playing", received.get(4));
        assertTrue(shadowOf(service).isForegroundStopped());
        // After stop, the position is reported as -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void seekBroadcastsTheNewPosition() {
        send(service.getPlayAction(), 0);
        service.seekTo(3000);
        idle(0);

        assertEquals("POSITION_CHANGED 3000", received.get(received.size() - 1));
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertEquals(URIS[2], service.getCurrentItem().uri);

        // the end of the list stops for OFF and wraps for ALL_TRACKS
        send(service.getNextAction(), -1);
        // Under OFF, next on the last track leaves C as the current item.
        assertEquals(URIS[2], service.getCurrentItem().uri);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(URIS[0], service.getCurrentItem().uri);
        send(service.getPrevAction(), -1);
        // Under ALL_TRACKS, previous from the first track wraps to the last.
        assertEquals(URIS[2], service.getCurrentItem().uri);

        // ONE_TRACK: a manual step moves on
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK does not hold a manual step: previous from C goes to B.
        send(service.getPrevAction(), -1);
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }

    @Test
    public void endOfTrackAdvancesPerRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Idling 5000 ms plays B to its end; ONE_TRACK starts B again and keeps playing.
        idle(5000);
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // From C at the end of the list, ALL_TRACKS continues with A.
        idle(5000);
        assertEquals(URIS[0], service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        idle(5000);
        // OFF at the end of the last track stops playback and clears the now-playing text.
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void mediaPlayerErrorBroadcastsError() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // Schedules an error with what 1 and extra -1004 at 1000 ms; the expected message below
        // shows both numbers.
        info.scheduleErrorAtOffset(1000, 1, -1004);
        // Replaces the info that setUp registered for track 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), info);
        send(service.getPlayAction(), 0);
        idle(1000);

        assertTrue(received.contains("STATE_CHANGED Stopped"));
        assertEquals("ERROR MediaPlayer error 1 (-1004)", received.get(received.size() - 1));
    }

    @Test
    public void playOfAnotherListLoadsItThenPlays() {
        // The PendingIntent wraps one playlist manager's load intent, so the service can start it
        // when the requested id differs from the current list.
        Intent load = Audioplayer_1583765662_649a5f8b22_PlaylistManager.createLoadIntent(context, "list.json");
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "test/playlist_2");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0));
        service.onStartCommand(play, 0, 1);
        idle(0);

        // Instead of playing, the service started that load intent and stays stopped.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Hands over the loaded list with the awaited id; the service then plays the index it kept
        // from the play intent.
        AudioService.onPlaylistLoaded(list("test/playlist_2", "stream"));
        idle(0);
        assertEquals("test/playlist_2", service.getPlaylist().id);
        assertEquals(URIS[2], service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        // A streamed track reports -1 as its duration.
        assertEquals(-1, service.getDuration());
    }
}
