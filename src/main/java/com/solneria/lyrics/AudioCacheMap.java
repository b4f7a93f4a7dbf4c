/*
 * Keeps a CacheItem per uri (pinned flag, state, file and temp paths, progress) in a LinkedHashMap
 * ordered by access, so the least recently used entry is always first. Writers go through obtain,
 * which creates a missing entry and may evict others. Readers return defaults for unknown keys and
 * create nothing. save and verify share one binary layout and must change together.
 * AudioCacheLoader fills a map with verify and registers it with the cache service, and setState
 * reports each real change to statusListener.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by uri. It holds at most maxItems entries: adding
 * one more drops the least recently used, whose downloaded file is deleted and reported to the
 * delete callback. The main thread changes it while a worker saves or loads it, so every access
 * holds its lock.
 */
public class AudioCacheMap {

    /**
     * Told of each downloaded file that eviction tried to delete, with whether the delete
     * succeeded.
     */
    public interface Callback {
        void onDeleteResult(String key, String filepath, boolean success);
    }

    /**
     * Has room for no entries, so anything put into it is evicted again at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first by save and checked first by verify; a file with any other number is rejected.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Set by the owner after construction and called outside the lock by setState.
     */
    AudioCacheApi.StatusListener statusListener;
    Callback deleteCallback;

