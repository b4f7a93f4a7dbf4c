/*
 * Drives the episode screen of the Podcast_1586519433_6d715875b2 section the way a user would:
 * open the list, tap Episode 1, then play, seek, download, delete, cancel and change preferences.
 * AudioService and AudioCacheService run behind the bindings that PodcastListTest.startDevice
 * registers. Every test starts from setUp, which resets that shared state and waits for the list;
 * most tests then call openEpisode before touching the screen field. Results are read from the
 * services and the screen's text views and polled with PodcastListTest.await, because playback and
 * downloads complete on later looper turns. Three flows are static so that another episode screen
 * type can run the same checks.
 */
package com.solneria.lyrics;

import static com.solneria.lyrics.PodcastListTest.EPISODE1;
import static com.solneria.lyrics.PodcastListTest.await;
import static com.solneria.lyrics.PodcastListTest.entry;
import static com.solneria.lyrics.PodcastListTest.menuOf;
import static com.solneria.lyrics.PodcastListTest.text;
import static com.solneria.lyrics.PodcastListTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The first section's episode screen, opened from its list as the user would. */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {

    /**
     * The list screen from setUp; openEpisode taps its rows and reads the intent that the tap
     * started.
     */
    private Podcast_1586519433_6d715875b2 list;
    /**
     * Set only by openEpisode, so shown and play need it to have run first.
     */
    private Podcast_1586519433_6d715875b2_Episode screen;

    @Before
    public void setUp() throws Exception {
        PodcastListTest.startDevice();
        list = PodcastListTest.openList();
    }

    /** Taps the list's second row, Episode 1, and shows the episode screen it opens. */
    private void openEpisode() throws Exception {
        // Row 1 is Episode 1, because the list shows Episode 2 in row 0.
        PodcastListTest.rows(list).getChildAt(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        // setup() runs create through resume with the list's intent, and the short idle lets the
        // screen bind the services and fill its views before any assertion.
        screen = Robolectric.buildActivity(Podcast_1586519433_6d715875b2_Episode.class, opened).setup().get();
        DeviceHost.idle(100);
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private AudioService player() {
        // The same instance whose binder startDevice registered, so its state is what the screens
        // see.
        return DeviceHost.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return DeviceHost.service(AudioCacheService.class);
    }

    private View play() {
        return screen.findViewById(R.id.play);
    }

    @Test
    public void showsTheEpisode() throws Exception {
        openEpisode();
        assertEquals("Episode 1: First light", shown(R.id.title_text));
        // Episode 1 is index 1 of a two-item playlist and is shown one-based: 1 + 1 = 2 of 2.
        assertEquals("2 of 2", shown(R.id.track_text));
        assertFalse(shown(R.id.date_text).isEmpty());
        assertEquals("The first morning note.", shown(R.id.description_text));
        assertEquals("0:01", shown(R.id.time_total));
    }

    @Test
    public void showsTheArtistOfAnEpisodeThatHasOne() throws Exception {
        // The item in the manager's static playlist is changed before openEpisode, so the screen
        // already has the artist when it first shows the item.
        Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist().getItem(1).artist = "Host";
        openEpisode();
        assertEquals("Host", shown(R.id.artist_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.artist_text).getVisibility());
    }

    /**
     * While an episode screen shows the episode at uri, the player plays another playlist's track
     * from 0:30 and the episode is downloaded: the screen stays on its episode, and the other
     * track's position is not saved as the episode's progress.
     */
    static void staysOnItsEpisodeWhileAnotherPlaylistPlays(Activity screen, String uri) throws Exception {
        AudioService player = DeviceHost.service(AudioService.class);
        AudioCacheService cache = DeviceHost.service(AudioCacheService.class);
        // Read through a Callable so that each call sees the title as it is at that moment, before
        // and after the other playlist starts.
        Callable<String> title = () -> text(screen.getWindow().getDecorView(), R.id.title_text);
        String shown = title.call();
        // One URL serves as file, title and description of a single remote track, which is enough
        // for a playlist that does not contain the episode.
        String[] other = {StubHost.URL + "audio/song.wav"};
        player.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "Other")
                .addTracks(other, other, other, new String[] {"remote"}).build());
        // Starting at 30000 ms gives a position the last check can tell apart: a saved progress
        // under 30000 cannot have come from this track.
        player.play(0, 30000);
        await(() -> player.isPlaying() && player.getPosition() >= 30000);
        assertEquals(shown, title.call());
        shadowOf(screen).clickMenuItem(R.id.download);
        // The download item acts on the screen's own episode even though the player now holds
        // another playlist.
        await(() -> cache.isCached(uri));
        // The idle lets posted work run after the cache reports the file, so getProgress reads a
        // settled value.
        DeviceHost.idle(100);
        assertTrue(String.valueOf(cache.getProgress(uri)), cache.getProgress(uri) < 30000);
    }

    @Test
    public void staysOnItsEpisodeWhileAnotherPlaylistPlays() throws Exception {
        openEpisode();
        staysOnItsEpisodeWhileAnotherPlaylistPlays(screen, EPISODE1);
    }

    /** An episode screen stopped before the player and cache answer its binds lets both bindings go. */
    static void stoppedBeforeTheServicesAnswerUnbinds(Class<? extends Activity> type, Intent opened) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Copied before the activity exists, so the comparison after stop shows that the screen
        // left no connection of its own behind.
        List<ServiceConnection> bound = new ArrayList<>(app.getBoundServiceConnections());
        // No idle runs between create, start and stop, so stop comes while both binds are still
        // unanswered.
        Robolectric.buildActivity(type, opened).create().start().stop();
        assertEquals(bound, app.getBoundServiceConnections());
    }

    @Test
    public void stoppedBeforeTheServicesAnswerUnbinds() throws Exception {
        PodcastListTest.rows(list).getChildAt(1).performClick();
        stoppedBeforeTheServicesAnswerUnbinds(Podcast_1586519433_6d715875b2_Episode.class,
                shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void playsPausesSeeksRewindsAndStops() throws Exception {
        openEpisode();
        play().performClick();
        // Both the player's state and the visible pause button must hold, so the wait also proves
        // that the screen followed the player.
        await(() -> player().isPlaying() && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(EPISODE1, player().getCurrentItem().uri);
        // Nothing has been downloaded, so under the default player mode the play button streams
        // the episode.
        assertTrue(player().isStreaming());

        screen.findViewById(R.id.pause).performClick();
        await(() -> player().isPaused() && play().getVisibility() == View.VISIBLE);
        play().performClick();
        await(() -> player().isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like dragging the bar to 30000 ms, which
        // the screen passes on to the player as a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        await(() -> player().getPosition() >= 30000);
        assertEquals("0:30", shown(R.id.time_current));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.rewind));
        await(() -> player().getPosition() < 30000);
        // Rewind must move the player back and also redraw the clock.
        assertEquals("0:00", shown(R.id.time_current));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        await(() -> player().isStopped());
    }

    /**
     * Play, Pause, Play, Stop on an episode screen, reading its status line after each. Where the time
     * blinks while playing, it shows again once Pause stops the blink.
     */
    static void playPausePlayStop(Activity screen, boolean blinksWhilePlaying) throws Exception {
        AudioService player = DeviceHost.service(AudioService.class);
        View time = screen.findViewById(R.id.time_current);
        Callable<String> status = () -> text(screen.getWindow().getDecorView(), R.id.status_text);
        screen.findViewById(R.id.play).performClick();
        // Where the clock blinks, the wait also catches a moment when it is hidden, so the VISIBLE
        // check after Pause cannot pass by chance.
        await(() -> player.isPlaying() && (!blinksWhilePlaying || time.getVisibility() == View.INVISIBLE));
        String playing = status.call();
        screen.findViewById(R.id.pause).performClick();
        await(() -> player.isPaused() && "Paused".equals(status.call()));
        if (blinksWhilePlaying) {
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        screen.findViewById(R.id.play).performClick();
        await(player::isPlaying);
        // Resuming must bring back the same status line that the first playback showed.
        assertEquals(playing, status.call());
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(player::isStopped);
        assertNotEquals("Paused", status.call());
    }

    @Test
    public void statusAndTimeFollowPlayPausePlayStop() throws Exception {
        openEpisode();
        playPausePlayStop(screen, true);
    }

    @Test
    public void downloadsWithProgressDeletesAndCancels() throws Exception {
        openEpisode();
        shadowOf(screen).clickMenuItem(R.id.download);
        // The episode is served by StubHost, so this waits for an actual transfer through the
        // cache service.
        await(() -> cache().isCached(EPISODE1));
        DeviceHost.idle(100);
        // The bar showed 4044 bytes as kilobytes while they came, and hides once they are all in.
        ProgressBar progress = screen.findViewById(R.id.download_progress);
        // Counted in whole kilobytes, 4044 / 1024 is 3.95, which truncates to 3, the bar's
        // maximum.
        assertEquals(3, progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", shown(R.id.status_text));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.delete).isVisible());

        // The play button's context menu is built fresh each time, so its entries match the cached
        // state at that moment.
        screen.onContextItemSelected(entry(menuOf(play()), "Delete download"));
        await(() -> screen.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache().isCached(EPISODE1));
        assertEquals("Deleted", shown(R.id.status_text));

        // A queued download can be cancelled from the menu: the downloader is told.
        assertEquals("[Download and play, Download, Stream]", titles(menuOf(play())).toString());
        screen.onContextItemSelected(entry(menuOf(play()), "Download"));
        // Idling the main looper lets the queued download reach the cache before the options menu
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.cancel_download));
        // The first started service is skipped; the cancel request is the intent started after it.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.solneria.lyrics.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE1, cancel.getStringExtra("com.solneria.lyrics.extra.FROM_URI"));
    }

    @Test
    public void failedDownloadShowsWhy() throws Exception {
        // An episode that the host answers with 404.
        String missing = StubHost.URL + "podcast1/missing.wav";
        // The playlist item's uri is rewritten before the screen opens, so the download and its
        // error are for the missing file.
        Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist().getItem(1).uri = missing;
        openEpisode();
        shadowOf(screen).clickMenuItem(R.id.download);
        // The test waits for ERROR from the cache, then the screen's status line must carry the
        // server's code.
        await(() -> cache().getState(missing) == CacheItem.State.ERROR);
        assertTrue(shown(R.id.status_text), shown(R.id.status_text).startsWith("Error: Server error 404"));
    }

    @Test
    public void downloadsAndPlays() throws Exception {
        openEpisode();
        screen.onContextItemSelected(entry(menuOf(play()), "Download and play"));
        await(() -> player().isPlaying());
        assertTrue(cache().isCached(EPISODE1));
        // Cached mode rather than streaming shows that playback began from the downloaded copy.
        assertTrue(player().isCachedMode());
    }

    @Test
    public void playerModeFromThePreferencesTakesEffect() throws Exception {
        list.startActivity(new Intent(list, PodcastPreferences.class));
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((ListPreference) preferences.findPreference("player_mode")).setValue("DOWNLOAD");
        // setValue above stores DOWNLOAD in the default shared preferences, which the episode
        // screen opened here then follows.
        openEpisode();

        // Downloaded first, not streamed; the next play is from the cache.
        play().performClick();
        await(() -> cache().isCached(EPISODE1));
        // In DOWNLOAD mode the first press only fetches the file and the player stays idle.
        assertFalse(player().isPlaying());
        play().performClick();
        await(() -> player().isPlaying());
        assertTrue(player().isCachedMode());
    }

    @Test
    public void withoutNetworkOrCacheShowsWhy() throws Exception {
        // commit writes synchronously, so the mode is in place before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("player_mode", "DOWNLOAD").commit();
        openEpisode();
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen cannot start a download and says so in a toast.
        shadowOf(network).setActiveNetworkInfo(null);
        play().performClick();
        assertEquals(screen.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());

        // From here on, any bind with the cache's START action fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.solneria.lyrics.AudioCache.action.START");
        // A second screen is opened because the first one bound the cache before the action was
        // made unbindable.
        openEpisode();
        play().performClick();
        assertEquals(screen.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
    }
}
