package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    @Before
    public void host() throws Exception {
        StubHost.start();
        DeviceHost.bindable(AudioService.class);
    }

    private static ActivityController<Audioplayer> start() throws InterruptedException {
        ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
        DeviceHost.idle(2000);
        return controller;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksExpandedAndSavedThenLoadsTheSavedCopy() throws Exception {
        ActivityController<Audioplayer> first = start();
        Audioplayer screen = first.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Live radio", ((TextView) list.getChildAt(2).findViewById(R.id.title_text)).getText());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1586520588_ada975002e_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audioplayer_1586520588_ada975002e_playlist.json").exists());
        Playlist expanded = Audioplayer_1586520588_ada975002e_PlaylistManager.getSharedPlaylist();
        first.pause().stop().destroy();

        Audioplayer second = start().get();
        Playlist loaded = Audioplayer_1586520588_ada975002e_PlaylistManager.getSharedPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(expanded.createdAt, loaded.createdAt);
        assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAFilesTagsOrThatItCouldNotBeHad() throws Exception {
        Audioplayer screen = start().get();
        Playlist playlist = Audioplayer_1586520588_ada975002e_PlaylistManager.getSharedPlaylist();

        screen.getTrackInfo(playlist.getItem(2));
        DeviceHost.idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live radio\n\nStand-in Band - Morning Set", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("12") && status.contains("128"));

        String song = playlist.getItem(0).uri;
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        screen.getTrackInfo(playlist.getItem(0));
        DeviceHost.idle(1000);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Song Quartet Live 1999", text(dialog, R.id.title_text) + " " + text(dialog, R.id.artist_text)
                + " " + text(dialog, R.id.album_text) + " " + text(dialog, R.id.year_text));

        screen.getTrackInfo(new AudioItem("http://localhost:1/stream", "Dead radio", "", AudioItem.Type.LIVE_STREAM));
        DeviceHost.idle(1000);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
