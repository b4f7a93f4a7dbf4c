/*
 * Runs the third section's list and episode screens under Robolectric against the local HTTP host.
 * The list is built once per test in setUp, after the playlist and cache statics are cleared and
 * the services made bindable. setUp waits for the list's two rows, so every test starts with
 * indices 0 and 1 addressable. Episode tests call list.openEpisode and build the screen from the
 * intent it started, while track info tests go through row menus, pendingItem or a recreated
 * screen, with shared scenarios taken from PodcastEpisodeTest and PodcastListTest.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.solneria.lyrics.PodcastListTest.await;
import static com.solneria.lyrics.PodcastListTest.ok;
import static com.solneria.lyrics.PodcastListTest.trackInfo;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The third section's screens, built by Robolectric, with its manager, cache and player running. */
@RunWith(RobolectricTestRunner.class)
public class Section891Test {

    /**
     * URL of the item at index 1; tags for the track info test are registered against it, and the
     * episode scenario compares the player's item with it.
     */
    static final String EPISODE1 = StubHost.URL + "podcast3/episode1.wav";
    static final String EPISODE2 = StubHost.URL + "podcast3/episode2.wav";

    /**
     * Built afresh in setUp for every test.
     */
    private Podcast_1586519891_056d4b2e48 list;

    @Before
    public void setUp() throws Exception {
        StubHost.start();
        // Clears the static loaded playlist so this test's list does not start from an earlier
        // test's playlist.
        Podcast_1586519891_056d4b2e48_PlaylistManager.setLoadedPlaylist(null);
        // The cache maps are statics: drop the last test's, as the first section's tests do.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        DeviceHost.bindable(AudioService.class, AudioCacheService.class);
        list = Robolectric.buildActivity(Podcast_1586519891_056d4b2e48.class).setup().get();
        // Idles in 100 ms steps, at most 100 times (about 10 s), until the adapter exists and has
        // items; the assertion after it fails the test if that never happens.
        for (int i = 0; i < 100 && (rows() == null || rows().getItemCount() == 0); i++) {
            DeviceHost.idle(100);
        }
        // Exactly two rows, so indices 0 and 1 name the episodes the tests use.
        assertEquals(2, rows().getItemCount());
    }

