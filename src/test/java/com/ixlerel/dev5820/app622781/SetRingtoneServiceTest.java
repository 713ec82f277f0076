/*
 * Drives SetRingtoneService under Robolectric by handing it an intent with an audio item, a folder
 * and a sound type, then checks what it broadcasts, what it inserts into a fake media provider,
 * and which default sound RingtoneManager ends up holding. setUp clears the provider's shared rows
 * and registers a local-broadcast listener that records every RINGTONE_SET or ERROR intent in
 * sent. setSound runs the service's work on the test thread and then drains the main looper, so
 * the broadcasts have arrived before any assertion reads them.
 */
package com.ixlerel.dev5820.app622781;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the action names and extra keys, which must match the strings the service
     * reads and sends; a mismatch leaves the service with empty extras or the listener with
     * nothing.
     */
    static final String S = "com.ixlerel.dev5820.app622781.SetRingtoneService.";
    Application app = RuntimeEnvironment.getApplication();
    List<Intent> sent = new ArrayList<>();

    /** The MediaStore: keeps the inserted rows and serves the file of a row. */
    public static class Media extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the tests read the same list; it
         * outlives each test, hence the clear in setUp.
         */
        static List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids are 1-based positions in rows, so the first insert returns id 1, which is why
            // the tests expect the default sound to be EXTERNAL_CONTENT_URI with id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Reverses the id scheme of insert: id 1 maps to rows index 0, and the file opened is
            // the path the service stored in the DATA column, so reading the content URI reads the
            // bytes it wrote.
            File f = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Media.rows.clear();
        // Registers Media under the MediaStore authority "media", so both the service's inserts
        // and RingtoneManager's lookups reach this provider.
        Robolectric.setupContentProvider(Media.class, "media");
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // LocalBroadcastManager only matches a filter that holds every category of the intent, so
        // this lets intents carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", folder);
        intent.putExtra(S + "RINGTONE_TYPE", type);
        // Calls onHandleIntent directly on the created service rather than starting it, so the
        // whole job finishes before setSound returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper; idling it runs the queued
        // deliveries so sent is filled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1 at end of stream; used to compare the
        // asset's bytes with the copied file.
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    @Test
    public void anAssetBecomesTheNotificationSound() throws Exception {
        setSound(new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET), "audio",
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(S + "RINGTONE_SET", sent.get(0).getAction());
        ContentValues row = Media.rows.get(0);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The sound type picks the target folder: a notification is copied into a folder named
        // Notifications.
        assertEquals("Notifications", file.getParentFile().getName());
        assertArrayEquals(read(app.getAssets().open("audio/chime.wav")), Files.readAllBytes(file.toPath()));
        assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aFileIsDownloadedForTheAlarm() throws Exception {
        byte[] audio = "RIFF-audio".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which the URL below reads back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, audio.length);
            ex.getResponseBody().write(audio);
            ex.close();
        });
        server.start();
        try {
            setSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/wake.mp3",
                    "Wake", "", AudioItem.TrackType.FILE), null, RingtoneManager.TYPE_ALARM);
        } finally {
            // In finally so the server shuts down even when the service throws; 0 means no wait
            // for open exchanges.
            server.stop(0);
        }

        assertEquals(S + "RINGTONE_SET", sent.get(0).getAction());
        File file = new File(Media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // The download keeps the last URL path segment, wake.mp3, as its file name and lands in an
        // Alarms folder, with the folder argument null.
        assertEquals("Alarms/wake.mp3", file.getParentFile().getName() + "/" + file.getName());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(Media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aMissingAssetSendsError() {
        setSound(new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET), "audio",
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(S + "ERROR", sent.get(0).getAction());
        // This extra key uses a different prefix from S, so it is spelled out in full.
        assertNotNull(sent.get(0).getStringExtra("com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE"));
        assertTrue(Media.rows.isEmpty());
        // A failed copy inserts no row and leaves the ringtone default unset, so it reads back as
        // null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
