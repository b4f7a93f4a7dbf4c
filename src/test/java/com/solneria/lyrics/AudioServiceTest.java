/*
 * Tests AudioService under Robolectric. setUp binds it, gives it a three-track playlist of remote
 * URIs, each registered in ShadowMediaPlayer as lasting 3000 ms, and records its local state,
 * position, track and error broadcasts. Controls go in as start intents through start(); run()
 * then hands them to the service and advances the main looper, and with it the fake player's
 * clock. This lets track ends, positions and scheduled errors be checked at exact times.
 * Assertions read both the recorded broadcasts and the service's own fields and getters.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the extras the service reads and broadcasts, such as TRACK_INDEX, STATE and
     * SEEK_POSITION.
     */
    private static final String EXTRA = "com.solneria.lyrics.extra.";
    private static final String[] URIS = {
            StubHost.URL + "audio/one.mp3", StubHost.URL + "audio/two.mp3", StubHost.URL + "audio/three.mp3"};

    private Application app;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.bindable(AudioService.class, AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.solneria.lyrics.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        for (String uri : URIS) {
            // MediaInfo(3000, 0) gives each track a length of 3000 ms and no preparation delay, so
            // run(3100) always crosses exactly one track end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // Bound as the screens bind it, and handed their playlist.
        Intent bind = new Intent("com.solneria.lyrics.audio.action.START", null, app, AudioService.class);
        service = (AudioService) ((LocalBinder<?>) DeviceHost.service(AudioService.class).onBind(bind)).serviceRef.get();
        // Delivers anything the bind posted before the playlist is set.
        run(0);
        service.setPlaylist(playlist("remote", "remote", "remote"));
        // Matches the PLAYER_TYPE extra of 2 that start() puts on every intent.
        service.playerType = 2;
        service.setKeepAlive(true);
    }

    private static Playlist playlist(String... types) {
        String[] titles = {"One", "Two", "Three"};
        return new Playlist.PlaylistBuilder("Test/list", "Test").addTracks(URIS, titles, titles, types).build();
    }

    private void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Passing -1 sends no TRACK_INDEX, so the service acts on whatever track it already holds.
        if (trackIndex != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        app.startService(intent.putExtra(EXTRA + "PLAYER_TYPE", 2));
    }

    /** Hands started intents to the service, then lets the given playback time pass. */
    private void run(int millis) {
        DeviceHost.runStartedServices();
        // Advancing the main looper also moves ShadowMediaPlayer's playback clock, so positions
        // and track ends follow these milliseconds.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private Intent last(String action) {
        // Unlike the cache test's helper it never waits: it gives the latest match so far, or null
        // if there is none.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTheTrackAndObeysTheControls() {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        // Plays the second track (index 1), starting 500 ms in.
        app.startService(play.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "SEEK_TO", 500));
        run(0);
        // Exactly two states, with nothing in between.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("Two", ((AudioItem) last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        run(1000);
        Intent position = last("POSITION_CHANGED");
        // Starting at 500 plus 1000 ms of playback gives 1500.
        assertEquals(1500, position.getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(URIS[1], position.getStringExtra(EXTRA + "FILE"));
        service.seekTo(200);
        run(0);
        assertEquals(200, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

        start(service.getPauseAction(), -1);
        // Paused for 500 ms, the position stays at the 200 it was seeked to.
        run(500);
        assertTrue(service.isPaused());
        assertEquals(200, service.getPosition());
        // From track 2 of 0-2 after the earlier next is not run yet; this next goes from index 1
        // to 2.
        start(service.getNextAction(), -1);
        run(0);
        assertEquals(2, service.currentIndex);
        start(service.getPreviousAction(), -1);
        // Two previous steps take the index from 2 back to 0.
        start(service.getPreviousAction(), -1);
        run(0);
        assertEquals(0, service.currentIndex);
        assertEquals("One", service.getNowPlayingText());
        start(service.getStopAction(), -1);
        run(0);
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loadsAPlaylistItDoesNotHoldThenPlaysIt() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.dataPath = "Podcast_1586519433_6d715875b2/podcast_playlist_1";
        Playlist stored = builder.addTracks(URIS, URIS, URIS, new String[] {"remote", "remote", "remote"}).build();
        // Stored under a name the manager can load later; the service does not yet hold this
        // playlist.
        new Playlist.PlaylistStore(stored).save(app, "stored.json");
        // As buildPlayPendingIntent sends it once a download is done.
        Intent load = Podcast_1586519433_6d715875b2_PlaylistManager.createLoadIntent(app, "stored.json");
        // Carries the playlist's id and a PendingIntent that loads it, so the service, which lacks
        // that playlist, can ask for it before playing track 2.
        Intent play = new Intent("com.solneria.lyrics.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYER_TYPE", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", stored.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Podcast_1586519433_6d715875b2_PlaylistManager.getPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        // The manager loads on its own thread.
        for (int i = 0; i < 100 && !service.isPlaying(); i++) {
            DeviceHost.idle(100);
        }
        Playlist loaded = service.getPlaylist();
        assertEquals(stored.id, loaded.id);
        assertEquals(2, service.currentIndex);
        assertTrue(service.isPlaying());

        // A later load hands over a fresh copy, which keeps the track being played.
        app.startService(load);
        // Waits until the service holds a different playlist object.
        for (int i = 0; i < 100 && service.getPlaylist() == loaded; i++) {
            DeviceHost.idle(100);
        }
        assertNotSame(loaded, service.getPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void movesOnAtTheEndOfATrackAndStopsAtTheEnd() {
        start(service.getPlayAction(), 1);
        // 3100 ms passes the 3000 ms end of track 1, so playback moves on to track 2.
        run(3100);
        assertEquals(2, service.currentIndex);
        assertTrue(service.isPlaying());
        // Track 2 is the last, so its end stops playback instead of wrapping.
        run(3100);
        assertTrue(service.isStopped());
        // Once stopped, the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void advanceRulesFollowOrderAndRepeat() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(service.getPlayAction(), 2);
        // With ALL_TRACKS, the end of the last track (2) wraps to 0.
        run(3100);
        assertEquals(0, service.currentIndex);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, track 0 plays again.
        run(3100);
        assertEquals(0, service.currentIndex);
        assertTrue(service.isPlaying());

        service.getPlaylist().orderMode = Playlist.OrderMode.SHUFFLE;
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        run(3100);
        // Under shuffle the next track is never the one just played, so it is 1 or 2.
        assertTrue(service.currentIndex == 1 || service.currentIndex == 2);
        assertTrue(service.isPlaying());
    }

    @Test
    public void streamsALiveStreamAndPlaysACachedCopyOrAnAsset() throws Exception {
        AudioCacheService cache = DeviceHost.service(AudioCacheService.class);
        // Both remote tracks are pinned in the cache service that AudioService uses.
        cache.setPinned(URIS[0], true);
        cache.setPinned(URIS[1], true);
        String cached = cache.getFilePath(URIS[1]);
        // Only the cached file of track 1 gets media info, so playing from it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Track 0 is marked live, track 1 remote.
        service.setPlaylist(playlist("live", "remote", "remote"));

        start(service.getPlayAction(), 0);
        run(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        // The remote URI now fails, so track 1 playing shows the cached copy was the source used.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new java.io.IOException("not the cached copy"));
        start(service.getPlayAction(), 1);
        run(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertTrue(service.isCachedMode());

        // A bundled asset, in the playlist's folder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.dataPath = "Audioplayer/audio_playlist_4";
        String[] chime = {"chime.wav"};
        service.setPlaylist(builder.addTracks(chime, chime, chime, new String[] {"asset"}).build());
        // The asset is registered by its file descriptor under the playlist's dataPath folder.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd(builder.dataPath + "/chime.wav")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        start(service.getPlayAction(), 0);
        run(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isCachedMode());
    }

    @Test
    public void aTrackThatFailsEndsInError() {
        // Fails when the source is set, so playback never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new java.io.IOException("no such file"));
        start(service.getPlayAction(), 0);
        run(0);
        // The message names the track by its title.
        assertEquals("Unable to play One", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());

        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // Schedules an error for 1000 ms into track 1, after playback has begun.
        breaks.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[1]), breaks);
        start(service.getPlayAction(), 1);
        // 1500 ms passes the 1000 ms offset, so the error fires during play.
        run(1500);
        assertEquals("Unable to play Two", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void anIndexOutOfRangeEndsInError() {
        // Index 3 is past the last index, 2, of the three-track playlist.
        start(service.getPlayAction(), 3);
        run(0);
        assertEquals("There is no track 3 in the playlist", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // The failure comes before any track change is announced.
        assertNull(last("TRACK_CHANGED"));
    }
}
