/*
 * Keeps a map of cached audio items for one selected cache file at a time and runs the downloader,
 * loader, saver and updater helper services around it. Clients call the AudioCacheApi methods
 * through a bound ServiceBinder or send actions to onStartCommand. The helper services report back
 * by local broadcasts, which four inner receivers turn into changes to currentCache and into
 * AudioCache broadcasts of their own. A static registry maps each cache file name to its
 * AudioCacheMap, and selectCache, loads and merges swap which map is current. While downloads run
 * the service stays in the foreground, and a counter plus a set of pending URIs decide when to
 * save and leave the foreground.
 */
package com.ixlerel.dev5820.app622781;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ixlerel.dev5820.app622781.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi item method is passed on to currentCache, and the method returns an empty or
 * false default when currentCache is null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry from cache file name to its map, shared by every instance in the process;
     * registerCache creates it lazily as a ConcurrentHashMap, so it stays null until a first map
     * is registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The four receivers are created and registered in onCreate and unregistered and set to null
     * in onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate and used for every incoming and outgoing broadcast, so no broadcast method
     * may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Time of the last status change or completed load; comparing it with lastSavedTime is how the
     * service decides that a save is due.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Recorded when a save starts and copied into lastSavedTime only when that save reports SAVED,
     * so a change made while the save runs still counts as unsaved afterwards.
     */
    private long savingStartTime;
    /**
     * Name of the save now in progress, or empty when none; saveCache drops a second request for
     * the same name, and the saver receiver ignores outcomes for any other name.
     */
    private String savingFileName;
    /**
     * Name of the normal load now in progress, or empty; loadCache skips a name already loading,
     * and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only for this name.
     */
    private String loadingFileName;
    /**
     * File name that currentCache belongs to; it stays empty until a cache is selected, stands in
     * for a missing name in SAVE_CACHE and LOAD_CACHE, and is sent with every download so later
     * broadcasts can be matched to it.
     */
    private String currentFileName = "";
    /**
     * A load waiting for the running save to finish; each saver outcome starts it with loadCache
     * and clears it, and a load of the same name started another way clears it too.
     */
    private String queuedFileName = "";

    /**
     * Given to every map this class creates and reattached to maps that become current, so the
     * result of a map's delete turns into a DELETED broadcast, or into an ERROR broadcast with a
     * localized message.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onCacheDeleted(final String url, final String fileName, boolean result) {
            if (result == true) {
                broadcastDeleted(url, fileName);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };
    /**
     * Built when the field is initialized with the default size but without a status listener;
     * onCreate attaches statusCallback and replaces the map if it is null or EMPTY_CACHE.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download was started through this service and has not finished; set back to null
     * whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground state; raised in startForegroundNotification and
     * lowered by the cache check, the failure paths and the receivers, and clamped so it never
     * drops below zero.
     */
    private int activeDownloads;

    /**
     * Optional outside listener, called after the STATUS_CHANGE broadcast when it is non-null.
     */
    private StatusListener statusListener;
    /**
     * Attached to each map that becomes current. Every item status change stamps lastModifiedTime,
     * so any status change marks the cache as unsaved, and then goes out as a STATUS_CHANGE
     * broadcast carrying the status name and the file.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev5820.app622781.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev5820.app622781.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * localBroadcastManager is fetched first because every registration below uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and the id "audio_cache" has to match the
        // one getNotificationBuilder uses, or the download notification has no channel on those
        // versions. Low importance and the disabled badge, lights and vibration keep progress
        // updates quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer leaves the map without a status listener, so statusCallback is
        // attached here whether the map was kept or replaced.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY_CACHE)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusCallback;

        // Each filter lists only the outcomes its receiver handles. Adding CATEGORY_DEFAULT to the
        // filter lets broadcasts that carry that category match it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app622781.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app622781.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with an empty name means no save counts as running, so the first
                // saveCache call for any name goes ahead.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app622781.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app622781.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The intent and its action are read without null checks, so only explicit starts that carry
     * an action are handled. START_NOT_STICKY keeps the system from recreating the service with a
     * null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev5820.app622781.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev5820.app622781.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName when that is set; if both
            // are empty, saveCache ignores the call.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev5820.app622781.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when a status change or load is newer than
            // the last completed save; without it the save always starts, unless a save of the
            // same name is already running.
            if (!onlyIfChanged || (hasUnsavedChanges() == true)) {
                saveCacheFile(fileName);
            }
        } else if (action.equals("com.ixlerel.dev5820.app622781.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
            // Same fallback to currentFileName as for saving; loadCache then ignores an empty name
            // or a name that is already loading.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.ixlerel.dev5820.app622781.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD")) {
            // The extras go straight to downloadFile and its return value is dropped; the caller
            // learns the outcome only from the DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and ERROR
            // broadcasts.
            String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app622781.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev5820.app622781.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are removed first, so no helper outcome can change state during teardown and none
     * can arrive afterwards.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged below keeps saveCache from skipping the
            // final save because an earlier save of the same name was still recorded as running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs while currentCache and currentFileName are still set; its SAVED
        // broadcast can no longer be received, so lastSavedTime is not updated for it.
        saveIfChanged();
        if (currentCache != null) {
            // Detaching the listeners stops a map that stays in cacheMaps from calling back into
            // this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Needs a non-empty name, a map, and no save of that same name already running. The saver gets
     * only the file name, so registering the map first makes getCache(fileName) return it.
     * Example: a second save of "a" while "a" is saving is dropped, but a save of "b" replaces
     * savingFileName, and a later SAVED for "a" then matches nothing.
     */
    private void saveCache(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if ((cacheMap != null) && (fileName.equals(savingFileName) == false)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cacheMap);
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.FILENAME", fileName);
                savingFileName = fileName;
                savingStartTime = System.currentTimeMillis();
                // Started as a foreground service, whereas loads use startService.
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Runs the loader for a non-empty name that is not loading already and records it in
     * loadingFileName, so the loader receiver acts on its outcome. If the name was queued behind a
     * save, it is dequeued here so it is not loaded twice.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)
                && (fileName.equals(loadingFileName) == false)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev5820.app622781.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * With no map registered for the name, a fresh empty map becomes current at once, is
     * registered, and a load is started; the LOADED handler later calls this again and finds the
     * registered map. With a map already registered it gets this service's listeners, can take in
     * the previous current map's entries through mergeFrom, and becomes current. currentFileName
     * is set last in both cases.
     */
    private void switchCache(String fileName, boolean mergeWithLast) {
        AudioCacheMap cacheMap = getCache(fileName);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusCallback;
            registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            cacheMap.deleteListener = deleteCallback;
            cacheMap.statusListener = statusCallback;
            if ((mergeWithLast == true) && (currentCache != null) && (cacheMap != currentCache)) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Handles a prefetch load for a name other than the current one. The map registered under that
     * name takes in currentCache through mergeFrom, becomes current and is registered under
     * currentFileName, so the current name now points at the merged data. The prefetched file is
     * then deleted in the background, flagged as not found and removed from the registry. Example:
     * current "b" and prefetched "a" leave "b" mapped to A's map with B merged in, the file "a"
     * deleted, and "notfound_a" set to true.
     */
    private boolean mergeAndDelete(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)
                && (fileName.equals(currentFileName) == false)) {
            AudioCacheMap cacheMap = getCache(fileName);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.deleteListener = deleteCallback;
                    cacheMap.statusListener = statusCallback;
                    if ((cacheMap != currentCache) && (currentCache != null)) {
                        cacheMap.mergeFrom(currentCache);
                    }
                    currentCache = cacheMap;
                    registerCache(currentFileName, currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // the same place the loader was asked to read it from by name.
                File deleteFile = getFileStreamPath(fileName);
                String deleteFileName = deleteFile.getAbsolutePath();
                if (deleteFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean wasDeleted) {
                            // the result is ignored
                        }
                    }).execute(new String[] {
                            deleteFileName
                    });
                }
                // The flag keeps prefetchCache from loading this name again; unregistering keeps
                // getCache from returning the map, which now lives on only under currentFileName.
                markNotFound(this, fileName);
                unregisterCache(fileName);
                return true;
            }
        }
        return false;
    }

    private boolean hasUnsavedChanges() {
        // A change counts as unsaved when the last status change is newer than the last completed
        // save. lastSavedTime is set only when the SAVED broadcast arrives, to the time the save
        // started.
        return ((lastModifiedTime) > (lastSavedTime));
    }

    /**
     * Saves currentCache under currentFileName; saveCache ignores an empty currentFileName, so
     * nothing is written before a cache has been selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges() == true) {
            long timeStamp = System.currentTimeMillis();
            saveCache(currentFileName, currentCache);
        }
    }

    /**
     * The AudioCache broadcasts below are how clients hear about results. Each one adds
     * CATEGORY_DEFAULT, and the ones about a single download carry the source URI in FROM_URI and
     * the local file in TO_PATH.
     */
    final void broadcastDownloaded(String fromUri, String toFile) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteCallback and by deleteCache after a file delete succeeds.
     */
    final void broadcastDeleted(String fromUri, String toFile) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile in place of a download when the map already marks the URI as downloaded
     * and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load switches to the loaded map and after a prefetch merge succeeds.
     */
    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR with an empty FILE and no ERROR_MESSAGE, used when a load or save fails and when a
     * download error comes without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URI in FILE and a readable message in ERROR_MESSAGE; used when a file delete
     * fails.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The name or URI goes into FILENAME whether it names a cache file or a download.
     */
    final void broadcastCancelled(String fromUri) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app622781.extra.FILENAME", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once, on the channel made in onCreate, with setOnlyAlertOnce so that repeated progress
     * updates do not alert again. Because the builder is reused, downloadFile resets only the
     * content text, and the progress set by the last update carries into the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                            .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // The count rises here, before the cache and connectivity checks in downloadFile. Calls
        // that end with ALREADY_IN_CACHE or return false lower it again at once. Otherwise it
        // falls through the download, cancel and error paths of the receivers.
        activeDownloads++;
        // The notification id matches the one the PROGRESS handler passes to notify, so progress
        // updates replace this notification rather than adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Leaves the foreground and removes the notification only when the count reaches zero.
     * Example: with two downloads active, one early exit takes the count from 2 to 1 and the
     * notification stays.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Returns false for a null URI or when nothing is pending, so callers need no null checks.
     */
    final boolean isPendingDownload(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null)
                && (pendingDownloads.contains(fromUri)));
    }

    /**
     * The set is created on first use; adding a URI that is already pending changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    private void saveCacheFile(String fileName) {
        saveCache(fileName, currentCache);
    }

    /**
     * Returns null for an empty name, for a name that is not registered, and while the registry
     * has not been created.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cacheMap = null;
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * A null map removes the entry for the name, and an empty name is ignored; either way a later
     * getCache for that name returns the map stored here or null.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Writes "notfound_" plus the name into the "AudioCacheService" preferences, the same key
     * prefetchCache reads; apply stores it in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null) {
                    prefEditor.putBoolean("notfound_" + fileName, true);
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Only removes the registration; the map itself and the file on disk are left as they are.
     */
    private static void unregisterCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * The size passed to every AudioCacheMap constructed in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles AudioCacheLoader outcomes for two kinds of load: normal loads started by loadCache,
     * and prefetch loads from prefetchCache that carry MERGE_AND_DELETE. Prefetch loads never set
     * loadingFileName, so their outcomes are told apart by the extra and not by the name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent
                            .getBooleanExtra("com.ixlerel.dev5820.app622781.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A prefetch result merges the current map into the loaded one. Stamping
                        // lastModifiedTime marks the merged data as unsaved, so the next
                        // saveIfChanged writes it out under currentFileName.
                        boolean result = mergeAndDelete(fileName);
                        if (result) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load is applied only while its name is still current, so a load
                        // for a cache the user has since left is ignored. switchCache then picks
                        // up the map registered under the name; if that is still the map already
                        // current, its identity check skips the merge.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Marking the loaded state as modified means the next save writes it
                            // back even if no item changed.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
                // Only the load now in progress is reported as cancelled, and that clears it so
                // the same name can be loaded again.
                if ((fileName != null) && (fileName.equals(loadingFileName) == true)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5820.app622781.extra.MERGE_AND_DELETE",
                        false);
                // A prefetched file that does not exist is flagged so prefetchCache stops trying
                // it, and no broadcast is sent; a missing normal load is reported as a plain
                // error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && (fileName.equals(loadingFileName) == true)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5820.app622781.extra.MERGE_AND_DELETE",
                        false);
                // Errors in prefetch loads are dropped without a broadcast; a normal load's error
                // is reported only when it is the load in progress.
                if ((mergeAndDelete == false) && (fileName != null)
                        && (fileName.equals(loadingFileName) == true)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes, if it matches the running save, clears savingFileName and
     * then starts any queued load, so a queued load begins only once that save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app622781.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName) == true)) {
                    // Copying the start time rather than the current time keeps changes made
                    // during the save unsaved. Example: a save starts at 100, a status change
                    // comes at 150 and SAVED arrives at 200, so lastSavedTime becomes 100 and
                    // hasUnsavedChanges stays true.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app622781.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName) == true)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app622781.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName) == true)) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        /**
         * Tells clients that the named cache file has been written.
         */
        private void broadcastSaved(String fileName) {
            final Intent newIntent = new Intent();
            newIntent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.SAVED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(newIntent);
        }
    }

    /**
     * Handles FileDownloader outcomes. isCurrentCache is true when the download was started for
     * the cache file that is current now. Each branch acts only on a non-empty URI that belongs to
     * the current cache or is held by the current map. currentCache is always set here because
     * onDestroy unregisters this receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = ((cacheFileName != null)
                    && (cacheFileName.equals(currentFileName) == true));
            if ("com.ixlerel.dev5820.app622781.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && ((isCurrentCache || currentCache.containsItem(fromUri)))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.TO_PATH");
                    // Marks the item and records the URI as pending; a URI already pending from
                    // downloadFile stays a single entry.
                    currentCache.setItemStatus(fromUri, CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.ixlerel.dev5820.app622781.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && ((isCurrentCache || currentCache.containsItem(fromUri)))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.TO_PATH");
                    // The flag is set before the status so that anything reacting to the
                    // DOWNLOADED status already sees the item as downloaded. A PendingIntent that
                    // was cancelled in the meantime raises CanceledException, which is dropped.
                    currentCache.setItemFlag(fromUri, true);
                    currentCache.setItemStatus(fromUri, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // Computed before the URI leaves the set. A download started for the current
                    // cache counts even when it was not pending, and a pending download counts
                    // even when the cache has changed since. Reaching zero saves first and then
                    // leaves the foreground, so the final status changes are written.
                    boolean wasPending = (isCurrentCache || isPendingDownload(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // a download for another cache file is handed to the updater service
                if (isCurrentCache == false) {
                    String fromUrl = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI");
                    String toPath = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.TO_PATH");
                    if ((cacheFileName != null) && (cacheFileName.isEmpty() == false)
                            && (fromUrl != null) && (fromUrl.isEmpty() == false) && (toPath != null)
                            && (toPath.isEmpty() == false)) {
                        final Intent declineIntent = new Intent(
                                "com.ixlerel.dev5820.app622781.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            declineIntent.putExtras(intent.getExtras());
                        }
                        declineIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        declineIntent.putExtra("com.ixlerel.dev5820.app622781.extra.KEY", fromUrl);
                        declineIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PATH", toPath);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,
                                declineIntent);
                    }
                }
            }
            // Updates the shared notification in place under the foreground id, showing only the
            // last path segment. Example: "/data/cache/track1.mp3" shows "track1.mp3"; a path with
            // only backslashes is split at the last backslash, and a path with neither separator
            // is shown whole.
            if ("com.ixlerel.dev5820.app622781.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && ((isCurrentCache || currentCache.containsItem(fromUri)))) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev5820.app622781.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev5820.app622781.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        int position = toPath.lastIndexOf('/');
                        if (position < 0) {
                            position = toPath.lastIndexOf('\\');
                        }
                        if (position >= 0) {
                            fileName = toPath.substring(position + 1);
                        } else {
                            fileName = toPath;
                        }
                    }
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    // The byte counts are cast to int for setProgress, with the maximum first and
                    // then the current value, as a determinate bar.
                    notificationBuilder.setContentText(fileName).setProgress((int) totalBytes,
                            (int) progressBytes, false);
                    Notification notification = notificationBuilder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.ixlerel.dev5820.app622781.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && ((isCurrentCache || currentCache.containsItem(fromUri)))) {
                    // A cancelled download sends no broadcast of its own; clients see it only
                    // through the CANCELLED status change.
                    currentCache.setItemStatus(fromUri, CacheState.CANCELLED);
                    boolean wasPending = (isCurrentCache || isPendingDownload(fromUri));
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A message from the downloader goes out in the FILE extra of the ERROR broadcast;
            // without one, broadcastError sends an empty FILE.
            if ("com.ixlerel.dev5820.app622781.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && ((isCurrentCache || currentCache.containsItem(fromUri)))) {
                    currentCache.setItemStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // Releases the download the same way as DOWNLOADED and CANCELLED: drop it from
                    // the pending set, lower the count, and at zero save and leave the foreground.
                    boolean wasPending = (isCurrentCache || isPendingDownload(fromUri));
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Passes the downloader's DOWNLOADING outcome on to clients with the same URI and path.
         */
        private void broadcastDownloading(String fromUri, String toPath) {
            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev5820.app622781.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev5820.app622781.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads handed over by FileDownloaderReceiver. KEY
     * holds the source URI, so it matches the pending set, which is keyed by URI. SAVED always
     * sends DOWNLOADED, but only a URI that is still pending lowers the count; CANCELLED and ERROR
     * only release a pending URI and send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app622781.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.KEY");
                if ((fileName != null) && (fileName.length() > 0)) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    if (isPendingDownload(fileName)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileName);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileName, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fileName, toPath);
                    }
                }
            } else if ("com.ixlerel.dev5820.app622781.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.KEY");
                if ((fileName != null) && (fileName.length() > 0) && isPendingDownload(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev5820.app622781.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.KEY");
                if ((fileName != null) && (fileName.length() > 0) && isPendingDownload(fileName)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileName);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The name must be non-null. If it is already current, nothing happens. With a named cache
     * current, that map is re-registered and saved before switching without a merge. With no name
     * selected yet, the switch merges, so items set before any selection move into the chosen
     * cache. Example: items added before selectCache("a") end up in A's map.
     */
    @Override
    public void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    registerCache(currentFileName, currentCache);
                    saveCacheFile(currentFileName);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            switchCache(fileName, false);
        }
    }

    /**
     * The item setters change only the current map and do nothing while it is null; the status
     * setters reach clients through statusCallback.
     */
    @Override
    public void setItemWithStatus(String fromUri, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemWithStatus(fromUri, size, status);
        }
    }

    @Override
    public void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setItemSize(fromUri, size);
        }
    }

    @Override
    public void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setItemFlag(fromUri, flag);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemStatus(fromUri, status);
        }
    }

    /**
     * Starts a download with no overwrite and no autoplay; the rules of downloadFile apply.
     */
    @Override
    public boolean startDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached copy is reused, or when the
     * download is handed to FileDownloader. Returns false with no current map, an empty URI, or no
     * connection. The foreground notification starts before any check, and every early exit except
     * the pending one lowers the count again.
     */
    @Override
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        Notification notification = notificationBuilder.setContentText("").build();
        startForegroundNotification(notification);
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // A map entry marked downloaded is reused only while its file still exists; if the
            // file is gone, the code goes on to download it again.
            if ((overwrite == false) && (currentCache.isDownloaded(fromUri) == true)) {
                String path = currentCache.getPath(fromUri);
                File fileName = new File(path);
                if (fileName.exists()) {
                    currentCache.setItemStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    stopForegroundNotification();
                    return true;
                }
            }
            if (ConnectionChecker.isOnline() == true) {
                // The target directory is created and the path stored in the map before the
                // downloader starts, so the map already knows the file path when DOWNLOADING
                // arrives.
                currentCache.setItemStatus(fromUri, CacheState.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                String toFile = currentCache.createFilePath(fromUri);
                currentCache.setPath(fromUri, toFile);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", autoplay);
                // The current file name goes with the request so the receiver can tell later
                // whether the finished download belongs to the cache that is current then.
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument decides only whether a cached copy is reused above; the
                // downloader always receives OVERWRITE as false.
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.OVERWRITE", false);
                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev5820.app622781.extra.UNACCEPTABLE_MIME_TYPES",
                        invalidMimeTypes);
                // The URI is added as pending only after the downloader has been started; a repeat
                // call for it then returns true at the top without starting a second download.
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Only a queued or downloading item is cancelled; the result comes back as the downloader's
     * CANCELLED broadcast, which sets the status and releases the foreground count.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheState status = currentCache.getState(fromUri);
            if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING)) {
                final Intent cancelIntent = new Intent("com.ixlerel.dev5820.app622781.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Accepts the request only while online and with the item marked downloaded. It returns true
     * from then on, even when the stored path is empty, and reports the actual result by a DELETED
     * or ERROR broadcast.
     */
    @Override
    public boolean deleteCache(final String fromUri) {
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)
                && (ConnectionChecker.isOnline() == true)
                && (currentCache.isDownloaded(fromUri) == true)) {
            final String fileName = currentCache.getPath(fromUri);
            if ((fileName != null) && (fileName.length() > 0)) {
                File deleteFile = new File(fileName);
                // The map is captured so the callback updates the map that held the item, even if
                // another cache has become current by the time the delete finishes.
                final AudioCacheMap cacheMap = currentCache;
                if (deleteFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean wasDeleted) {
                            if (wasDeleted) {
                                cacheMap.setItemFlag(fromUri, false);
                                cacheMap.setItemStatus(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, fileName);
                            } else {
                                broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, fileName));
                            }
                        }
                    }).execute(new String[] {
                            fileName
                    });
                } else {
                    // With the file already gone, the item is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setItemFlag(fromUri, false);
                    currentCache.setItemStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The name must be non-null. Names flagged as not found and the current name are skipped.
     * Otherwise the loader runs with MERGE_AND_DELETE, and its LOADED outcome goes through
     * mergeAndDelete. loadingFileName is left alone, so a prefetch does not block a normal load.
     */
    @Override
    public void prefetchCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if ((notFound == false) && (fileName.equals(currentFileName) == false)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev5820.app622781.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The getters read from the current map and return an empty string, false or CacheItem.empty()
     * when there is none.
     */
    @Override
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean containsItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.containsItem(fromUri);
        }
        return false;
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public String getPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    @Override
    public String getItemName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItemName(fromUri);
        }
        return "";
    }

}
