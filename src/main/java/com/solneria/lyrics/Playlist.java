/*
 * Holds an ordered list of AudioItems for one section, with a current index that next and previous
 * move according to OrderMode and RepeatMode. PlaylistBuilder collects tracks from string-array
 * resources and expands podcast feed entries by fetching and parsing their RSS over HTTP; after a
 * cancel or a failed fetch, build gives null. PlaylistStore writes a playlist as JSON to
 * app-private storage and reads it back through a fresh builder. The builder and the store keep
 * volatile flags, so another thread can watch or stop their work.
 */
package com.solneria.lyrics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The tracks of one section, with the current track and the play modes. Its id is the section's
 * data path (e.g. "Podcast_1586519433_6d715875b2/podcast_playlist_1"), which is also the asset
 * folder of its bundled files.
 */
public class Playlist {

    /**
     * All three modes are stored by name() and read back with valueOf. Renaming a constant makes
     * older saved playlists throw and fail to load.
     */
    public enum StartMode { MANUAL }

    public enum OrderMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator is shared by all playlists, and shuffle order differs from run to run.
     */
    private static final Random random = new Random();

    public final String id;
    public final String title;
    public final String folder;
    /** The episode screen the playlist was made for, and the section part that its class name contains. */
    public final String activityClassName;
    public final String activityClassPart;
    public final String description;
    public final String extra;
    public final String source;
    public final int flags;
    public StartMode startMode;
    public OrderMode orderMode;
    public RepeatMode repeatMode;
    /** How the list shows the current track: playing, paused, ... */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * -1 means no current track. Every write keeps this either -1 or a valid index of the fixed
     * items list.
     */
    private int currentIndex = -1;
    /** The tracks of this shuffle round that have been played. */
    private final Set<Integer> shufflePlayed = new HashSet<Integer>();

    private Playlist(PlaylistBuilder builder) {
        // A null path or title becomes an empty string, so id.equals in isSameAs never meets null.
        id = builder.dataPath != null ? builder.dataPath : "";
        title = builder.title != null ? builder.title : "";
        folder = id;
        activityClassName = builder.episodeClassName;
        // The part before the first slash, or the whole id when it has none; for example "a/b/c"
        // gives "a".
        activityClassPart = id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
        // description, extra, source and flags are only carried along and written by
        // PlaylistStore; nothing in this class reads them.
        description = builder.description;
        extra = builder.extra;
        source = builder.source;
        flags = builder.flags;
        startMode = builder.startMode;
        orderMode = builder.orderMode;
        repeatMode = builder.repeatMode;
        // The builder's list is copied, so tracks added to the builder later do not change this
        // playlist. The AudioItem objects themselves are shared.
        items = new ArrayList<>(builder.items);
    }

