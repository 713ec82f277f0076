/*
 * Keeps one CacheItem per URI in an access-ordered LinkedHashMap, so get and put make an entry the
 * most recent and overflow drops the least recently used one. Setters create missing items on
 * demand and report state changes to statusListener. The map can be saved as a JSON array in the
 * app's private files, then reloaded or merged into another map. All public methods lock the map
 * instance.
 */
package com.ixlerel.dev5820.app622781;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of track URIs, in least-recently-used order. Past maxItems the eldest item is
 * dropped, and its file deleted if it was downloaded.
 */
public class AudioCacheMap {

    /**
     * Called once deletion of an evicted downloaded item's file was attempted; result is what
     * File.delete returned.
     */
    public interface CacheDeleteListener {
        void onCacheDeleted(String url, String fileName, boolean result);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    public StatusListener statusListener;
    public CacheDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxItems, CacheDeleteListener listener) {
        deleteListener = listener;
        // The third argument true selects access order, so the first entry is the least recently
        // used. Example with maxItems 2: put A, put B, get A, put C evicts B.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion of a new key; returning true drops the eldest entry,
                // so the size falls back to maxItems.
                if (size() <= maxItems) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only items flagged cached with a non-empty path lose their file; other evicted
                // items leave without touching disk or the listener.
                if (item.cached && (item.fileName != null) && (item.fileName.length() > 0)) {
                    boolean deleted = new File(item.fileName).delete();
                    if (deleteListener != null) {
                        deleteListener.onCacheDeleted(item.uri, item.fileName, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Setters go through here, so each setter refreshes the item's recency, and creating a new
     * item can evict the eldest one.
     */
    private CacheItem obtainItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    private void changeState(String uri, CacheItem.CacheState state) {
        // The listener is told even when the state did not change, while the map's lock is held.
        obtainItem(uri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setItemWithStatus(String uri, int size, CacheItem.CacheState state) {
        obtainItem(uri).size = size;
        changeState(uri, state);
    }

    public synchronized void setItemSize(String uri, int size) {
        obtainItem(uri).size = size;
    }

    public synchronized void setItemFlag(String uri, boolean flag) {
        obtainItem(uri).cached = flag;
    }

    public synchronized void setItemStatus(String uri, CacheItem.CacheState state) {
        changeState(uri, state);
    }

    public synchronized void setPath(String uri, String path) {
        obtainItem(uri).fileName = path;
    }

    /**
     * Queries use get and so also refresh recency; containsItem uses containsKey and does not.
     */
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.cached;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // Returns an empty string, never null, for an unknown URI or an item without a path.
        return ((item != null) && (item.fileName != null)) ? item.fileName : "";
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI returns CacheItem.empty() without adding an entry.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized String getItemName(String uri) {
        // Takes the text after the last slash: "/a/b/x.mp3" gives "x.mp3", a path without a slash
        // is returned whole, and an unknown URI gives "".
        String path = getPath(uri);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public synchronized String getDirectory() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.ixlerel.dev5820.app622781/files/audio_cache";
    }

    /**
     * The hash keeps URIs that end in the same file name apart.
     */
    public synchronized String createFilePath(String uri) {
        // Example: a URI whose last segment is "my song.mp3" gives the directory, the hex of
        // uri.hashCode(), an underscore and "my_song.mp3"; a URI with no path segment ends right
        // after the underscore.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_"
                + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock; the CacheItem objects themselves end up
        // shared by both maps.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            // Existing entries win; added ones are new puts and can evict the eldest.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items as a JSON array to fileName in the app's files directory. Nothing is
     * written once the signal is cancelled.
     */
    public synchronized void saveToFile(Context context, String fileName, CancelSignal signal) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                // Cancelling returns before the file is opened, so the previous file content is
                // left as it was.
                if (signal.isCancelled()) {
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("uri", item.uri);
                // A null fileName leaves the key out, and loadFromFile reads the missing key back
                // as null through optString.
                object.put("fileName", item.fileName);
                object.put("cached", item.cached);
                object.put("size", item.size);
                object.put("state", item.state.name());
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the items stored in fileName. A missing file throws FileNotFoundException.
     */
    public synchronized void loadFromFile(Context context, String fileName, CancelSignal signal) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is absent, before anything is
        // read.
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                // A cancel keeps the items already added, so callers check the signal to know the
                // map is partial.
                if (signal.isCancelled()) {
                    return;
                }
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.uri = object.getString("uri");
                item.fileName = object.optString("fileName", null);
                item.cached = object.getBoolean("cached");
                item.size = object.getInt("size");
                // An unknown state name throws IllegalArgumentException from valueOf, which is not
                // wrapped in IOException.
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                // A loaded item replaces any entry with the same URI and may evict older ones,
                // deleting their files.
                items.put(item.uri, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
