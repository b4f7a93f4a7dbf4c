/*
 * Checks Playlist and AudioItem without any screen. It covers which sections defined in resources
 * expand from a feed, how the builder types each track, and that an AudioItem survives a Parcel
 * round trip. It also covers how parseFeed fills in or drops feed items, and how next and previous
 * move the current index under each repeat and order mode. Each test builds its own Playlist, so
 * no state passes between tests; only the Robolectric application is shared, for resource lookups.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the managers and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application supplies the Resources that isExpandable and fromResources read
     * the typed arrays from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSectionWithAFeedIsExpandableAndTheAudioPlayerIsNot() {
        assertTrue(Playlist.isExpandable(app, R.array.Podcast_1586519867_80df576cef_track_types, R.array.Podcast_1586519867_80df576cef_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1586520588_ada975002e_track_types, R.array.Audioplayer_1586520588_ada975002e_track_files));

        Playlist player = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audioplayer_1586520588_ada975002e_track_files, R.array.Audioplayer_1586520588_ada975002e_track_titles,
                R.array.Audioplayer_1586520588_ada975002e_track_descriptions, R.array.Audioplayer_1586520588_ada975002e_track_types).build();
        // The items follow the order of the audio player's typed arrays, so indices 0 to 2 are
        // fixed by those resources; the live stream is the one item shown not to be downloadable.
        assertTrue(player.getItem(0).isDownloadable());
        assertTrue(player.getItem(1).isAsset() && player.getItem(1).isLocal());
        assertTrue(player.getItem(2).type.isLiveStream() && !player.getItem(2).isDownloadable());

        // An item goes through a Parcel (saved state, intent extras) unchanged.
        Parcel parcel = Parcel.obtain();
        player.getItem(2).writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; rewinding to 0 lets createFromParcel
        // start from the first field written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(player.getItem(2)) && copy.type.isLiveStream());
    }

    @Test
    public void aFeedItemMissingAFieldGivesEmptyValuesAndOneWithoutEnclosureIsLeftOut() throws Exception {
        String feed = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
                + "<item><title>Full</title><description>D</description><pubDate>Sat, 07 Mar 2020 10:00:00 +0000</pubDate>"
                + "<enclosure url=\"http://localhost:8765/a.wav\" type=\"audio/wav\"/><itunes:duration>1:02:03</itunes:duration></item>"
                + "<item><title>No enclosure</title></item>"
                + "<item><enclosure url=\"http://localhost:8765/b.wav\"/><itunes:duration>4:05</itunes:duration></item>"
                + "</channel></rss>";
        List<AudioItem> episodes = Playlist.PlaylistBuilder.parseFeed(new ByteArrayInputStream(feed.getBytes("UTF-8")));

        // Three items go in and two come out: the second has no enclosure and is dropped, while
        // the third, with only an enclosure and a duration, is kept.
        assertEquals(2, episodes.size());
        assertEquals("Full", episodes.get(0).title);
        // A duration with three parts is read as hours, minutes and seconds: 1:02:03 gives 3600 +
        // 120 + 3 = 3723.
        assertEquals(3723, episodes.get(0).duration);
        AudioItem bare = episodes.get(1);
        assertEquals("http://localhost:8765/b.wav", bare.uri);
        assertEquals("", bare.title);
        assertEquals("", bare.description);
        assertEquals("", bare.date);
        // With two parts, 4:05 is minutes and seconds: 4 * 60 + 5 = 245; an empty duration gives 0
        // rather than failing.
        assertEquals(245, bare.duration);
        assertEquals(0, Playlist.PlaylistBuilder.parseDuration(""));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = new Playlist.PlaylistBuilder("Audioplayer/audio_playlist_4", "")
                .addTracks(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"asset", "asset"})
                .build();
        list.setCurrentIndex(1);
        // With repeat OFF and index 1 the last of two tracks, next reports false and leaves the
        // index where it was.
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps a completed track current, so next succeeds without moving.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index to 0, and previous wraps back from 0 to the last.
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(1, list.getCurrentIndex());

        list.orderMode = Playlist.OrderMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.OFF;
        // The track current when shuffle began counts toward the round: from index 1 the only
        // other track is 0, and once it has played, with repeat OFF, the round of two is over.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertFalse("a shuffle round without repeat ends", list.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void aShuffleRoundAfterTheFirstPlaysEveryTrackToo() {
        Playlist list = new Playlist.PlaylistBuilder("Audioplayer/audio_playlist_4", "")
                .addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                        new String[] {"asset", "asset", "asset"}).build();
        list.orderMode = Playlist.OrderMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        List<Integer> played = new ArrayList<>();
        // Four completed advances under ALL_TRACKS: the first three make one full round of the
        // three tracks, and the fourth opens the second round.
        for (int i = 0; i < 4; i++) {
            assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
            played.add(list.getCurrentIndex());
        }
        // The second round has begun; without repeat it ends once it has played every track.
        list.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF the open round still finishes: two more advances play its remaining
        // tracks, then next returns false, giving six entries in all.
        while (list.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(6, played.size());
        assertEquals(3, new HashSet<>(played.subList(0, 3)).size());
        assertEquals(3, new HashSet<>(played.subList(3, 6)).size());
        // Entries 2 and 3 are where the rounds meet, so this checks the new round did not begin
        // with the track that closed the last one.
        assertFalse("the track that ended a round is not picked next", played.get(2).equals(played.get(3)));
    }
}
