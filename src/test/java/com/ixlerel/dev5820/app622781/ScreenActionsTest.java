/*
 * Runs six screen activities, each passed as a test parameter, through their row and toolbar
 * actions. Each test first opens the screen with a static fake media provider and the AppHost
 * services. It then reads the screen's parallel track arrays from resources named after the id.
 * Each test picks context-menu entries by group id and then answers the resulting dialogs,
 * permission requests and settings results in the order the screen asks for them. Finally it
 * checks default sounds, share intents, refresh output and cache state. By these checks, groups 1,
 * 2 and 3 set the ringtone, notification and alarm sounds, 4 shares, 11 downloads and plays, 12
 * downloads, 13 cancels, 18 clears and 19 deletes.
 */
package com.ixlerel.dev5820.app622781;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row and menu actions of every audio-player screen: setting a track as a sound, sharing,
 * refreshing the list and the cache actions, against live services (AppHost).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenActionsTest {

    /**
     * Package prefix used to build activity class names and the action and extra strings that the
     * screens send.
     */
    private static final String P = "com.ixlerel.dev5820.app622781.";
    /**
     * The %s slot takes extra items: setup fills it with nothing for a one-episode feed, and the
     * refresh test adds a second episode.
     */
    private static final String FEED = "<rss><channel><title>Evenings</title>"
            + "<item><title>Dusk talk</title><enclosure url=\"http://example.com/ep1.mp3\"/></item>%s</channel></rss>";
    /**
     * Body served for the file track; tests compare the cached copy with it byte for byte and use
     * its length as a stored size.
     */
    private static final byte[] AUDIO = new byte[3000];

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is one constructor argument: the simple class name of a screen in this package.
        return Arrays.asList(new Object[][] {{"Audioplayer_1583765662_649a5f8b22"},
                {"Audioplayer_1583764044_f4846747d9"}, {"Audioplayer_1583755844_480e4d64de"},
                {"Audioplayer_1583757340_fd157f5c62"}, {"Audioplayer_1583758082_7a5dc8c58e"},
                {"Audioplayer_1583765239_a4853a9207"}});
    }

    private final String id;
    private ActivityController<? extends Activity> screen;
    private Activity activity;
    private List<String> files;
    private List<String> titles;
    /**
     * Index of the first track typed "file", or -1 if there is none; the tests that use it rely on
     * each screen having one.
     */
    private int file;

    public ScreenActionsTest(String id) {
        this.id = id;
    }

    @Before
    public void open() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so its results exist as soon as the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The rows list is static, so it must be emptied here or ids from an earlier test would
        // shift what assertSound reads.
        SetRingtoneServiceTest.Media.rows.clear();
        // Registered under the "media" authority used by MediaStore URIs, so media inserts made by
        // the screen land in this provider.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, "media");
        AppHost.start();
        AppHost.serveWeb();
        // Served before the activity is built, so the feed is already there if a podcast screen
        // fetches it during launch.
        AppHost.web.put("http://example.com/podcasts/evening.rss", String.format(FEED, "").getBytes(StandardCharsets.UTF_8));
        // setup drives the activity through create, start and resume.
        screen = Robolectric.buildActivity(Class.forName(P + id).asSubclass(Activity.class)).setup();
        activity = screen.get();
        AppHost.run();
        files = Arrays.asList(array("files"));
        titles = Arrays.asList(array("titles"));
        file = Arrays.asList(array("types")).indexOf("file");
    }

    @After
    public void close() {
        // Tears the screen down before AppHost stops.
        screen.pause().stop().destroy();
        AppHost.stop();
    }

    /**
     * Looks up the array by name, such as id + "_track_files"; an unknown name gives identifier 0,
     * and getStringArray then throws Resources.NotFoundException.
     */
    private String[] array(String name) {
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(id + "_track_" + name, "array", activity.getPackageName()));
    }

    /** The entry of the given group in the context menu that the row at position opens. */
    private MenuItem entry(int group, int position) {
        // Builds the row's context menu without showing it and returns the first item in the
        // group, or null if the row offers none. findViewByPosition returns null for rows that are
        // not laid out, which the h1000dp qualifier avoids.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position)
                .createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int group, int position) {
        activity.onContextItemSelected(entry(group, position));
        // Idling the main looper lets dialogs, toasts and other work posted by the handler appear
        // before the next assertion.
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Checks the message of the confirm dialog on screen and presses its OK button. */
    private void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Checks that the last request used this code and asked only for storage write access. It
     * grants that access before delivering the result, so a permission check made in the callback
     * passes.
     */
    private void grantStorage(int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /**
     * MODE_ERRORED denies the WRITE_SETTINGS app-op for this app and MODE_ALLOWED grants it.
     */
    private void writeSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /** Asserts that the default sound of the type is now the MediaStore entry of the track at position. */
    private void assertSound(int type, int position) {
        ContentValues row = SetRingtoneServiceTest.Media.rows.get(
                (int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(activity, type)) - 1);
        assertEquals(titles.get(position), row.getAsString(MediaStore.MediaColumns.TITLE));
        // replaceAll strips everything up to the last slash, so a file "dir/b.mp3" must be stored
        // under a path ending in "/b.mp3".
        assertTrue(row.getAsString(MediaStore.MediaColumns.DATA).endsWith("/" + files.get(position).replaceAll(".*/", "")));
    }

    private Intent sent() {
        // getNextStartedActivity consumes the intent, so two calls check two separate shares.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void ringtoneNeedsTelephonyThenWriteSettingsThenStorage() throws Exception {
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, the row offers no ringtone entry at all.
        assertNull(entry(1, 0));
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Write settings are denied, so the first pick has to go through the request dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);

        pick(1, 0);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is expected to be opened with request code 50.
        assertEquals(50, settings.requestCode);
        // The grant must come before the result is delivered, so the screen's check on return
        // passes and it goes on to request storage with code 1.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage(1);
        AppHost.run();
        assertSound(RingtoneManager.TYPE_RINGTONE, 0);
    }

    @Test
    public void notificationAfterRationaleThenAlarmButNoLiveStream() throws Exception {
        // With a rationale due, the screen shows its explanation dialog before it asks for
        // storage.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(2, 1);
        confirm(R.string.file_save_permission_request);
        grantStorage(2);

        int stream = Arrays.asList(array("types")).indexOf("stream");
        // Live streams cannot become a sound; the toast names the alarm sound type.
        pick(3, stream);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Storage is already granted, so this pick needs no dialog; the single run completes both
        // the notification and the alarm.
        pick(3, 0);
        AppHost.run();
        assertSound(RingtoneManager.TYPE_NOTIFICATION, 1);
        assertSound(RingtoneManager.TYPE_ALARM, 0);
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndARowFromItsContextMenu() throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(file).performClick();
        AppHost.run();
        // The menu share is expected to send the listening text for the playing track followed by
        // its URI.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, titles.get(file)) + " " + files.get(file),
                sent().getStringExtra(Intent.EXTRA_TEXT));

        pick(4, 1);
        // A row share from the context menu is expected to carry only the listening text, without
        // the URI.
        assertEquals(activity.getString(R.string.listening_to, titles.get(1)), sent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesOnlyAnExpandableList() throws Exception {
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Screens with no podcast source have no refresh item, and this test ends there.
        if (!Arrays.asList(array("types")).contains("podcast")) {
            assertNull(refresh);
            return;
        }
        AppHost.web.put("http://example.com/podcasts/evening.rss", String.format(FEED,
                "<item><title>Late talk</title><enclosure url=\"http://example.com/ep9.mp3\"/></item>").getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // peek leaves the intent queued; the action is built from the screen id.
        Intent expand = shadowOf(activity.getApplication()).peekNextStartedService();
        assertEquals(P + id + ".PlaylistManager.action.EXPAND", expand.getAction());
        // While the expansion runs, the refresh item shows a ProgressBar, which is removed once
        // the run finishes.
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        AppHost.run();
        assertNull(refresh.getActionView());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The new episode is expected as the last row and in the saved JSON file.
        assertEquals("Late talk", ((PlaylistAdapter) list.getAdapter()).getItem(list.getAdapter().getItemCount() - 1).title);
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), id + "_playlist.json").toPath()),
                StandardCharsets.UTF_8).contains("Late talk"));
    }

    @Test
    public void downloadsDeletesAndCancelsTheFileTrack() throws Exception {
        String uri = files.get(file);
        AppHost.web.put(uri, AUDIO);
        pick(12, file);
        AppHost.run();
        assertEquals(CacheItem.CacheState.DOWNLOADED, AppHost.cache.getItem(uri).state);
        File cached = new File(AppHost.cache.getPath(uri));
        // The cached copy must sit directly in the cache directory.
        assertEquals(AppHost.cache.getCacheDirectory(), cached.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(cached.toPath()));
        // A restart on mobile data syncs the cache and keeps the entry of the file that is there.
        screen.stop().start();
        AppHost.run();
        assertTrue(AppHost.cache.isDownloaded(uri));

        // Group 19 removes both the cached file and its downloaded mark.
        pick(19, file);
        AppHost.run();
        assertFalse(cached.exists());
        assertFalse(AppHost.cache.isDownloaded(uri));

        // No run happens between the download and the cancel, so both service intents are still
        // queued in order: first the download with FROM_URI, then CANCEL for the same URI.
        pick(12, file);
        pick(13, file);
        assertEquals(uri, shadowOf(activity.getApplication()).getNextStartedService().getStringExtra(P + "extra.FROM_URI"));
        Intent cancel = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void downloadAndPlayPlaysFromTheCacheAndClearRewinds() throws Exception {
        String uri = files.get(file);
        AppHost.web.put(uri, AUDIO);
        pick(11, file);
        AppHost.run();
        assertTrue(AppHost.cache.isDownloaded(uri));
        assertEquals(AudioService.PlaybackState.Playing, AppHost.player.getState());
        assertEquals(uri, AppHost.player.getCurrentItem().uri);
        assertFalse(AppHost.player.isStreaming());

        // Seeks to 30 s and records a size, so the clear below can be seen resetting both the
        // playback position and the size.
        AppHost.player.seekTo(30000);
        AppHost.cache.setItemSize(uri, AUDIO.length);
        pick(18, file);
        AppHost.run();
        assertEquals(0, AppHost.player.getCurrentPosition());
        assertEquals(0, AppHost.cache.getItem(uri).size);
    }
}
