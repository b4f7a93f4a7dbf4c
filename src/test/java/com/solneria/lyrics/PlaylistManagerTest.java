/*
 * Exercises the four playlist manager services directly. Each test sets a manager's static
 * playlist, starts the manager with the intents a screen would send, and waits for the local
 * broadcast it answers with. Action and broadcast names are a per-manager prefix plus "action." or
 * "broadcast." and a name, while all extras share the single EXTRA prefix. listen registers one
 * receiver for every broadcast of every manager and collects them in received. await drives
 * DeviceHost.idle until the wanted action arrives and removes it, so any unexpected broadcast
 * stays in received and shows up in failure messages. Results are checked both through the STATUS
 * extra and through the managers' static status helpers.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The four PlaylistManagers, started with the intents the screens send, against the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Shared by all four managers: each extra name is this prefix plus a key, for example EXTRA +
     * "FILENAME".
     */
    private static final String EXTRA = "com.solneria.lyrics.PlaylistManager.extra.";
    /**
     * One prefix per manager. request appends "action." and a name, and listen appends
     * "broadcast." and a name.
     */
    private static final String P433 = "com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.";
    private static final String P867 = "com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.";
    private static final String P891 = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.";
    private static final String APM = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so received starts empty every time.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        StubHost.start();
        DeviceHost.runStartedServices(); // sets up this test's broadcast manager
        IntentFilter filter = new IntentFilter();
        // Five names under each of four prefixes make 20 actions in one filter.
        for (String prefix : new String[] {P433, P867, P891, APM}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // A filter rejects intents that carry a category it does not list, so this lets broadcasts
        // with CATEGORY_DEFAULT match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Reached only after DeviceHost has cleared any manager left from an earlier application,
        // so the receiver is registered on the manager this application's services use.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts are delivered on the main looper, which DeviceHost.idle runs on
                // this thread, so received only changes while await is idling.
                received.add(intent);
            }
        }, filter);
    }

    /** Runs the started services until the manager has sent the given broadcast, and returns it. */
    private Intent await(String action) throws InterruptedException {
        // A ten-second deadline in real time. Each pass idles 20 ms, then scans everything
        // received so far, oldest first.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            DeviceHost.idle(20);
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    // The method returns right after the removal, so the for-each never continues
                    // over the changed list. If two intents match, the earlier one is taken.
                    received.remove(intent);
                    return intent;
                }
            }
        }
        // Lists what did arrive, which shows the broadcast that came instead.
        throw new AssertionError("no " + action + " in " + received);
    }

    private Intent request(String prefix, Class<? extends Service> manager, String action, String fileName) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // A null fileName leaves the FILENAME extra out altogether, as the CANCEL and audio player
        // EXPAND requests need.
        return fileName != null ? intent.putExtra(EXTRA + "FILENAME", fileName) : intent;
    }

    /** The EXPAND intent the screens send, with one section's four arrays. */
    private Intent expand(String prefix, Class<? extends Service> manager, String section, int files, int types) {
        // The section name plus "_playlist.json" becomes the file the expanded list is saved to.
        // Titles and descriptions always come from the first podcast's arrays, and only files and
        // types vary by caller.
        return request(prefix, manager, "EXPAND", section + "_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1586519433_6d715875b2_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1586519433_6d715875b2_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty playlist a screen hands its manager before EXPAND. */
    private Playlist template(String dataPath) {
        // A playlist with only a dataPath. That dataPath is what PLAYLIST_EXPANDED carries back as
        // PLAYLIST_ID.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.dataPath = dataPath;
        return builder.build();
    }

    /** The audio player's three tracks, built from its arrays without fetching anything. */
    private Playlist audioPlayerList() {
        // Three items from the audio player's arrays, the third of them a live stream, which the
        // save and load test checks after the round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audioplayer_1586520588_ada975002e_track_files, R.array.Audioplayer_1586520588_ada975002e_track_titles,
                R.array.Audioplayer_1586520588_ada975002e_track_descriptions, R.array.Audioplayer_1586520588_ada975002e_track_types);
        builder.dataPath = "Audioplayer/audio_playlist_4";
        // Set so that a round trip through a file shows whether both modes are written and read
        // back.
        builder.orderMode = Playlist.OrderMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    @Test
    public void expandFetchesTheFeedIntoEpisodesAndSavesThem() throws Exception {
        // The manager expands into the playlist it holds statically, so that playlist is set
        // before the intent is started.
        Podcast_1586519433_6d715875b2_PlaylistManager.setCurrentPlaylist(template("Podcast_1586519433_6d715875b2/podcast_playlist_1"));
        app.startService(expand(P433, Podcast_1586519433_6d715875b2_PlaylistManager.class, "Podcast_1586519433_6d715875b2",
                R.array.Podcast_1586519433_6d715875b2_track_files, R.array.Podcast_1586519433_6d715875b2_track_types));

        assertEquals("Podcast_1586519433_6d715875b2/podcast_playlist_1", await(P433 + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist();
        // Two episodes are read from the fetched feed, and item 0 is episode 2, which fixes the
        // order the entries end up in.
        assertEquals(2, playlist.size());
        AudioItem episode = playlist.getItem(0);
        assertEquals("Episode 2: Second light", episode.title);
        assertEquals("The second morning note.", episode.description);
        assertEquals("Mon, 13 Jan 2020 08:00:00 +0000", episode.date);
        assertEquals("http://localhost:8765/podcast1/episode2.wav", episode.uri);
        assertEquals(1, episode.duration);
        assertTrue(episode.isDownloadable());

        // The save follows the expand because SAVE_AFTER_EXPANDING is set. The file is named after
        // the section.
        await(P433 + "broadcast.PLAYLIST_SAVED");
        assertTrue(new File(app.getFilesDir(), "Podcast_1586519433_6d715875b2_playlist.json").exists());
    }

    /** Expands the skeleton the audio service holds and returns what the service holds then. */
    private Playlist handedToTheAudioService(Playlist skeleton, Intent expand) throws Exception {
        // Creates the AudioService if needed. The caller has already made it bindable, so the
        // manager can reach it.
        AudioService service = DeviceHost.service(AudioService.class);
        service.setPlaylist(skeleton);
        app.startService(expand);
        // Turns the request action into its broadcast by text replacement: prefix +
        // "action.EXPAND" becomes prefix + "broadcast.PLAYLIST_EXPANDED".
        await(expand.getAction().replace("action.EXPAND", "broadcast.PLAYLIST_EXPANDED"));
        // idle(0) still runs one slice, so work queued after the broadcast runs before the
        // service's playlist is read.
        DeviceHost.idle(0);
        return service.getPlaylist();
    }

    @Test
    public void expandHandsTheExpandedPlaylistToTheAudioService() throws Exception {
        // The four expansions below share one bound AudioService within this test.
        DeviceHost.bindable(AudioService.class, AudioCacheService.class);
        Playlist skeleton = template("Podcast_1586519433_6d715875b2/podcast_playlist_1");
        Podcast_1586519433_6d715875b2_PlaylistManager.setCurrentPlaylist(skeleton);
        assertEquals(2, handedToTheAudioService(skeleton, expand(P433, Podcast_1586519433_6d715875b2_PlaylistManager.class,
                "Podcast_1586519433_6d715875b2", R.array.Podcast_1586519433_6d715875b2_track_files,
                R.array.Podcast_1586519433_6d715875b2_track_types)).size());
        skeleton = template("Podcast_1586519867_80df576cef/podcast_playlist_2");
        Podcast_1586519867_80df576cef_PlaylistManager.setCurrentPlaylist(skeleton);
        assertEquals(2, handedToTheAudioService(skeleton, expand(P867, Podcast_1586519867_80df576cef_PlaylistManager.class,
                "Podcast_1586519867_80df576cef", R.array.Podcast_1586519867_80df576cef_track_files,
                R.array.Podcast_1586519867_80df576cef_track_types)).size());
        skeleton = template("Podcast_1586519891_056d4b2e48/podcast_playlist_3");
        // This manager receives its playlist through setLoadedPlaylist rather than
        // setCurrentPlaylist.
        Podcast_1586519891_056d4b2e48_PlaylistManager.setLoadedPlaylist(skeleton);
        assertEquals(2, handedToTheAudioService(skeleton, expand(P891, Podcast_1586519891_056d4b2e48_PlaylistManager.class,
                "Podcast_1586519891_056d4b2e48", R.array.Podcast_1586519891_056d4b2e48_track_files,
                R.array.Podcast_1586519891_056d4b2e48_track_types)).size());
        skeleton = template("Audioplayer/audio_playlist_4");
        Audioplayer_1586520588_ada975002e_PlaylistManager.setSharedPlaylist(skeleton);
        // The audio player's EXPAND has no file name and no SAVE_AFTER_EXPANDING, and it yields
        // three items where each podcast yields two.
        assertEquals(3, handedToTheAudioService(skeleton, request(APM, Audioplayer_1586520588_ada975002e_PlaylistManager.class, "EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1586520588_ada975002e_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1586520588_ada975002e_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586520588_ada975002e_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586520588_ada975002e_track_types)).size());
    }

    @Test
    public void expandOfAFeedThatCannotBeReadEndsInError() throws Exception {
        // The audio player's song, typed as a podcast: it is fetched but is no feed.
        Podcast_1586519433_6d715875b2_PlaylistManager.setCurrentPlaylist(template("Podcast_1586519433_6d715875b2/podcast_playlist_1"));
        // Track files come from the audio player's arrays but the types come from the podcast's,
        // so the fetched song is treated as a feed.
        app.startService(expand(P433, Podcast_1586519433_6d715875b2_PlaylistManager.class, "Podcast_1586519433_6d715875b2",
                R.array.Audioplayer_1586520588_ada975002e_track_files, R.array.Podcast_1586519433_6d715875b2_track_types));

        // The failure appears both in the broadcast's STATUS extra and in readStatus afterward.
        assertEquals("ERROR_EXPANDING", await(P433 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast_1586519433_6d715875b2_PlaylistManager.readStatus(app));
    }

    @Test
    public void saveThenLoadGivesTheSameListBackFreshThenStale() throws Exception {
        Playlist saved = audioPlayerList();
        Podcast_1586519867_80df576cef_PlaylistManager.setCurrentPlaylist(saved);
        // Writes the current playlist to list.json. Clearing it afterward means the LOAD below is
        // the only way it can come back.
        app.startService(request(P867, Podcast_1586519867_80df576cef_PlaylistManager.class, "SAVE", "list.json"));
        await(P867 + "broadcast.PLAYLIST_SAVED");
        Podcast_1586519867_80df576cef_PlaylistManager.setCurrentPlaylist(null);

        app.startService(request(P867, Podcast_1586519867_80df576cef_PlaylistManager.class, "LOAD", "list.json"));
        assertEquals(saved.id, await(P867 + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // With no MAX_AGE_MILLISECS extra, the just-saved file is reported as FRESH.
        assertEquals(PlaylistStatus.FRESH, Podcast_1586519867_80df576cef_PlaylistManager.getStatus(app));
        Playlist loaded = Podcast_1586519867_80df576cef_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(Playlist.OrderMode.SHUFFLE, loaded.orderMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(2).type);

        // The 5 ms sleep guarantees the file is older than the 1 ms limit given next, so that load
        // is refused as STALE.
        Thread.sleep(5);
        app.startService(request(P867, Podcast_1586519867_80df576cef_PlaylistManager.class, "LOAD", "list.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", await(P867 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A name with no file behind it gives NOT_FOUND, which also comes as PLAYLIST_NOT_LOADED
        // rather than ERROR.
        app.startService(request(P867, Podcast_1586519867_80df576cef_PlaylistManager.class, "LOAD", "none.json"));
        assertEquals("NOT_FOUND", await(P867 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aLoadOfAnUnreadableFileEndsInErrorLoading() throws Exception {
        // Text that is not a playlist. Each of the four managers must report ERROR_LOADING for
        // this same file through PLAYLIST_NOT_LOADED.
        java.nio.file.Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
        app.startService(request(P433, Podcast_1586519433_6d715875b2_PlaylistManager.class, "LOAD", "bad.json"));
        assertEquals("ERROR_LOADING", await(P433 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        app.startService(request(P867, Podcast_1586519867_80df576cef_PlaylistManager.class, "LOAD", "bad.json"));
        assertEquals("ERROR_LOADING", await(P867 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast_1586519867_80df576cef_PlaylistManager.getStatus(app));
        app.startService(request(P891, Podcast_1586519891_056d4b2e48_PlaylistManager.class, "LOAD", "bad.json"));
        assertEquals("ERROR_LOADING", await(P891 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        app.startService(request(APM, Audioplayer_1586520588_ada975002e_PlaylistManager.class, "LOAD", "bad.json"));
        assertEquals("ERROR_LOADING", await(APM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpand() throws Exception {
        Podcast_1586519891_056d4b2e48_PlaylistManager.setLoadedPlaylist(template("Podcast_1586519891_056d4b2e48/podcast_playlist_3"));
        app.startService(expand(P891, Podcast_1586519891_056d4b2e48_PlaylistManager.class, "Podcast_1586519891_056d4b2e48",
                R.array.Podcast_1586519891_056d4b2e48_track_files, R.array.Podcast_1586519891_056d4b2e48_track_types));
        // Both intents are queued before await first idles, so DeviceHost delivers them in the
        // same pass.
        app.startService(request(P891, Podcast_1586519891_056d4b2e48_PlaylistManager.class, "CANCEL", null));

        assertEquals("CANCELLED_EXPANDING", await(P891 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // Idles another 200 ms after the ERROR to show that no PLAYLIST_EXPANDED or PLAYLIST_SAVED
        // still comes from the cancelled expand.
        DeviceHost.idle(200);
        assertTrue("nothing more after the cancel: " + received, received.isEmpty());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast_1586519891_056d4b2e48_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        Audioplayer_1586520588_ada975002e_PlaylistManager.setSharedPlaylist(audioPlayerList());
        app.startService(request(APM, Audioplayer_1586520588_ada975002e_PlaylistManager.class, "SAVE", "list.json"));
        await(APM + "broadcast.PLAYLIST_SAVED");

        // The LOAD is built by createLoadIntent, and the CANCEL is queued right behind it so that
        // it can stop that load.
        app.startService(Audioplayer_1586520588_ada975002e_PlaylistManager.createLoadIntent(app, "list.json"));
        app.startService(request(APM, Audioplayer_1586520588_ada975002e_PlaylistManager.class, "CANCEL", null));
        assertEquals("CANCELLED_LOADING", await(APM + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1586520588_ada975002e_PlaylistManager.readStatus(app));
    }

    @Test
    public void statusHelpersTellWhatTheManagerLastDid() throws Exception {
        // UNKNOWN before this manager has handled anything in this test.
        assertEquals(PlaylistStatus.UNKNOWN, Podcast_1586519433_6d715875b2_PlaylistManager.readStatus(app));
        // A manager that stops in the middle of an expand (here: no array ids) leaves EXPANDING.
        Podcast_1586519433_6d715875b2_PlaylistManager.setCurrentPlaylist(template("Podcast_1586519433_6d715875b2/podcast_playlist_1"));
        try {
            // onHandleIntent is called directly on the test thread rather than through
            // startService. The exception therefore reaches the catch below, and the status
            // written at the start of the expand stays in place.
            DeviceHost.service(Podcast_1586519433_6d715875b2_PlaylistManager.class)
                    .onHandleIntent(request(P433, Podcast_1586519433_6d715875b2_PlaylistManager.class, "EXPAND", null));
        } catch (RuntimeException stopped) {
            // Resources.NotFoundException for array id 0
        }
        // All three helpers include EXPANDING, so all are true here. After the SAVE below, with
        // SAVED, all three are false.
        assertTrue(Podcast_1586519433_6d715875b2_PlaylistManager.isExpanding(app));
        assertTrue(Podcast_1586519433_6d715875b2_PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(Podcast_1586519433_6d715875b2_PlaylistManager.isSavingOrExpanding(app));

        app.startService(request(P433, Podcast_1586519433_6d715875b2_PlaylistManager.class, "SAVE", "list.json"));
        await(P433 + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Podcast_1586519433_6d715875b2_PlaylistManager.readStatus(app));
        assertFalse(Podcast_1586519433_6d715875b2_PlaylistManager.isExpanding(app));
        assertFalse(Podcast_1586519433_6d715875b2_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Podcast_1586519433_6d715875b2_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void aLoadWithoutAgeLimitTakesAStaleCopy() throws Exception {
        Podcast_1586519891_056d4b2e48_PlaylistManager.setLoadedPlaylist(audioPlayerList());
        app.startService(request(P891, Podcast_1586519891_056d4b2e48_PlaylistManager.class, "SAVE", "list.json"));
        await(P891 + "broadcast.PLAYLIST_SAVED");
        // The 5 ms sleep makes the saved file older than the 2 ms limit, so this LOAD is refused
        // as STALE.
        Thread.sleep(5);
        app.startService(request(P891, Podcast_1586519891_056d4b2e48_PlaylistManager.class, "LOAD", "list.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 2L));
        assertEquals("STALE", await(P891 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // AudioService's load intent has max age 0: any age will do.
        app.startService(Podcast_1586519891_056d4b2e48_PlaylistManager.createLoadIntent(app, "list.json"));
        await(P891 + "broadcast.PLAYLIST_LOADED");
        // The same old file then loads as FRESH, so this status follows from the missing age
        // limit, not from the file's age.
        assertEquals(PlaylistStatus.FRESH, Podcast_1586519891_056d4b2e48_PlaylistManager.getStatus(app));
    }

    @Test
    public void anEmptyFileNameIsAnError() throws Exception {
        app.startService(request(APM, Audioplayer_1586520588_ada975002e_PlaylistManager.class, "LOAD", ""));
        // An empty FILENAME goes to the ERROR broadcast with ERROR_LOADING, not to
        // PLAYLIST_NOT_LOADED as a missing or unreadable file does.
        assertEquals("ERROR_LOADING", await(APM + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1586520588_ada975002e_PlaylistManager.setSharedPlaylist(audioPlayerList());
        // The playlist is set first, so the empty name is the only reason left for ERROR_SAVING.
        app.startService(request(APM, Audioplayer_1586520588_ada975002e_PlaylistManager.class, "SAVE", ""));
        assertEquals("ERROR_SAVING", await(APM + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }
}
