/*
 * Runs the list screen of the Podcast_1586519433_6d715875b2 section in Robolectric against
 * AudioService, AudioCacheService and StubHost, and holds the helpers that PodcastEpisodeTest
 * reuses. startDevice must run first in every test: it clears the statics left by the previous
 * test and tells the shadow application which binder each service bind receives. openList then
 * builds the screen and waits until its RecyclerView has rows. rows, menuOf and entry let tests
 * click rows and context menu entries as a user would, and await pumps the looper until a
 * condition holds. Row and playlist index agree: index 0 is Episode 2 and index 1 is Episode 1.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The first section's list screen, built by Robolectric, with its manager, cache and player running. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {

    /**
     * Compared with the player's current item uri and used as keys for the cache's state.
     */
    static final String EPISODE1 = StubHost.URL + "podcast1/episode1.wav";
    static final String EPISODE2 = StubHost.URL + "podcast1/episode2.wav";

    /**
     * Rebuilt by setUp for each test.
     */
    private Podcast_1586519433_6d715875b2 screen;

    /** Binds AudioService and AudioCacheService as the device would, with the intents the screens bind them with. */
    static void startDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubHost.start();
        // LocalBroadcastManager keeps a static singleton; setting it to null makes the next
        // getInstance build a fresh one, so receivers registered by the previous test's screens
        // are gone.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The cache maps and the manager's playlist are statics: drop the last test's.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        Podcast_1586519433_6d715875b2_PlaylistManager.setCurrentPlaylist(null);
        // Every episode, streamed or cached, plays 61 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        Intent cache = new Intent("com.solneria.lyrics.AudioCache.action.START", null, app, AudioCacheService.class);
        // With this mapping, a bindService with an intent equal to cache gets the binder of
        // DeviceHost's AudioCacheService; the action and component must match the intents the
        // screens bind with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), DeviceHost.service(AudioCacheService.class).onBind(cache));
        Intent audio = new Intent("com.solneria.lyrics.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio,
                new ComponentName(app, AudioService.class), DeviceHost.service(AudioService.class).onBind(audio));
    }

    /** Runs the device until the condition holds (at most 10 s). */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each idle, so a condition that already holds returns at
        // once; each failed check runs 50 ms of device time, and the wall-clock deadline fails the
        // test if the condition never holds.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            DeviceHost.idle(50);
        }
    }

    /** The list screen, once it shows its episodes. */
    static Podcast_1586519433_6d715875b2 openList() throws Exception {
        final Podcast_1586519433_6d715875b2 list = Robolectric.buildActivity(Podcast_1586519433_6d715875b2.class).setup().get();
        // setup() returns before the playlist has loaded; the adapter appears and fills later, so
        // the test waits for at least one row.
        await(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getItemCount() > 0);
        return list;
    }

    static RecyclerView rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates child views only during layout, so each call measures and lays out
        // at a fixed 1080 by 1920; without it getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The context menu of a view, as the screen builds it; its entries' titles by group (or item) id. */
    static ContextMenuBuilder menuOf(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        // createContextMenu calls the view's context menu listener, so the entries are the ones
        // the screen adds for the row's current state.
        view.createContextMenu(menu);
        return menu;
    }

    static List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static MenuItem entry(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        // The failure message lists the entries that were present, which shows what state the menu
        // was built for.
        throw new AssertionError(title + " not in " + titles(menu));
    }

    /** Track info from the row's menu: the progress dialog, then the info dialog, which it gives. */
    static Dialog trackInfo(Activity screen, View row) throws Exception {
        // The dialog with id 3 must be showing right after the tap; once the dialog with id 2
        // shows, getDialogById(3) must return null, so the first was removed, not just hidden.
        screen.onContextItemSelected(entry(menuOf(row), "Track info"));
        assertTrue(shadowOf(screen).getDialogById(3).isShowing());
        await(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    /**
     * The screen recreated (as after a rotation) while Track info on a bundled file's row was still
     * reading its tags: the restored progress dialog is prepared before the playlist is there again.
     */
    static Activity recreatedWithTrackInfoOfABundledFile(Class<? extends Activity> type) throws Exception {
        Bundle saved = new Bundle();
        // The bundle holds an ASSET item under GettingTrackInfo, as the screen's saved state would
        // while info is pending.
        saved.putParcelable("GettingTrackInfo", new AudioItem("intro.wav", "Bundled intro", "", AudioItem.Type.ASSET));
        // Both create and postCreate receive the bundle, as on a restore, before any playlist has
        // loaded.
        Activity screen = Robolectric.buildActivity(type).create(saved).start().postCreate(saved).resume().get();
        // Showing the dialog here runs its preparation with only the restored item to go on.
        screen.showDialog(3);
        return screen;
    }

    static void ok(Dialog dialog) throws Exception {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismissal may land on a later looper turn, so the test waits for it.
        await(() -> !dialog.isShowing());
    }

    private String status(int row) {
        // notifyDataSetChanged rebinds the rows and rows() lays them out again, so the status text
        // reflects the cache now rather than when the row was last bound.
        rows(screen).getAdapter().notifyDataSetChanged();
        return text(rows(screen).getChildAt(row), R.id.status_text);
    }

    private AudioService player() {
        return DeviceHost.service(AudioService.class);
    }

    /** Streams the last row until the player stops; the episodes it played, in order. */
    private List<String> playedFromTheLastRow() throws Exception {
        final List<String> played = new ArrayList<>();
        screen.onContextItemSelected(entry(menuOf(rows(screen).getChildAt(1)), "Stream"));
        await(() -> {
            // A uri is recorded only when it differs from the last one, so a track seen over many
            // polls counts once.
            if (player().isPlaying() && (played.isEmpty() || !played.get(played.size() - 1).equals(player().getCurrentItem().uri)))
                played.add(player().getCurrentItem().uri);
            // Requiring a non-empty list keeps the wait from ending before playback starts, while
            // the player is still stopped.
            return !played.isEmpty() && player().isStopped();
        });
        return played;
    }

    @Before
    public void setUp() throws Exception {
        startDevice();
        screen = openList();
    }

    @Test
    public void showsEveryEpisodeAndRefreshExpandsAgain() throws Exception {
        RecyclerView list = rows(screen);
        // Two rows for the two episodes, with Episode 2 in row 0.
        assertEquals(2, list.getChildCount());
        assertEquals("Episode 2: Second light", text(list.getChildAt(0), R.id.title_text));
        assertEquals("Episode 1: First light", text(list.getChildAt(1), R.id.title_text));
        assertTrue(text(list.getChildAt(1), R.id.date_text).contains("2020"));
        // An episode that has not been downloaded shows an empty status.
        assertEquals("", text(list.getChildAt(1), R.id.status_text));

        final Playlist before = Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Refresh replaces the manager's playlist object, so the wait compares references and then
        // checks that the rebuilt adapter has both rows again.
        await(() -> Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist() != before
                && rows(screen).getAdapter().getItemCount() == 2);
    }

    @Test
    public void tappingARowOpensItsEpisode() throws Exception {
        rows(screen).getChildAt(1).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1586519433_6d715875b2_Episode.class.getName(), opened.getComponent().getClassName());
        // The intent carries the playlist index, which equals the row index here.
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
        assertEquals(EPISODE1, Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist().getItem(1).uri);
    }

    @Test
    public void playsFromTheListWithItsControls() throws Exception {
        screen.onContextItemSelected(entry(menuOf(rows(screen).getChildAt(1)), "Stream"));
        await(() -> player().isPlaying());
        assertEquals(EPISODE1, player().getCurrentItem().uri);
        assertEquals("Episode 1: First light", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The total and the bar come from the player's duration of 61000 ms: 61 s shows as 1:01,
        // and the bar's max is in milliseconds.
        assertEquals("1:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(61000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        screen.findViewById(R.id.pause).performClick();
        await(() -> player().isPaused());
        screen.findViewById(R.id.play).performClick();
        await(() -> player().isPlaying());
        screen.findViewById(R.id.prev).performClick();
        // prev from index 1 goes to index 0, Episode 2, and next then returns to Episode 1.
        await(() -> player().isPlaying() && EPISODE2.equals(player().getCurrentItem().uri));
        screen.findViewById(R.id.next).performClick();
        await(() -> player().isPlaying() && EPISODE1.equals(player().getCurrentItem().uri));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The clock is checked with startsWith("0:3") because playback keeps running between the
        // seek and the read.
        await(() -> player().getPosition() >= 30000 && text(screen.getWindow().getDecorView(), R.id.time_current).startsWith("0:3"));

        screen.findViewById(R.id.stop).performClick();
        await(() -> player().isStopped());
    }

    @Test
    public void rowMenuDownloadsDeletesAndStreams() throws Exception {
        View row = rows(screen).getChildAt(1);
        // The row's menu may be empty at first, so it is polled until entries appear.
        await(() -> menuOf(row).size() > 0);
        assertEquals("[Download and play, Download, Stream, Track info]", titles(menuOf(row)).toString());

        screen.onContextItemSelected(entry(menuOf(row), "Download"));
        await(() -> DeviceHost.service(AudioCacheService.class).isCached(EPISODE1));
        assertEquals("Downloaded", status(1));
        // Once the episode is cached, the three fetch entries give way to Play and Delete
        // download.
        assertEquals("[Play, Delete download, Track info]", titles(menuOf(rows(screen).getChildAt(1))).toString());

        screen.onContextItemSelected(entry(menuOf(rows(screen).getChildAt(1)), "Delete download"));
        await(() -> screen.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DeviceHost.service(AudioCacheService.class).isCached(EPISODE1));

        screen.onContextItemSelected(entry(menuOf(rows(screen).getChildAt(0)), "Stream"));
        // With the download gone, Stream on row 0 plays Episode 2 over the network.
        await(() -> player().isPlaying() && player().isStreaming());
        assertEquals(EPISODE2, player().getCurrentItem().uri);
    }

    @Test
    public void trackInfoFromTheRowMenuShowsTheTagsOfTheEpisodesFile() throws Exception {
        // The shadow retriever returns these tags for a data source at EPISODE1's uri, so the
        // dialog shows the file's tags rather than the feed's title.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_TITLE, "First light");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Narrator");
        Dialog info = trackInfo(screen, rows(screen).getChildAt(1));
        assertEquals("First light Narrator", text(info.getWindow().getDecorView(), R.id.title_text) + " "
                + text(info.getWindow().getDecorView(), R.id.artist_text));
        ok(info);
    }

    @Test
    public void trackInfoOfABundledFileStillPendingShowsAfterRecreation() throws Exception {
        Activity recreated = recreatedWithTrackInfoOfABundledFile(Podcast_1586519433_6d715875b2.class);
        // The file isn't among the test's assets, so the row's own title is shown.
        await(() -> shadowOf(recreated).getDialogById(2) != null && shadowOf(recreated).getDialogById(2).isShowing());
        // Bundled intro is the title the AudioItem carried in the saved bundle.
        assertEquals("Bundled intro", text(shadowOf(recreated).getDialogById(2).getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void rowMenuDownloadAndPlayAndCancel() throws Exception {
        screen.onContextItemSelected(entry(menuOf(rows(screen).getChildAt(1)), "Download and play"));
        await(() -> player().isPlaying());
        assertEquals(EPISODE1, player().getCurrentItem().uri);
        assertTrue(DeviceHost.service(AudioCacheService.class).isCached(EPISODE1));
        // isStreaming being false confirms that playback came from the cached copy.
        assertFalse(player().isStreaming());

        // While the downloader reports the episode as downloading, the row offers to cancel it.
        DeviceHost.service(AudioCacheService.class).setState(EPISODE2, CacheItem.State.DOWNLOADING);
        screen.onContextItemSelected(entry(menuOf(rows(screen).getChildAt(0)), "Cancel download"));
        // The cancel goes out as a started service intent that carries the episode's uri.
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.solneria.lyrics.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE2, cancel.getStringExtra("com.solneria.lyrics.extra.FROM_URI"));
    }

    @Test
    public void repeatFromTheMenuAndGoToCurrentTrack() throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        // Nothing is playing yet, so there is no current track to go to.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        // The menu choice is applied to the player's playlist, and the indicator follows it.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        assertTrue(screen.findViewById(R.id.indicator_repeat).isActivated());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
        assertFalse(screen.findViewById(R.id.indicator_repeat).isActivated());

        screen.onContextItemSelected(entry(menuOf(rows(screen).getChildAt(1)), "Stream"));
        await(() -> player().isPlaying());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        // With Episode 1 streaming, going to the current track opens its episode screen at index
        // 1.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1586519433_6d715875b2_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shuffleFromTheMenuAndTheIndicatorPlaysEveryEpisodeOnce() throws Exception {
        // Tracks of 500 ms let each playthrough finish well inside await's limit.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        View indicator = screen.findViewById(R.id.indicator_shuffle);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on));
        assertTrue(indicator.isActivated());
        // From the last row, list order has nothing after it; a shuffle round plays the other episode too.
        assertEquals(Arrays.asList(EPISODE1, EPISODE2), playedFromTheLastRow());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off));
        assertFalse(indicator.isActivated());
        // With shuffle off, Episode 1 plays alone and then the player stops.
        assertEquals(Arrays.asList(EPISODE1), playedFromTheLastRow());

        // A tap on the indicator toggles shuffle just as the menu does, and toasts the new state.
        indicator.performClick();
        assertTrue(indicator.isActivated());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(EPISODE1, EPISODE2), playedFromTheLastRow());
        indicator.performClick();
        assertFalse(indicator.isActivated());
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatIndicatorGoesOneAllOffAndThePlayerFollows() throws Exception {
        // The toast expected after each of the three taps, in order.
        int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(screen.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            // After tap i the mode is values()[(i + 1) % 3], so taps 0, 1 and 2 give values()[1],
            // [2] and [0]; the off mode is therefore the first constant, and the cycle follows
            // declaration order.
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], player().getPlaylist().repeatMode);
        }
        // Back at off, the indicator is no longer activated.
        assertFalse(screen.findViewById(R.id.indicator_repeat).isActivated());
    }

    @Test
    public void refreshKeepsRepeatAllAndShuffle() throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on));
        final Playlist before = Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Waits until the player holds a new playlist object that is also the manager's current
        // one, so the checks below see the refreshed playlist.
        await(() -> player().getPlaylist() != before && player().getPlaylist() == Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        // Order mode is read from the player and repeat mode from its playlist; both must survive
        // the refresh.
        assertEquals(Playlist.OrderMode.SHUFFLE, player().getOrderMode());
        assertTrue(screen.findViewById(R.id.indicator_repeat).isActivated());
    }

    @Test
    public void preferencesOpenFromTheMenu() throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.preferences));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
        assertNotNull(preferences.findPreference("player_mode"));
        // With nothing stored, getPlayerMode gives STREAM.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(preferences));
    }
}
