/*
 * Checks the tasks behind track info: Downloader turns a stream status page into a DownloadResult
 * or an error, and AssetMetadataTask and RemoteMetadataTask turn file tags into a LyricsResult.
 * Every listener call is appended to calls. The executor override makes execute run the background
 * step at once, while results reach listeners only when deliver idles the main looper, which is
 * why cancelling between the two stops them.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What the listeners got, in order: a result, or "error <code> <data>". */
    private final List<Object> calls = new ArrayList<>();

    /**
     * Stores the result object itself, or the error as a string so a test can check it with one
     * equality.
     */
    private final Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
        public void onResult(DownloadResult result) { calls.add(result); }
        public void onError(String data, int code) { calls.add("error " + code + " " + data); }
    };

    private final LyricsCallback tagsListener = new LyricsCallback() {
        public void onResult(LyricsResult result) { calls.add(result); }
    };

    @Before
    public void runTasksAtOnce() {
        // doInBackground runs inside execute(); onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs the onPostExecute calls posted so far; before this, calls stays empty.
     */
    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusPageGivesListenersBitrateStatusAndTitle() throws Exception {
        StubHost.start();
        new Downloader(downloadListener).execute(StubHost.URL + "live/stream.mp3");
        deliver();
        // The numbers and title come from the host's live/stream.mp3 page.
        DownloadResult result = (DownloadResult) calls.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Stand-in Band - Morning Set", result.getTitle());
    }

    /**
     * Skips the executor, so parse and onPostExecute run on the test thread, and removes the one
     * recorded call so each use sees only its own.
     */
    private String parse(String page) {
        Downloader downloader = new Downloader(downloadListener);
        downloader.onPostExecute(downloader.parse(page));
        return (String) calls.remove(0);
    }

    @Test
    public void badStatusPagesGiveTheErrorPathWithTheirText() {
        // A bad page reaches onError with the page text as data: -1 for the page without a body,
        // -3 for a body with six fields or with text where a number stands.
        assertEquals("error -1 <html>Not found</html>", parse("<html>Not found</html>"));
        assertEquals("error -3 <body>3,1,5,9,2,128</body>", parse("<body>3,1,5,9,2,128</body>"));
        assertEquals("error -3 <body>3,up,5,9,2,128,Song</body>", parse("<body>3,up,5,9,2,128,Song</body>"));
        // The title keeps its own commas.
        DownloadResult result = new Downloader(downloadListener).parse("<body>3,0,5,9,2,64,Song, part 2</body>");
        assertEquals("Song, part 2", result.getTitle());
        assertEquals(0, result.streamStatus);
    }

    @Test
    public void assetAndRemoteFilesGiveTheirTagsAndAFileWithoutTagsTheEmptyResult() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // 64 zero bytes wrapped as an asset descriptor at offset 0 with length 64.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // Built from the same descriptor, offset and length, so the tags registered against it are
        // the ones the asset task's retriever finds.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String remote = StubHost.URL + "episode.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        new AssetMetadataTask(tagsListener).execute(asset);
        new RemoteMetadataTask(tagsListener).execute(remote);
        // untagged.mp3 has no registered tags.
        new RemoteMetadataTask(tagsListener).execute(StubHost.URL + "untagged.mp3");
        deliver();

        // All three listeners get a LyricsResult, even for the untagged file.
        assertEquals(Collections.nCopies(3, LyricsResult.class), classes());
        LyricsResult tags = (LyricsResult) calls.get(0);
        assertEquals("Intro Quartet Live 1999", tags.title + " " + tags.artist + " " + tags.album + " " + tags.year);
        tags = (LyricsResult) calls.get(1);
        // 'Episode||2020' shows that artist and album came back as empty strings; a null would
        // have printed as 'null'.
        assertEquals("Episode||2020", tags.title + "|" + tags.artist + "|" + tags.album + tags.year);
        tags = (LyricsResult) calls.get(2);
        // With no tags, every field is empty.
        assertEquals("", tags.title + tags.artist + tags.album + tags.year);
        file.delete();
    }

    private List<Class<?>> classes() {
        List<Class<?>> result = new ArrayList<>();
        for (Object call : calls) result.add(call.getClass());
        return result;
    }

    @Test
    public void aCancelledTaskCallsNoListener() throws Exception {
        StubHost.start();
        Downloader downloader = new Downloader(downloadListener);
        downloader.execute(StubHost.URL + "live/stream.mp3");
        RemoteMetadataTask tags = new RemoteMetadataTask(tagsListener);
        tags.execute(StubHost.URL + "episode.mp3");
        TrackInfoTask[] kept = {downloader, tags};
        // Both tasks already ran their background step inside execute; cancelling before deliver
        // means onCancelled runs instead of onPostExecute.
        for (TrackInfoTask task : kept) task.cancel(true);
        deliver();
        assertEquals(0, calls.size());
    }
}
