package com.ixlerel.dev5820.app622781;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import com.ixlerel.dev5820.app622781.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, a play order (sequential or shuffled) and a
 * repeat mode. Lists are built by {@link PlaylistExpander} and stored by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** How the list was built: AUTOMATIC = from the activity's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    /** Asset folder prefix; null or "" = assets root. */
    public String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /** Class name of the owning activity, opened from the playback notification. */
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** Last playback state stored by the activity. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;

    /** Item indices in shuffled play order, used while shuffleMode is SHUFFLE. */
    private final List<Integer> shuffledOrder = new ArrayList<>();

    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            shuffledOrder.add(i);
        }
    }

    /** No static state needs loading; callers may call it before using playlists. */
    public static void ensureInitialized() {
    }

    /**
     * True when any entry of the types array is a podcast or playlist with a non-empty file entry,
     * so the list can only be built by fetching those entries.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length; i++) {
            TrackType type = typeOf(types[i]);
            if ((type == TrackType.PODCAST || type == TrackType.PLAYLIST) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Maps a track_types entry (case-insensitive) to its type; unknown entries are files. */
    private static TrackType typeOf(String name) {
        for (TrackType type : TrackType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return TrackType.FILE;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One step forward in play order. With ONE_TRACK repeat, the end of a track (AUTOMATIC) keeps
     * the index. At the end of the list it wraps to the start only for ALL_TRACKS. With no current
     * track it moves to the first one. Returns whether the index moved.
     */
    public boolean next(AdvanceReason reason) {
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC) {
            return false;
        }
        return moveTo(getOrderPosition() + 1);
    }

    /**
     * One step back in play order. At the start it wraps to the end only for ALL_TRACKS. With no
     * current track it moves to the first one. Returns whether the index moved.
     */
    public boolean previous() {
        int position = getOrderPosition();
        return moveTo(position == -1 ? 0 : position - 1);
    }

    /** New random play order with the current item first; item indices stay the same. */
    public void shuffle() {
        Collections.shuffle(shuffledOrder);
        if (shuffledOrder.remove(Integer.valueOf(currentIndex))) {
            shuffledOrder.add(0, currentIndex);
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Same list with the same uris in the same order. */
    public boolean isEqualTo(Object o) {
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o)) {
            return false;
        }
        Playlist other = (Playlist) o;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Position of the current item in play order; -1 when there is none. */
    private int getOrderPosition() {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder.indexOf(currentIndex) : currentIndex;
    }

    private boolean moveTo(int position) {
        if (items.isEmpty()) {
            return false;
        }
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = position < 0 ? items.size() - 1 : 0;
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder.get(position) : position;
        return true;
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Builds a playlist from the activity's resource arrays (fromResources), or, on a
     * PlaylistManager's worker thread, from the same arrays with podcast and playlist entries
     * replaced by the tracks fetched from their URLs (expand).
     */
    public static class PlaylistExpander {

        private static final Pattern YEAR = Pattern.compile("\\d{4}");
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

        public String playlistKey;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private final List<AudioItem> tracks = new ArrayList<>();

        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /** Activity form: the caller sets playlistKey and the other fields. */
        public PlaylistExpander(Context context) {
        }

        /** PlaylistManager form. */
        public PlaylistExpander(String id, String name) {
            this.playlistKey = id;
            this.name = name;
        }

        /** Adds one track per entry; podcast and playlist entries stay as placeholder items. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
            }
            return this;
        }

        /**
         * Adds one track per entry, fetching podcast feeds and M3U/PLS playlists synchronously.
         * A failed fetch or a cancel stops it, and build then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = typeOf(types[i]);
                    if (type == TrackType.PODCAST) {
                        addPodcastItems(fetch(files[i]));
                    } else if (type == TrackType.PLAYLIST) {
                        addPlaylistItems(fetch(files[i]), titles[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Null if a fetch failed or the expander was cancelled. */
        public Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = playlistKey;
            playlist.name = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Safe from any thread; expand stops before its next fetch. */
        public void cancel() {
            cancelled = true;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                return readText(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        /**
         * One FILE track per RSS item with an enclosure: item title, description and pubDate
         * year, channel author as artist and channel title as album.
         */
        private void addPodcastItems(String rss) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(rss));
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            List<AudioItem> items = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(tag)) {
                        item = new AudioItem(null, "", "", TrackType.FILE);
                    } else if (item == null && parser.getDepth() == 3) {
                        // rss > channel > title / author / itunes:author
                        if ("title".equals(tag)) {
                            channelTitle = parser.nextText();
                        } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                            channelAuthor = parser.nextText();
                        }
                    } else if (item != null && parser.getDepth() == 4) {
                        if ("title".equals(tag)) {
                            item.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if ("pubDate".equals(tag)) {
                            Matcher year = YEAR.matcher(parser.nextText());
                            item.year = year.find() ? year.group() : null;
                        } else if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    if (item.uri != null) {
                        items.add(item);
                    }
                    item = null;
                }
            }
            for (AudioItem podcastItem : items) {
                podcastItem.artist = channelAuthor;
                podcastItem.album = channelTitle;
                tracks.add(podcastItem);
            }
        }

        /**
         * One track per M3U or PLS entry, titled from #EXTINF / TitleN or else from the resource
         * entry. An entry with a known length (>= 0) is a FILE; one with length -1 or none is a
         * live STREAM.
         */
        private void addPlaylistItems(String text, String title, String description) {
            String[] lines = text.split("\r?\n");
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                Map<String, String> values = new HashMap<>();
                for (String line : lines) {
                    Matcher matcher = PLS_LINE.matcher(line.trim());
                    if (matcher.matches()) {
                        values.put(matcher.group(1).toLowerCase(Locale.US) + matcher.group(2), matcher.group(3).trim());
                    }
                }
                for (int n = 1; values.containsKey("file" + n); n++) {
                    addPlaylistItem(values.get("file" + n), values.get("title" + n), values.get("length" + n), title, description);
                }
            } else {
                String entryTitle = null;
                String entryLength = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryLength = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addPlaylistItem(line, entryTitle, entryLength, title, description);
                        entryTitle = null;
                        entryLength = null;
                    }
                }
            }
        }

        private void addPlaylistItem(String uri, String entryTitle, String length, String title, String description) {
            boolean live = length == null || length.startsWith("-");
            tracks.add(new AudioItem(uri, TextUtils.isEmpty(entryTitle) ? title : entryTitle, description,
                    live ? TrackType.STREAM : TrackType.FILE));
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. The PlaylistManagers read
     * with open (header and timestamp) and then read (the list), and write with save.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** The main thread may set CANCELLED while a worker thread reads. */
        public volatile LoadState state = LoadState.PENDING;

        /** When the file was written (ms); 0 if unknown. */
        public long timestamp;

        private final Playlist playlist;

        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the file. A missing file throws FileNotFoundException; content that
         * does not parse sets FAILED.
         */
        public void open(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            String text = readText(context.openFileInput(fileName));
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /** The list read by a successful open. */
        public Playlist read(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.creator = json.optString("creator", null);
                result.info = json.optString("info", null);
                result.annotation = json.optString("annotation", null);
                result.image = json.optString("image", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.source = PlaylistSource.valueOf(json.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.setCurrentIndex(json.getInt("currentIndex"));
                if (result.shuffleMode == ShuffleMode.SHUFFLE) {
                    result.shuffle();
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONObject root = new JSONObject();
                root.put("version", 1);
                root.put("timestamp", timestamp);
                root.put("id", playlist.id);
                root.put("name", playlist.name);
                root.put("folder", playlist.folder);
                root.put("creator", playlist.creator);
                root.put("info", playlist.info);
                root.put("annotation", playlist.annotation);
                root.put("image", playlist.image);
                root.put("ownerClassName", playlist.ownerClassName);
                root.put("source", playlist.source.name());
                root.put("shuffleMode", playlist.shuffleMode.name());
                root.put("repeatMode", playlist.repeatMode.name());
                root.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                root.put("tracks", tracks);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