    private final int maxItems;
    /**
     * The access-order flag (true) makes get move a key to the end. Reads such as isCached,
     * getState or getFilePath therefore count as use, but containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        // The capacity comes from AudioCacheService.getDefaultCacheSize(), and there is no delete
        // callback.
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxItems, final Callback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The directory of the downloaded files, on the external storage of the app.
     */
    public String getDirectory() {
        // Gives an empty string without a context. pathOf then builds a path relative to the
        // working directory.
        final Context context = NetworkState.getContext();
        if (context == null) return "";
        return new File(context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * Adds the entry, dropping the least recently used ones beyond maxItems.
     */
    private void put(final String key, final CacheItem item) {
        items.put(key, item);
        final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Entries are dropped from the front, least recently used first, until the size fits. With
        // maxItems 3, a fourth put drops the oldest entry. With maxItems 0, the new entry itself
        // goes too.
        while (items.size() > maxItems && it.hasNext()) {
            final Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            // The evicted entry's own path, or the generated one, is what gets deleted.
            final File file = new File(pathOf(eldest.getKey(), eldest.getValue()));
            if (file.exists()) {
                // The callback fires only when a file existed; entries without a file are dropped
                // silently.
                final boolean deleted = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        // Creating the entry through put means a write on a full map can evict another entry.
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private String pathOf(final String key, final CacheItem item) {
        // An empty stored path counts as none, which matters because verify reads absent paths
        // back as "".
        if (item != null && item.filePath != null && item.filePath.length() > 0) {
            return item.filePath;
        }
        // The hex hash prefix keeps uris that share a file name apart. For example, a key whose
        // hashCode is 255 gives "ff_" followed by the name guessed from the uri. A negative hash
        // prints as 8 hex digits.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Copies the other map's entries into this one; where both hold a key, the other's wins.
     */
    public synchronized void mergeFrom(final AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its own lock and then put while only this map's
        // lock is held.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (final Map.Entry<String, CacheItem> entry : entries) {
            // Each item is copied so the two maps never share a mutable CacheItem. Puts beyond
            // maxItems evict as usual.
            put(entry.getKey(), copy(entry.getValue()));
        }
    }

    private static CacheItem copy(final CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.pinned = item.pinned;
        copy.status = item.status;
        copy.filePath = item.filePath;
        copy.tempPath = item.tempPath;
        copy.progress = item.progress;
        return copy;
    }

    public synchronized boolean contains(final String key) {
        // Uses containsKey, so the check does not change the eviction order.
        return key != null && items.containsKey(key);
    }

    /**
     * True while the entry holds a downloaded file (it is pinned).
     */
    public synchronized boolean isCached(final String key) {
        // An unknown key is not cached. Merely having an entry, or being in state DOWNLOADED, is
        // not enough.
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.pinned;
    }

    /**
     * The file of a key, stored or made from the key under getDirectory. A stored path handed
     * back (as CacheItem.filePath) gives itself.
     */
    public synchronized String getFilePath(final String key) {
        if (key == null || key.length() == 0) return "";
        final CacheItem item = items.get(key);
        // An unknown absolute path is taken as a file path already and returned as given.
        if (item == null && key.startsWith(File.separator)) return key;
        return pathOf(key, item);
    }

    public synchronized String createTempPath(final String key) {
        // For example, the key's path plus ".part" gives ".../ff_song.mp3.part". Nothing is
        // stored.
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(final String key, final String path) {
        // The temp path lives only in memory, because save and verify do not carry it.
        obtain(key).tempPath = path;
    }

    public synchronized String getTempPath(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    public synchronized void setPath(final String key, final String path) {
        obtain(key).filePath = path;
    }

    /**
     * A copy of the entry, with its file path filled in; CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getCacheItem(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // The copy means callers cannot change the map through the returned item.
        if (item == null) return CacheItem.empty();
        final CacheItem copy = copy(item);
        copy.filePath = pathOf(key, item);
        return copy;
    }

    public synchronized int getProgress(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // -1 marks no entry.
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    public synchronized CacheItem.State getState(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.State.NONE;
    }

    public void setState(final String key, final CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            // The listener is told only when the state really changes, so setting the same state
            // again stays quiet.
            changed = item.status != state;
            item.status = state;
        }
        // The listener runs after the lock is released, so its work does not hold up other threads
        // using the map.
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setProgressAndState(final String key, final int progress, final CacheItem.State state) {
        synchronized (this) {
            // The progress and the state are set under two separate lock holds, so a reader in
            // between can see the new progress with the old state.
            obtain(key).progress = progress;
        }
        setState(key, state);
    }

    public synchronized void setPinned(final String key, final boolean pinned) {
        obtain(key).pinned = pinned;
    }

    /**
     * Writes every entry to the app file. The data goes to a temporary file that replaces the
     * old one only when complete, so a cancelled save leaves the old file as it was.
     */
    public void save(final Context context, final String filename, final CacheTask task) throws IOException {
        // A snapshot of copies is taken under the lock, so the slow file writing does not block
        // the main thread's access to the map.
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
            }
        }
        final File file = context.getFileStreamPath(filename);
        // The layout is the version, then the count, then for each entry the key, file path,
        // pinned flag, state name and progress. writeUTF throws for strings over 65535 encoded
        // bytes.
        final File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (final Map.Entry<String, CacheItem> entry : entries) {
                // A cancel leaves a short file, which is deleted below and never replaces the old
                // one.
                if (task.isCancelled()) break;
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null path is written as "", which verify reads back as "no stored path".
                out.writeUTF(item.filePath != null ? item.filePath : "");
                out.writeBoolean(item.pinned);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        // The temp file is removed so the next save starts fresh, and the previous file stays as
        // it was.
        if (task.isCancelled()) {
            temp.delete();
            return;
        }
        // The rename swaps the complete file in for the old one in one step. A failed rename
        // becomes an IOException.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file.getPath());
        }
    }

    /**
     * Loads the entries of the app file into this map, and checks their files: an entry whose
     * downloaded file is gone is no longer pinned, and DOWNLOADED becomes NONE. A missing cache
     * file throws FileNotFoundException. A cancel stops with the entries read so far.
     */
    public void verify(final Context context, final String filename, final CacheTask task) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(context.getFileStreamPath(filename))))) {
            // A file of another version is rejected instead of being misread field by field.
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + filename);
            }
            final int count = in.readInt();
            // A cancel is checked before each entry, so the entries already put stay in the map.
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                item.pinned = in.readBoolean();
                // The fields are read in the exact order save writes them.
                item.status = CacheItem.State.valueOf(in.readUTF());
                item.progress = in.readInt();
                // The existence check uses the stored path or the generated one, whichever pathOf
                // picks.
                if (item.pinned && !new File(pathOf(key, item)).exists()) {
                    item.pinned = false;
                    if (item.status == CacheItem.State.DOWNLOADED) {
                        item.status = CacheItem.State.NONE;
                    }
                }
                // Each entry goes in under the lock as it is read. If the file holds more entries
                // than maxItems, the earlier ones are evicted and their files deleted, exactly as
                // in put.
                synchronized (this) {
                    put(key, item);
                }
            }
        }
    }
}
