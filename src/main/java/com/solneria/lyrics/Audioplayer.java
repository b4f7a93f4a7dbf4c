/*
 * Runs a playlist screen that gets its track list from the playlist manager service and plays
 * tracks through a bound AudioService. onCreate registers both local broadcast receivers, then
 * binds the service and sends LOAD. A NOT_LOADED reply leads to EXPAND, and any loaded or expanded
 * playlist is read from the manager's shared static slot, given to the adapter and saved. Playback
 * commands are start intents built from the service's own action strings, while position, state
 * and error broadcasts redraw the seek bar, times and title. A row's context menu starts a
 * track-info fetch under a progress dialog, and its listener classes fill the activity's
 * package-private text fields and show the info dialog built from them.
 */
package com.solneria.lyrics;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio-player screen. Its playlist comes through its playlist manager: loaded from the saved
 * copy, or expanded from the track arrays when there is none, and saved again. A tapped track
 * plays through AudioService, the player controls below the list drive it, and a row's menu
 * shows the track's info.
 */
public class Audioplayer extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnAdapterItemClickListener, PlaylistAdapter.OnAdapterDataListener {

    /**
     * Sent with every manager request as the FILENAME extra, so LOAD, EXPAND and SAVE all name the
     * same saved copy.
     */
    static final private String PLAYLIST_FILE = "Audioplayer_1586520588_ada975002e_playlist.json";
    /**
     * Prefix for the extra names sent to the manager; managerIntent and expandPlaylist append
     * FILENAME or a *_RES_ID suffix to it.
     */
    static final private String PLAYLIST_EXTRA = "com.solneria.lyrics.PlaylistManager.extra.";

    /** Ids of the two dialogs for showDialog and removeDialog, and the group of a row's menu item. */
    static final private int TRACK_INFO_DIALOG = 2;
    static final private int GET_TRACK_INFO_DIALOG = 3;
    static final private int TRACK_INFO_GROUP = 6;

    // The track info dialog's text, filled by showTrackInfo, MetadataListener and ShowItemTrackInfo.
    String trackTitle;
    String trackArtist;
    String tagArtist;
    String tagAlbum;
    String tagYear;
    String statusPageInfo;
    /**
     * Set only once the fields hold a complete result; onPrepareDialog refills the view only while
     * it is true, and clearTrackInfo resets it.
     */
    boolean trackInfoReady;
    /** What the last unreadable status page gave (StatusPageListener); a stream whose uri it is is not fetched again. */
    String lastBadHtml;
    /**
     * The running fetch, kept so that cancelling the progress dialog can cancel it;
     * closeLoadingState drops it.
     */
    private TrackInfoTask loadTask;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and null until that dialog is first
     * created, so updateTrackInfoView does nothing before then.
     */
    private View trackInfoView;