    /**
     * Returns the recycler's adapter, or null before the list has set one; PodcastListTest.rows
     * returns the view itself and is used where a row view is needed.
     */
    private RecyclerView.Adapter rows() {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Reads a TextView inside a dialog by id, for the track info dialog's fields.
     */
    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoFromTheRowMenuShowsTheEpisodesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Narrator");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        android.app.Dialog info = trackInfo(list, PodcastListTest.rows(list).getChildAt(1));
        assertEquals("Story 1: The hill", text(info, R.id.title_text));
        assertEquals("Narrator", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(android.view.View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // This section's dialog also shows a description.
        assertEquals("A story about a hill.", text(info, R.id.description_text));
        ok(info);
    }

    @Test
    public void trackInfoOfAStreamWhoseStatusCantBeHadShowsTheMessageAndLeavesNothingPending() throws Exception {
        // What choosing Track info on a live stream's row does.
        list.pendingItem = new AudioItem("http://localhost:1/stream", "Dead radio", "", AudioItem.Type.LIVE_STREAM);
        list.showDialog(Podcast_1586519891_056d4b2e48.DIALOG_GETTING_TRACK_INFO);
        await(() -> list.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // Neither the progress dialog nor the info dialog may remain once the failure toast has
        // shown.
        assertNull(shadowOf(list).getDialogById(Podcast_1586519891_056d4b2e48.DIALOG_GETTING_TRACK_INFO));
        assertNull(shadowOf(list).getDialogById(Podcast_1586519891_056d4b2e48.DIALOG_TRACK_INFO));
        Bundle saved = new Bundle();
        // Saved state must not record GettingTrackInfo, so a recreated screen would not restart a
        // lookup that already failed.
        list.onSaveInstanceState(saved);
        assertFalse(saved.containsKey("GettingTrackInfo"));
    }

    @Test
    public void trackInfoOfABundledFileStillPendingShowsAfterRecreation() throws Exception {
        android.app.Activity recreated = PodcastListTest.recreatedWithTrackInfoOfABundledFile(Podcast_1586519891_056d4b2e48.class);
        int infoDialog = Podcast_1586519891_056d4b2e48.DIALOG_TRACK_INFO;
        // Unlike in Section867Test, the lookup finishes after recreation and the track info dialog
        // shows, titled 'Bundled intro'.
        await(() -> shadowOf(recreated).getDialogById(infoDialog) != null && shadowOf(recreated).getDialogById(infoDialog).isShowing());
        assertEquals("Bundled intro", text(shadowOf(recreated).getDialogById(infoDialog), R.id.title_text));
    }

    @Test
    public void episodeStatusFollowsPlayPausePlayStop() throws Exception {
        // openEpisode only records the intent; the episode screen is built from it within the same
        // statement.
        list.openEpisode(1);
        PodcastEpisodeTest.playPausePlayStop(Robolectric.buildActivity(Podcast_1586519891_056d4b2e48_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get(), false);
    }

    @Test
    public void episodeMenuOffersCancelWhileQueuedAndDeleteOnceDownloaded() throws Exception {
        list.openEpisode(0);
        Podcast_1586519891_056d4b2e48_Episode episode = Robolectric.buildActivity(Podcast_1586519891_056d4b2e48_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        DeviceHost.idle(200);
        Menu menu = shadowOf(episode).getOptionsMenu();
        // Before any download, the menu offers Download and hides Delete.
        assertTrue(menu.findItem(R.id.download).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());

        shadowOf(episode).clickMenuItem(R.id.download);
        TextView status = episode.findViewById(R.id.status_text);
        // Queued, before the downloader runs: the menu offers to cancel it.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the main looper's posted tasks have run, so the status is still Queued and Download
        // has given way to Cancel.
        assertEquals("Queued", status.getText().toString());
        assertTrue(menu.findItem(R.id.cancel_download).isVisible());
        assertFalse(menu.findItem(R.id.download).isVisible());
        // Polls in 100 ms steps, at most 50 times (about 5 s), until the status reads Downloaded;
        // the assertion after it reports a timeout as a failure.
        for (int i = 0; i < 50 && !status.getText().toString().equals("Downloaded"); i++) {
            DeviceHost.idle(100);
        }
        assertEquals("Downloaded", status.getText().toString());
        // Once the file is downloaded, only Delete is offered.
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        assertFalse(menu.findItem(R.id.cancel_download).isVisible());

        shadowOf(episode).clickMenuItem(R.id.delete);
        // 300 ms of idle time lets the delete finish before the status, the toast and the menu are
        // checked.
        DeviceHost.idle(300);
        assertEquals("Deleted", status.getText().toString());
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.findItem(R.id.delete).isVisible());
    }

    @Test
    public void episodeShowsTheArtistOfAnEpisodeThatHasOne() throws Exception {
        // The artist is set on item 1 of the loaded playlist before opening, so the episode screen
        // must take it from that item.
        Podcast_1586519891_056d4b2e48_PlaylistManager.getLoadedPlaylist().getItem(1).artist = "Host";
        list.openEpisode(1);
        Podcast_1586519891_056d4b2e48_Episode episode = Robolectric.buildActivity(Podcast_1586519891_056d4b2e48_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Host", ((TextView) episode.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void episodeStaysOnItsEpisodeWhileAnotherPlaylistPlays() throws Exception {
        list.openEpisode(1);
        PodcastEpisodeTest.staysOnItsEpisodeWhileAnotherPlaylistPlays(Robolectric.buildActivity(
                Podcast_1586519891_056d4b2e48_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get(), EPISODE1);
    }

    @Test
    public void episodeStoppedBeforeTheServicesAnswerUnbinds() throws Exception {
        list.openEpisode(1);
        PodcastEpisodeTest.stoppedBeforeTheServicesAnswerUnbinds(Podcast_1586519891_056d4b2e48_Episode.class,
                shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void shuffleFromTheMenuReachesThePlayer() throws Exception {
        // clickMenuItem returns true only when the screen handled the item; the order mode must
        // then reach AudioService and the indicator must be activated.
        assertTrue(shadowOf(list).clickMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.OrderMode.SHUFFLE, DeviceHost.service(AudioService.class).getOrderMode());
        assertTrue(list.findViewById(R.id.indicator_shuffle).isActivated());
    }
}
