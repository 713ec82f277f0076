/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * type extras, picks the public folder for the type, copies the audio there, inserts a MediaStore
 * row and makes that row the default sound. Any exception at any step, including a missing item,
 * ends in the ERROR broadcast carrying the exception's message instead of RINGTONE_SET.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: the audio is copied
 * into the public Ringtones, Notifications or Alarms folder, entered in the MediaStore and set as
 * the default of its type. The result goes out as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the extra keys and for both broadcast actions; senders and receivers must build
     * the same strings.
     */
    private static final String PREFIX = "com.ixlerel.dev5820.app622781.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // Without the extra, the type is a ringtone. Any value other than notification or
            // alarm also goes to the Ringtones folder.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            String directory;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked. If the folder is missing, opening the output
            // file throws and the error broadcast is sent.
            dir.mkdirs();
            // The file takes the uri's last path segment, e.g. "sounds/bell.mp3" gives "bell.mp3";
            // an existing file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

            // copy the asset, or download the file
            InputStream in;
            // Asset paths get the folder prepended when it is non-empty, e.g. folder "tones" and
            // uri "bell.mp3" open "tones/bell.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ?
                        folder + "/" + item.uri : item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            // The nested finally blocks close both streams even when the copy fails, the output
            // stream first.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : file.getName());
            // Guessed from the file extension; null when the extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values);
            // A refused insert becomes an IOException, so it takes the same error path.
            if (uri == null) {
                throw new IOException("MediaStore refused " + file.getAbsolutePath());
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Local broadcast matching requires every category of the intent to be in the receiver's
        // filter, so receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