    /**
     * Null until the manager reports a loaded or expanded playlist; playTrack and the context menu
     * do nothing while it is null.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Set when the bind connects and cleared on disconnect; each caller checks it for null except
     * showNowPlaying, which runs only on connect or after such a check.
     */
    private AudioService audioService;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1586520588_ada975002e_activity_title);

        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity fills each of the adapter's listener roles, and the adapter gets its
        // playlist only when playlistReceiver calls setPlaylist.
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, null,
                R.layout.podcast_list_row_podcast_1586519433_6d715875b2));
        // This screen has no repeat or shuffle, so the shared layout's indicators are hidden.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek: setProgress from POSITION_CHANGED or showNowPlaying also
                // fires this callback, with fromUser false, and would otherwise send the service a
                // seek to where it already is.
                if (fromUser && audioService != null)
                    audioService.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Manager actions are this prefix plus broadcast.X or action.X, so the filter uses the
        // same prefix as managerIntent.
        String prefix = Audioplayer_1586520588_ada975002e_PlaylistManager.getActionPrefix();
        IntentFilter playlistFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before LOAD is sent at the end of onCreate, so the manager's reply cannot
        // arrive before a receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter audioFilter = new IntentFilter("com.solneria.lyrics.broadcast.STATE_CHANGED");
        audioFilter.addAction("com.solneria.lyrics.broadcast.POSITION_CHANGED");
        audioFilter.addAction("com.solneria.lyrics.broadcast.ERROR");
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, audioFilter);

        // audioService stays null until onServiceConnected runs, so playback controls are ignored
        // until then.
        bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
        // The manager's reply comes back through playlistReceiver, where a NOT_LOADED answer leads
        // to expandPlaylist.
        startService(managerIntent("LOAD"));
    }

    @Override
    public void onDestroy() {
        // Each registration and the binding made in onCreate is released here, one for one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        unbindService(audioConnection);
        super.onDestroy();
    }

    private Intent managerIntent(String action) {
        // Explicit intent to the manager whose action is the prefix plus "action." plus the name,
        // e.g. "SAVE" gives prefix + "action.SAVE"; every request carries the same file name.
        Intent intent = new Intent(Audioplayer_1586520588_ada975002e_PlaylistManager.getActionPrefix() + "action." + action,
                null, this, Audioplayer_1586520588_ada975002e_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        return intent;
    }

    /** The manager expands an empty playlist of this section's folder from the four track arrays. */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The empty playlist is set as the manager's shared playlist before EXPAND is sent, since
        // the request itself carries only resource ids.
        builder.dataPath = "Audioplayer/audio_playlist_4";
        Audioplayer_1586520588_ada975002e_PlaylistManager.setSharedPlaylist(builder.build());
        Intent intent = managerIntent("EXPAND");
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.Audioplayer_1586520588_ada975002e_track_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1586520588_ada975002e_track_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586520588_ada975002e_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1586520588_ada975002e_track_types);
        startService(intent);
    }

    /** A loaded or expanded playlist is shown and saved back through the manager. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED is told apart; LOADED and EXPANDED both take the path below, so an
            // expansion's own broadcast is what leads to the save.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
                return;
            }
            // The playlist is not in the intent; it is read from the manager's static shared slot.
            playlist = Audioplayer_1586520588_ada975002e_PlaylistManager.getSharedPlaylist();
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            // Saving follows every load or expansion, so a freshly expanded list is written under
            // PLAYLIST_FILE.
            startService(managerIntent("SAVE"));
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The LocalBinder's serviceRef yields the service instance; the UI is synced at once
            // so a track already playing shows on opening.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            showNowPlaying();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared so controls and playTrack stop using the service until it reconnects.
            audioService = null;
        }
    };

    /** The now-playing title or the playback error, the seek bar with its times, and the list's current row follow the service. */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SeekBar seekBar = findViewById(R.id.seekbar);
            // POSITION_CHANGED carries the position itself, so only the bar and current time
            // change; ERROR puts its message in the title; any other action, here STATE_CHANGED,
            // redraws everything from the service.
            if ("com.solneria.lyrics.broadcast.POSITION_CHANGED".equals(intent.getAction())) {
                // A missing extra gives 0, putting the bar at the start.
                int position = intent.getIntExtra("com.solneria.lyrics.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatTime(position));
            } else if ("com.solneria.lyrics.broadcast.ERROR".equals(intent.getAction())) {
                ((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE"));
            } else if (audioService != null) {
                showNowPlaying();
            }
        }
    };

    /** Shows the service's now-playing title, and the track's length and position on the seek bar. */
    private void showNowPlaying() {
        SeekBar seekBar = findViewById(R.id.seekbar);
        ((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
        // A negative duration, e.g. -1, gives the bar a maximum of 0, while the total-time text
        // still formats the raw value.
        seekBar.setMax(Math.max(0, audioService.getDuration()));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatTime(audioService.getDuration()));
        seekBar.setProgress(audioService.getPosition());
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatTime(audioService.getPosition()));
        // The whole list is rebound so the adapter can mark whichever row is now current.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void openEpisode(int position) {
        // The tapped row's adapter position is used directly as the playlist index.
        playTrack(position);
    }

    void playTrack(int trackIndex) {
        // Ignored until both the playlist has arrived and the service is bound.
        if (playlist == null || audioService == null)
            return;
        // The index is set and the same playlist handed to the service before the play intent, so
        // the service plays from this screen's list; the index also travels as TRACK_INDEX.
        playlist.setCurrentIndex(trackIndex);
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        // The play action string comes from the service, so the intent matches the action it
        // listens for.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", trackIndex);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (audioService == null)
            return;
        int id = view.getId();
        // Play starts from the playlist's current index clamped to 0, e.g. a current index of -1
        // plays track 0.
        if (id == R.id.play)
            playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        else if (id == R.id.pause)
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        else if (id == R.id.stop)
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
        else if (id == R.id.prev)
            startService(new Intent(audioService.getPreviousAction(), null, this, AudioService.class));
        else if (id == R.id.next)
            startService(new Intent(audioService.getNextAction(), null, this, AudioService.class));
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // The row's position becomes the item id, which onContextItemSelected uses as the playlist
        // index; the group marks the item as this screen's.
        menu.add(TRACK_INFO_GROUP, position, 0, R.string.track_info_dialog_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of other groups, and a menu opened before the playlist loaded, go to the
        // superclass.
        if (item.getGroupId() != TRACK_INFO_GROUP || playlist == null)
            return super.onContextItemSelected(item);
        getTrackInfo(playlist.getItem(item.getItemId()));
        return true;
    }

    /**
     * A live stream's info is its server's status page; a file's is its tags. A stream whose last
     * fetch failed, and a bundled file that can't be opened, show the track's own info.
     */
    void getTrackInfo(AudioItem item) {
        // The progress dialog is shown first; every path below removes it, through a listener or
        // at once through ShowItemTrackInfo.
        showDialog(GET_TRACK_INFO_DIALOG);
        if (item.type.isLiveStream()) {
            // While lastBadHtml is null, equals is false, so a stream's first request always
            // fetches.
            if (item.uri.equals(lastBadHtml)) {
                new ShowItemTrackInfo(this, item).run();
                return;
            }
            Downloader downloader = new Downloader(new StatusPageListener(this, item));
            loadTask = downloader;
            downloader.execute(item.uri);
        } else if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(new MetadataListener(this, item));
            try {
                // Bundled files are opened under the playlist's folder in assets, e.g. folder F
                // and uri t.mp3 open F/t.mp3; openFd throws IOException when that asset is missing
                // or stored compressed.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                loadTask = task;
            } catch (IOException e) {
                e.printStackTrace();
                new ShowItemTrackInfo(this, item).run();
            }
        } else {
            // A track that is neither a live stream nor bundled has its tags read from its uri.
            RemoteMetadataTask task = new RemoteMetadataTask(new MetadataListener(this, item));
            loadTask = task;
            task.execute(item.uri);
        }
    }

    /** The status page of a live stream: its song title under the track's title, and its listeners and bitrate. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        // The progress dialog goes, old fields are cleared and the pending task is dropped before
        // the new text is set.
        removeDialog(GET_TRACK_INFO_DIALOG);
        clearTrackInfo();
        closeLoadingState();
        String nl = System.getProperty("line.separator");
        // A page song title goes under the track title after a blank line, e.g. "Radio" and "Song"
        // give Radio, two line breaks, Song; an empty page title leaves the track title alone.
        trackTitle = result.getTitle().length() > 0 ? item.title + nl + nl + result.getTitle() : item.title;
        // Any nonzero streamStatus counts as online.
        statusPageInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                + getString(R.string.metadata_bitrate, result.bitrate);
        trackArtist = item.artist;
        updateTrackInfoView();
        // Set before showDialog: a dialog created here for the first time has no view when
        // updateTrackInfoView runs above, so onPrepareDialog fills it only because this flag is
        // already true.
        trackInfoReady = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    /** Drops the track info shown before, so nothing of an earlier track remains. */
    void clearTrackInfo() {
        // Empty strings rather than null, so each empty row is hidden by showRow.
        trackTitle = trackArtist = tagArtist = tagAlbum = tagYear = statusPageInfo = "";
        trackInfoReady = false;
    }

    /** Ends the pending fetch. */
    void closeLoadingState() {
        // Only drops the reference; the progress dialog's cancel listener is what cancels the task
        // before calling here.
        loadTask = null;
    }

    /** Fills the track info view, once it exists, from the fields; a row without text is hidden. */
    void updateTrackInfoView() {
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                TextUtils.isEmpty(trackTitle) ? getString(R.string.track_has_no_title) : trackTitle);
        // The artist row prefers the tag's artist and falls back to the item's artist when the tag
        // is empty.
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, TextUtils.isEmpty(tagArtist) ? trackArtist : tagArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, tagAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, tagYear);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, statusPageInfo);
        // The description row is always passed null, so it is always hidden.
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, null);
    }

    private void showRow(int headingId, int lineId, int textId, String text) {
        // Heading, divider line and text share one visibility, so an empty value hides the whole
        // row.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            // The view is kept in a field because the dialog is created once and reused by
            // showDialog, and later results fill this same view.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // This dialog is removed, not only dismissed, after every fetch, so each request
            // builds a new one.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the fetch, so no info shows up later.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (loadTask != null)
                        loadTask.cancel(true);
                    closeLoadingState();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Before any result, or after clearTrackInfo, the view keeps what it showed.
        if (id == TRACK_INFO_DIALOG && trackInfoReady)
            updateTrackInfoView();
    }

    /**
     * Passes the downloader's result or error for one live-stream item back to the activity.
     */
    static final class StatusPageListener implements Downloader.DownloadListener
    {
        final Audioplayer owner;
        final AudioItem item;

        StatusPageListener(Audioplayer audioplayer, AudioItem audioitem)
        {
            owner = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onResult(DownloadResult result)
        {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String data, int code)
        {
            // Only codes -3 and -1 record the page; any other code leaves lastBadHtml as it was.
            if (code == -3 || code == -1) owner.lastBadHtml = data;
            // The fetch failed, so the progress dialog closes with the "unable to get track info" message.
            new TrackInfoFailed(owner).run();
        }
    }

    /**
     * Receives the tag result of an asset or remote metadata task for one file item.
     */
    static final class MetadataListener implements LyricsCallback
    {
        final Audioplayer owner;
        final AudioItem item;

        MetadataListener(Audioplayer audioplayer, AudioItem audioitem)
        {
            owner = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onResult(LyricsResult result)
        {
            owner.removeDialog(GET_TRACK_INFO_DIALOG);
            owner.clearTrackInfo();
            owner.trackTitle = item.title;
            // A null result sets the tag fields to empty strings rather than keeping the previous
            // track's text.
            if (result != null)
            {
                owner.tagArtist = result.artist;
                owner.tagAlbum = result.album;
                owner.tagYear = result.year;
            } else
            {
                owner.tagArtist = "";
                owner.tagAlbum = "";
                owner.tagYear = "";
            }
            owner.statusPageInfo = "";
            owner.trackArtist = item.artist;
            owner.updateTrackInfoView();
            owner.trackInfoReady = true;
            owner.closeLoadingState();
            // As in showTrackInfo, trackInfoReady is already true when showDialog runs, so a newly
            // created dialog is filled by onPrepareDialog.
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Gives the same result as a null lyrics result: title and artist come from the item, and every
     * text field is empty.
     */
    static final class ShowItemTrackInfo
        implements Runnable
    {
        final Audioplayer owner;
        final AudioItem item;
        ShowItemTrackInfo(Audioplayer audioplayer, AudioItem audioitem)
        {
            owner = audioplayer;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            // Runs in place of a fetch, so it also removes the progress dialog getTrackInfo
            // showed.
            owner.removeDialog(GET_TRACK_INFO_DIALOG);
            owner.clearTrackInfo();
            owner.closeLoadingState();
            owner.trackTitle = item.title;
            owner.tagArtist = "";
            owner.tagAlbum = "";
            owner.tagYear = "";
            owner.statusPageInfo = "";
            owner.trackArtist = item.artist;
            owner.updateTrackInfoView();
            owner.trackInfoReady = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Ends a failed status-page fetch with a toast.
     */
    static final class TrackInfoFailed
        implements Runnable
    {

        final Audioplayer owner;

        TrackInfoFailed(Audioplayer audioplayer)
        {
            owner = audioplayer;
        }

        @Override
        public final void run()
        {
            // Only the progress dialog is removed and the info dialog is not shown, so the user
            // sees just the toast.
            owner.removeDialog(GET_TRACK_INFO_DIALOG);
            // Track fields stay unchanged.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
