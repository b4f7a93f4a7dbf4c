/*
 * Robolectric tests of AudioCacheMap: eviction from a full map, reloading a saved map with verify,
 * merging two maps and a cancelled save. Each test builds its maps in memory, and the file tests
 * save and load through the test application's storage. NetworkState.init runs with the
 * application before every test.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NetworkState.init(app);
    }

    /** Marks the key downloaded, with a file on disk. */
    private File download(AudioCacheMap map, String key) throws Exception {
        // Creates an empty file at the map's own path for the key, so the file checks below find
        // it.
        File file = new File(map.getFilePath(key));
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so each key must be new within
        // a test.
        assertTrue(file.createNewFile());
        map.setPinned(key, true);
        map.setState(key, CacheItem.State.DOWNLOADED);
        return file;
    }

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion as "key path success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        File a = download(map, "http://host/a.mp3");
        File b = download(map, "http://host/b.mp3");
        // Reading a's state makes it the most recently used entry, so b becomes the oldest.
        map.getState("http://host/a.mp3");

        // A third key exceeds the capacity of 2 and evicts b along with its file.
        map.setProgress("http://host/c.mp3", 10);

        assertEquals(List.of("http://host/b.mp3 " + b.getPath() + " true"), deleted);
        assertFalse(b.exists());
        assertFalse(map.contains("http://host/b.mp3"));
        assertTrue(a.exists());
        assertTrue(map.isCached("http://host/a.mp3"));
    }

    @Test
    public void verifyLoadsTheFileAndDropsEntriesWhoseFilesAreGone() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        download(map, "http://host/kept.mp3");
        File gone = download(map, "http://host/gone.mp3");
        // The entry that loses its file keeps a progress of 300, which the test expects to survive
        // the reload.
        map.setProgress("http://host/gone.mp3", 300);
        map.save(app, "verify.dat", new CancelSignal());
        // The file is deleted after the save, so verify finds the entry but not its file.
        assertTrue(gone.delete());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.verify(app, "verify.dat", new CancelSignal());

        assertTrue(loaded.isCached("http://host/kept.mp3"));
        assertEquals(CacheItem.State.DOWNLOADED, loaded.getState("http://host/kept.mp3"));
        assertFalse(loaded.isCached("http://host/gone.mp3"));
        // The dropped download reads back as NONE, while its progress of 300 is still there.
        assertEquals(CacheItem.State.NONE, loaded.getState("http://host/gone.mp3"));
        assertEquals(300, loaded.getProgress("http://host/gone.mp3"));
        try {
            // A file that was never saved makes verify throw FileNotFoundException.
            loaded.verify(app, "missing.dat", new CancelSignal());
            throw new AssertionError("a missing cache file must throw");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap();
        // map holds a and b, other holds b and c, so only b is in both.
        map.setProgressAndState("a", 1, CacheItem.State.PAUSED);
        map.setProgress("b", 2);
        AudioCacheMap other = new AudioCacheMap();
        other.setProgressAndState("b", 5, CacheItem.State.STOPPED);
        other.setProgress("c", 7);

        // After the merge, a keeps its own values, b takes other's 5 and STOPPED, and c is added.
        map.mergeFrom(other);

        assertEquals(1, map.getProgress("a"));
        assertEquals(CacheItem.State.PAUSED, map.getState("a"));
        assertEquals(5, map.getProgress("b"));
        assertEquals(CacheItem.State.STOPPED, map.getState("b"));
        assertEquals(7, map.getProgress("c"));
    }

    @Test
    public void aCancelledSaveLeavesTheOldFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setProgress("a", 1);
        // The first save writes progress 1 to the file.
        map.save(app, "cancel.dat", new CancelSignal());
        map.setProgress("a", 2);
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();

        // The signal is cancelled before the call, so this save of progress 2 must not replace the
        // file.
        map.save(app, "cancel.dat", cancelled);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.verify(app, "cancel.dat", new CancelSignal());
        // Reading back 1 shows that the file still holds the first save.
        assertEquals(1, loaded.getProgress("a"));
    }
}
