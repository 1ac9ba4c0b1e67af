package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An ordered list of AudioItems with a current index, the modes that move it, and what the
 * screens and AudioService share about it.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the listener asked for the move; AUTOMATIC: the last track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistKind { MANUAL, PODCAST }

    private static final Random random = new Random();

    public String id;
    public String name;
    public String folder;
    public String author;
    public String description;
    public String artwork;
    public String link;
    public String activityClassName;
    public String activitySimpleName;
    public PlaylistKind kind = PlaylistKind.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * True when an entry of the playlist's arrays must be expanded in the background (a podcast
     * feed), so the playlist is loaded or expanded by its PlaylistManager instead of built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Kept for the callers that ask for it before they compare playlists; nothing to set up. */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    /** Returns null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return getCurrentIndex() == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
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

    /** True only for this very object. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /** True when the other playlist has this one's id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Moves to the next track: a random one under SHUFFLE, else the following one. At the end it
     * wraps when repeating all tracks or when asked by the listener; a track that ends by itself
     * under ONE_TRACK plays again. Returns false when there is no next track.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        int index = getCurrentIndex();
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && index != -1) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int next;
            do {
                next = random.nextInt(items.size());
            } while (next == index);
            currentIndex = next;
            return true;
        }
        if (index + 1 < items.size()) {
            currentIndex = index + 1;
            return true;
        }
        if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track, wrapping to the last from the first. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int index = getCurrentIndex();
        currentIndex = index > 0 ? index - 1 : items.size() - 1;
        return true;
    }

    /**
     * Reads and writes a playlist file in the app's private storage. The file is a JSON object:
     * the time it was saved ("timestamp", epoch ms), every field of the Playlist and its "tracks",
     * with enums stored by name. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        /** A loader that reads a file. */
        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, an
         * unreadable one IOException; a cancelled loader reads nothing.
         */
        public void open(Context context, String fileName) throws IOException {
            if (!begin(LoaderState.LOADING)) {
                return;
            }
            try {
                JSONObject file = new JSONObject(readText(context.openFileInput(fileName)));
                timestamp = file.getLong("timestamp");
                json = file;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(fileName + ": " + e.getMessage());
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            end();
        }

        /** Builds the Playlist from the file that open() read. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file was read");
            }
            try {
                Playlist p = new Playlist();
                p.id = text(json, "id");
                p.name = text(json, "name");
                p.folder = text(json, "folder");
                p.author = text(json, "author");
                p.description = text(json, "description");
                p.artwork = text(json, "artwork");
                p.link = text(json, "link");
                p.activityClassName = text(json, "activityClassName");
                p.activitySimpleName = text(json, "activitySimpleName");
                p.kind = PlaylistKind.valueOf(json.getString("kind"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(t, "uri"), text(t, "title"), text(t, "description"),
                            AudioItem.TrackType.valueOf(t.getString("trackType")));
                    item.artist = text(t, "artist");
                    item.album = text(t, "album");
                    item.author = text(t, "author");
                    item.location = text(t, "location");
                    item.date = text(t, "date");
                    item.duration = t.getInt("duration");
                    p.items.add(item);
                }
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file: " + e.getMessage());
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            if (!begin(LoaderState.SAVING)) {
                return;
            }
            try {
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("timestamp", timestamp);
                file.put("id", playlist.id);
                file.put("name", playlist.name);
                file.put("folder", playlist.folder);
                file.put("author", playlist.author);
                file.put("description", playlist.description);
                file.put("artwork", playlist.artwork);
                file.put("link", playlist.link);
                file.put("activityClassName", playlist.activityClassName);
                file.put("activitySimpleName", playlist.activitySimpleName);
                file.put("kind", playlist.kind.name());
                file.put("shuffleMode", playlist.shuffleMode.name());
                file.put("repeatMode", playlist.repeatMode.name());
                file.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("author", item.author);
                    t.put("location", item.location);
                    t.put("date", item.date);
                    t.put("duration", item.duration);
                    t.put("trackType", item.trackType.name());
                    tracks.put(t);
                }
                file.put("tracks", tracks);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(fileName + ": " + e.getMessage());
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            end();
        }

        /** Moves to the working state; false when the loader was cancelled. */
        private synchronized boolean begin(LoaderState working) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = working;
            return true;
        }

        private synchronized void end() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        private static String text(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Builds a Playlist from the four parallel arrays of a screen (files, titles, descriptions,
     * track types). A PODCAST entry is an RSS feed: it is fetched and gives one REMOTE item per
     * episode with an enclosure. Any other entry gives one item. cancel() may come from another
     * thread while expand() runs.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String author;
        public String description;
        public String artwork;
        public String link;
        public String activityClassName;
        public PlaylistKind kind = PlaylistKind.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The tracks the playlist starts with, before those that expand() adds. */
        public List<AudioItem> items = new ArrayList<>();
        private final List<AudioItem> added = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the four string arrays and expands them. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                          int trackTypesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /**
         * Adds the items of each entry, fetching the podcast feeds. Stops at a cancel; a feed that
         * can't be read marks the expansion failed.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        if (TextUtils.isEmpty(files[i])) {
                            continue;
                        }
                        try {
                            readFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            if (!cancelled) {
                                e.printStackTrace();
                                failed = true;
                            }
                        } catch (RuntimeException e) {
                            // A connection that cancel() breaks off may fail inside HttpURLConnection.
                            if (!cancelled) {
                                throw e;
                            }
                        }
                    } else {
                        added.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                finished = true;
            }
            return this;
        }

        /**
         * The playlist, or null when expanding failed or was cancelled. The id and the name stand
         * in for each other when one is missing; the folder is the id.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id != null ? id : name;
            p.name = name != null ? name : id;
            p.folder = p.id;
            p.author = author;
            p.description = description;
            p.artwork = artwork;
            p.link = link;
            p.activityClassName = activityClassName;
            // The text an Episode's class name contains: the class's simple name, or without one
            // the screen's name that heads the id ("Podcast28107/podcast_playlist_0").
            if (activityClassName != null) {
                p.activitySimpleName = activityClassName.substring(activityClassName.lastIndexOf('.') + 1);
            } else {
                p.activitySimpleName = p.id != null ? p.id.split("/")[0] : "";
            }
            p.kind = kind;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            p.items.addAll(added);
            if (!p.items.isEmpty()) {
                p.currentIndex = 0;
            }
            return p;
        }

        /** Stops expanding, breaking off a feed that is being read. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }

        /** Fetches an RSS 2.0 feed and adds an item for each <item> with an <enclosure>. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.connect();
                // A cancel that came while connecting could not break the connection off yet.
                if (cancelled) {
                    return;
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new FileNotFoundException(url + ": HTTP " + c.getResponseCode());
                }
                // Namespaces are processed: itunes:duration and itunes:author come as their local names.
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new java.io.StringReader(readText(c.getInputStream())));
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        } else if (item == null) {
                            continue;
                        } else if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            item.date = parser.nextText().trim();
                        } else if ("duration".equals(tag)) {
                            item.duration = parseDuration(parser.nextText().trim());
                        } else if ("author".equals(tag)) {
                            item.author = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item != null && !TextUtils.isEmpty(item.uri)) {
                            added.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** Seconds from "H:MM:SS", "M:SS" or a plain count of seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }
}
