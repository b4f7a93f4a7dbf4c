/*
 * Tests AudioCacheService under Robolectric through the same doors the screens use: starting and
 * binding it, calling its methods, and sending it intents. Results are observed through local
 * broadcasts collected in one list, through the per-URI state the service reports, and through
 * files and notifications. Downloads and saves finish on other threads and report back through the
 * main looper, so the helpers poll with short idles instead of asserting at once. setUp clears the
 * static broadcast manager and the static map registry so nothing leaks between tests, and
 * reload() reads the saved file into a brand-new service instance.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The one cache file every test selects; reload and the direct file checks read it back under
     * the same name.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Test downloadFetches... expects the bytes fetched from this URL to have the same length as
     * stubs/host/cache/episode.mp3.
     */
    private static final String EPISODE = StubHost.URL + "cache/episode.mp3";
    /**
     * Prefix of the saver's actions: filter() keeps these as given because they contain dots, and
     * saverResults() strips this prefix.
     */
    private static final String SAVER = "com.solneria.lyrics.AudioCacheSaver.";

    private Application app;
    /**
     * Every intent the setUp receiver gets, in arrival order and never cleared during a test, so
     * the helpers see the whole history.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The stub host must be serving before any test asks for a download from StubHost.URL.
        StubHost.start();
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps one instance in a static: drop the last test's receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is read by reflection, so access checks must be lifted before the static value
        // can be reset; passing null as the target works because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        // The registry of maps is static: each test starts as a new process would.
        AudioCacheService.putCacheMap(CACHE, null);
        // Registered on the brand-new manager instance, so only this test's broadcasts are
        // recorded; short names are the service's own actions and the SAVER ones belong to the
        // saver.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE",
                SAVER + "broadcast.SAVED", SAVER + "broadcast.CANCELLED", SAVER + "broadcast.ERROR"));
    }

    /** A filter for the given actions, as the screens register them (AudioCache's when short). */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        // For example, "DOWNLOADED" becomes "com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED",
        // while SAVER + "broadcast.SAVED" already has dots and is added unchanged.
        for (String action : actions) {
            filter.addAction(action.contains(".") ? action : "com.solneria.lyrics.AudioCache.broadcast." + action);
        }
        // A filter matches only if all of the intent's categories are in it, so adding the default
        // category lets intents that carry it through; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Starts and binds the service as the screens do, and selects the shared cache file. */
    private AudioCacheService bind() throws Exception {
        Intent start = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        // Starting comes before binding, so the service is both started and bound as on a device;
        // runStartedServices hands the start intent over to the service.
        app.startService(start);
        DeviceHost.runStartedServices();
        // The binder only carries a reference, and the service instance is read out of its
        // serviceRef.
        AudioCacheService service = (AudioCacheService) ((LocalBinder) DeviceHost.service(AudioCacheService.class).onBind(start)).serviceRef.get();
        service.selectCache(CACHE);
        // Gives the main looper time to deliver what selecting the file posts, such as its LOADED
        // broadcast.
        DeviceHost.idle(200);
        return service;
    }

    private void waitFor(AudioCacheService service, String uri, CacheItem.State state) throws Exception {
        // Polls at most 100 times at 50 ms, about 5 s; the assert after the loop then fails while
        // showing the state actually reached.
        for (int i = 0; i < 100 && service.getState(uri) != state; i++) {
            DeviceHost.idle(50);
        }
        assertEquals(state, service.getState(uri));
    }

    /** The last broadcast of the action, waiting a while for a first one. */
    private Intent last(String action) throws Exception {
        Intent found = null;
        // Each round rescans the whole list and keeps the latest match. The wait lasts only while
        // there is no match at all, so an action that was already broadcast returns at once.
        // Callers that want a newer one first wait on something else, as the tests do with
        // waitFor. Gives null after about 5 s.
        for (int i = 0; i < 100 && found == null; i++) {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals("com.solneria.lyrics.AudioCache.broadcast." + action)) found = intent;
            }
            if (found == null) DeviceHost.idle(50);
        }
        return found;
    }

    /** A new service instance, as in a new process, once it has loaded the cache file. */
    private AudioCacheService reload() throws Exception {
        // Without clearing the registry, the fresh instance could find the old map in memory and
        // never read the file.
        AudioCacheService.putCacheMap(CACHE, null);
        // A separate instance from the bound one, built only through onCreate, as a new process
        // would have it.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectCache(CACHE);
        // A non-null map in the registry shows that the load finished; the extra idle lets its
        // broadcasts arrive.
        for (int i = 0; i < 100 && AudioCacheService.getCacheMap(CACHE) == null; i++) {
            DeviceHost.idle(50);
        }
        DeviceHost.idle(100);
        return fresh;
    }

    /** The results that the saver broadcast, in order. */
    private List<String> saverResults() {
        List<String> results = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, the action SAVER + "broadcast.CANCELLED" is recorded as
            // "broadcast.CANCELLED".
            if (intent.getAction().startsWith(SAVER)) results.add(intent.getAction().substring(SAVER.length()));
        }
        return results;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only STATUS_CHANGE broadcasts for this URI, so a clean download reads [QUEUED,
            // DOWNLOADING, DOWNLOADED].
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndAutoplays() throws Exception {
        AudioCacheService service = bind();
        // The autoplay PendingIntent is handed to the download; the last check of the test looks
        // for its broadcast once the file is done.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        List<Notification> shown = new ArrayList<>();
        // Registered after the service's own receiver, so it sees the notification that one posts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the notification as it stands when each progress broadcast arrives, so the
                // last entry reflects the final progress.
                shown.add(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
            }
        }, filter(FileDownloader.BROADCAST_PROGRESS));

        assertTrue(service.enqueueDownload(EPISODE, false, true, autoplay));
        // The foreground notification exists at once, before any byte has arrived.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
        waitFor(service, EPISODE, CacheItem.State.DOWNLOADED);

        // Exactly three statuses, in this order and with no repeats.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EPISODE));
        File file = new File(service.getFilePath(EPISODE));
        assertEquals(new File("stubs/host/cache/episode.mp3").length(), file.length());
        assertTrue(service.isCached(EPISODE));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        Notification progress = shown.get(shown.size() - 1);
        // Progress is counted in bytes, so the final value equals the length of the file, and the
        // text shows its name.
        assertEquals((int) file.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(file.getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        // The autoplay intent arrives as an ordinary application broadcast, apart from the local
        // ones recorded in broadcasts.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Asked again, the service answers from the cache.
        assertTrue(service.ensureDownloaded(EPISODE, false));
        DeviceHost.idle(100);
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void downloadIntentEndsInErrorOnAServerErrorOrAnHtmlAnswer() throws Exception {
        AudioCacheService service = bind();
        String missing = StubHost.URL + "cache/missing.mp3";
        String page = StubHost.URL + "cache/page.html";

        // The same download asked for by an intent instead of a method call, with the URL in
        // EXTRA_FROM_URI.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, missing));
        DeviceHost.runStartedServices();
        waitFor(service, missing, CacheItem.State.ERROR);
        // The error message carries the server's 404 status.
        assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));

        service.ensureDownloaded(page, false);
        waitFor(service, page, CacheItem.State.ERROR);
        // The HTML answer fails on its content type instead of an HTTP status.
        assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(service.isCached(page));
        // A failed download leaves neither a cache entry nor a file at its path.
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void downloadThatStartsNothingLeavesNoNotification() throws Exception {
        AudioCacheService service = bind();
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the request starts nothing and answers false; the saved network
        // info is put back next.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(service.ensureDownloaded(EPISODE, false));
        shadowOf(network).setActiveNetworkInfo(online);
        service.ensureDownloaded(EPISODE, false);
        waitFor(service, EPISODE, CacheItem.State.DOWNLOADED);
        // Already in the cache: nothing starts, so nothing is counted and the foreground ended.
        assertTrue(service.ensureDownloaded(EPISODE, false));
        // Answering from the cache left the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CACHE, last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void cancelStopsARunningOrQueuedDownloadAndTheNextOneRuns() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; the URL below is built from it.
        ServerSocket server = new ServerSocket(0);
        // A host that sends the first bytes of a large file and the rest only when released.
        Thread host = new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Reads the request once, up to 4096 bytes, before answering.
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                // Announces 3,000,000 bytes but sends only 65,536 at first, enough to reach
                // DOWNLOADING. The remaining 2,934,464 follow only after release, so the download
                // stays running while the test cancels it.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 3000000\r\n\r\n".getBytes());
                out.write(new byte[65536]);
                out.flush();
                release.await();
                out.write(new byte[3000000 - 65536]);
            } catch (Exception e) {
                // the downloader stops reading once cancelled
            }
        });
        host.start();
        String uri = "http://localhost:" + server.getLocalPort() + "/long.mp3";
        String queued = StubHost.URL + "cache/other.mp3";
        AudioCacheService service = bind();

        // Queued in order: the first stalls on the host, which keeps the other two waiting behind
        // it.
        service.enqueueDownload(uri, false, false, null);
        service.enqueueDownload(queued, false, false, null);
        service.enqueueDownload(EPISODE, false, false, null);
        waitFor(service, uri, CacheItem.State.DOWNLOADING);
        // Cancelled while still queued, so it never reaches DOWNLOADING.
        service.cancelDownload(queued);
        service.cancelDownload(uri);
        waitFor(service, uri, CacheItem.State.CANCELLED);
        assertEquals(CacheItem.State.CANCELLED, service.getState(queued));
        // A downloader that stopped itself would be destroyed with the downloads queued in it.
        assertFalse(shadowOf(DeviceHost.service(FileDownloader.class)).isStoppedBySelf());

        // The host may now write the rest; a write after the downloader has stopped reading throws
        // and is caught.
        release.countDown();
        // The third download, queued behind both cancelled ones, still runs to the end.
        waitFor(service, EPISODE, CacheItem.State.DOWNLOADED);
        // Bounded wait for the host thread before its socket is closed.
        host.join(5000);
        server.close();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertEquals(List.of("QUEUED", "CANCELLED"), statuses(queued));
        // A cancelled download leaves no file and no cache entry.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelWithNoExtrasLeavesTheDownloaderRunning() throws Exception {
        AudioCacheService service = bind();
        // A CANCEL with no extras names no download; the download that follows must still
        // complete.
        app.startService(new Intent("com.solneria.lyrics.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        DeviceHost.runStartedServices();
        service.ensureDownloaded(EPISODE, false);
        waitFor(service, EPISODE, CacheItem.State.DOWNLOADED);
    }

    @Test
    public void deleteRemovesTheCachedFileOrAnswersError() throws Exception {
        AudioCacheService service = bind();
        service.ensureDownloaded(EPISODE, false);
        waitFor(service, EPISODE, CacheItem.State.DOWNLOADED);
        File file = new File(service.getFilePath(EPISODE));

        // Deletion asked for by an intent, with the URI in EXTRA_FROM_URI.
        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, EPISODE));
        DeviceHost.idle(200);
        assertFalse(file.exists());
        assertEquals(EPISODE, last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(service.isCached(EPISODE));

        // A file that can't be deleted (here a folder that isn't empty) gives ERROR.
        String other = StubHost.URL + "cache/other.mp3";
        // getFilePath gives a path even for a URI that was never downloaded.
        File stuck = new File(service.getFilePath(other));
        // A non-empty folder at that path makes the file deletion fail.
        assertTrue(new File(stuck, "inside").mkdirs());
        service.setPinned(other, true);
        // The request is accepted (true) even though the deletion itself fails later and is
        // reported by broadcast.
        assertTrue(service.deleteCache(other));
        DeviceHost.idle(200);
        // The message is the unable_to_delete_file string filled with the failing path.
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(other, last("ERROR").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The failed deletion keeps the entry cached.
        assertTrue(service.isCached(other));
    }

    @Test
    public void progressSurvivesASaveAndReload() throws Exception {
        AudioCacheService service = bind();
        // Sets both progress and state for one URI, but only progress for the second.
        service.setProgressAndState(EPISODE, 42000, CacheItem.State.PAUSED);
        service.setProgress(StubHost.URL + "cache/next.mp3", 1500);

        // Both values must reach the file, since reload() reads them back from there alone.
        AudioCacheService.requestSave(app, service);
        DeviceHost.idle(300);
        assertEquals(CACHE, last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

        AudioCacheService fresh = reload();
        assertEquals(42000, fresh.getProgress(EPISODE));
        assertEquals(CacheItem.State.PAUSED, fresh.getState(EPISODE));
        assertEquals(1500, fresh.getProgress(StubHost.URL + "cache/next.mp3"));
    }

    @Test
    public void aChangeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        AudioCacheService service = bind();
        service.setProgressAndState(EPISODE, 1000, CacheItem.State.PAUSED);
        AudioCacheService.requestSave(app, service);
        // Hands the save intent to the saver, which starts writing on its own thread.
        DeviceHost.runStartedServices();
        // The saver has written the file; its SAVED waits for the main looper. The change comes a
        // little after the save began.
        for (int i = 0; i < 100 && !app.getFileStreamPath(CACHE).exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(20);
        service.setState(EPISODE, CacheItem.State.STOPPED);
        // last() idles the looper, which delivers that pending SAVED.
        assertNotNull(last("SAVED"));

        AudioCacheService.requestSave(app, service);
        // Waits until the saver has reported twice, so the second save is finished before the file
        // is read.
        for (int i = 0; i < 100 && saverResults().size() < 2; i++) {
            DeviceHost.idle(50);
        }
        AudioCacheMap file = new AudioCacheMap();
        // Reads the file directly into a new map, apart from the service's map in memory.
        file.verify(app, CACHE, new CancelSignal());
        // STOPPED can only be there if the second save wrote the change made during the first.
        assertEquals(CacheItem.State.STOPPED, file.getState(EPISODE));
    }

    @Test
    public void saverDestroyedWhileSavingReportsCancelled() throws Exception {
        bind();
        // Holding the map's lock keeps the saver's worker inside save while the saver is destroyed.
        synchronized (AudioCacheService.getCacheMap(CACHE)) {
            app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
            DeviceHost.runStartedServices();
            boolean inSave = false;
            // IntentService names its worker "IntentService[" + name + "]"; BLOCKED shows it is
            // waiting for the lock held here, inside save.
            for (int i = 0; i < 100 && !inSave; i++) {
                Thread.sleep(20);
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    inSave |= thread.getName().equals("IntentService[AudioCacheSaver]") && thread.getState() == Thread.State.BLOCKED;
                }
            }
            // Destroyed while the lock is still held; leaving the block frees the worker, which
            // then finds the save cancelled.
            DeviceHost.service(AudioCacheSaver.class).onDestroy();
        }
        for (int i = 0; i < 100 && saverResults().isEmpty(); i++) {
            DeviceHost.idle(50);
        }
        // Only CANCELLED was reported, and no SAVED.
        assertEquals(List.of("broadcast.CANCELLED"), saverResults());
    }

    @Test
    public void saverCancelSavesNothing() throws Exception {
        bind();
        // A CANCEL sent to the saver with no save running produces no result broadcast at all.
        app.startService(new Intent(SAVER + "action.CANCEL", null, app, AudioCacheSaver.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, CACHE));
        DeviceHost.idle(300);
        assertEquals(List.of(), saverResults());
    }

    @Test
    public void firstFileSelectedKeepsWhatWasSetBefore() throws Exception {
        String old = StubHost.URL + "cache/old.mp3";
        // The file already holds one entry before the service selects any file.
        AudioCacheMap saved = new AudioCacheMap();
        saved.setProgressAndState(old, 900, CacheItem.State.STOPPED);
        saved.save(app, CACHE, new CancelSignal());
        // Taken without bind(), so no cache file has been selected yet.
        AudioCacheService service = DeviceHost.service(AudioCacheService.class);

        // Set before any file is selected; selecting the file must keep it and add the saved entry
        // beside it.
        service.setProgress(EPISODE, 700);
        service.selectCache(CACHE);
        assertEquals(CACHE, last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(700, service.getProgress(EPISODE));
        assertEquals(900, service.getProgress(old));
    }

    @Test
    public void cacheFilesAreLoadedMergedSavedAndUpdatedForANewInstance() throws Exception {
        // A second cache file, merged into the current one below.
        String section = "Podcast_1586519433_6d715875b2_cache.dat";
        String old = StubHost.URL + "cache/old.mp3";
        AudioCacheMap sectionMap = new AudioCacheMap();
        sectionMap.setProgressAndState(old, 900, CacheItem.State.STOPPED);
        sectionMap.save(app, section, new CancelSignal());
        AudioCacheService service = bind();

        service.mergeCacheFile(section);
        DeviceHost.idle(300);
        assertEquals(section, last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(900, service.getProgress(old));
        // Once merged, the section file no longer exists.
        assertFalse(app.getFileStreamPath(section).exists());

        // The save intent writes the merged map to CACHE, the file still selected.
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        DeviceHost.idle(300);
        assertEquals(CACHE, last("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // The download ends after another file became current: the updater records it in this one.
        service.ensureDownloaded(EPISODE, false);
        // Another file becomes current while the download of EPISODE is still running.
        service.selectCache("other_cache.dat");
        // last() keeps idling until the download has finished and reported.
        assertEquals(EPISODE, last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        service.onDestroy();

        // The fresh instance reads CACHE, which must hold both the download and the merged entry.
        AudioCacheService fresh = reload();
        assertTrue(fresh.isCached(EPISODE));
        assertEquals(CacheItem.State.DOWNLOADED, fresh.getState(EPISODE));
        assertEquals(900, fresh.getProgress(old));
    }
}
