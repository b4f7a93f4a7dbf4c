/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it. Playback runs in AudioService and the episode cache in AudioCacheService.
 * onStart binds to both services and registers three local broadcast receivers, and onStop saves
 * the cache, unbinds and unregisters them. The playlist comes from
 * Podcast_1586519433_6d715875b2_PlaylistManager or from the audio service, and the displayed track
 * comes from the TRACK_INDEX extra or from saved state. loadTrack fills the screen, playItem sends
 * PLAY or download requests, and the service broadcasts update the status text, seek bar, buttons
 * and menu items.
 */
package com.solneria.lyrics;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The hooks before the fields answer fixed questions the superclass asks: layout, toolbar, parent
 * and analytics. downloadEnabled and activityHelper are static, so every instance shares them. The
 * rest of the state is per instance: the playlist and currentTrackIndex pick the episode, and each
 * service has a reference plus a bound flag and a requested flag. Every view field is looked up
 * lazily with findViewById and null-checked before use, so a layout without a given id only hides
 * that feature.
 */
public class Podcast_1586519433_6d715875b2_Episode extends AndromoActivity {
    // Share menu item?
    private boolean showShareOption = false;
    // player type
    private PlayerMode playerType = PlayerMode.STREAM;
    // Allow network download?
    private static boolean downloadEnabled = true;
    // Activity Helper
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    // Parent reachable?
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static helper from this
        // activity and the "material" string.
        return activityHelper.isReachable(this, "material");
    }
    // Parent
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    // Activity type
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    // Custom window color
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    // Activity title for analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource that onCreate sets as the toolbar title.
        return getString(R.string.Podcast_1586519433_6d715875b2_activity_title);
    }
    // Detail activity
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    // Toolbar enabled
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    // Content view layout
    @Override
    protected void setContentView() {
        // This layout has to provide the ids looked up later: the music_controls stub, seekbar,
        // status_text, play, pause, buttons and the text views. Each lookup tolerates a missing
        // view.
        setContentView(R.layout.audio_episode_main);
    }
    // Analytics screen id
    int analyticsId = -1;
    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // Receiver for broadcasts from AudioService
    private AudioServiceReceiver audioServiceReceiver;
    // Receiver for broadcasts from the file downloader
    private FileDownloaderReceiver fileDownloaderReceiver;
    // Receiver for updates from AudioCacheService
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    // Playlist
    private Playlist playlist;
    /**
     * -1 means no episode is shown yet. Only loadTrack changes it, and only after the playlist
     * returns an item for the index. onSaveInstanceState stores it under "Track".
     */
    private int currentTrackIndex = -1;
    // Audio service binding
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives. Together with
     * audioServiceBound it keeps onStart from binding a second time, and it makes onStop unbind
     * even when the connection has not come in yet.
     */
    private boolean audioServiceRequested;
    // Audio service
    private AudioService audioService;
    // Audio cache service binding
    private boolean audioCacheBound;
    /**
     * Same role as audioServiceRequested, but for the cache service binding made in onStart.
     */
    private boolean audioCacheRequested;
    // Audio cache service
    private AudioCacheService audioCacheService;
    // Media controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A container whose click listener updatePlayButtons swaps between the pause and play
     * listeners, so a tap anywhere on it does whichever action the visible button shows.
     */
    private View buttonsView;
    // Media controls listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * A tap plays in playerType mode. That is STREAM until onStart reads the saved mode from
     * PodcastPreferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playItem(playerType);
            getActivityTitleForAnalytics();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * pausePlayback ignores the tap unless the audio service is on this screen's playlist and on
     * the displayed track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
    // Details
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgressBar;
    /**
     * The blinker runnable flips this on each tick. When true, the next tick shows the
     * current-time text; when false, it hides it.
     */
    private boolean blinkVisible;
    // Toolbar color
    private int toolbarColor;
    /**
     * The color used when the toolbar_theme attribute resolves to 0. applyThemeColor overwrites it
     * otherwise.
     */
    private int themeColor = 0xdfffffff;
    // Options menu items
    private MenuItem gotoCurrentTrackItem;
    /**
     * These references are captured in onCreateOptionsMenu and stay null until the menu exists.
     * That is why updateCacheMenuItems, updateGotoCurrentTrackItem and onPrepareOptionsMenu
     * null-check each one.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call superclass
        super.onCreate(savedInstanceState);
        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set activity title
        setToolbarTitle(R.string.Podcast_1586519433_6d715875b2_activity_title);
        // Inflate the music controls layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // If the layout has no stub with this id, or the stub was already replaced by its content,
        // findViewById returns null and no controls are inflated here.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            // After inflate the stub is removed from the view tree. From then on the controls are
            // found by the ids inside episode_controls.
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Find media buttons
        if (playButton == null) {
            // The button is looked up only when the field is still empty, so onCreate and
            // updatePlayButtons share one reference. registerForContextMenu makes a long press
            // open the menu built in onCreateContextMenu.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Get analytics id
        if (analyticsId == -1) analyticsId = Activities.getId(this, "com.solneria.lyrics.Podcast_1586519433_6d715875b2");
        // Restore instance state
        if (savedInstanceState != null) {
            // Current track
            currentTrackIndex = savedInstanceState.getInt("Track");
            // Load the restored track
            if (playlist != null && currentTrackIndex != -1) {
                // The restored currentTrackIndex stays set either way. onStart loads it in
                // preference to the intent's TRACK_INDEX extra, so a recreated screen keeps its
                // episode.
                loadTrack(currentTrackIndex);
            }
        }
        // Start first track or restore track
        if (playlist != null && currentTrackIndex == -1) {
            // Activity intent
            Intent intent = getIntent();
            // A missing TRACK_INDEX extra gives -1. loadTrack then returns early if the playlist
            // has no item at that index, leaving currentTrackIndex unchanged.
            if (intent != null) {
                // Get track number item index to play
                int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                // Get current playlist
                playlist = Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist();
                // Load the selected track
                loadTrack(trackNumber);
            }
        }
        // Attach content ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Apply theme color
        applyThemeColor(-1);
    }
    // Apply theme color
    private void applyThemeColor(final int color) {
        // With -1 the color is resolved from the theme's toolbar_theme attribute. If that resolves
        // to 0, themeColor keeps its previous value. Any other argument is used as given. The same
        // color then tints both media icons and five text views.
        if (color == -1) {
            // Get theme color
            final int themeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getThemeColor(ThemeUtils.resolveThemeStyle(this, themeResId));
            }
        } else {
            themeColor = color;
        }
        // Icons and text
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's alpha shape and replaces its pixels with themeColor, so the play
        // and pause glyphs take the toolbar's text color.
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(themeColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(themeColor);
    }
    // Toolbar background color was determined
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int themeColor) {
        // Get color
        if (swatchColor != -1) {
            // A swatch of -1 means none was found. In that case the control and header backgrounds
            // keep their layout color, and only the theme color is applied below.
            toolbarColor = swatchColor;
            // Set the music controls color
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            // Set the episode header color
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Apply theme color
        applyThemeColor(themeColor);
    }
    /**
     * The order matters. The playlist and track are settled before the services are bound, because
     * both connection callbacks read playlist and currentTrackIndex when they arrive later. The
     * receivers are created only when their fields are null, and onStop clears those fields, so
     * each start registers exactly one of each.
     */
    @Override
    public void onStart() {
        // Call super
        super.onStart();
        // Get the current playlist
        if (playlist == null) {
            // Get current playlist
            playlist = Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist();
        }
        // Load the track if we have a playlist
        if (playlist != null) {
            // Start first track or restore track
            if (currentTrackIndex != -1) {
                // A track already chosen, whether restored, loaded earlier or picked by
                // onNewIntent, wins over the launch intent. Coming back from another screen
                // therefore keeps the same episode.
                loadTrack(currentTrackIndex);
            } else {
                // Activity intent
                Intent intent = getIntent();
                if (intent != null) {
                    // Get track number to play
                    int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
                    // Load the selected track
                    if (trackNumber != -1) {
                        // A missing extra (-1) loads nothing and leaves the screen blank until a
                        // service connection supplies a track.
                        loadTrack(trackNumber);
                    }
                }
            }
        }
        // Get player type
        playerType = PodcastPreferences.getPlayerMode(this);
        // Bind to the audio service
        if (!audioServiceBound && !audioServiceRequested) {
            // The mode is read again on every start, so a change made in the preferences screen
            // opened from the menu takes effect on return.
            audioServiceRequested = true;
            // Player type 2 is the value this screen also writes into audioService.playerType and
            // checks for in STATE_CHANGED broadcasts and the audio service connection. Changing it
            // in one place breaks the others.
            Intent audioIntent = new Intent("com.solneria.lyrics.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service
        if (!audioCacheBound && !audioCacheRequested) {
            // Bind to the audio cache service. Keep it alive even when the Activity unbinds.
            audioCacheRequested = true;
            Intent audioCacheIntent = new Intent("com.solneria.lyrics.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // startService runs before bindService, so the cache service is also a started service
            // and keeps running after onStop unbinds. BIND_IMPORTANT asks the system to treat the
            // service with foreground-level importance while this screen is bound.
            startService(audioCacheIntent);
            bindService(audioCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // The audio cache service is already bound. Restore loaded cache file state.
            audioCacheService.selectCache("audio_cache.dat");
            // These are the same two calls, in the same order, that the cache connection makes on
            // connect. The shared audio_cache.dat is selected first, then this podcast's cache
            // file is merged into it.
            audioCacheService.mergeCacheFile("Podcast_1586519433_6d715875b2_cache.dat");
        }
        // Setup playback updated receiver
        if (audioServiceReceiver == null) {
            // Create and register receiver
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.solneria.lyrics.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solneria.lyrics.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solneria.lyrics.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solneria.lyrics.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // LocalBroadcastManager delivers only broadcasts sent inside this process, and
            // onReceive runs on the main thread, so the receivers can touch views directly.
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        // Setup file download receiver
        if (fileDownloaderReceiver == null) {
            // Create and register receiver
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.solneria.lyrics.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solneria.lyrics.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.solneria.lyrics.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.lyrics.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        // Setup audio cache service receiver
        if (audioCacheServiceReceiver == null) {
            // Create and register receiver
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        // Set up seek bar
        setupSeekBar();
    }
    @Override
    public void onResume() {
        // Call superclass
        super.onResume();
    }
    @Override
    public void onNewIntent(Intent intent) {
        // The existing activity is reused for a new episode request. setIntent makes later reads
        // of getIntent see the new extras. The playlist is replaced only when the manager has one,
        // and the track changes only when TRACK_INDEX is present.
        if (intent != null) {
            // Save intent
            setIntent(intent);
            // Save current playlist
            Playlist newPlaylist = Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            // Get track index
            int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackNumber != -1) {
                // Load the selected track
                loadTrack(trackNumber);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStop() {
        // requestSave runs before the unbind below sets audioCacheService to null, so it gets the
        // bound instance when there is one, and null otherwise.
        super.onStop();
        // Save cache to file
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbind from the audio service
        if (audioServiceBound || audioServiceRequested) {
            // Unbind from the audio service
            unbindService(audioServiceConnection);
            // Both flags are cleared so the next onStart binds again. The references are dropped
            // so no callback here uses a service after unbinding.
            audioServiceBound = false;
            audioServiceRequested = false;
            audioService = null;
        }
        // Unbind from the audio cache service
        if (audioCacheBound || audioCacheRequested) {
            // Unbind from the audio cache service
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheRequested = false;
            audioCacheService = null;
        }
        // Unregister for local broadcasts
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, which is what lets onStart's null checks
            // create and register a fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Clear references
        statusText = null;
        // Clearing the cached statusText and seekBar makes the next setStatusText, getSeekBar or
        // setupSeekBar look the views up again.
        seekBar = null;
    }
    @Override
    public void onDestroy() {
        // Call superclass
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Finish this activity
        finish();
        // Back button has been pressed
        super.onBackPressed();
    }
    @Override
    public void onDelayedAdLoad() {
        // The superclass calls this when ads load late. The banner goes into the same
        // contentAdLayout that onCreate fills.
        super.onDelayedAdLoad();
        // Attach content ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * The displayed index is saved under "Track" so onCreate can restore it. -1 is saved when no
     * episode was loaded.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call superclass
        super.onSaveInstanceState(outState);
        // Save current track
        outState.putInt("Track", currentTrackIndex);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call superclass
        super.onRestoreInstanceState(savedInstanceState);
    }
    // Create options menu in Toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate options menu from XML
        MenuInflater menuInflater = getMenuInflater();
        // The item references are kept for later visibility changes. While showShareOption is
        // false the share item is removed from the menu entirely, so R.id.share can only be
        // selected when it is true.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Get menu items
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Show share menu option?
        if (showShareOption) {
            // Show share icon on the Action Bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // This superclass overload receives the inflater and the menu along with the flag true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track enabled if different than current track
        if (gotoCurrentTrackItem != null) {
            // The goto item shows only when this screen's playlist is the one the service holds,
            // that playlist has a current index, and it differs from the displayed one. For
            // example, with the service on index 2 and the screen on 0 it is visible, and
            // selecting it loads index 2.
            if (playlist != null && audioService != null) {
                boolean available = playlist.isSameAs(audioService.getPlaylist());
                int playlistTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(available && (playlistTrack != -1) && (playlistTrack != currentTrackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Cache options if downloads are enabled and the cache service is bound
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            boolean available;
            AudioItem item = playlist.getItem(currentTrackIndex);
            available = (item != null) && item.isDownloadable() && !audioCacheService.isCached(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(available && canDownload(fileUri));
            }
            // Show cancel option if enabled for file
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(available && canCancelDownload(fileUri));
            }
            // Show delete option if file is downloaded
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            // Hide cancel option
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            // Hide delete option
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                String shareSubject;
                // The subject starts as the screen title. With a playlist it is replaced by the
                // episode text, or by "" when there is no item at the index. The text is always
                // wrapped in the listening_to string before sending.
                shareSubject = getTitle().toString();
                if (playlist != null) {
                    String text = "";
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // Get episode title
                        String episodeText = audioItem.title;
                        // Start with episode title, add other data from item if present
                        text = episodeText;
                        // The text is built as title, then optional parentheses, then a space and
                        // the uri. With album "Show", artist "Ann" and a parseable date it becomes
                        // "T (Show, Ann, <date>) <uri>". With only artist "Ann" and an unparseable
                        // date it becomes "T (Ann) <uri>".
                        String album = audioItem.album;
                        String artist = audioItem.artist;
                        String date = audioItem.date;
                        boolean albumAvailable = album != null && album.length() > 0;
                        boolean artistAvailable = artist != null && artist.length() > 0;
                        boolean dateAvailable = date != null && date.length() > 0;
                        // Consolidate text
                        if (albumAvailable || artistAvailable || dateAvailable) {
                            text += " (";
                            // Add either album or artist first, then date after either
                            if (albumAvailable) {
                                text += album;
                                // Add artist next
                                if (artistAvailable) {
                                    text += (", " + artist);
                                }
                                // Add date next
                                if (dateAvailable) {
                                    // Parse the date/time
                                    Date shareDate = DateParser.parse(date);
                                    if (shareDate != null) {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short
                                        // date with no time of day. A date DateParser cannot parse
                                        // is dropped along with its comma.
                                        text += (", " + DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else {
                                if (artistAvailable) {
                                    text += (artist);
                                    // Add date next
                                    if (dateAvailable) {
                                        // Parse the date/time
                                        Date shareDate = DateParser.parse(date);
                                        if (shareDate != null) {
                                            text += (", " + DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                        }
                                    }
                                }
                            }
                            // Add date only
                            if (dateAvailable && !albumAvailable && !artistAvailable) {
                                // Parse the date/time
                                Date shareDate = DateParser.parse(date);
                                // With neither album nor artist, the date follows the opening
                                // parenthesis with no comma. If the date cannot be parsed, the
                                // result is "T () <uri>".
                                if (shareDate != null) {
                                    text += (DateUtils.formatDateTime(this, shareDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            // End episode (Album, Artist date) text
                            text += ")";
                        }
                        // The space and the uri are added whenever an item exists, even when there
                        // are no parentheses.
                        text += " ";
                        text += audioItem.uri;
                    }
                    shareSubject = text;
                }
                // Start share activity
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Add share text
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
                startActivity(shareIntent);
                return true;
            // When bound, the download is queued directly on the service. Otherwise the same
            // request is sent as a DOWNLOAD intent with AUTOPLAY false, which also starts the
            // service if it is not running.
            case R.id.download:
                // Launch download service
                if (audioCacheService != null) {
                    // Queue a download
                    audioCacheService.ensureDownloaded(getCurrentFileUri(), false);
                } else {
                    // Send an intent to download the file
                    Intent intent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancel acts only through a bound service. With none bound it does nothing and still
            // consumes the selection.
            case R.id.cancel_download:
                // Cancel the download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    // Send an intent to delete the file
                    Intent intent = new Intent("com.solneria.lyrics.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            // Rewind works only when the service holds this playlist. It stores progress 0 for the
            // playlist's current item, which can differ from the displayed one. The seek bar and
            // time are reset only when the displayed track is the one playing.
            case R.id.rewind:
                // Rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    // Save progress
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Stop goes to the service as a STOP intent rather than a direct call, so it works
            // without the binding.
            case R.id.stop:
                // Stop audio playback
                if (isPlaylistPlaying()) {
                    Intent audioIntent = new Intent("com.solneria.lyrics.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            // The track is taken from the playlist's current index. A toast explains when there is
            // no current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                // Show preferences Activity
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    // Helper method for adding to menu
    private static void addMenuItem(ContextMenu menu, int itemID, int resourceID) {
        if (menu.findItem(itemID) == null) {
            menu.add(0, itemID, 0, resourceID);
        }
    }
    // Create context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Nothing is added unless the cache service is bound and a playlist exists. The ids 11 to
        // 19 are decoded in onContextItemSelected. A downloadable item that is not cached gets
        // download, cancel and stream choices; every other item gets play, pause and stop choices.
        // Rewind and delete are added in both cases.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if ((audioItem != null) && audioItem.isDownloadable() && !audioCacheService.isCached(getCurrentFileUri())) {
                // Not downloaded yet
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    // Enable download options
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Show cancel option if enabled for file
                if (canCancelDownload(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Can stream only if not already streaming, downloading or playing
                String fileUri = getCurrentFileUri();
                // Streaming is offered only when the cache state is not STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. For example NONE, QUEUED, CANCELLED and ERROR all
                // allow it.
                boolean canStream;
                if (audioCacheService != null) {
                    CacheItem.State state = audioCacheService.getState(fileUri);
                    canStream = state != CacheItem.State.STREAMING &&
                            state != CacheItem.State.DOWNLOADING && state != CacheItem.State.DOWNLOADED &&
                            state != CacheItem.State.PLAYING && state != CacheItem.State.PAUSED;
                } else {
                    canStream = false;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Can pause if we are playing
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // Can stop if we are playing or paused
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // This branch covers local, already cached and non-downloadable items. Play is
                // offered unless the displayed track is the one currently playing.
                if (audioService != null) {
                    // Can play if we are not playing
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    // Can pause if we are playing
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    // Can stop if we are playing or paused
                    if (isCurrentTrackPlaying() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            // Can rewind if we have a progress bar and are not at the beginning
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Can delete if already cached
            if (audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
        // cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            // A fresh request code from RequestCodes.next() keeps this PendingIntent from matching
            // an earlier one with the same intent. It is handed to the cache service, either
            // directly or as the AUTOPLAY_INTENT extra, along with AUTOPLAY true.
            case 11:
                // Download then Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        // Request code and PendingIntent for autoplay
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast_1586519433_6d715875b2.buildPlayPendingIntent(this, playlist, currentTrackIndex, audioItem.title, requestCode);
                        // Start download
                        if (audioCacheService != null) {
                            // Queue a download with autoplay
                            audioCacheService.enqueueDownload(getCurrentFileUri(), false, true, pendingIntent);
                        } else {
                            // Send an intent to service to download the file
                            Intent intent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", true);
                            intent.putExtra("com.solneria.lyrics.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Download
                if (audioCacheService != null) {
                    // Queue a download
                    audioCacheService.ensureDownloaded(getCurrentFileUri(), false);
                } else {
                    // Send an intent to service to download the file
                    Intent intent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    // Cancel the download
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Stream forces PlayerMode.STREAM whatever mode the preferences hold. Choice 15 uses
            // the saved playerType instead.
            case 14:
                // Stream
                playItem(PlayerMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                // Play
                playItem(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop
                if (isPlaylistPlaying()) {
                    // Stop audio playback
                    Intent audioIntent = new Intent("com.solneria.lyrics.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            // Rewind here has the same conditions and effects as the options-menu rewind.
            case 18:
                // Rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    // Save progress
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    // Send an intent to delete the file
                    Intent intent = new Intent("com.solneria.lyrics.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    // Audio cache service connection. Re-sync status to audio cache service.
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Bound
            audioCacheBound = true;
            // Set audio cache listener
            if (audioCacheService != null) {
                // Sync cache files
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast_1586519433_6d715875b2_cache.dat");
                // Restore last status and progress
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        if (audioService != null) {
                            // Get current playlist
                            boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
                            if (isTrackPlaying && audioService.currentIndex == currentTrackIndex) {
                                // Playing.
                            } else {
                                // The saved position is shown only when the service is not on this
                                // exact track. For the playing track, setupSeekBar and
                                // progressUpdater supply the live position instead.
                                restoreProgress(item.uri);
                            }
                        } else {
                            restoreProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away. audioCacheRequested stays true, so
            // onStart does not bind again before onStop clears it.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    // Audio service connection. Re-sync status to audio service.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // If the reference gives null, the method returns with audioServiceBound still false
            // while audioServiceRequested stays true.
            audioService = (AudioService) binder.serviceRef.get();
            // Bound
            if (audioService == null) return;
            audioServiceBound = true;
            // Setup seek bar
            setupSeekBar();
            // Get the playlist if we don't already have one
            if (playlist != null) {
                // Get current playlist
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(newPlaylist)) {
                        // Taking the service's object means later getCurrentIndex and
                        // playbackState reads on playlist see the service's live values.
                        playlist = newPlaylist;
                    } else {
                        // Not the same playlist
                        if (newPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                newPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                                newPlaylist.playbackState == AudioService.PlaybackState.Paused) {
                            // The service is already playing or just setup to play a different playlist. Don't auto start!
                        } else {
                            // The service was stopped.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Refresh the options menu
                supportInvalidateOptionsMenu();
                // When the service is paused on the displayed track's item, the blinking stops so
                // the paused time stays steady on screen.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // Get current playlist
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() > 0) {
                    // Check if the playlist is for this activity
                    if (audioService.getPlayerType() == 2) {
                        String activityName = getClass().getName();
                        if (activityName.equals(newPlaylist.activityClassName) ||
                                activityName.contains(newPlaylist.activityClassPart)) {
                            playlist = newPlaylist;
                            // Load the current track
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    // Get seek bar
    private SeekBar seekBar;
    /**
     * This is the lazy lookup most readers use. setupSeekBar and resetProgress assign the field
     * themselves.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }
    // Return true if we are playing this playlist
    private boolean isPlaylistPlaying() {
        // True when the service holds this screen's playlist, whichever track it is on.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    // Is the current track the selected track?
    private boolean isCurrentTrack() {
        // Compares the playlist's current index, which is the service's index once the playlist
        // object is shared, with the displayed index.
        return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
    }
    // Is the current track playing?
    private boolean isCurrentTrackPlaying() {
        // The strictest check: same playlist and the service's currentIndex equal to the displayed
        // index.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex);
    }
    /**
     * Any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, for
     * example NONE, CANCELLED or ERROR. An unbound service always gives false.
     */
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null) return false;
        CacheItem.State state = audioCacheService.getState(fileUri);
        return state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING && state != CacheItem.State.DOWNLOADED &&
                state != CacheItem.State.PLAYING;
    }
    /**
     * True only for the DOWNLOADING state. An unbound service gives false.
     */
    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        return (audioCacheService.getState(fileUri) == CacheItem.State.DOWNLOADING);
    }
    private boolean canCancelDownload(String fileUri) {
        if (audioCacheService == null) return false;
        CacheItem.State state = audioCacheService.getState(fileUri);
        // Only a queued or running download can be cancelled.
        return state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
    }
    private void pausePlayback() {
        // The cache state is set to PAUSED before the PAUSE intent is sent. getCacheStatusOr
        // treats PAUSED like NONE, so a later Playing state shows PLAYING instead of PAUSED.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex) {
            // Save state and notify listeners
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFileUri(), CacheItem.State.PAUSED);
            }
            // Send pause command
            Intent intent = new Intent("com.solneria.lyrics.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    // Seek bar position or 0
    private int getSeekPosition() {
        // The value is in the seek bar's own units. setupSeekBar sets its max from
        // audioService.getDuration(), and loadTrack from item.duration times 1000.
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }
    // Play the currently selected item. If the item is local or cached, play it.
    // Otherwise stream it or start the download, depending on the mode.
    private void playItem(PlayerMode mode) {
        // Nothing happens for an invalid index. Otherwise the service receives this playlist with
        // autoplay. Local or downloaded items play at once. Stream-only or non-downloadable items
        // stop here. Cached items play. An uncached item streams in STREAM mode; in any other mode
        // it is downloaded with autoplay. A toast reports a cache service that is not bound.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            // Update audio service with the playlist
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            // Get the selected item
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item == null) return;
            // First check file for local files
            if (item.isLocal() || item.isDownloaded()) {
                // Start or restart the selected track
                Intent intent = new Intent("com.solneria.lyrics.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
                // Playback starts where the bar shows. A bar at 90000 sends SEEK_TO 90000 and
                // stores 90000 as the item's progress.
                int seekPosition = getSeekPosition();
                intent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPosition);
                }
                setStatusText(CacheItem.State.PLAYING);
                // Pass intent to audio service
                startAndBind(intent);
                return;
            }
            // Now check audio cache
            if (item.isStreamOnly() || !item.isDownloadable()) {
                // A remote item that may not be downloaded, or can only be streamed, produces no
                // request and no status change.
                return;
            }
            if (audioCacheService != null) {
                if (audioCacheService.isCached(item.uri)) {
                    // Start or restart the selected track
                    Intent intent = new Intent("com.solneria.lyrics.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.uri, seekPosition);
                    // When the service is already on this item, the status keeps its current mode:
                    // STREAMING while streaming, otherwise PLAYING.
                    if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri)) {
                        if (audioService.isStreaming()) {
                            // Streaming. Don't overwrite the status.
                            setStatusText(CacheItem.State.STREAMING);
                        } else {
                            // Cache file.
                            setStatusText(CacheItem.State.PLAYING);
                        }
                    } else {
                        // Cache file not already playing or playing from cache. Start playing.
                        setStatusText(CacheItem.State.PLAYING);
                    }
                    // Pass intent to audio service
                    startAndBind(intent);
                    return;
                } else {
                    // File is not in the cache.
                    if (mode == PlayerMode.STREAM) {
                        // Start or restart the selected track
                        Intent intent = new Intent("com.solneria.lyrics.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri)) {
                            // The reverse check: if the service already plays this item from the
                            // cache, the status says PLAYING instead of STREAMING.
                            if (audioService.isCachedMode()) {
                                // Cached. Don't overwrite the status.
                                setStatusText(CacheItem.State.PLAYING);
                            } else {
                                // Streaming already.
                                setStatusText(CacheItem.State.STREAMING);
                            }
                        } else {
                            // Streaming. Start playing.
                            setStatusText(CacheItem.State.STREAMING);
                        }
                        // Pass intent to audio service
                        startAndBind(intent);
                        return;
                    } else {
                        // Check if the file can be downloaded
                        if (canDownload(item.uri)) {
                            // Start the download.
                            String path = item.uri;
                            // An empty or missing uri stops the download path before any progress
                            // is saved.
                            if (path == null || path.length() <= 0) return;
                            // Check that external storage is available
                            if (NetworkState.isAvailable()) {
                                // Save the progress
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // Start download with autoplay
                                if (!audioCacheService.ensureDownloaded(path, true)) {
                                    // ensureDownloaded returning false means the download could
                                    // not start, and the user sees a toast. When
                                    // NetworkState.isAvailable() is false, a different toast is
                                    // shown instead.
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Display the error
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Currently downloading or already downloaded
                            return;
                        }
                    }
                }
            } else {
                // Display the error
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }
    // Get current file URI
    private String getCurrentFileUri() {
        // Gives "" when there is no playlist or no item at the index. Broadcast handlers reject
        // empty uris first, so "" never matches an incoming file.
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }
    // Is the item for the fileUri currently selected?
    private boolean isCurrentItem(String fileUri) {
        // Null and empty uris never count as current, even though getCurrentFileUri can itself
        // return "".
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
    }
    /**
     * Playback broadcasts from AudioService arrive here. They drive the play and pause buttons,
     * the blinking time, the status text, the seek bar and the goto menu item for the displayed
     * track only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.lyrics.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solneria.lyrics.extra.STATE");
                int playerType = intent.getIntExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.solneria.lyrics.extra.CURRENT_ITEM");
                // The broadcast counts only for player type 2 with the playlist's current index on
                // the displayed track and the same item. Otherwise the screen shows a stopped
                // state: progress 0, the play button and a blinking time. For example, the service
                // playing index 4 while index 1 is shown resets the bar.
                if (playerType != 2 || playlist == null || item == null ||
                        playlist.getCurrentIndex() != currentTrackIndex ||
                        !item.isSameAs(playlist.getCurrentItem())) {
                    // Not playing.
                    resetProgress();
                    updatePlayButtons(false);
                    startBlink();
                    return;
                }
                // Got a change for this track. Update the button.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                updatePlayButtons(state == AudioService.PlaybackState.Playing);
                // setupSeekBar reads the live position and posts progressUpdater, which keeps the
                // bar moving while playing.
                if (state == AudioService.PlaybackState.Playing) {
                    // Restore progress
                    setupSeekBar();
                    startBlink();
                    // Set current state
                    setStatusText(getCacheStatusOr(getCurrentFileUri(), CacheItem.State.PLAYING));
                } else if (state == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    // Set current track status
                    setStatusText(CacheItem.State.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // Reset progress
                    resetProgress();
                    startBlink();
                    // Set current state
                    setStatusText(getCacheStatusOr(getCurrentFileUri(), CacheItem.State.STOPPED));
                } else if (state == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        item = playlist.getItem(currentTrackIndex);
                        if (item != null && item.isDownloadable() && (audioCacheService == null ||
                                !audioCacheService.isCached(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                // Check whether it is time to update the goto item
                state = AudioService.PlaybackState.valueOf(stateName);
                // The goto item is refreshed only on Playing, which is when the service's current
                // track is settled.
                if (state == AudioService.PlaybackState.Playing) {
                    updateGotoCurrentTrackItem();
                }
            } else if ("com.solneria.lyrics.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only for the displayed file and is saved as that file's
                // progress in the cache, so restoreProgress can show it later.
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FILE");
                if (isCurrentItem(fileUri)) {
                    int seekPosition = intent.getIntExtra("com.solneria.lyrics.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    // Save progress
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
            } else if ("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored
            } else if ("com.solneria.lyrics.broadcast.TRACK_CHANGED".equals(action)) {
                // Update the display for the current audio item
                int trackIndex = intent.getIntExtra("com.solneria.lyrics.extra.TRACK_INDEX", -1);
                // This follows track changes made by the service in this screen's playlist, for
                // example when it advances to the next item.
                if (trackIndex != currentTrackIndex && isPlaylistPlaying()) loadTrack(trackIndex);
            } else if ("com.solneria.lyrics.broadcast.ERROR".equals(action)) {
                // Display the error
                if (audioService != null) {
                    // The generic error status is shown only while the audio service is bound.
                    setStatusText(CacheItem.State.ERROR);
                }
            }
        }
    }
    /**
     * Progress, cancel and error broadcasts from the file downloader arrive here. Each is applied
     * only when its FROM_URI equals the displayed episode's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() { }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.lyrics.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Download is in progress
                    long bytesRead = intent.getLongExtra("com.solneria.lyrics.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.solneria.lyrics.extra.TOTAL_BYTES", 0);
                    // With a known size, the bytes are shown as text and on the bar in kilobytes.
                    // The bar hides once the read count reaches the total. An unknown size (0 or
                    // less) shows only the bytes read and leaves the bar as it was.
                    if (contentLength > 0) {
                        // Display download size and total bytes
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Update the progress bar
                        int bytesReadKb = TimeFormatter.toKilobytes(bytesRead);
                        int contentLengthKb = TimeFormatter.toKilobytes(contentLength);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(contentLengthKb);
                            downloadProgressBar.setProgress(bytesReadKb);
                            downloadProgressBar.setVisibility((bytesReadKb < contentLengthKb) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Display download size with unknown expected final size
                        setStatusMessage(TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Download progress can change canDownload and canCancelDownload, so the menu
                    // is rechecked on every update.
                    updateCacheMenuItems();
                }
            } else if ("com.solneria.lyrics.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download has been cancelled
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Show cancelled status
                    setStatusText(CacheItem.State.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.solneria.lyrics.FileDownloader.broadcast.ERROR".equals(action)) {
                // Display the error
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty ERROR_MESSAGE extra is shown inside the error_message
                        // string. Otherwise the generic ERROR state text is shown.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.State.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
    /**
     * Cache service broadcasts arrive here. Most carry FROM_URI, STATUS_CHANGE carries FILE and
     * LOADED carries FILENAME. Each event is applied only to the displayed episode or to the two
     * cache files this screen uses.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ALREADY_IN_CACHE is treated the same as a finished download. saveCacheState also
            // stores the playback position when this track is the one playing.
            if ("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download complete
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    // Update status
                    setStatusText(CacheItem.State.DOWNLOADED);
                    // Save the state and notify listeners
                    saveCacheState(fileUri, CacheItem.State.DOWNLOADED);
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.DELETED".equals(action)) {
                // Cache has been deleted
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Show deleted status
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The "deleted" message stays for 4500 ms. After that, the status is
                    // recomputed from the playback state: PLAYING or PAUSED, otherwise the cache
                    // state.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Update status from current playing state
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.State.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.State.PAUSED);
                                    } else if (audioCacheService != null) {
                                        // When the service neither plays nor pauses, the cache
                                        // state decides the text, and STOPPED or READY clear it.
                                        setStatusText(audioCacheService.getState(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getState(getCurrentFileUri()));
                                }
                                // Update the menu items
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1586519433_6d715875b2_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download has been cancelled
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Show cancelled status
                    setStatusText(CacheItem.State.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.ERROR".equals(action)) {
                // Display the error
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.State.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Download status changed
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String stateStr = intent.getStringExtra("com.solneria.lyrics.extra.STATUS");
                    if (stateStr != null) {
                        // Show status change
                        CacheItem.State state = CacheItem.State.valueOf(stateStr);
                        setStatusText(state);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.LOADED".equals(action)) {
                // Audio cache was loaded
                String filename = intent.getStringExtra("com.solneria.lyrics.extra.FILENAME");
                // Only the two files this screen selects and merges count. A load of any other
                // cache file leaves the menu alone.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1586519433_6d715875b2_cache.dat"))) {
                    // Update menu items for the current file URI
                    updateCacheMenuItems();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Check if this is the file we are waiting for
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                // Starting a download only changes which menu items apply. The status text comes
                // from later PROGRESS or STATUS_CHANGE broadcasts.
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Update menu items for the current file URI
                    updateCacheMenuItems();
                }
            }
        }
    }
    // Save the cache state, with the playback position if known
    private void saveCacheState(String fileUri, CacheItem.State state) {
        // A position of -1 means the service is not on this track, so only the state is stored.
        if (fileUri != null && audioCacheService != null && playlist != null) {
            // The position is read from the service only when it is on the displayed track. For
            // example, 42000 gives setProgressAndState(uri, 42000, state).
            int position;
            if (isCurrentTrackPlaying()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressAndState(fileUri, position, state);
            } else {
                audioCacheService.setState(fileUri, state);
            }
        }
    }
    /**
     * An unbound cache service gives NONE rather than null.
     */
    private CacheItem.State getCacheStatus(String fileUri) {
        CacheItem.State state = CacheItem.State.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(fileUri);
        }
        return state;
    }
    /**
     * NONE, the PAUSED that Pause leaves, or an unbound cache service, yields defaultState. Any other
     * cache state takes priority over the playback default.
     */
    private CacheItem.State getCacheStatusOr(String fileUri, CacheItem.State defaultState) {
        // With defaultState PLAYING, a cache state of DOWNLOADED gives DOWNLOADED, while NONE or
        // PAUSED gives PLAYING.
        CacheItem.State state;
        if (audioCacheService != null) {
            state = audioCacheService.getState(fileUri);
        } else {
            state = CacheItem.State.NONE;
        }
        if (state == CacheItem.State.NONE || state == CacheItem.State.PAUSED) {
            state = defaultState;
        }
        return state;
    }
    /**
     * Does nothing when the cache service is not bound, so the previous status text stays.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getState(fileUri));
        }
    }
    /**
     * Only a saved position above 0 moves the bar. A position of 0 leaves whatever the bar showed,
     * which resetProgress or setupSeekBar may have set.
     */
    private void restoreProgress(String fileUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(fileUri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }
    /**
     * Always rewrites the time text to "0:00", even when the seek bar cannot be found.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    private void setupSeekBar() {
        // The field is always re-fetched here, unlike getSeekBar. The method returns before
        // touching the bar until the audio service is bound. If the service has this track loaded,
        // the bar shows its duration and live position. Otherwise it shows the position the cache
        // saved for the item. A new change listener and the button state are set on every call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;
        // Is the current file playing?
        boolean isCurrentFilePlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex);
        // Set progress of the seek bar
        if (audioService.hasLoadedTrack() && isCurrentFilePlaying) {
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatTime(duration));
            } else {
                setTotalTime("0:00");
            }
            // Is it playing?
            if (audioService.isPlaying()) {
                // progressUpdater reposts itself every second while playing. This call starts that
                // loop.
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            // Get the episode
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(currentTrackIndex);
            }
            if (audioCacheService != null && item != null) {
                // Get the progress for this item
                int position = audioCacheService.getProgress(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or an item, only the bar is zeroed and the time text
                // keeps its value.
                seekBar.setProgress(0);
            }
        }
        // Listen for changes
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is false for setProgress calls made in code, so updates from
                // progressUpdater and the broadcasts do not turn into seeks or progress saves.
                if (fromUser && audioService != null) {
                    // Set playback position
                    boolean isCurrentFilePlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex);
                    // A drag on a track the service is not playing still updates the text and the
                    // saved progress. playItem then starts from that point.
                    if (isCurrentFilePlaying) {
                        audioService.seekTo(progress);
                    }
                    // Update display
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    // Save progress
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button shows only when the service is playing and is on the displayed track.
        updatePlayButtons(audioService != null && audioService.isPlaying() && isCurrentFilePlaying);
    }
    // Handler for delayed status updates
    private final Handler handler = new Handler();
    // Progress updater
    private Runnable progressUpdater = new Runnable() {
        // The loop ends when the service neither plays nor pauses. It reposts only while playing,
        // so a pause stops it after one final update, and setupSeekBar starts it again.
        @Override
        public void run() {
            // Make sure the service is loaded
            if (seekBar == null || audioService == null) return;
            // Check if we are playing or paused
            boolean isPlaying = audioService.isPlaying();
            boolean isPaused = audioService.isPaused();
            if (!isPlaying && !isPaused) return;
            // While another track plays, the bar is not moved, but the loop keeps running as long
            // as the service plays.
            boolean isCurrentFilePlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex);
            // If we have another file playing, don't update the progress
            if (isCurrentFilePlaying) {
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // Check state
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };
    // Update buttons
    private void updatePlayButtons(boolean playing) {
        // The views are looked up lazily because this can run from broadcasts before onCreate has
        // cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // Switch buttons
        if (buttonsView != null) {
            // While playing, a tap anywhere on the container pauses; otherwise it plays. This
            // matches the visible button.
            buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }
    // Set the total time from the seek time
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }
    // Set the current time from the seek time
    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }
    /**
     * startService always runs, so the PLAY intent is delivered and the service keeps running
     * after unbinding. When not bound, the same intent is used to bind and the seek bar is set up
     * on connect. When already bound, the seek bar is set up at once.
     */
    private void startAndBind(Intent intent) {
        // Start playing
        startService(intent);
        // Is the service bound?
        if (!audioServiceBound) {
            // Bind to the audio service. Keep it alive even when the Activity unbinds.
            audioServiceRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Setup seek bar
            setupSeekBar();
        }
    }
    // Load track info
    private void loadTrack(int trackIndex) {
        // currentTrackIndex changes only after an item is found, so an invalid index leaves the
        // screen as it was. The method fills the title, track number, date, description and
        // artist, then refreshes the cache status, download bar, saved position, total time, menu
        // items and playback state.
        String title = "";
        String description = "";
        String dateText = "";
        String artist = "";
        // Need a playlist
        if (playlist == null) return;
        // Get current item
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;
        currentTrackIndex = trackIndex;
        // Title
        title = item.title;
        // Description
        description = item.description;
        // Artist
        artist = item.artist;
        // Show relative date
        if (item.date != null && item.date.length() > 0) {
            // First get a Date object from the item
            Date date = DateParser.parse(item.date);
            // Get the current date and time
            Date now = new Date();
            if (date != null) {
                // Relative date/time
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                // Unparsed date text
                dateText = item.date;
            }
        }
        // Display the title
        TextView textView;
        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) textView.setText(title);
        // Display track
        textView = (TextView) findViewById(R.id.track_text);
        if (currentTrackIndex != -1 && playlist != null) {
            // The position is 1-based. Index 2 in a playlist of 10 shows x_of_y filled with 3 and
            // 10.
            String trackString = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackString);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        // Display the date
        textView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        // Display the description
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            if (description != null) {
                textView.setText(description);
            } else {
                textView.setText(getString(R.string.no_description));
            }
        }
        // Display the artist
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        boolean showArtist = artist.length() > 0;
        // The three artist views are shown for a non-empty artist and hidden as a group otherwise.
        if (showArtist) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }
        // No download progress by default
        updateCacheStatus(item.uri);
        // The download bar stays visible only if this episode is downloading, so switching away
        // from an episode that is downloading hides it.
        CacheItem.State state = getCacheStatus(item.uri);
        if (state != CacheItem.State.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Restore the position
        restoreProgress(item.uri);
        // Display the total time
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                // The bar's max becomes item.duration times 1000. A duration of 1800 gives a max
                // of 1800000.
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Check whether it is time to update the goto item
        updateGotoCurrentTrackItem();
        // Update the audio cache menu items
        updateCacheMenuItems();
        // Check if we need to update the play buttons
        syncPlaybackState();
        // Get activity title
        getActivityTitleForAnalytics();
        // Build the screen name
        String screenName = "Podcast (" + Activities.getName(this, analyticsId) + ")";
    }
    // Blinker controls for the current time display
    private void stopBlink() {
        // After stopping, the time is forced visible, since the blinker may have left it
        // invisible.
        if (blinker != null) blinker.stop();
        if (currentTimeText != null) currentTimeText.setVisibility(View.VISIBLE);
    }
    private void startBlink() {
        // Blinking starts only after currentTimeText has been looked up by setCurrentTime. Before
        // that, the call does nothing.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Each tick flips the time text between visible and invisible through blinkVisible. The tick
     * timing belongs to Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Toggle the current time visibility
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Hides download progress
    private void hideDownloadProgress() {
        // The bar is looked up lazily, the same way the PROGRESS handler does.
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        // Make the progress bar visibility GONE
        if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
    }
    // Set status
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }
    /**
     * STOPPED and READY show an empty status. Every other state shows its own display text.
     */
    private void setStatusText(CacheItem.State state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.State.STOPPED || state == CacheItem.State.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }
    // Update goto current track menu item
    private void updateGotoCurrentTrackItem() {
        // The menu is rebuilt only when visibility actually changes. The rule is the same as in
        // onPrepareOptionsMenu, expressed through isPlaylistPlaying and isCurrentTrack.
        if (gotoCurrentTrackItem != null) {
            boolean isEnabled = gotoCurrentTrackItem.isVisible();
            boolean enable = (audioService != null && currentTrackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (isEnabled != enable) {
                gotoCurrentTrackItem.setVisible(enable);
                supportInvalidateOptionsMenu();
            }
        }
    }
    // Update download, cancel download, and delete menu items
    private void updateCacheMenuItems() {
        // Applies the same visibility rules as onPrepareOptionsMenu, but records whether any item
        // changed. The menu is then rebuilt at most once, and not at all when nothing changed.
        boolean optionsChanged = false;
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            boolean available;
            AudioItem item = playlist.getItem(currentTrackIndex);
            available = (item != null && item.isDownloadable() && !audioCacheService.isCached(fileUri));
            // Show download option if enabled for file
            if (downloadItem != null) {
                boolean isEnabled = downloadItem.isVisible();
                boolean enable = (available && canDownload(fileUri));
                if (isEnabled != enable) {
                    downloadItem.setVisible(enable);
                    optionsChanged = true;
                }
            }
            // Show cancel option if enabled for file
            if (cancelDownloadItem != null) {
                boolean isEnabled = cancelDownloadItem.isVisible();
                boolean enable = (available && canCancelDownload(fileUri));
                if (isEnabled != enable) {
                    cancelDownloadItem.setVisible(enable);
                    optionsChanged = true;
                }
            }
            // Show delete option if file is downloaded
            if (deleteItem != null) {
                boolean isEnabled = deleteItem.isVisible();
                boolean enable = audioCacheService.isCached(getCurrentFileUri());
                if (isEnabled != enable) {
                    deleteItem.setVisible(enable);
                    optionsChanged = true;
                }
            }
        } else {
            // Hide download option
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsChanged = true;
            }
            // Hide cancel option
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsChanged = true;
            }
            // Hide delete option
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsChanged = true;
            }
        }
        if (optionsChanged) {
            supportInvalidateOptionsMenu();
        }
    }
    // Update play buttons
    private void syncPlaybackState() {
        // Mirrors the STATE_CHANGED handling, but reads the state straight from the service. It
        // has no track check, so the buttons follow audioService.isPlaying() alone.
        if (audioService == null) return;
        // Sync buttons
        updatePlayButtons(audioService.isPlaying());
        // Sync state
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlink();
            setStatusText(getCacheStatusOr(getCurrentFileUri(), CacheItem.State.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            setStatusText(CacheItem.State.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            setStatusText(getCacheStatusOr(getCurrentFileUri(), CacheItem.State.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentTrackIndex);
                if (item != null && item.isDownloadable() && (audioCacheService == null ||
                        !audioCacheService.isCached(item.uri))) {
                    // The buffering text is shown only for a downloadable item that is not in the
                    // cache, or when no cache service is bound.
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }
}
