package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service that downloads files and reports the progress of each download. <br>
 * <br>
 * To send the service a file download request, call
 * {@link android.content.Context#startService(android.content.Intent)} with an intent that
 * includes the URL from which to download the file ({@link #EXTRA_FROM_URI}) and the target
 * path ({@link #EXTRA_TO_PATH}).
 * As the service's progress status changes, the service issues a local broadcast in the form of an
 * {@link android.content.Intent} (accessible via the
 * {@link android.support.v4.content.LocalBroadcastManager} interface) that contains:
 * <ul>
 * <li>
 * The action value set to {@link #BROADCAST_ACTION_FILE_DOWNLOADING}, {@link #BROADCAST_ACTION_FILE_DOWNLOADED},
 * {@link #BROADCAST_ACTION_FILE_CANCELLED}, {@link #BROADCAST_ACTION_FILE_ERROR}, or
 * {@link #BROADCAST_ACTION_FILE_PROGRESS}.
 * </li>
 * <li>
 * The {@link #EXTRA_FROM_URI} extended data item set to the URI specified by the download request.
 * </li>
 * <li>
 * The {@link #EXTRA_TO_PATH} extended data item set to the path of the downloaded file.
 * This parameter is used in the DOWNLOADING and DOWNLOADED broadcasts.
 * </li>
 * <li>
 * The {@link #EXTRA_ERROR_MESSAGE} extended data item set to the error message as <b>String</b>.
 * This parameter is used in the ERROR broadcasts.
 * </li>
 * <li>
 * The {@link #EXTRA_PROGRESS_BYTES} and {@link #EXTRA_TOTAL_BYTES} extended data items set to the
 * number of downloaded bytes and the total number of bytes as <b>Long</b>. These parameters are
 * used in the PROGRESS broadcasts.
 * </li>
 * </ul>
 */
public class FileDownloader extends IntentService {
    /* Broadcast messages */
    private static final String BROADCAST_ACTION_FILE_DOWNLOADING = "com.ixlerel.dev5820.app622781.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_FILE_PROGRESS = "com.ixlerel.dev5820.app622781.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ACTION_FILE_DOWNLOADED = "com.ixlerel.dev5820.app622781.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_FILE_CANCELLED = "com.ixlerel.dev5820.app622781.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_FILE_ERROR = "com.ixlerel.dev5820.app622781.FileDownloader.broadcast.ERROR";

    /* Keys for extras in requests and broadcast messages */
    private static final String EXTRA_FROM_URI = "com.ixlerel.dev5820.app622781.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.ixlerel.dev5820.app622781.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev5820.app622781.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev5820.app622781.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.ixlerel.dev5820.app622781.extra.OVERWRITE";
    private static final String EXTRA_TO_PATH = "com.ixlerel.dev5820.app622781.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev5820.app622781.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev5820.app622781.extra.TOTAL_BYTES";

    private static final String ACTION_FILE_CANCEL = "com.ixlerel.dev5820.app622781.FileDownloader.action.CANCEL";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so these fields are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download. Cancel requests and onDestroy flag it so the running transfer
     * stops at its next progress report.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Relays transfer progress as PROGRESS broadcasts and hands the cancel flag back to
     * DownloadUtils through onProgress.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long contentLength) {
            this.totalBytes = contentLength;
        }

        @Override
        public final boolean onProgress(long transferredBytes) {
            // Once cancelled, progress broadcasts stop and true is returned on every call.
            if (!cancelled) {
                broadcastProgress(fromUri, transferredBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final int getProgressStep() {
            // A 100 MB file gives a 5 MB step, while a 10 MB file gives 0.5 MB, raised to 2 MB. An
            // unset or zero total also gives 2 MB. The int cast saturates for very large totals.
            return Math.max((int) (0.05 * totalBytes), 2097152); // every 5% of the file, but at least 2 MB apart
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service stops any download still in progress.
        cancelled = true;
        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Zero means no timestamp, and the cancel check then ignores time.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast may carry a null source URI.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // This is checked before the result, so a cancelled transfer never reports DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // Null means an error was already broadcast, so nothing more is sent.
        if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with the current download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_FILE_CANCEL))
            {

                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long t = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean is_recent_call = true;
                // A cancel stamped earlier than the running download is stale and ignored. A zero
                // on either side skips this check.
                if (t != 0 && timestamp != 0 && t < timestamp)
                {
                    is_recent_call = false;
                }

                // A null URI cancels whatever is running and an empty one cancels nothing.
                // Otherwise it must match the current URI.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && is_recent_call))
                {
                    cancelled = true;
                    if (progressListener != null)
                    {
                        progressListener.cancelled = true;
                    }

                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel ones included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloading(String fromUrl, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_FILE_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Caller extras are copied first so receivers can match the request. The explicit values
        // below overwrite keys with the same name.
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUrl, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_FILE_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUrl, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_FILE_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUrl, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_FILE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUrl, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_FILE_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Blocks the current thread until the file is downloaded
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File target, file = null;

        if (fromUrl == null || toPath == null) {
            return null;
        }

        target = new File(toPath);
        // For a directory target a file name is derived and appended. If none can be derived, the
        // exception is thrown rather than broadcast.
        if (target.isDirectory()) {
            String guessedFileName = URLUtil.guessFileName(fromUrl, null, null);

            if (guessedFileName != null) {
                target = new File(target, guessedFileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // Skip if the file exists and overwrite is not allowed
        file = target;
        // The existing file counts as downloaded and is returned untouched.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Disable WiFi sleep during download
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release below frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported, the download proceeds without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String toAbsolutePath = file.getAbsolutePath();
            broadcastDownloading(fromUrl, toAbsolutePath, originalIntent);

            // The listener is kept in a field so cancel requests and onDestroy can reach it. It
            // gets a copy of the intent.
            progressListener = new DownloadProgressListener(fromUrl, new Intent(originalIntent));
            DownloadUtils.downloadFile(fromUrl, file, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is reported as ERROR. The null return keeps onHandleIntent from
            // sending DOWNLOADED.
            broadcastError(fromUrl, e.getMessage(), originalIntent);
            return null;
        } finally {
            // This runs on every exit, including unchecked exceptions. isHeld skips a lock whose
            // acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // The file is also returned after a cancelled transfer, and onHandleIntent checks the flag
        // before using it.
        return file;
    }
}
