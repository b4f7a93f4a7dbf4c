package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The third section's screens, built by Robolectric, with its manager, cache and player running. */
@RunWith(RobolectricTestRunner.class)
public class Section891Test {

    static final String EPISODE1 = StubHost.URL + "podcast3/episode1.wav";
    static final String EPISODE2 = StubHost.URL + "podcast3/episode2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private Podcast_1586519891_056d4b2e48 list;

    @Before
    public void setUp() throws Exception {
        StubHost.start();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Podcast_1586519891_056d4b2e48_PlaylistManager.setLoadedPlaylist(null);
        for (String uri : new String[] {EPISODE1, EPISODE2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        bindable(new Intent("com.solneria.lyrics.AudioCache.action.START", null, app, AudioCacheService.class),
                DeviceHost.service(AudioCacheService.class));
        bindable(new Intent("com.solneria.lyrics.audio.action.START", null, app, AudioService.class),
                DeviceHost.service(AudioService.class));
        list = Robolectric.buildActivity(Podcast_1586519891_056d4b2e48.class).setup().get();
        for (int i = 0; i < 100 && (rows() == null || rows().getItemCount() == 0); i++) {
            DeviceHost.idle(100);
        }
        assertEquals(2, rows().getItemCount());
    }

    private void bindable(Intent intent, android.app.Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private RecyclerView.Adapter rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        return adapter;
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfAnEpisodeShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Narrator");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        list.onContextItemSelected(trackInfo);
        assertNotNull(shadowOf(list).getDialogById(3));
        for (int i = 0; i < 50 && shadowOf(list).getDialogById(2) == null; i++) {
            DeviceHost.idle(100);
        }
        android.app.Dialog info = shadowOf(list).getDialogById(2);
        assertNull(shadowOf(list).getDialogById(3));
        assertEquals("Story 1: The hill", text(info, R.id.title_text));
        assertEquals("Narrator", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(android.view.View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A story about a hill.", text(info, R.id.description_text));
    }
}
