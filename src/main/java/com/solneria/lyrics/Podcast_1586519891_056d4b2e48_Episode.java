/*
 * Drives the screen for one podcast episode: its text details, a seek bar with current and total
 * times, a status line and a download progress bar, plus play, pause, stream, download, cancel,
 * delete, rewind, stop, go-to-current and share from buttons and two menus. onStart fetches the
 * loaded playlist, picks the episode from the saved index or the intent, binds the player and
 * cache services and registers three local receivers; onStop saves the cache, unbinds and
 * unregisters. The connection callbacks reconcile the player's playlist with this screen's, and
 * the receivers turn player, cache and downloader events into status, progress and menu changes.
 * loadTrack is the central refresh, and the shared playlist, trackIndex and service references may
 * be null at any moment, so each use checks them.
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
 * Detail screen for one podcast episode. It binds to AudioService for playback and
 * AudioCacheService for downloads and saved positions, and listens for their local broadcasts
 * between onStart and onStop. The value 2 used for playerType and PLAYER_TYPE marks playback
 * that belongs to this class, and the receivers and restore logic only react to that value.
 */
public class Podcast_1586519891_056d4b2e48_Episode extends AndromoActivity {

    /**
     * Gates the Download, Cancel download and Delete options items and the two context download
     * entries. When false, onPrepareOptionsMenu hides all three options items whatever the cache
     * says. Being static, the value is shared by every instance of this screen.
     */
    private static boolean downloadEnabled = true;
    /**
     * Stays -1 until onCreate resolves it once through Activities.getId; loadTrack later passes it
     * to Activities.getName.
     */
    int activityId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none. loadTrack sets it only
     * after playlist.getItem returns an item, so a bad index leaves the previous episode in place.
     * onCreate also restores it directly from the "Track" key saved in onSaveInstanceState. Most
     * helpers, such as getCurrentFileUri, the menu updaters and the receivers' URI checks, read
     * it, so it must be set before they run.
     */
    private int trackIndex = -1;
    /**
     * After the player connects with the same playlist, this field is replaced by the player's own
     * instance, so getCurrentIndex and playbackState read from it follow the player live.
     */
    private Playlist playlist;
    /**
     * onCreateOptionsMenu removes the share item unless this is true.
     */
    private boolean shareEnabled = false;
    /**
     * Flipped on each blinker tick; the tick shows the time when it is true and hides it when it
     * is false.
     */
    private boolean blinkVisible;
    private MenuItem gotoCurrentTrackItem;
    private ProgressBar downloadProgressBar;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Starts as STREAM and is replaced in each onStart from PodcastPreferences; the Play button
     * and the Play context entry pass it to playWithMode, while the Stream entry always passes
     * STREAM.
     */
    private PlayerMode playMode = PlayerMode.STREAM;
    private int swatchColor;
    /**
     * ARGB default used until applyTint replaces it with the theme's toolbar color or the
     * toolbar's light complement. It is kept in a field so a theme lookup that yields 0 leaves the
     * last color in force.
     */
    private int tintColor = 0xDFFFFFFF;
    // Toggles the visibility of the current time while blinking
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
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
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Both listeners are held in fields so updatePlayPauseButtons can swap the click listener of
     * the whole buttons area between them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private SeekBar seekBar;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Bound turns true only once onServiceConnected gets a live service; started turns true as
     * soon as a bind is requested. onStart binds only when both are false, which stops a second
     * bind while the first is still pending, and onStop unbinds when either is true.
     */
    private boolean audioServiceBound;
    private boolean audioServiceStarted;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean audioCacheServiceBound;
    private boolean audioCacheServiceStarted;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Runs when the player service connects after onStart or startAndBindPlayer. With a playlist
     * on screen it decides whether the player takes ours or keeps its own; without one it may
     * adopt the player's playlist so a reopened screen shows what is playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            LocalBinder binder = (LocalBinder) ibinder;
            audioService = (AudioService) binder.serviceRef.get();
            // If the binder no longer holds the service, the connection is ignored and
            // audioServiceBound stays false, but audioServiceStarted stays true, so onStart does
            // not bind again until onStop has cleared it.
            if (audioService == null) return;
            audioServiceBound = true;

