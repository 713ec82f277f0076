/*
 * Handles each load request on the IntentService worker thread, one at a time, with a fresh cancel
 * signal. Only a map whose load finished uncancelled is registered with AudioCacheService, and the
 * outcome goes out as a local broadcast.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the AudioCacheMap stored under a filename, registers it with AudioCacheService and reports
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR by a local broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Replaced for each request and cancelled from onDestroy, which runs on the main thread.
     */
    private CancelSignal task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Lets a load still running on the worker stop early.
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
        String action;
        if ((filename == null) || (filename.length() == 0)) {
            action = "com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.ERROR";
        } else {
            // With no delete listener, files of items evicted while loading are deleted without
            // any notice.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            task = new SimpleCancelSignal();
            try {
                map.loadFromFile(this, filename, task);
                // loadFromFile returns normally when cancelled, so the signal is checked again to
                // keep a partial map from being registered.
                if (task.isCancelled()) {
                    action = "com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    action = "com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own action.
                action = "com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.ixlerel.dev5820.app622781.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent bi = new Intent(action);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which filename the broadcast answers.
        bi.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
    }
}
