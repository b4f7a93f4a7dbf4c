/*
 * Drives one podcast section's list and episode screens through Robolectric against the local HTTP
 * host, checking what the user sees and what reaches AudioService and AudioCacheService. Each test
 * starts from setUp, which clears the static playlist and cache maps and gives every media source
 * a fixed 61000 ms duration. Each test then opens the list through openList, which waits for its
 * two rows. Row 1 is the Talk 1 episode at EPISODE1: tests either click it and build the episode
 * screen from the intent it started, or use its row menu, and several scenarios are shared with
 * PodcastEpisodeTest and PodcastListTest.
 */
package com.solneria.lyrics;

import static com.solneria.lyrics.PodcastListTest.await;
import static com.solneria.lyrics.PodcastListTest.entry;
import static com.solneria.lyrics.PodcastListTest.menuOf;
import static com.solneria.lyrics.PodcastListTest.ok;
import static com.solneria.lyrics.PodcastListTest.rows;
import static com.solneria.lyrics.PodcastListTest.text;
import static com.solneria.lyrics.PodcastListTest.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The second section's list screen, built by Robolectric, with its manager, cache and player running. */
@RunWith(RobolectricTestRunner.class)
public class Section867Test {

    /**
     * URL of the episode behind row 1; tests compare it with the player's current item and the
     * cache, and register tags against it.
     */
    static final String EPISODE1 = StubHost.URL + "podcast2/episode1.wav";

    @Before
    public void setUp() throws Exception {
        StubHost.start();
        DeviceHost.bindable(AudioService.class, AudioCacheService.class);
        // Clears the static current playlist so this test's list does not reuse a playlist left by
        // an earlier test.
        Podcast_1586519867_80df576cef_PlaylistManager.setCurrentPlaylist(null);
        // The cache maps are statics: drop the last test's, as the first section's tests do.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        // Every player source reports 61000 ms, which is 61 s, so the stream test expects the
        // total time label to read 1:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
    }

    /**
     * Builds and sets up the list with the given intent, null for a plain launch, and returns only
     * once the adapter exists with two items, so callers can address row 1 directly.
     */
    private static Podcast_1586519867_80df576cef openList(Intent intent) throws Exception {
        Podcast_1586519867_80df576cef list = Robolectric.buildActivity(Podcast_1586519867_80df576cef.class, intent).setup().get();
        await(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() == 2);
        return list;
    }