            // Refreshes the seek bar and buttons first, using the service state as it is before
            // any playlist is handed over.
            updateProgressUi();
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // An empty player takes our playlist, and playerType 2 marks it as this class's
                // playback so the STATE_CHANGED receiver and the restore branch below recognise
                // it.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // Start new background playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // A different playlist replaces the player's only when nothing is preparing,
                    // playing or paused, so opening this screen never cuts off playback that
                    // another screen started.
                    if (!playlist.isSameAs(activePlaylist)) {
                        // Another playlist is loaded in the service
                        if (!(activePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                activePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                                activePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                            // Start background playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // Same playlist: the player's instance is adopted so this screen reads its
                        // current index and state instead of a stale copy.
                        playlist = activePlaylist;
                    }
                }

                // Forces onPrepareOptionsMenu to run now that audioService exists, which decides
                // whether the go-to-current-track item is visible.
                supportInvalidateOptionsMenu();

                // Starts the blinking time only when the player is paused on the very episode
                // shown, checked both by index and by comparing the playlist item with the
                // player's current item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        // Blink the time while paused
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            AudioItem current = audioService.getCurrentItem();
                            if (item.isSameAs(current))
                                startBlink();
                        }
                    }
                }

            } else {
                // If this activity doesn't have a playlist loaded
                // and there is a background playlist of this class playing,
                // then restore playlist to this activity.
                Playlist activePlaylist = audioService.getPlaylist();
                // Restore only when the player holds a non-empty playlist marked with player type
                // 2 and recorded for this class, either by exact class name or by a contained name
                // part.
                if (activePlaylist != null && activePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // Only if a background playlist of this class is playing, then restore playlist
                        String className = getClass().getName();
                        if (className.equals((activePlaylist.activityClassName)) || className.contains(activePlaylist.activityClassPart)) {
                            playlist = activePlaylist;
                            // Loads the player's current index, so the screen opens on the episode
                            // that is playing.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost while bound, not on
            // unbindService, so onStop clears the same fields itself.
            audioServiceBound = false;
            audioService = null;
        }

    };
    /**
     * Connects the cache service that stores download states and per-URI playback progress. Unlike
     * the player connection, audioCacheServiceBound is set before the null check, so a dead
     * reference still counts as bound until onStop.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            LocalBinder binder = (LocalBinder) ibinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheServiceBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and merges this podcast's own cache file into it;
                // onStart repeats the same pair when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast_1586519891_056d4b2e48_cache.dat");

                if (playlist != null) {
                    // Load cached progress
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheState(item.uri);

                        if (audioService != null) {
                            boolean isPlaying = false;
                            // When the player is on this episode, its live position drives the
                            // seek bar through progressUpdater, so the cached position is applied
                            // only when it is not.
                            if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                                isPlaying = true;
                            }

                            if (!isPlaying) {
                                // Update progress from cache
                                restoreCachedProgress(item.uri);
                            }
                        } else {
                            // Update progress from cache
                            restoreCachedProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility depends on cache state, which is only
                    // known from this point on.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheServiceBound = false;
            audioCacheService = null;
        }

    };
    private TextView statusText;
    /**
     * Created on the thread that constructs the activity, the main thread, and used only for the
     * delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Static and so shared by all instances; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Runs on the main thread through seekBar.postDelayed. It moves the bar and time only when the
     * player is on the shown episode, and it reschedules itself every second only while the player
     * is playing, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaying = false;
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                    isPlaying = true;
                }
                if (isPlaying) {
                    // Update seekbar progress
                    int currentPosition = audioService.getPosition();
                    // A position of zero or less is shown as 0:00 with the bar at its start.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Call this method again in one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes this screen may return to, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586519891_056d4b2e48_activity_title);
    }

    @Override
    protected void setContentView() {
        // The layout holds the ViewStub for the controls that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    // ===========================================================
    // Lifecycle
    // ===========================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to call setContentView here, so the findViewById calls below
        // see the layout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586519891_056d4b2e48_activity_title);

        // Swaps the stub's layout for the episode controls; with the inflated id set to NO_ID the
        // inflated root keeps the id from its own layout, which onToolbarSwatchReady later looks
        // up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Get reference to play
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Get reference to pause
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Get reference to buttons view
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance; later onCreate calls on the same instance keep the first
        // value.
        if (activityId == -1)
            activityId = Activities.getId(this, "com.solneria.lyrics.Podcast_1586519891_056d4b2e48");

        // Restores the shown index after recreation. Because trackIndex is then not -1, onStart
        // takes the branch that reloads this index once the playlist has been fetched.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        // Load playlist from PlaylistManager
        if (playlist != null && trackIndex == -1) {
            // Reading TRACK_INDEX here covers the case where the playlist is already set; onStart
            // does the same read when trackIndex is still -1.
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1586519891_056d4b2e48_PlaylistManager.getLoadedPlaylist();
                loadTrack(track);
            }
        }

        // Advertisement
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default tint color to play button and time views
        applyTint(-1);
    }

    /**
     * -1 selects the theme default, any other value is used as is. Since -1 is 0xFFFFFFFF, opaque
     * white can never be passed explicitly, because it is taken as the request for the default.
     */
    private void applyTint(int color) {
        if (color == -1) {
            // Use default tint
            int tintRes = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            // A theme attribute that resolves to 0 leaves tintColor unchanged, which is the
            // 0xDFFFFFFF default on first use.
            if (tintRes != 0) {
                tintColor = ThemeUtils.getThemeColor(ThemeUtils.resolveThemeStyle(this, tintRes));
            }
        } else {
            // Use the given color
            tintColor = color;
        }

        // SRC_IN paints the icon's opaque pixels in the tint while keeping its shape and
        // transparency.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(tintColor);

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(tintColor);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(tintColor);

        TextView episodeText = (TextView) findViewById(R.id.track_text);
        if (episodeText != null)
            episodeText.setTextColor(tintColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int lightComplement) {
        // A swatch of -1 means none, so both backgrounds keep their colors, but the tint is still
        // applied; a lightComplement of -1 falls back to the theme default in applyTint.
        if (toolbarSwatch != -1) {
            swatchColor = toolbarSwatch;

            // Set color of music controls background
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }

            // Set color of header background
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(swatchColor);
            }
        }

        // Apply tint color automatically
        applyTint(lightComplement);
    }

    @Override
    public void onStart() {
        // Runs on every return to the foreground, so the playlist, track, preference, bindings and
        // receivers are re-established after each onStop.
        super.onStart();

        // Load playlist from PlaylistManager
        if (playlist == null)
            playlist = Podcast_1586519891_056d4b2e48_PlaylistManager.getLoadedPlaylist();

        // Load track from intent
        if (playlist != null) {
            // A known trackIndex wins over the intent, so a screen that followed the player to
            // another episode through TRACK_CHANGED keeps showing that episode after coming back.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    // An intent without TRACK_INDEX leaves the screen empty until the player
                    // connection may restore an episode.
                    if (track != -1)
                        loadTrack(track);
                }
            }
        }

        // Set Player Type
        playMode = PodcastPreferences.getPlayerMode(this);

        // Start player service
        if (!audioServiceBound && !audioServiceStarted) {
            // Marked before binding so that a repeated onStart before the connection arrives does
            // not issue a second bind; the PLAYER_TYPE extra of 2 travels with the bind intent.
            audioServiceStarted = true;
            Intent intent = new Intent("com.solneria.lyrics.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start cache service
        if (!audioCacheServiceBound && !audioCacheServiceStarted) {
            audioCacheServiceStarted = true;
            Intent intent = new Intent("com.solneria.lyrics.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds and can finish downloads; BIND_IMPORTANT raises its priority while this
            // screen is bound.
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Update cache file
            if (audioCacheServiceBound && audioCacheService != null) {
                // Already bound, so no connection callback will run; the cache files are
                // reselected here instead.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast_1586519891_056d4b2e48_cache.dat");
            }
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null; onStop nulls all three, so
            // every start registers fresh ones and none is registered twice.
            IntentFilter audioServiceIntents = new IntentFilter("com.solneria.lyrics.broadcast.STATE_CHANGED");
            audioServiceIntents.addAction("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntents.addAction("com.solneria.lyrics.broadcast.POSITION_CHANGED");
            audioServiceIntents.addAction("com.solneria.lyrics.broadcast.TRACK_CHANGED");
            audioServiceIntents.addAction("com.solneria.lyrics.broadcast.ERROR");
            // An intent with no categories still matches a filter that lists CATEGORY_DEFAULT, so
            // the services' broadcasts reach these receivers either way.
            audioServiceIntents.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntents);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderIntents = new IntentFilter("com.solneria.lyrics.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntents.addAction("com.solneria.lyrics.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntents.addAction("com.solneria.lyrics.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntents.addAction("com.solneria.lyrics.FileDownloader.broadcast.ERROR");
            fileDownloaderIntents.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntents);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheIntents = new IntentFilter("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntents.addAction("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntents.addAction("com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntents.addAction("com.solneria.lyrics.AudioCache.broadcast.DELETED");
            audioCacheIntents.addAction("com.solneria.lyrics.AudioCache.broadcast.CANCELLED");
            audioCacheIntents.addAction("com.solneria.lyrics.AudioCache.broadcast.ERROR");
            audioCacheIntents.addAction("com.solneria.lyrics.AudioCache.broadcast.LOADED");
            audioCacheIntents.addAction("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADING");
            audioCacheIntents.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheIntents);

        }

        // Update UI with appropriate track data
        updateProgressUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes a later onStart read the new TRACK_INDEX. A null playlist from the
        // manager keeps the current one, and an index of -1 leaves the shown episode unchanged;
        // the local trackIndex here is not the field.
        if (intent != null) {
            // Set activity intent (for later use with getIntent())
            setIntent(intent);

            // Load playlist from PlaylistManager
            Playlist newPlaylist = Podcast_1586519891_056d4b2e48_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Load track index from intent
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // The cache save is requested before the reference is cleared below.
        super.onStop();

        // Make sure the cache service is properly saved
        AudioCacheService.requestSave(this, audioCacheService);

        // Release audio service
        if (audioServiceBound || audioServiceStarted) {
            // Unbinding also covers a bind that is still pending, since bindService registered the
            // connection even before onServiceConnected ran.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
            audioService = null;
        }

        // Release cache service
        if (audioCacheServiceBound || audioCacheServiceStarted) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
            audioCacheServiceStarted = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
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

        // Dropped so the next start looks them up again; updateProgressUi re-finds the seek bar on
        // every call anyway.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Close this activity before going back
        finish();

        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Advertisement
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The "Track" key is read back in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // Save track information
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    // ===========================================================
    // Options menu
    // ===========================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are kept so updateGoToTrackItem and updateDownloadMenuItems can
        // toggle them between menu rebuilds; they stay null until this runs.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            // Check if share item exists (in case layout has changed)
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Always show in action bar
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check to see if the playlist with current track is loaded
        if (gotoCurrentTrackItem != null) {
            // Visible only when our playlist is the player's, it has a current index, and that
            // index differs from the shown one. Example: player on index 3, screen on 1 gives
            // visible; loading 3 hides it.
            if (playlist != null && audioService != null) {
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int playlistPosition = playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(isOurPlaylist && playlistPosition != -1 && playlistPosition != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // If the cache service is running, check if item is downloadable
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            // Download needs a remote, uncached item whose cache state is not queued, downloading,
            // downloaded or playing; Cancel needs a remote, uncached item that is queued or
            // downloading; Delete needs the file to be cached.
            String uri = getCurrentFileUri();
            boolean isDownloadable;
            AudioItem item = playlist.getItem(trackIndex);
            isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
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
            case R.id.stop:
                // Stop podcast
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.solneria.lyrics.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Rewind podcast
                if (isPlaylistActive()) {
                    // isPlaylistActive compares playlists but not tracks, so Rewind restarts
                    // whatever track the player is on and clears that track's cached progress; the
                    // seek bar here is reset only when that track is the shown one.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        // Store progress in cache
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.goto_current_track:
                // Go to current track
                if (playlist != null) {
                    // A current index of -1 means the playlist has no current track, which is
                    // reported with a toast.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // Builds the share text as title, then in parentheses the artist, album and short
                // release date that are present, joined by commas, then a space and the track URI.
                // Example: artist and album present, no date, gives "Title (Artist, Album) uri". A
                // date that DateParser cannot parse is left out.
                String shareMessage = "";
                String episodeTitle = getTitle().toString();

                // Get current track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String releaseDate = track.date;

                        shareMessage = title;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasRelease = releaseDate != null && releaseDate.length() > 0;

                        if (hasArtist || hasAlbum || hasRelease) {
                            String details = " (";
                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasRelease) {
                                    Date pubDate = DateParser.parse(releaseDate);
                                    if (pubDate != null) {
                                        String shortDate = DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        details += ", " + shortDate;
                                    }
                                }
                            } else if (hasAlbum) {
                                details += album;
                                if (hasRelease) {
                                    Date pubDate = DateParser.parse(releaseDate);
                                    if (pubDate != null) {
                                        String shortDate = DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        details += ", " + shortDate;
                                    }
                                }
                            } else if (hasRelease) {
                                Date pubDate = DateParser.parse(releaseDate);
                                if (pubDate != null) {
                                    String shortDate = DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    details += shortDate;
                                }
                            }
                            details += ")";
                            shareMessage += details;
                        }
                        shareMessage += " " + track.uri;
                    }
                    // With a playlist the built message replaces the activity title as the shared
                    // text.
                    episodeTitle = shareMessage;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The listening_to resource wraps the text before it goes to the system share
                // chooser as plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
                startActivity(sendIntent);

                return true;

            case R.id.download:
                // A bound cache service is asked directly; otherwise a DOWNLOAD intent with
                // autoplay off starts the service with the episode URI.
                if (audioCacheService != null) {
                    audioCacheService.ensureDownloaded(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancelling works only through a bound cache service; there is no intent route
                // for it.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    // Deleting mirrors Download: a direct call when bound, otherwise a DELETE
                    // intent carrying the URI.
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    intent = new Intent("com.solneria.lyrics.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ===========================================================
    // Context menu
    // ===========================================================

    private static void addContextMenuItem(ContextMenu menu, int id, int resId) {
        // Adds the entry only when its id is absent, so each of the ids 11 to 19 appears at most
        // once; onContextItemSelected dispatches on the same ids.
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, resId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // If the cache service is running, check if item is downloadable
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri());
            // A remote, uncached episode offers download, cancel, stream, pause and stop entries;
            // otherwise it is local or cached and offers play, pause and stop.
            if (isDownloadable) {
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if (audioCacheService != null) {
                    CacheItem.State state = audioCacheService.getState(getCurrentFileUri());

                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused; for example NONE, QUEUED or CANCELLED allow
                    // it.
                    boolean canStream = state != CacheItem.State.STREAMING &&
                            state != CacheItem.State.DOWNLOADING && state !=
                            CacheItem.State.DOWNLOADED &&
                            state != CacheItem.State.PLAYING && state != CacheItem.State.PAUSED;

                    if (canStream) {
                        addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            // The seek bar counts even when its progress came from the cache rather than from
            // playback.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the file is cached, in both branches above.
            if (audioCacheService.isCached(getCurrentFileUri()))
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Download and play builds a PendingIntent that starts playback of this episode once
            // the download is done.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        // Get unique request code
                        int requestCode = RequestCodes.next();

                        // After downloading, automatically play episode
                        PendingIntent startPlayerIntent =
                                Podcast_1586519891_056d4b2e48.buildPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);

                        if (audioCacheService != null) {
                            // Enqueue item to download queue for download (audio service receives intent)
                            audioCacheService.enqueueDownload(getCurrentFileUri(), false, true, startPlayerIntent);
                        } else {
                            // Without a bound service, the same request goes as a DOWNLOAD intent
                            // with autoplay on and the PendingIntent attached.
                            intent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", true);
                            intent.putExtra("com.solneria.lyrics.extra.AUTOPLAY_INTENT", startPlayerIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download
                if (audioCacheService != null) {
                    audioCacheService.ensureDownloaded(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case 14:
                // Stream
                playWithMode(PlayerMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 15:
                // Play
                playWithMode(playMode);
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop podcast
                if (isPlaylistActive()) {
                    intent = new Intent("com.solneria.lyrics.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                // Rewind podcast
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        // Store progress in cache
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                // Delete from cache
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    intent = new Intent("com.solneria.lyrics.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private SeekBar getSeekBar() {
        // Found lazily and cached until onStop clears it.
        if (seekBar == null) {
            // Reference to controls
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the player holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Uses the playlist's own current index, which follows the player only after the player's
     * instance has been adopted.
     */
    private boolean isPlaylistAtTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Uses the player's currentIndex, so it is true while the player sits on the shown episode
     * whether playing, paused or stopped.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * False when the cache service is not bound. Otherwise any state other than QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING allows a download; for example NONE or CANCELLED gives
     * true.
     */
    private boolean canDownload(String fileUri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.State state = audioCacheService.getState(fileUri);
            result = state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING &&
                    state != CacheItem.State.DOWNLOADED && state != CacheItem.State.PLAYING;
        }
        return result;
    }

    /**
     * Like the check above, false when the cache service is not bound.
     */
    private boolean isDownloading(String fileUri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.State state = audioCacheService.getState(fileUri);
            result = state == CacheItem.State.DOWNLOADING;
        }
        return result;
    }

    /**
     * Decides the Cancel download items; false when the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.State state = audioCacheService.getState(fileUri);
            result = state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
        }
        return result;
    }

    /**
     * The cache state is set to PAUSED before the PAUSE command; resolveCacheState passes over it,
     * so the status after a later Play or Stop follows the player.
     */
    private void pausePlayback() {
        boolean isPlaying = audioService != null && playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
        if (isPlaying) {
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentFileUri(), CacheItem.State.PAUSED);

            // Pause playback
            Intent intent = new Intent("com.solneria.lyrics.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            // Only the command is sent; the buttons, status and blinking change when the player's
            // STATE_CHANGED broadcast comes back.
            startService(intent);
        }
    }

    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Starts this episode. Local or downloaded files play directly, cached remote files play from
     * the cache, and uncached remote files either stream or, outside STREAM mode, download and
     * then play. Each path starts at the seek bar's position, in milliseconds.
     */
    private void playWithMode(PlayerMode playerMode) {
        // Make sure track index can be played and also play exact same track in playlist if playing
        if (this.playlist != null && playlist.isValidIndex(trackIndex)) {

            // Our playlist replaces whatever the player holds, marked with player type 2, and auto
            // play is turned on before the PLAY intent arrives.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local or downloaded files need neither the network nor the cache service.
                if (item.isLocal() || item.isDownloaded()) {
                    // Play music
                    Intent intent = new Intent("com.solneria.lyrics.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
                    // The seek bar's position becomes the start point, so a position dragged while
                    // stopped or restored from the cache is where playback resumes.
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seekPosition);

                    // Make sure initial progress in cache (both track to play and not-playing)
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, seekPosition);

                    updateStatus(CacheItem.State.PLAYING);

                    // The PLAY intent starts the service and, if needed, binds it again.
                    startAndBindPlayer(intent);
                } else if (!item.isStreamOnly() && item.isRemote()) {
                    // Streamed item

                    // Stream or download track first?
                    // Check for cache
                    if (audioCacheService != null) {
                        // A cached remote file plays from the cache; the status reads STREAMING
                        // only if the player is already streaming this same URI, otherwise
                        // PLAYING.
                        if (audioCacheService.isCached(item.uri)) {
                            // Play music
                            Intent intent = new Intent("com.solneria.lyrics.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seekPosition);

                            // Make sure initial progress in cache (both track to play and not-playing)
                            audioCacheService.setProgress(item.uri, seekPosition);

                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                updateStatus(CacheItem.State.STREAMING);
                            } else {
                                updateStatus(CacheItem.State.PLAYING);
                            }

                            startAndBindPlayer(intent);
                        } else {
                            // An uncached file in STREAM mode plays over the network; the status
                            // reads PLAYING only if the player is already on this URI in cached
                            // mode, otherwise STREAMING.
                            if (playerMode == PlayerMode.STREAM) {
                                Intent intent = new Intent("com.solneria.lyrics.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                intent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seekPosition);

                                // Make sure initial progress in cache (both track to play and not-playing)
                                audioCacheService.setProgress(item.uri, seekPosition);

                                if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) &&
                                        audioService.isCachedMode()) {
                                    updateStatus(CacheItem.State.PLAYING);
                                } else {
                                    updateStatus(CacheItem.State.STREAMING);
                                }

                                startAndBindPlayer(intent);
                            } else {
                                // When the file is queued, downloading, downloaded or playing,
                                // nothing is started and no message is shown.
                                boolean isDownloadable = canDownload(item.uri);
                                if (isDownloadable) {
                                    String fileUri = item.uri;
                                    if (fileUri != null && fileUri.length() > 0) {
                                        // Check if the external storage is available
                                        if (NetworkState.isAvailable()) {
                                            // Store initial progress -> downloader gets this value from cache
                                            audioCacheService.setProgress(item.uri, getSeekProgress());

                                            // Immediately download and play file
                                            boolean result = audioCacheService.ensureDownloaded(fileUri, true);
                                            // The seek position was stored just before, so the
                                            // downloader can start playback from it; a refused
                                            // download is reported with a toast.
                                            if (!result)
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a bound cache service, a remote item that is neither local nor
                        // downloaded cannot be played from here.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; the receivers
     * and isCurrentUri require a non-empty URI, so broadcasts never match an empty screen.
     */
    private String getCurrentFileUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                uri = trackItem.uri;
            }
        }
        return uri;
    }

    private boolean isCurrentUri(String test) {
        // Null and empty strings never match, even when no episode is loaded and the current URI
        // is empty too.
        return test != null && test.length() > 0
                && test.equals(getCurrentFileUri());
    }

    private void updateStatus(CacheItem.State state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows its display text.
            if (state == CacheItem.State.STOPPED || state == CacheItem.State.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }

    private CacheItem.State getCacheState(String fileUri) {
        // NONE stands for an unbound cache service as well as for an unknown file.
        CacheItem.State state = CacheItem.State.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(fileUri);
        }
        return state;
    }

    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    private void hideDownloadProgress() {
        // Looked up lazily and kept, like the other cached view fields.
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fills every episode view from playlist item index and then resyncs cache state, progress,
     * menus and player state. An index without an item changes nothing. trackIndex is set first
     * because each helper called afterwards reads it.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                // Get episode data
                String episodeTitle = item.title;
                String description = item.description;
                String date = "";

                // The date is shown relative to now with minute resolution and abbreviated units
                // and months; a date DateParser cannot parse is shown as given, and an empty one
                // hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    // Parse date and format it in Android format
                    Date episodeDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (episodeDate != null)
                        date = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = item.date;
                }

                // Title
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(episodeTitle);

                // Track
                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Positions are shown from one: index 0 in a 12-item playlist reads as 1 of
                    // 12.
                    String episodeCount = getString(R.string.x_of_y, trackIndex + 1,
                            playlist.size());
                    if (textView != null) {
                        textView.setText(episodeCount);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Date
                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description text, while an empty one is
                    // shown as empty.
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                // Artist
                TextView artistTextView = (TextView) findViewById(R.id.artist_heading);
                View artistView = findViewById(R.id.artist_line);
                TextView artistSummaryTextView = (TextView) findViewById(R.id.artist_text);
                String artistSummary = item.artist;
                // An empty artist hides the heading, divider and text together; a non-empty one
                // shows all three.
                if (artistSummary.length() > 0) {
                    // Show artist heading
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistSummaryTextView != null) {
                        artistSummaryTextView.setText(artistSummary);
                        artistSummaryTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide artist heading
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistSummaryTextView != null) {
                        artistSummaryTextView.setVisibility(View.GONE);
                    }
                }

                // If the cache service is running, check status of file
                updateCacheState(item.uri);

                // Make sure download progress is hidden
                if (getCacheState(item.uri) != CacheItem.State.DOWNLOADING) {
                    // Hides a progress bar left over from another episode unless this one is still
                    // downloading.
                    hideDownloadProgress();
                }

                // Load cached progress
                restoreCachedProgress(item.uri);

                // Set time length if valid
                if (item.duration > 0) {
                    // Set total time
                    setTotalTime(TimeFormatter.formatDuration(item.duration));

                    // item.duration is in seconds while the seek bar counts milliseconds: a
                    // duration of 1800 gives a maximum of 1,800,000. A duration of zero or less
                    // leaves the total time and maximum unchanged.
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                // Enable or disable goto current track menu item
                updateGoToTrackItem();

                // Enable or disable download menu items
                updateDownloadMenuItems();

                // Update state of playback
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(Activities.getName(this, activityId)).append(")");
            }
        }
    }

    /**
     * The item shows when the player holds this playlist at another index; the menu is invalidated
     * only when the visibility actually changes, avoiding needless rebuilds.
     */
    private void updateGoToTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean requiredVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlaylistAtTrack();
            if (visible != requiredVisible) {
                gotoCurrentTrackItem.setVisible(requiredVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu but touches the menu only on
     * change. After an invalidation, onPrepareOptionsMenu recomputes the items and also applies
     * downloadEnabled.
     */
    private void updateDownloadMenuItems() {
        // If the cache service is running, check if item is downloadable
        boolean invalidateRequired = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable;
            isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean requiredVisible = isDownloadable && canDownload(uri);
                if (visible != requiredVisible) {
                    downloadItem.setVisible(requiredVisible);
                    invalidateRequired = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean requiredVisible = isDownloadable && isQueuedOrDownloading(uri);
                if (visible != requiredVisible) {
                    cancelDownloadItem.setVisible(requiredVisible);
                    invalidateRequired = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean requiredVisible = audioCacheService.isCached(getCurrentFileUri());
                if (visible != requiredVisible) {
                    deleteItem.setVisible(requiredVisible);
                    invalidateRequired = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateRequired = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateRequired = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateRequired = true;
            }
        }
        if (invalidateRequired)
            supportInvalidateOptionsMenu();
    }

    /**
     * The cache state wins. The given playback state is used only when the cache knows nothing
     * about the file (NONE) or holds the PAUSED that Pause leaves.
     */
    private CacheItem.State resolveCacheState(String fileUri, CacheItem.State playing) {
        // Example: a file cached as DOWNLOADED shows DOWNLOADED while playing, while an unknown
        // file or one left PAUSED shows the given PLAYING or STOPPED.
        CacheItem.State state = CacheItem.State.NONE;
        if (audioCacheService != null) {
            // Get state from service
            state = audioCacheService.getState(fileUri);
        }
        // If not found in cache, use state provided
        if (state == CacheItem.State.NONE || state == CacheItem.State.PAUSED)
            state = playing;
        return state;
    }

    /**
     * Reads the player's state directly, used by loadTrack, and applies the same button, blink,
     * progress and status rules as the STATE_CHANGED receiver. Preparing a remote file that is not
     * cached shows the buffering text.
     */
    private void syncWithService() {
        if (audioService != null) {
            // Update play/pause button
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                // Update progress bar
                updateProgressUi();
                stopBlink();
                // Get state
                updateStatus(resolveCacheState(getCurrentFileUri(),
                        CacheItem.State.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                // Get state
                updateStatus(CacheItem.State.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                // Get state
                updateStatus(resolveCacheState(getCurrentFileUri(),
                        CacheItem.State.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // Check to see if that item has been loaded. If not, display buffering message.
                        if (audioCacheService == null || !audioCacheService.isCached(item.uri))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void updateCacheState(String fileUri) {
        // Nothing changes while the cache service is unbound, so the previous status text stays.
        if (audioCacheService != null) {
            CacheItem.State cacheState = audioCacheService.getState(fileUri);
            updateStatus(cacheState);
        }
    }

    private void restoreCachedProgress(String fileUri) {
        if (audioCacheService != null) {
            int cachedProgress = audioCacheService.getProgress(fileUri);
            // Only positive positions are applied; zero leaves the bar and time as they were.
            if (cachedProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cachedProgress);
                    setCurrentTime(TimeFormatter.formatTime(cachedProgress));
                }
            }
        }
    }

    private void resetProgress() {
        // Update progress bar
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The time text is reset even when the seek bar cannot be found.
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar on every call. When the player has this episode loaded, it shows the
     * live position and duration and restarts progressUpdater while playing; otherwise it shows
     * the cached position. It also installs a fresh seek listener and sets the play and pause
     * buttons.
     */
    private void updateProgressUi() {
        // Get references to controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Update progress bar
        if (seekBar != null && audioService != null) {
            boolean isPlaying = false;
            if ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.currentIndex == trackIndex) {
                isPlaying = true;
            }
            // hasLoadedTrack guards getDuration and getPosition so they are read only once the
            // player has a track.
            if (audioService.hasLoadedTrack() && isPlaying) {

                // getDuration() is in milliseconds, the same unit as the seek bar, since it also
                // goes to TimeFormatter.formatTime below.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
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

                // Update seekbar
                if (audioService.isPlaying()) {
                    // Call this method again in one second from main thread
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (audioCacheService != null && item != null) {
                    int cachedProgress = audioCacheService.getProgress(item.uri);
                    if (cachedProgress > 0) {
                        seekBar.setProgress(cachedProgress);
                        setCurrentTime(TimeFormatter.formatTime(cachedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, only the bar is zeroed and the time text
                    // keeps its last value.
                    seekBar.setProgress(0);
                }
            }

            // Register seekbar listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags act, so the programmatic setProgress calls from
                    // progressUpdater and the cache never seek the player or write back.
                    if (fromUser && audioService != null) {
                        boolean thisTrackIsPlaying = false;
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                            thisTrackIsPlaying = true;
                        }
                        if (thisTrackIsPlaying) {
                            // Only seek while this track is loaded in the player
                            audioService.seekTo(progress);
                        }
                        // Show current time at progress
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        // The dragged position is stored even when this episode is not loaded, so
                        // a later Play starts there through getSeekProgress.
                        if (audioCacheService != null) {
                            // Store progress in cache
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            });

            // Pause shows only when the player is playing and is on this episode.
            updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
        }
    }

    /**
     * Shows exactly one of the two buttons and points the whole buttons area's click at the
     * matching action, so a tap anywhere in it plays or pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String totalTime) {
        // Looked up lazily and kept for later calls.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        // Set total time
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        // The blinker and stopBlink rely on this cached reference, so blinking has no effect until
        // a time has been set once.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        // Set current time
        if (currentTimeText != null)
            currentTimeText.setText(currentTime);
    }

    /**
     * startService keeps the player running after onStop unbinds. An unbound player is bound
     * again, and the connection callback refreshes the UI; an already bound one is refreshed here.
     */
    private void startAndBindPlayer(Intent intent) {
        startService(intent);

        if (!audioServiceBound) {
            audioServiceStarted = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Make sure audio service UI is updated with showing the currently playing track
            updateProgressUi();
        }
    }

    /**
     * Shows and hides the current time alternately until stopBlink is called.
     */
    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlink() {
        // Does nothing until currentTimeText has been looked up, since it must also make the time
        // visible again.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the preferred mode, the same as the Play context entry.
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Ignored unless the player is on the shown episode, as checked inside pausePlayback.
            pausePlayback();
        }
    }

    /**
     * Handles cache service broadcasts; apart from LOADED, each is applied only when its URI
     * equals the shown episode's URI, so events for other files are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED refreshes the menus only for the two cache files this screen selects and
            // merges.
            if ("com.solneria.lyrics.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.solneria.lyrics.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586519891_056d4b2e48_cache.dat"))
                        ) {
                    updateDownloadMenuItems();
                }

            } else if ("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Disable download menu item
                    updateDownloadMenuItems();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded and already-in-cache are handled alike: the progress bar hides, the
                // menus update and the status reads DOWNLOADED.
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {

                    hideDownloadProgress();
                    // Disable download menu item
                    updateDownloadMenuItems();

                    updateStatus(CacheItem.State.DOWNLOADED);

                    // The position is read only when the player is on this episode, so a stale
                    // position from another track is never written.
                    if (fileUri != null && audioCacheService != null && playlist != null) {
                        // Store current progress together with new state
                        int position = -1;
                        // -1 marks that no position is available because the service is not on
                        // this track. In that case only the state is stored.
                        if (isPlayingThisTrack())
                            position = audioService.getPosition();

                        if (position != -1) {
                            audioCacheService.setProgressAndState(fileUri, position, CacheItem.State.DOWNLOADED);
                        } else {
                            audioCacheService.setState(fileUri, CacheItem.State.DOWNLOADED);
                        }

                    }

                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.DELETED".equals(action)) {
                // Deleted shows a temporary status and a toast, then after 4.5 seconds the status
                // returns to the player's state or, if the player is idle or unbound, the cache's
                // state for this file.
                String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Restore the status text after a delay
                    if (handler != null) {
                        // The delayed task checks both service references again when it runs,
                        // because either may have been cleared by onStop in the meantime.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheItem.State.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatus(CacheItem.State.PAUSED);
                                    } else {
                                        if (audioCacheService != null)
                                            updateStatus(audioCacheService.getState(getCurrentFileUri()));
                                    }
                                } else {
                                    if (audioCacheService != null)
                                        updateStatus(audioCacheService.getState(getCurrentFileUri()));
                                }
                                // Disable download menu item
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1586519891_056d4b2e48_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cancelled shows the cancelled status and brings the Download item back.
                String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateStatus(CacheItem.State.CANCELLED);
                    // Update download menu items
                    updateDownloadMenuItems();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty message from the cache service is shown through error_message;
                // otherwise the generic ERROR status is shown.
                String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.State.ERROR);
                    }
                    // Update download menu items
                    updateDownloadMenuItems();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries its URI in the FILE extra rather than FROM_URI.
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.solneria.lyrics.extra.STATUS");
                    if (statusString != null) {
                        // STATUS must name a State constant exactly; valueOf throws for any
                        // other text.
                        CacheItem.State status = CacheItem.State.valueOf(statusString);
                        updateStatus(status);
                        // Update download menu items
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts. STATE_CHANGED updates the controls only for player type 2 with a
     * loaded playlist, whose current index is the shown one and whose current item matches the one
     * broadcast; any other state change resets the controls to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.lyrics.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.solneria.lyrics.extra.STATE");
                int playerType = intent.getIntExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.solneria.lyrics.extra.CURRENT_ITEM");

                // Update button state (if playlist is loaded)
                if (playerType == 2 && playlist != null && currentItem != null) {
                    int position = playlist.getCurrentIndex();
                    if (position == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                        // STATE must name a PlaybackState constant exactly; valueOf throws for any
                        // other text, including a missing extra.
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                        if (state == AudioService.PlaybackState.Playing) {
                            updateProgressUi();
                            stopBlink();

                            // Get state
                            updateStatus(resolveCacheState(getCurrentFileUri(),
                                    CacheItem.State.PLAYING));

                        } else if (state == AudioService.PlaybackState.Paused) {
                            startBlink();

                            // Get state
                            updateStatus(CacheItem.State.PAUSED);

                        } else if (state == AudioService.PlaybackState.Stopped) {
                            resetProgress();
                            stopBlink();

                            // Get state
                            updateStatus(resolveCacheState(getCurrentFileUri(),
                                    CacheItem.State.STOPPED));

                        } else if (state == AudioService.PlaybackState.Preparing) {
                            stopBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote()) {
                                    // Check to see if that item has been loaded. If not, display buffering message.
                                    if (audioCacheService == null || !audioCacheService.isCached(item.uri))
                                        setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        // The go-to item is rechecked only when playback starts.
                        if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                            updateGoToTrackItem();
                        }

                    } else {
                        // The player is on another episode or a different item, so this screen
                        // shows idle controls.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                    }

                } else {
                    // Make sure seek bar and progress are reset and buttons are correct
                    resetProgress();
                    // Example: a broadcast from another player type or while no playlist is loaded
                    // lands here and only resets the controls.
                    updatePlayPauseButtons(false);
                    stopBlink();
                }

            } else if ("com.solneria.lyrics.broadcast.POSITION_CHANGED".equals(action)) {

                // Only the shown episode's position is applied; a missing SEEK_POSITION is taken
                // as 0 and also written to the cache.
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FILE");
                if (isCurrentUri(fileUri)) {

                    // Update seekbar from initial seek position
                    int seekPosition = intent.getIntExtra("com.solneria.lyrics.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    // Store initial progress in cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }

            } else if ("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used at the moment

            } else if ("com.solneria.lyrics.broadcast.TRACK_CHANGED".equals(action)) {
                // The service moved to another track of our playlist, and the screen follows it. If
                // the index is unchanged, nothing is reloaded.
                int trackIndex = intent.getIntExtra("com.solneria.lyrics.extra.TRACK_INDEX", -1);
                // Reloads only when the index differs from the shown one and the player holds this
                // screen's playlist.
                if (trackIndex != Podcast_1586519891_056d4b2e48_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }

            } else if ("com.solneria.lyrics.broadcast.ERROR".equals(action)) {
                // Show error status while connected to the player
                if (audioService != null) {
                    // The error status shows only while bound to the player.
                    updateStatus(CacheItem.State.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown episode's URI: progress text and bar,
     * cancellation and errors, each followed by a menu refresh.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.lyrics.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("com.solneria.lyrics.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.solneria.lyrics.extra.TOTAL_BYTES", 0);
                    // A known total shows a "downloaded of total" text and the bar; an unknown
                    // total of zero shows only the downloaded amount, without touching the bar.
                    if (total > 0) {
                        String text = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(text);

                        // Scale byte counts for the progress bar
                        progress = TimeFormatter.toKilobytes(progress);
                        total = TimeFormatter.toKilobytes(total);

                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);

                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax((int) total);
                            downloadProgressBar.setProgress((int) progress);
                            // The bar stays visible while progress is below the total and hides
                            // once it reaches it; for example, 500 of 1000 shows it and 1000 of
                            // 1000 hides it.
                            downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        // Total size unknown, show downloaded bytes only
                        String text = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(text);
                    }

                    // Update download menu items
                    updateDownloadMenuItems();
                }
            } else if ("com.solneria.lyrics.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // The bar is hidden along with the cancelled status so no partial progress
                    // remains.
                    updateStatus(CacheItem.State.CANCELLED);
                    hideDownloadProgress();
                    // Update download menu items
                    updateDownloadMenuItems();
                }
            } else if ("com.solneria.lyrics.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown through error_message;
                    // otherwise the generic ERROR status is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.State.ERROR);
                    }
                    hideDownloadProgress();
                    // Update download menu items
                    updateDownloadMenuItems();
                }
            }
        }
    }
}
