/*
 * Drives the Audioplayer screen under Robolectric and checks its playlist, playback controls,
 * reopening, failure message and track info dialog. AudioService and AudioCacheService are bound
 * through DeviceHost for every test. Each test begins with start(), which waits until the list
 * shows three rows and the playlist manager reports SAVED, so later steps can rely on the saved
 * JSON file and the shared playlist. Services, the main looper and background work only move
 * forward while the device is idled. For that reason every wait goes through idleUntil, which
 * polls a condition between DeviceHost.idle slices. Media behaviour comes from the
 * ShadowMediaPlayer and ShadowMediaMetadataRetriever entries that a test registers before it acts.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * Runs before each test in a fixed order: StubHost.start() first, then the services are made
     * bindable. Both happen before any screen is built, as bindable requires.
     */
    @Before
    public void host() throws Exception {
        StubHost.start();
        DeviceHost.bindable(AudioService.class, AudioCacheService.class);
    }

    /** Runs the device until the condition holds, for at most ten seconds. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls at most 100 times with 100 ms of idling each, which gives the ten-second cap. It
        // returns quietly when the time runs out, so every caller asserts the condition again
        // afterward to get a real failure.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            DeviceHost.idle(100);
        }
    }

    /** The screen, once it shows its tracks and has saved them. */
    private static ActivityController<Audioplayer> start() throws Exception {
        // setup() takes the activity through create, start and resume. The wait that follows
        // covers the expand and save work, which only runs while the device is idled.
        ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
        Audioplayer screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        idleUntil(() -> list.getAdapter().getItemCount() == 3
                && Audioplayer_1586520588_ada975002e_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        return controller;
    }

    /**
     * A wrong id, or a view that is not a TextView, fails with an exception rather than with a
     * mismatch.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksExpandedAndSavedThenLoadsTheSavedCopy() throws Exception {
        // Two starts of the screen. The first builds the playlist and saves it as JSON, and the
        // second must read that file, which the changed third title proves.
        ActivityController<Audioplayer> first = start();
        Audioplayer screen = first.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Live radio", ((TextView) list.getChildAt(2).findViewById(R.id.title_text)).getText());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1586520588_ada975002e_PlaylistManager.readStatus(screen));
        // The saved copy, marked so that the second start shows whether it loaded it.
        Path saved = new File(screen.getFilesDir(), "Audioplayer_1586520588_ada975002e_playlist.json").toPath();
        // Rewrites the file in place as UTF-8 text and changes only the third track's title. The
        // count stays at three, so the title is the only difference the second start can show.
        Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8").replace("Live radio", "Saved radio").getBytes("UTF-8"));
        // Takes the first screen through its whole lifecycle, so the second start() builds a new
        // activity.
        first.pause().stop().destroy();

        list = start().get().findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Saved radio", ((TextView) list.getChildAt(2).findViewById(R.id.title_text)).getText());
    }

    @Test
    public void tappingATrackPlaysItAndThePlayerControlsDriveIt() throws Exception {
        // Gives the song's URL a duration of 60000 ms so the shadow player can prepare it. 60000
        // ms is shown as "1:00" in time_total below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubHost.URL + "audio/song.wav"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audioplayer screen = start().get();
        AudioService service = DeviceHost.service(AudioService.class);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The click reaches the service asynchronously, so the test waits for isPlaying() before
        // it checks the state, index 0, the title and the total time.
        idleUntil(() -> service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.currentIndex);
        assertEquals("Song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        // The now-playing notification opens this screen.
        assertEquals(Audioplayer.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // Pairs each control with the state it must lead to, in order: pause from Playing, play
        // from Paused, then stop. Reordering the arrays changes which transitions are tested.
        int[] controls = {R.id.pause, R.id.play, R.id.stop};
        AudioService.PlaybackState[] states = {AudioService.PlaybackState.Paused, AudioService.PlaybackState.Playing,
                AudioService.PlaybackState.Stopped};
        for (int i = 0; i < controls.length; i++) {
            screen.findViewById(controls[i]).performClick();
            // Copied into a local because the lambda needs an effectively final value, and i
            // changes on each pass.
            AudioService.PlaybackState state = states[i];
            idleUntil(() -> service.getState() == state);
            assertEquals(states[i], service.getState());
        }
    }

    @Test
    public void reopenedWhileATrackPlaysItShowsTheTrackAtOnce() throws Exception {
        // The same 60000 ms media entry, so the reopened screen can show "1:00" and a seekbar
        // maximum of 60000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StubHost.URL + "audio/song.wav"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<Audioplayer> first = start();
        ((RecyclerView) first.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        idleUntil(() -> DeviceHost.service(AudioService.class).isPlaying());
        // Destroys the screen while the service keeps playing. The second start() must show the
        // track from the running service with no further click.
        first.pause().stop().destroy();

        Audioplayer screen = start().get();
        assertEquals("Song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void aTrackThatFailsToPlayShowsTheServicesMessage() throws Exception {
        // Makes preparing the song's URL throw an IOException, so playback fails and track_title
        // is expected to show the service's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(StubHost.URL + "audio/song.wav"),
                new java.io.IOException("no such file"));
        Audioplayer screen = start().get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        TextView title = screen.findViewById(R.id.track_title);
        idleUntil(() -> "Unable to play Song".equals(title.getText().toString()));
        assertEquals("Unable to play Song", title.getText().toString());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAFilesTagsOrThatItCouldNotBeHad() throws Exception {
        Audioplayer screen = start().get();
        Playlist playlist = Audioplayer_1586520588_ada975002e_PlaylistManager.getSharedPlaylist();

        // Track info from the row's menu.
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        // The long click opens the row's list dialog for row 2, the live stream. Item 0 of that
        // list opens track info.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // statusPageInfo fills only after the stream's status has been fetched in the background.
        // The dialog is read only once it is non-empty.
        idleUntil(() -> screen.statusPageInfo != null && !screen.statusPageInfo.isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live radio\n\nStand-in Band - Morning Set", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        // Checks only that the figures 12 and 128 appear somewhere in the text, not their labels.
        // On failure the message shows the whole text.
        assertTrue(status, status.contains("12") && status.contains("128"));

        // Tags are keyed by the item's uri, so they have to be registered before getTrackInfo
        // reads them for row 0.
        String song = playlist.getItem(0).uri;
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        screen.getTrackInfo(playlist.getItem(0));
        // tagArtist is set once the tags have been read. The latest dialog is taken only then, so
        // it is the one that shows these tags.
        idleUntil(() -> "Quartet".equals(screen.tagArtist));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Song Quartet Live 1999", text(dialog, R.id.title_text) + " " + text(dialog, R.id.artist_text)
                + " " + text(dialog, R.id.album_text) + " " + text(dialog, R.id.year_text));

        // An item whose stream cannot be reached, so getTrackInfo ends in a toast with
        // unable_to_get_track_info instead of a dialog.
        screen.getTrackInfo(new AudioItem("http://localhost:1/stream", "Dead radio", "", AudioItem.Type.LIVE_STREAM));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