    /** Taps the list's row of Talk 1 and shows the episode screen it opens. */
    private static Podcast_1586519867_80df576cef_Episode openEpisode() throws Exception {
        Podcast_1586519867_80df576cef list = openList(null);
        // Robolectric records the episode intent instead of starting it; the next line builds the
        // episode screen from that intent.
        rows(list).getChildAt(1).performClick();
        Podcast_1586519867_80df576cef_Episode episode = Robolectric.buildActivity(Podcast_1586519867_80df576cef_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        DeviceHost.idle(100);
        return episode;
    }

    @Test
    public void episodeStatusAndTimeFollowPlayPausePlayStop() throws Exception {
        PodcastEpisodeTest.playPausePlayStop(openEpisode(), true);
    }

    @Test
    public void episodeMenuOffersCancelWhileQueuedAndDeleteOnceDownloaded() throws Exception {
        Podcast_1586519867_80df576cef_Episode episode = openEpisode();
        Menu menu = shadowOf(episode).getOptionsMenu();
        shadowOf(episode).clickMenuItem(R.id.download);
        // Runs only the main-thread tasks already posted, so the menu is checked while the
        // download is still queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());
        // Delete appears only once the download completes, so this waits on it rather than
        // asserting at once.
        await(() -> menu.findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        // Deleting must drop EPISODE1 from the cache service, not just change the menu.
        await(() -> !DeviceHost.service(AudioCacheService.class).isCached(EPISODE1));
    }

    @Test
    public void episodeShowsTheArtistOfAnEpisodeThatHasOne() throws Exception {
        Podcast_1586519867_80df576cef list = openList(null);
        // The artist is set on the shared playlist item before the click, so the episode screen
        // must take it from that item when it is created.
        Podcast_1586519867_80df576cef_PlaylistManager.getCurrentPlaylist().getItem(1).artist = "Host";
        rows(list).getChildAt(1).performClick();
        Podcast_1586519867_80df576cef_Episode episode = Robolectric.buildActivity(Podcast_1586519867_80df576cef_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Host", text(episode.getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void episodeStaysOnItsEpisodeWhileAnotherPlaylistPlays() throws Exception {
        PodcastEpisodeTest.staysOnItsEpisodeWhileAnotherPlaylistPlays(openEpisode(), EPISODE1);
    }

    @Test
    public void episodeStoppedBeforeTheServicesAnswerUnbinds() throws Exception {
        Podcast_1586519867_80df576cef list = openList(null);
        rows(list).getChildAt(1).performClick();
        // The helper gets the class and intent rather than a set-up screen so it can drive the
        // lifecycle itself.
        PodcastEpisodeTest.stoppedBeforeTheServicesAnswerUnbinds(Podcast_1586519867_80df576cef_Episode.class,
                shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void autoPlayTrackPlaysOnceTheListIsThereWhileThePlayerIsStopped() throws Exception {
        // AutoPlayTrack 1 names row 1, so once the list is there the player should be playing
        // EPISODE1.
        openList(new Intent(RuntimeEnvironment.getApplication(), Podcast_1586519867_80df576cef.class).putExtra("AutoPlayTrack", 1));
        AudioService player = DeviceHost.service(AudioService.class);
        await(player::isPlaying);
        assertEquals(EPISODE1, player.getCurrentItem().uri);
    }

    @Test
    public void trackInfoFromTheRowMenuShowsTheTagsOfTheEpisodesFile() throws Exception {
        // Tags are registered for the episode URL before the list opens; no album is added, which
        // is why album_text must be GONE.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Narrator");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Podcast_1586519867_80df576cef list = openList(null);
        Dialog info = trackInfo(list, rows(list).getChildAt(1));
        // The three views are joined with spaces so one assertion covers the title 'Talk 1:
        // Sunset', the artist 'Narrator' and the year '2020'.
        assertEquals("Talk 1: Sunset Narrator 2020", text(info.getWindow().getDecorView(), R.id.title_text) + " "
                + text(info.getWindow().getDecorView(), R.id.artist_text) + " " + text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals(android.view.View.GONE, info.findViewById(R.id.album_text).getVisibility());
        ok(info);
    }

    @Test
    public void trackInfoOfABundledFileStillPendingKeepsItsDialogAfterRecreation() throws Exception {
        android.app.Activity recreated = PodcastListTest.recreatedWithTrackInfoOfABundledFile(Podcast_1586519867_80df576cef.class);
        // In this section the getting-track-info dialog itself survives recreation and still
        // shows; Section891Test instead expects the track info dialog.
        assertTrue(shadowOf(recreated).getDialogById(Podcast_1586519867_80df576cef.AUDIODIALOG_GETTING_TRACK_INFO).isShowing());
    }

    @Test
    public void streamsFromTheRowMenuWithTheNowPlayingTitleAndSeekBar() throws Exception {
        Podcast_1586519867_80df576cef list = openList(null);
        AudioService player = DeviceHost.service(AudioService.class);
        // Selects the Stream entry of row 1's context menu directly, as a long press followed by
        // that choice would.
        list.onContextItemSelected(entry(menuOf(rows(list).getChildAt(1)), "Stream"));
        await(() -> player.isPlaying() && player.isStreaming());
        View screen = list.getWindow().getDecorView();
        assertEquals("Talk 1: Sunset 1:01", text(screen, R.id.track_title) + " " + text(screen, R.id.time_total));
        SeekBar seekBar = list.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 30000 ms would; the player must reach at least
        // 30000 and the current time must read 0:3x, that is 30 to 39 seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        await(() -> player.getPosition() >= 30000 && text(screen, R.id.time_current).startsWith("0:3"));
        list.findViewById(R.id.pause).performClick();
        await(player::isPaused);
    }

    @Test
    public void shuffleFromTheMenuReachesThePlayer() throws Exception {
        Podcast_1586519867_80df576cef list = openList(null);
        assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.OrderMode.SHUFFLE, DeviceHost.service(AudioService.class).getOrderMode());
        assertTrue(list.findViewById(R.id.indicator_shuffle).isActivated());
    }
}
