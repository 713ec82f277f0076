/*
 * Blocking HTTP download to a file with progress callbacks. downloadFile checks the status and
 * content type before creating the target. It then copies the body in 8 KB reads and calls
 * onProgress each time at least getProgressStep more bytes have arrived. A true result from
 * onProgress stops the copy.
 */
package com.ixlerel.dev5820.app622781;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class DownloadUtils {

    public interface ProgressListener {
        void setTotalBytes(long total);

        /**
         * Returns true to abort the transfer.
         */
        boolean onProgress(long transferred);

        int getProgressStep();
    }

    /**
     * Downloads url into target, blocking the calling thread. An HTTP error status or a content
     * type listed in unacceptableMimeTypes throws IOException. An abort from the listener deletes
     * the partial file and returns normally.
     */
    public static void downloadFile(String url, File target, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            int status = connection.getResponseCode();
            // Any status of 400 or above fails before the target file is created, so no file is
            // left behind.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Drops parameters such as a charset: "audio/mpeg; charset=x" becomes "audio/mpeg"
                // before the lookup.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength gives -1 when the server sends no length, so the listener can
            // receive -1.
            listener.setTotalBytes(connection.getContentLength());
            int step = listener.getProgressStep();
            boolean aborted = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long transferred = 0;
                long nextReport = step;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    // The next threshold counts from the actual total, not the old threshold. With
                    // step 100000, reports come at 106496 (13 reads) and then 212992. A step of 0
                    // reports on every read.
                    if (transferred >= nextReport) {
                        nextReport = transferred + step;
                        if (listener.onProgress(transferred)) {
                            aborted = true;
                            break;
                        }
                    }
                }
            } finally {
                // Both streams are closed before the delete below, so an aborted file is no longer
                // open when it is removed.
                out.close();
                in.close();
            }
            if (aborted) {
                target.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
