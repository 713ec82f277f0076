/*
 * Checks the playback behaviour of six screen activities, one per parameter, each launched against
 * AppHost with a feed of two episodes. Each test reads the screen's parallel files, titles and
 * types arrays from resources, then drives the screen through its views, toolbar menu and row
 * context menus. The tests cover listing, with podcast sources expanded and a saved copy reused on
 * reopen, and the play controls. They also cover shuffle and repeat modes kept in preferences
 * across a reopen, and track-info dialogs filled from metadata or a stream status page. Others
 * check that a cancelled info lookup shows nothing, and that edge cases raise toasts. close resets
 * DataSource because the track-info test registers metadata and a descriptor transform on it.
 */
package com.ixlerel.dev5820.app622781;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs of every audio-player screen, driven through its views, menus and row context
 * menus against live AudioService and AudioCacheService instances (AppHost).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to lay out every row
public class ScreenPlaybackTest {

    /**
     * Two episodes, so every "podcast" source is expected to list as the rows "Dusk talk" and
     * "Night talk".
     */
    private static final String FEED = "<rss><channel><title>Evenings</title><author>Ann</author>"
            + "<item><title>Dusk talk</title><enclosure url=\"http://example.com/ep1.mp3\"/></item>"
            + "<item><title>Night talk</title><enclosure url=\"http://example.com/ep2.mp3\"/></item>"
            + "</channel></rss>";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : ("1583765662_649a5f8b22 1583764044_f4846747d9 1583755844_480e4d64de "
                + "1583757340_fd157f5c62 1583758082_7a5dc8c58e 1583765239_a4853a9207").split(" ")) {
            // Gives the same six screen class names that ScreenActionsTest lists.
            screens.add(new Object[] {"Audioplayer_" + id});
        }
        return screens;
    }

    private final String id;
    private ActivityController<? extends Activity> screen;
    private AppCompatActivity activity;
    private String[] files;
    private String[] titles;
    private String[] types;

    public ScreenPlaybackTest(String id) {
        this.id = id;
    }

    @Before
    public void open() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppHost.start();
        AppHost.serveWeb();
        AppHost.web.put("http://example.com/podcasts/evening.rss", FEED.getBytes(StandardCharsets.UTF_8));
        screen = Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + id).asSubclass(Activity.class)).setup();
        activity = (AppCompatActivity) screen.get();
        files = array("files");
        titles = array("titles");
        types = array("types");
    }

    @After
    public void close() {
        screen.pause().stop().destroy(); // its local receivers would outlive the test otherwise
        AppHost.stop();
        // Clears the descriptor transform and metadata that trackInfo registers, so they do not
        // carry into later tests.
        DataSource.reset();
    }

    private String[] array(String name) {
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(id + "_track_" + name, "array", activity.getPackageName()));
    }

    /**
     * The caller's target type picks T, so no cast is needed at the call site.
     */
    private <T extends View> T view(int viewId) {
        return activity.findViewById(viewId);
    }

    private String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    private String text(int viewId) {
        return text(activity.getWindow().getDecorView(), viewId);
    }

    /** The text of a view that is shown, null for a hidden one. */
    private static String shown(View root, int viewId) {
        TextView view = root.findViewById(viewId);
        // Both INVISIBLE and GONE give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private View row(int position) {
        return ((RecyclerView) view(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private int indexOf(String type) {
        return Arrays.asList(types).indexOf(type);
    }

    /** Opens the row's context menu and selects its entry of the given group. */
    private void context(int group, int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        AppHost.run();
    }

    /**
     * Reads only the attached children, in child order, so every row must be laid out to appear.
     */
    private List<String> rows() {
        RecyclerView list = view(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.row_title));
        }
        return rows;
    }

    /** Closes the screen and opens it again, as a user leaving and coming back later. */
    private void reopen() throws Exception {
        // Running AppHost between teardown and rebuild lets work started by the teardown finish
        // before the new screen starts.
        screen.pause().stop().destroy();
        AppHost.run();
        screen = Robolectric.buildActivity(activity.getClass()).setup();
        activity = (AppCompatActivity) screen.get();
        AppHost.run();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void opensAndListsThePlaylist() throws Exception {
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        List<View> spinner = new ArrayList<>();
        IntentFilter notLoaded = new IntentFilter(
                getClass().getPackage().getName() + "." + id + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // A filter has to list every category an intent carries, so adding DEFAULT lets the
        // screen's broadcast match.
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver spy = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spinner.add(menu.findItem(R.id.refresh).getActionView()); // after the screen asked to expand
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(spy, notLoaded);
        // The spy is registered only for this run, so it sees the not-loaded broadcast sent during
        // the first load.
        AppHost.run();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(spy);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // A podcast source becomes two episode rows and any other source its own title; for
            // types {asset, podcast, stream}, the rows are t0, Dusk talk, Night talk, t2.
            expected.addAll("podcast".equals(types[i]) ? Arrays.asList("Dusk talk", "Night talk") : Arrays.asList(titles[i]));
        }
        assertEquals(expected, rows());
        assertEquals(activity.getString(activity.getResources().getIdentifier(id + "_activity_title", "string",
                activity.getPackageName())), activity.getSupportActionBar().getTitle());
        // 649a starts its first track on a fresh launch; the others wait for a tap
        boolean autoplay = id.endsWith("649a5f8b22");
        assertEquals(autoplay ? titles[0] : activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(autoplay, AppHost.player.isPlaying());
        if (indexOf("podcast") >= 0) {
            File saved = new File(activity.getFilesDir(), id + "_playlist.json");
            assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("ep2.mp3"));
            // get(0) throws if the not-loaded broadcast never arrived; a non-null view means the
            // spinner was showing at that moment.
            assertNotNull(spinner.get(0));
            assertNull(menu.findItem(R.id.refresh).getActionView());
            // reopened within a day, the screen lists the saved copy without fetching the feed
            AppHost.web.clear();
            reopen();
            assertEquals(expected, rows());
        }
    }

    @Test
    public void rowTapPlaysAndControlsPauseSeekSkipAndStop() throws Exception {
        // The first run lets the playlist load before a row is tapped.
        AppHost.run();
        row(1).performClick();
        AppHost.run();
        assertEquals(files[1], AppHost.player.getCurrentItem().uri);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        view(R.id.pause).performClick();
        AppHost.run();
        assertEquals(AudioService.PlaybackState.Paused, AppHost.player.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        SeekBar seekBar = view(R.id.seekbar);
        // DPAD_RIGHT moves the bar forward one key step and reports it as a user change, which the
        // screen turns into a seek.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.run();
        assertEquals(seekBar.getProgress(), AppHost.player.getCurrentPosition());
        // The current-time label shows the progress in TimeFormat's form.
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
        view(R.id.play).performClick();
        AppHost.run();
        assertEquals(AudioService.PlaybackState.Playing, AppHost.player.getState());
        assertEquals(files[1], AppHost.player.getCurrentItem().uri);
        assertEquals(seekBar.getProgress(), AppHost.player.getCurrentPosition(), 500); // resumed where it was

        // Previous from index 1 goes to index 0, and next returns to 1.
        view(R.id.prev).performClick();
        AppHost.run();
        assertEquals(files[0], AppHost.player.getCurrentItem().uri);
        view(R.id.next).performClick();
        AppHost.run();
        assertEquals(files[1], AppHost.player.getCurrentItem().uri);

        view(R.id.stop).performClick();
        AppHost.run();
        assertEquals(AudioService.PlaybackState.Stopped, AppHost.player.getState());
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsIconsAndKeptPrefs() throws Exception {
        AppHost.run();
        // The prefs file is named after the package plus ".AudioActivity"; mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = activity.getSharedPreferences(getClass().getPackage().getName() + ".AudioActivity", 0);
        ImageView repeat = view(R.id.indicator_repeat);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Starting from OFF, three clicks cycle ONE_TRACK, ALL_TRACKS, OFF; the OFF icon reuses
        // the all-tracks icon.
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(activity.getString(toasts[i]), toast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], AppHost.player.getRepeatMode());
        }

        // The play button's filter serves as the tint of an active control.
        ColorFilter active = ((ImageView) view(R.id.play)).getColorFilter();
        ((ImageView) view(R.id.indicator_shuffle)).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // the mode is kept: a screen opened later starts with it
        reopen();
        ImageView shuffle = view(R.id.indicator_shuffle);
        // After the reopen, the shuffle icon carries the active tint and the player is in SHUFFLE
        // mode.
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.player.getShuffleMode());
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(active, shuffle.getColorFilter());
    }

    @Test
    public void trackInfoShowsAssetRemoteAndLiveStreamFields() throws Exception {
        AppHost.run();
        int asset = indexOf("asset");
        int file = indexOf("file");
        int live = indexOf("stream");
        // Keys descriptor sources by "asset@" plus the offset, so the descriptor opened here and
        // the one the screen opens for the same asset match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = activity.getAssets().openFd(files[asset])) {
            tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), "Asset");
        }
        // Remote sources are keyed by URL and headers; an empty map has to match what the screen
        // passes.
        tag(DataSource.toDataSource(files[file], new HashMap<String, String>()), "Remote");
        // The status page sits at "/7.html" on the stream's host. By the assertions below, 3 and 2
        // are the current listeners, 7 the peak, 50 the maximum and 128 the bitrate, and the text
        // after the sixth comma, comma included, is the song.
        AppHost.web.put(new URL(new URL(files[live]), "/7.html").toString(),
                "<html><body>3,1,7,50,2,128,Song, live</body></html>".getBytes(StandardCharsets.UTF_8));
        // 649a, fd15 and a485 show a file's title tag; the others keep the row's own title
        boolean tags = id.matches(".*(649a5f8b22|fd157f5c62|a4853a9207)");

        // Artist, album and year come from the tags on every screen; only the title depends on the
        // screen.
        for (int position : new int[] {asset, file}) {
            activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
            context(6, position);
            View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            String name = position == asset ? "Asset " : "Remote ";
            assertEquals(tags ? name + "title" : titles[position], shown(info, R.id.title_text));
            assertEquals(name + "artist", shown(info, R.id.artist_text));
            assertEquals(name + "album", shown(info, R.id.album_text));
            assertEquals("1999", shown(info, R.id.year_text));
        }

        activity.removeDialog(2);
        // The live stream row shows the stream's status rather than file tags.
        context(6, live);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String nl = System.getProperty("line.separator");
        // The live title is the row title, a blank line, then the current song.
        assertEquals(titles[live] + nl + nl + "Song, live", shown(info, R.id.title_text));
        // The status lines are joined with the platform line separator, one line per field.
        assertEquals(String.join(nl, activity.getString(R.string.metadata_status_online),
                activity.getString(R.string.metadata_current_listeners, 3, 2),
                activity.getString(R.string.metadata_peak_listeners, 7),
                activity.getString(R.string.metadata_max_listeners, 50),
                activity.getString(R.string.metadata_bitrate, 128)), shown(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheTrackInfoLoaderDropsTheLookup() throws Exception {
        AppHost.run();
        List<Runnable> held = new ArrayList<>();
        // Tasks are held rather than run, so the loader dialog can be cancelled before its lookup
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        context(6, indexOf("asset"));
        Dialog loader = ShadowDialog.getLatestDialog();
        loader.cancel();
        // The held lookup runs only after the cancel; the loader is expected to be the only dialog
        // ever shown, now hidden, with no info dialog after it.
        held.get(0).run();
        AppHost.run();
        assertEquals(Arrays.asList(loader), ShadowDialog.getShownDialogs());
        assertFalse(loader.isShowing());
    }

    /**
     * Registers title, artist, album and the year 1999 for the source, with names built from the
     * given prefix.
     */
    private static void tag(DataSource source, String name) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, name + " title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, name + " artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, name + " album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void gotoCurrentTrackWithNothingPlayingSaysSo() throws Exception {
        AppHost.run();
        // Stopping first leaves no current track for the menu item to go to.
        view(R.id.stop).performClick();
        AppHost.run();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), toast());
    }

    @Test
    public void contextItemForARowWithNoItemSaysSo() throws Exception {
        AppHost.run();
        // The item id is the adapter count, one past the last position, and group 4 is the share
        // group; the screen is expected to toast an error and start nothing.
        RoboMenuItem share = new RoboMenuItem(((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
