package com.ixlerel.dev5820.app622781;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the SHOUTcast server that serves a stream. The page body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class DataSource extends AsyncTask<String, Void, AudioData> implements TrackInfoLoader {

    /**
     * Codes given to onError: -1 for an I/O error (message = the exception's message), -3 for a
     * page that is not a status page (message = the page source).
     */
    public interface DataCallback {
        void onDataLoaded(AudioData data);

        void onError(String message, int code);
    }

    private final DataCallback callback;
    private String errorMessage;
    private int errorCode;

    public DataSource(DataCallback cb) {
        callback = cb;
    }

    @Override
    protected AudioData doInBackground(String... params) {
        String page;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
            errorCode = -1;
            return null;
        }

        // the values sit between the tags; the song title may itself hold commas
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (values.length == 7) {
                return new AudioData(Integer.parseInt(values[0].trim()),
                        Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[2].trim()),
                        Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[4].trim()),
                        Integer.parseInt(values[5].trim()),
                        values[6]);
            }
        } catch (NumberFormatException e) {
            // not a status page
        }
        errorMessage = page;
        errorCode = -3;
        return null;
    }

    @Override
    protected void onPostExecute(AudioData data) {
        if (data == null) {
            callback.onError(errorMessage, errorCode);
            data = AudioData.empty();
        }
        callback.onDataLoaded(data);
    }
}
