/*
 * Reads an asset's tags on an AsyncTask worker thread and hands the resulting TrackInfo to the
 * callback on the UI thread, or null when the retriever fails.
 */
package com.ixlerel.dev5820.app622781;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements TrackInfoLoader {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback cb) {
        callback = cb;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, and it is closed in the finally block whether or not
        // reading succeeds.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return RemoteMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or from tag reading yields null, which
            // onPostExecute passes on unchanged.
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