    /** True when one of the entries is a podcast feed, which must be fetched to give its episodes. */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesId);
        String[] files = res.getStringArray(trackFilesId);
        // Loops over files, so when the types array is shorter, "" is passed as the type of the
        // remaining entries. Only the resources are read; no feed is fetched here.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.of(i < types.length ? types[i] : "", files[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called before matches(); there is nothing to prepare, matches() compares the lists directly. */
    public static void initialize() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index, such as one past the end, clears the selection to -1 instead of
        // keeping the old track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // Without the -1 check, isCurrent(-1) would be true whenever nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, and the first match wins when the list has
            // duplicates.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first equal uri wins, and a null argument gives -1 because String.equals(null)
            // is false.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks are now. */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Playlist other) {
        // Sizes are compared first, so the loop below can index other.items safely.
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track by the order and repeat modes. A track that ended is played again
     * in ONE_TRACK mode; past the last track the list starts over only in ALL_TRACKS mode.
     * Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK, a finished track keeps its index and true is returned so the caller
        // plays it again. A MANUAL advance skips this step and moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next;
        // A one-track list in shuffle mode takes the sequential path, because the draw loop below
        // could never find an index other than the current one.
        if (orderMode == OrderMode.SHUFFLE && items.size() > 1) {
            // Shuffle plays each track once a round; with repeat off the playlist ends after a round.
            if (isValidIndex(currentIndex)) {
                // The track just left is marked as played before the round check, so a round ends
                // once every index is in the set.
                shufflePlayed.add(currentIndex);
            }
            // Example with 3 tracks: after playing 2, 0 and 1, the set holds all three. It is
            // cleared, and unless repeat is ALL_TRACKS, next returns false and the index stays
            // put.
            if (shufflePlayed.size() >= items.size()) {
                shufflePlayed.clear();
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
            }
            // Draws until it finds an unplayed index that is not the current one. One always
            // exists, because either the set was not full, or it was just cleared and the list has
            // two or more tracks.
            do {
                next = random.nextInt(items.size());
            } while (shufflePlayed.contains(next) || next == currentIndex);
        } else {
            // With nothing selected, -1 + 1 starts at index 0.
            next = currentIndex + 1;
        }
        // Only the sequential path can pass the end. For example, 3 tracks at index 2 give 3,
        // which wraps to 0 under ALL_TRACKS and otherwise returns false with the index left on 2.
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Ignores shuffle and steps back one index. At index 0, or with nothing selected, it wraps to
     * the last track only under ALL_TRACKS and otherwise stays put.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Builds a Playlist. Set the fields, add the tracks, then build(). Adding a podcast feed fetches
     * it, which may take long; cancel() from another thread stops it and build() then gives null.
     */
    public static class PlaylistBuilder {
        public String dataPath;
        public String episodeClassName;
        public StartMode startMode = StartMode.MANUAL;
        public OrderMode orderMode = OrderMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String extra;
        public String source;
        public int flags;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because addTracks runs on a worker while isStarted, isRunning,
         * isCancelled and cancel are called from another thread.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * Kept so cancel can disconnect a fetch that is blocked on the network.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            // An Activity context supplies the activity's title and any other context an empty
            // one. The id is left null for the caller to set in dataPath.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "");
        }

        public PlaylistBuilder(String id, String title) {
            this.dataPath = id;
            this.title = title;
        }

        /**
         * The four arrays are matched by index. Shorter title, description or type arrays give
         * empty values for the later files.
         */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** One track per entry; a podcast feed entry is fetched and gives one track per episode. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is true only while addTracks runs, so another thread can tell a build in
            // progress from one not begun or already done. Repeated calls add to the same list.
            started = true;
            // The loop stops after a failed feed or a cancel and leaves later entries out; build
            // then gives null anyway.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.Type type = AudioItem.Type.of(i < types.length ? types[i] : "", files[i]);
                if (type == AudioItem.Type.PODCAST) {
                    addFeed(files[i], title);
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            started = false;
            return this;
        }

        /**
         * running covers one feed fetch, and the finally clears it on every path.
         */
        private void addFeed(String feedUri, String feedTitle) {
            running = true;
            try {
                connection = (HttpURLConnection) new URL(feedUri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // A cancel that came before connection was stored found nothing to disconnect, so
                // the flag is checked again before getInputStream connects.
                if (cancelled) {
                    return;
                }
                InputStream in = connection.getInputStream();
                try {
                    for (AudioItem episode : parseFeed(in)) {
                        // Each episode's album is the title from the feed entry in the resources,
                        // not the title inside the feed.
                        episode.album = feedTitle;
                        items.add(episode);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException e) {
                // cancel sets the flag before disconnecting, so the exception its disconnect
                // causes is not counted as a failure. Any other exception is, and build then gives
                // null.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                // Disconnect runs on every path, including cancel and the early return above.
                if (connection != null) {
                    connection.disconnect();
                }
                running = false;
            }
        }

        /** The episodes of an RSS 2.0 feed: each item with an enclosure, in feed order. */
        static List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
            List<AudioItem> episodes = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names such as itunes:duration arrive as the literal
            // qualified name, which the checks below rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration or the byte order
            // mark.
            parser.setInput(in, null);
            String title = "", description = "", date = "", uri = null, duration = "";
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getName is null for text events; putting the string constants on the left keeps
                // the equals calls null-safe.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Each item starts with empty fields, so no value carries over from the
                    // previous episode.
                    if ("item".equals(name)) {
                        inItem = true;
                        title = description = date = duration = "";
                        uri = null;
                    } else if (inItem && "enclosure".equals(name)) {
                        // getAttributeValue gives null when the url attribute is absent.
                        uri = parser.getAttributeValue(null, "url");
                    } else if (inItem && "title".equals(name)) {
                        // nextText leaves the parser on the element's END_TAG, so the loop's
                        // next() continues after it.
                        title = parser.nextText().trim();
                    } else if (inItem && "description".equals(name)) {
                        description = parser.nextText().trim();
                    } else if (inItem && "pubDate".equals(name)) {
                        date = parser.nextText().trim();
                    } else if (inItem && "itunes:duration".equals(name)) {
                        duration = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // An item without an enclosure url is dropped, so a feed of text-only posts
                    // yields no tracks.
                    if (uri != null && !uri.isEmpty()) {
                        AudioItem episode = new AudioItem(uri, title, description, AudioItem.Type.REMOTE);
                        // The date stays the raw pubDate text; it is not parsed here.
                        episode.date = date;
                        episode.duration = parseDuration(duration);
                        episodes.add(episode);
                    }
                }
            }
            return episodes;
        }

        /** Seconds from "SS", "MM:SS" or "HH:MM:SS"; 0 when empty or unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 =
                    // 3723. An empty string fails parseInt and gives 0, as does "1:2x", while
                    // "1:90" gives 150 because there is no range check.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist, or null when it was cancelled or a feed could not be fetched. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            return new Playlist(this);
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            // connection is read once into a local so the null check and the disconnect see the
            // same object while the worker may reassign it.
            HttpURLConnection fetching = connection;
            if (fetching != null) {
                fetching.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. load() then toPlaylist()
     * reads; the constructor with a playlist then save() writes. Setting state to CANCELLED from
     * another thread stops a load.
     */
    public static class PlaylistStore {
        /**
         * The same field reports both loading and saving; FAILED can come from either.
         */
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile, because a load runs on a worker while another thread may set CANCELLED.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the stored copy was written, in milliseconds since the epoch. */
        public long loadedAt;
        /**
         * Set only by the constructor that takes a playlist, which save needs.
         */
        private Playlist playlist;
        /**
         * Set only by a successful load, which toPlaylist needs.
         */
        private JSONObject data;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file; an unreadable one ends FAILED. */
        public void load(Context context, String fileName) throws IOException {
            // If openFileInput throws, the exception propagates and the state stays LOADING.
            state = LoadState.LOADING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                // The cancel check runs between 8 KB reads, so a cancel stops after the current
                // chunk and leaves the state CANCELLED with no data.
                for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                data = new JSONObject(text.toString("UTF-8"));
                // A file without savedAt counts as unreadable: getLong throws and the state
                // becomes FAILED.
                loadedAt = data.getLong("savedAt");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.FAILED;
            }
        }

        /**
         * Rebuilds through a fresh PlaylistBuilder without calling addTracks, so no feed is
         * fetched and the stored episodes come back exactly as saved. Nothing cancels this
         * builder, so build never gives null here.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                PlaylistBuilder builder = new PlaylistBuilder(data.getString("id"), data.getString("title"));
                // save's put with a null value leaves the key out, and optString with a null
                // fallback brings such a field back as null.
                builder.episodeClassName = data.optString("episodeClassName", null);
                builder.description = data.optString("description", null);
                builder.extra = data.optString("extra", null);
                builder.source = data.optString("source", null);
                // A missing flags value gives 0.
                builder.flags = data.optInt("flags");
                builder.startMode = StartMode.valueOf(data.getString("startMode"));
                builder.orderMode = OrderMode.valueOf(data.getString("orderMode"));
                builder.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                JSONArray tracks = data.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Track fields use optString without a fallback, so a null title, artist or
                    // album that save left out comes back as an empty string.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.date = track.optString("date");
                    item.duration = track.optInt("duration");
                    builder.items.add(item);
                }
                // The playlist starts with no current track, and playbackState is back at its
                // default.
                return builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                // valueOf's IllegalArgumentException for an unknown mode or type is caught along
                // with JSON errors and wrapped, so callers handle a single checked exception.
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("episodeClassName", playlist.activityClassName);
                json.put("description", playlist.description);
                json.put("extra", playlist.extra);
                json.put("source", playlist.source);
                json.put("flags", playlist.flags);
                json.put("startMode", playlist.startMode.name());
                json.put("orderMode", playlist.orderMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // load reads this back into loadedAt, and a file without it does not load.
                json.put("savedAt", System.currentTimeMillis());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // type.name() is read back with AudioItem.Type.valueOf, so the constant names
                    // form part of the file format.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("date", item.date)
                            .put("duration", item.duration).put("type", item.type.name()));
                }
                json.put("items", tracks);
                // MODE_PRIVATE replaces any existing file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // SAVED is set only after the stream closes; an IOException from writing
                // propagates and leaves the state SAVING.
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
