/*
 * Shows a podcast playlist in a RecyclerView, plays it through a bound AudioService and downloads
 * episodes through an AudioCacheService that is both started and bound. onCreate either asks the
 * playlist manager service to load a saved playlist or builds one from resource arrays. The
 * manager replies with local broadcasts, and PlaylistManagerReceiver then swaps in the new
 * playlist and hands it to the audio service. onStart binds both services and registers four
 * receivers; onStop saves the playlist, cancels the cache sync, unbinds, unregisters and nulls
 * cacheService, so work done between a stop and the next start sees no cache service. The service
 * connections, the receivers and CacheSyncTask all read and replace the shared playlist,
 * audioService and cacheService fields, while context-menu and transport-bar actions reach the
 * services as intents.
 */
package com.solneria.lyrics;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Main audio list activity for the Podcast template.
 *
 * Handles playback, caching, playlist loading/saving, and UI display.
 */
public class Podcast_1586519891_056d4b2e48 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnAdapterItemClickListener,
        PlaylistAdapter.OnAdapterDataListener {

    /**
     * One helper shared by every instance of this screen; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * onContextItemSelected tests this group before its switch, and returns true for it even when
     * no playlist is set.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected picks the action from the group id alone and takes the playlist
     * position from the item id, so every group value here must stay distinct.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Set to true when the framework asks to retain a non-configuration instance, and reset to
     * false on every onPause.
     */
    private boolean retainingConfig;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * a receiver only when its field is null, and onStop unregisters it and clears the field, so
     * repeated starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager used to register and unregister every receiver of this screen,
     * obtained once in onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand; it decides between loading through the manager and building locally, and whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first track plays once both the playlist and the service exist; refreshList
     * and the audio connection clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Stays -1 until onCreate resolves it through AppTitles; the share fallbacks pass it back to
     * AppTitles to get the app name.
     */
    int appTitleRes = -1;
    /**
     * The refresh action item, held only while the menu keeps it; while it is null the spinner
     * helpers record a pending request instead.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it and
     * the bundle keeps it across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable playlists
     * and saved in the bundle.
     */
    private boolean needRefresh;
    /** Ringtone type of the pending permission request, or -1. */
    private int pendingPermissionType = -1;
    /**
     * Playlist index that goes with pendingPermissionType; the two are always set together and
     * reset to -1 together.
     */
    private int pendingPermissionItem = -1;

    /**
     * Toolbar color from onToolbarSwatchReady; a reported value of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Player mode read from PodcastPreferences on each onStart.
     */
    private PlayerMode sourceMode = PlayerMode.STREAM;
    /**
     * One reused toast, so rapid shuffle or repeat toggles replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int defaultTextColor = -536870913;
    private int defaultIconColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Shared by all instances; when false, populateContextMenu offers neither Download nor
     * Download and play.
     */
    private static boolean downloadEnabled = true;
    /**
     * Each of these flags gates the matching case in onContextItemSelected; shareAllowed also
     * decides whether populateContextMenu adds the Share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action, shown as an always-visible icon.
     */
    private boolean shareMenuVisible = false;
    /**
     * Flipped on every Blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Replaced as a whole when the manager delivers a playlist, and may become the service's own
     * instance once the audio service connects.
     */
    private Playlist playlist;
    /**
     * Kept after a disconnect and cleared only in onDestroy, so calls made after onStop can still
     * reach the last service instance.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop unbinds; onStop unbinds on this flag rather than on
     * serviceBound because the connection callback may not have arrived yet.
     */
    private boolean serviceBinding = false;
    /**
     * Null until the cache connection arrives, and nulled again on disconnect and in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * True from startService and bindService in onStart until onStop unbinds; it keeps a second
     * start and bind from happening while one is in flight.
     */
    private boolean cacheStarted;
    /**
     * At most one sync task is stored; startCacheSync cancels the previous one before replacing
     * it.
     */
    private Podcast_1586519891_056d4b2e48.CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheSnapshot;

    /**
     * Inflated when the track info dialog is created, filled in onPrepareDialog and read for its
     * scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, restored after recreation and reset to 0 whenever new
     * track info arrives.
     */
    int trackInfoScrollY;

    /**
     * Track info texts, saved in the bundle across recreation; onPrepareDialog hides each section
     * whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is saved as a parcelable, so a recreated activity
     * starts the fetch again when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog is open; the OK button and a cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata or status page task; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Compared with an item's uri by hasChangedHtml; volatile so a value written on one thread is
     * seen by the others.
     */
    volatile String lastBadHtml;

    /** Track to start playing once the audio service is connected, or -1. */
    private int autoPlayTrack = -1;

    /**
     * Looked up in onStart and set to null in onStop, which also ends the progress updater chain.
     */
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up lazily by setCurrentTime and then reused.
     */
    private TextView currentTimeView;
    /**
     * Cached label for the track title; onStop and playTrack clear it so the next setTrackTitle
     * looks the view up again.
     */
    private TextView titleView;

    /**
     * Display rotation captured in onCreate, or -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * Last text given to setTrackTitle; saved in the bundle and shown again in onCreate.
     */
    private String statusText;

    /**
     * On connect, adopts the service's playlist instance when it is the same playlist, gives this
     * playlist to a service that has none, then starts a cache sync and any requested auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a LocalBinder holding the service reference; the null check below
            // covers an empty reference.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means the current index and state that the
                    // service updates are the ones the list shows.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setKeepAlive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it takes this playlist; a service holding a
                    // different, non-empty playlist is left as it is.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setKeepAlive(true);
                }
                // The sync runs after the service is known, so the current track's cache state can
                // be set to playing, streaming or paused.
                startCacheSync();
                // A track from the launch intent wins over pendingAutoPlay; both are cleared so a
                // later reconnect does not play again. For example AutoPlayTrack 3 plays track 3,
                // then the field goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs even when no playlist was set; isPlayingThisPlaylist is false then and nothing
            // is drawn.
            if (isPlayingThisPlaylist())
                showNowPlaying();
            // The menu is rebuilt so the go-to-current-track item follows the newly connected
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache, hands the adapter its cache API so
     * rows can show download state, and starts a sync of every track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // selectCache picks audio_cache.dat, then mergeCacheFile is called with this screen's
            // own cache file; onStart repeats the same pair when already bound, and the LOADED
            // broadcast is acted on for either file name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast_1586519891_056d4b2e48_cache.dat");
            // When the service is already playing this playlist, it is told to stay alive now that
            // the cache is bound.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setKeepAlive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(cacheService);
            }
            // A sync now reconciles the cache state of each track with the cache that was just
            // selected.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing the field makes populateContextMenu fall back to Track info and Share only,
            // and makes the download actions send intents instead.
            cacheService = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi((AudioCacheApi) null);
            }
        }
    };

    /**
     * Each tick shows the current-time label if the flag was set and hides it otherwise, then
     * flips the flag, so consecutive ticks alternate; while the label is not yet found, nothing
     * changes and the flag does not flip.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position once per run and posts itself again 1000 ms later only while the service
     * is playing, so pausing ends the chain; a null seek bar after onStop ends it too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still moves the bar to -1 but shows 0:00 instead of
                    // formatting the value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1586519891_056d4b2e48.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, using the "material"
        // key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource instead of being fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586519891_056d4b2e48_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void setContentView() {
        // Inflates the audio_main layout, which holds the recycler, seek bar, time labels,
        // transport buttons and ad container that the rest of the class looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Initializes broadcast manager, sets up the recycler view, restores
     * saved state, and loads or builds the Podcast playlist.
     *
     * @param savedInstanceState saved state from a previous configuration change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first so the toolbar and content view exist before views are looked
        // up below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586519891_056d4b2e48_activity_title);

        // Initialize the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's data
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (appTitleRes == -1) {
            appTitleRes = AppTitles.getTitleRes(this);
        }

        boolean restoringTrackInfo;

        // Restore previous state if available
        if (savedInstanceState != null) {
            // restoringTrackInfo starts as the saved dialog flag and also becomes true when a
            // fetch was pending, and either case makes the playlist load below use a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The key must match the literal that onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Check if an async task will be started
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running when the activity went away; preparing the
            // progress dialog will start it again.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes the offset only while the dialog is
            // showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and sends a fresh one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags come back from the bundle and are used below only when the manager
            // is already busy.
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check for auto-play from notification
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launch intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Check if a playlist load is in progress
        pendingAutoPlay = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!Podcast_1586519891_056d4b2e48_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if there is an expandable Podcast playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1586519891_056d4b2e48_track_types,
                    R.array.Podcast_1586519891_056d4b2e48_track_files);

            if (playlistExpandable) {
                // The load below asks for a max age of DateUtils.DAY_IN_MILLIS, 86,400,000 ms,
                // unless track info is shown or being restored, which asks for 0; the value goes
                // to the manager as MAX_AGE_MILLISECS.
                needRefresh = true;
                // Load from saved playlist file
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create a new playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same data path is used by expandPlaylist and as the asset folder fallback in
                // onPrepareDialog, so the three must stay in step.
                builder.dataPath = "Podcast_1586519891_056d4b2e48/podcast_playlist_3";
                builder = builder.fromResources(this,
                        R.array.Podcast_1586519891_056d4b2e48_track_files,
                        R.array.Podcast_1586519891_056d4b2e48_track_titles,
                        R.array.Podcast_1586519891_056d4b2e48_track_descriptions,
                        R.array.Podcast_1586519891_056d4b2e48_track_types);
                builder.startMode = Playlist.StartMode.MANUAL;
                // In onCreate neither the playlist nor the service is set yet, so this yields
                // SEQUENTIAL.
                builder.orderMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeClassName = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48_Episode";
                // With no service yet, the refresh below only builds the adapter and restores the
                // scroll position; it cannot auto-play.
                playlist = builder.build();
                // Refresh the list with this playlist
                refreshList();
            }
        } else {
            // Playlist is already loading/expanding from background
            if (savedInstanceState == null) {
                // Only when there is no saved state are both flags derived again; otherwise the
                // restored values stand.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1586519891_056d4b2e48_track_types,
                        R.array.Podcast_1586519891_056d4b2e48_track_files);
            }

            // Check if expanding
            if (Podcast_1586519891_056d4b2e48_PlaylistManager.isExpanding(this)) {
                // If the menu is not ready yet, this records a pending request that
                // onCreateOptionsMenu applies.
                showRefreshSpinner();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read once here and not updated later.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Helper to build event name strings based on the prefix.
     */
    private static String buildEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Show the correct player (STREAM or DOWNLOAD) from preferences
        sourceMode = PodcastPreferences.getPlayerMode(this);

        // Only drags by the user seek, and only while this playlist is playing; setProgress calls
        // from the progress updater report fromUser as false, so they cause no seek.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && isPlayingThisPlaylist())
                    audioService.seekTo(progress);
            }
            public void onStartTrackingTouch(SeekBar bar) { }
            public void onStopTrackingTouch(SeekBar bar) { }
        });

        // Prepare the audio service connection
        if (!serviceBound && !serviceBinding) {
            // Both flags are checked so that a bind still in flight is not repeated before its
            // callback arrives.
            serviceBinding = true;
            Intent intent = new Intent("com.solneria.lyrics.audio.action.START", null, this, AudioService.class);
            // The same player type value is set on the service wherever it is given this playlist.
            intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Prepare the cache service connection
        if (!cacheBound && !cacheStarted) {
            // Starting the service before binding keeps it running after onStop unbinds, so
            // downloads can go on; BIND_IMPORTANT is added to the bind flags.
            cacheStarted = true;
            // Start the cache service (it needs to run to manage downloads)
            Intent intent = new Intent("com.solneria.lyrics.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Ensure the correct cache is loaded
            cacheService.selectCache("audio_cache.dat");
            // Already bound from an earlier start, so only the cache selection is repeated.
            cacheService.mergeCacheFile("Podcast_1586519891_056d4b2e48_cache.dat");
        }

        // Register the cache receiver
        if (cacheReceiver == null) {
            // All seven cache actions go to one receiver, which dispatches on the action string.
            IntentFilter filter = new IntentFilter("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.solneria.lyrics.AudioCache.broadcast.DELETED");
            filter.addAction("com.solneria.lyrics.AudioCache.broadcast.LOADED");
            filter.addAction("com.solneria.lyrics.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.solneria.lyrics.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            // Playback broadcasts update the seek bar and title; the receiver ignores them unless
            // the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.solneria.lyrics.broadcast.STATE_CHANGED");
            filter.addAction("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solneria.lyrics.broadcast.POSITION_CHANGED");
            filter.addAction("com.solneria.lyrics.broadcast.TRACK_CHANGED");
            filter.addAction("com.solneria.lyrics.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register the set-ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solneria.lyrics.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solneria.lyrics.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register the Podcast Playlist Manager receiver
        if (playlistReceiver == null) {
            // The action strings must match the ones PlaylistManagerReceiver compares against.
            IntentFilter filter = new IntentFilter("com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand or load the playlist if necessary
        if (playlistExpandable) {
            // Only expandable playlists reach this point: an EXPANDED status starts a fresh
            // expansion and returns, a SAVED status reloads with a one-day max age, and other
            // statuses do nothing.
            AdManager.preloadInterstitial();
            PlaylistStatus status = Podcast_1586519891_056d4b2e48_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current list scroll position to storage
        saveScrollState();
        // Saving the scroll position on every pause lets refreshList return to it later.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Display ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save Podcast playlist if necessary
        if (playlistExpandable && !Podcast_1586519891_056d4b2e48_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so two writes of the
            // playlist file do not overlap.
            savePlaylist();
        }

        // Cancel the CacheSyncTask
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the background thread, and the loop in doInBackground stops
            // at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService
        if (serviceBinding) {
            // Unbinds whenever a bind was started, even if the connection never arrived.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clear the cache on the adapter
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter drops its cache API here because cacheService is about to be cleared.
        if (adapter != null) {
            adapter.setCacheApi((AudioCacheApi)null);
        }

        // Save the cache
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from the AudioCacheService
        if (cacheStarted) {
            // requestSave above got the bound instance, or null if it never connected; the field
            // is nulled only here, after that call.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        // Unregister the cache receiver
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set-ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the views ends the progress updater chain and forces fresh lookups after the
        // next start.
        titleView = null;
        seekBar = null;

        // Also clears any pending spinner request, so a stale one is not applied when the menu is
        // next built.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The state bundle was written before destruction, so clearing the pending fetch here does
        // not keep a recreated activity from restarting it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state; the superclass still supplies
        // the returned object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state and track info to a bundle.
     *
     * @param outState the bundle to write state into.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is running, so onCreate reads null
        // otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live dialog view only while it shows; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The track info texts are saved whether or not the dialog is open, so it can be refilled
        // after recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner, refresh and expandable flags are saved so onCreate can restore them when
        // the manager is still busy.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist with this screen's settings, hands it to the manager through its
     * static setter, then starts an EXPAND request carrying the resource array ids and the JSON
     * file name, and shows the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586519891_056d4b2e48_PlaylistManager.class);

        Playlist.PlaylistBuilder plbuilder = new Playlist.PlaylistBuilder(this);
        plbuilder.dataPath = "Podcast_1586519891_056d4b2e48/podcast_playlist_3";
        plbuilder.startMode = Playlist.StartMode.MANUAL;
        plbuilder.orderMode = currentShuffleMode();
        plbuilder.repeatMode = Playlist.RepeatMode.OFF;
        plbuilder.episodeClassName = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48_Episode";
        // The manager receives this empty playlist before the service starts, so the EXPAND
        // request works on an instance that has this screen's data path, modes and episode class.
        Playlist newPlaylist = plbuilder.build();
        Podcast_1586519891_056d4b2e48_PlaylistManager.setLoadedPlaylist(newPlaylist);

        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586519891_056d4b2e48_track_files);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586519891_056d4b2e48_track_titles);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586519891_056d4b2e48_track_descriptions);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586519891_056d4b2e48_track_types);
        // Same file name as the load and save requests, so an expanded playlist is written where
        // the next load reads it.
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILENAME", "Podcast_1586519891_056d4b2e48_playlist.json");

        // Asks the manager to save after expanding; PLAYLIST_EXPANDED or ERROR_EXPANDING later
        // hides the spinner.
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Update the spinner
        showRefreshSpinner();
    }

    /**
     * Rebuilds the playlist adapter from the current {@link #playlist} data.
     */
    private void refreshList() {
        // Does nothing before the recycler is set up.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later refreshes hand it the new playlist and, when bound,
        // the cache API.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1586519891_056d4b2e48));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheApi(cacheService);
                }
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        // Auto-play if requested
        if (playlist != null && audioService != null) {
            // Auto-play happens only when the service is stopped, or paused on another playlist.
            // With the service paused on this playlist and autoPlayTrack 2, nothing plays, but
            // autoPlayTrack still goes back to -1.
            if (autoPlayTrack >= 0) {
                boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                return;
            } else {
                boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a pending first-track play is tried only once.
            pendingAutoPlay = false;
        }
    }

    /**
     * Receives events from the cache service and updates the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the cache action and refreshes or notifies; it never replaces the
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A status change can affect any row, so the whole list is redrawn.
            if ("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.DELETED".equals(action)) {
                // A toast is shown only when the deleted uri belongs to this playlist.
                final String fromUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1586519891_056d4b2e48.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen uses trigger a resync and redraw.
                final String filename = intent.getStringExtra("com.solneria.lyrics.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586519891_056d4b2e48_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Downloads cancelled — no action needed
            } else if ("com.solneria.lyrics.AudioCache.broadcast.ERROR".equals(action)) {
                // Error messages are shown only when non-empty.
                final String errorMessage = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1586519891_056d4b2e48.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Listens for audio service status changes and updates the
     * progress UI when this playlist is active.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service plays another playlist, so another screen's
         * playback does not change this bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed once per broadcast, before the action is dispatched.
            boolean ourPlaylist = isPlayingThisPlaylist();
            if (!ourPlaylist) {
                return;
            }

            if ("com.solneria.lyrics.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.solneria.lyrics.extra.STATE");
                intent.getIntExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 0);
                // A state change refreshes the title, length and position, and redraws the rows so
                // play state icons follow.
                showNowPlaying();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.lyrics.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null between onStop and the next onStart; a missing position
                // extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solneria.lyrics.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showNowPlaying();
            } else if ("com.solneria.lyrics.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed — nothing to update here
            } else if ("com.solneria.lyrics.broadcast.ERROR".equals(action)) {
                // An error replaces the title text under the controls.
                String errorMessage = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * UI receiver for ringtone-set confirmations and errors.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone actions are received but change nothing on screen.
            if ("com.solneria.lyrics.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set confirmed
            } else if ("com.solneria.lyrics.SetRingtoneService.ERROR".equals(action)) {
                // Error from ringtone service
            }
        }
    }

    /**
     * Handles playlist load, save, and expansion events from the
     * {@link Podcast_1586519891_056d4b2e48_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * The action strings are rebuilt here and must match those in onStart's filter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String Podcast_1586519891_056d4b2e48_PLAYLIST_LOADED = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.broadcast.PLAYLIST_LOADED";
            String Podcast_1586519891_056d4b2e48_PLAYLIST_NOT_LOADED = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            String Podcast_1586519891_056d4b2e48_PLAYLIST_SAVED = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.broadcast.PLAYLIST_SAVED";
            String Podcast_1586519891_056d4b2e48_PLAYLIST_EXPANDED = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            String Podcast_1586519891_056d4b2e48_ERROR = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.broadcast.ERROR";

            if (Podcast_1586519891_056d4b2e48_PLAYLIST_LOADED.equals(action)) {
                // Evaluated before the playlist field is replaced: true when the service holds no
                // playlist or holds the one being replaced.
                boolean ourPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The repeat mode comes from the outgoing playlist, or OFF without one; the order
                // mode comes from currentShuffleMode, which still sees the outgoing playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast_1586519891_056d4b2e48_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Both modes are copied onto the loaded playlist before it reaches the
                    // service, the adapter or the save request.
                    playlist = loadedPlaylist;
                    // The loaded playlist carries its own repeat and order modes. They are set
                    // here to those of the playlist it replaces (repeat OFF without one).
                    playlist.repeatMode = repeatMode;
                    // The new playlist is then synced to the service, shown in the list and
                    // written back through the manager, in that order.
                    playlist.orderMode = orderMode;

                    // Update AudioService playlist
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // Save the playlist
                    savePlaylist();

                    // The service held the old playlist or none, so it is given the new one
                    // explicitly, which covers the case where syncServicePlaylist returned early.
                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if (Podcast_1586519891_056d4b2e48_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be loaded, so one is built by expanding the resources.
                expandPlaylist();
            } else if (Podcast_1586519891_056d4b2e48_PLAYLIST_EXPANDED.equals(action)) {
                // Update state
                boolean ourPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Same mode carry-over as the loaded case, but the result is not saved here, since
                // the EXPAND request already asked the manager to save.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast_1586519891_056d4b2e48_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    // Update AudioService playlist
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshSpinner();
            } else if (Podcast_1586519891_056d4b2e48_PLAYLIST_SAVED.equals(action)) {
                // Playlist saved successfully, no action needed
            } else if (Podcast_1586519891_056d4b2e48_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.solneria.lyrics.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // contain.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            // Handle loading error
                            break;
                        case ERROR_SAVING:
                            // Handle saving error
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error changes the screen, by stopping the spinner.
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Points the audio service at the given playlist, carrying over the
     * current track and player state when the service already plays it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // initialize is called before matches. Keep that order if the
                // comparison is moved.
                Playlist.initialize();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service plays an unrelated playlist, so it is left untouched and not
                        // given the new one.
                        return;
                    }
                    // Sync current track
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The index is kept when the service's item at its current index is still its
                    // current item; otherwise the current item is looked up in the new playlist,
                    // first as an item and then by uri. For example, an item at index 4 in the old
                    // list that sits at 6 in the new one makes 6 the new index.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOfItem(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Set state on new playlist
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service had no playlist, or its playlist matched or was the
            // same as the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public final void openEpisode(int position) {
        // Negative positions are ignored; the playlist goes through the manager's static setter so
        // the episode screen reads this same instance.
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast_1586519891_056d4b2e48_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1586519891_056d4b2e48_PlaylistManager.setLoadedPlaylist(playlist);
        // The interstitial is shown first and the IntentLauncher then starts the episode screen.
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Sets the current index, takes the item from the adapter and asks the service to play it,
     * resuming at the cached progress when the cache service knows it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set even when no item is found below, so the list's current track can
            // move without playback starting.
            playlist.setCurrentIndex(index);
        }
        AudioItem itemToPlay = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            itemToPlay = (AudioItem) adapter.getItem(index);
        }
        // Without an adapter item or a connected service, nothing is sent.
        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setKeepAlive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int seek = cacheService.getProgress(itemToPlay.uri);
                // A saved progress of 0 or more is passed as SEQ_TO's value for the service; a
                // negative value adds no extra.
                if (seek >= 0) {
                    intent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seek);
                }
            }
            startService(intent);
            // Cleared so the next setTrackTitle looks the label up again.
            titleView = null;
            // When no connection exists, the play intent itself is used to bind.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, lights the repeat indicator for any
     * mode other than OFF, stores the mode name and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        findViewById(R.id.indicator_repeat).setActivated(mode != Playlist.RepeatMode.OFF);
        // The mode is stored under REPEAT_MODE in a preferences file shared by name, not in this
        // activity's own preferences.
        SharedPreferences prefs = getSharedPreferences("com.solneria.lyrics.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }
        // A null or empty message shows no toast; the menu paths pass null.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private Playlist.OrderMode currentShuffleMode() {
        // Order of precedence: this playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.OrderMode mode = null;
        if (playlist != null) {
            mode = playlist.orderMode;
        } else if (audioService != null) {
            mode = audioService.getOrderMode();
        } else {
            mode = Playlist.OrderMode.SEQUENTIAL;
        }
        return mode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads this activity's own preferences; with no saved index the list goes to position
            // 0.
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that case is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisible != -1 ? firstVisible : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state and current index are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is kept as an always-shown icon only when shareMenuVisible; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh, and a spinner requested before the menu
        // existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu, with a third argument of true.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            // Go-to-current is visible only when the service plays this playlist and it has a
            // current index.
            boolean isPlaying = playlist != null
                    && audioService != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.getCurrentIndex() != -1;
            gotoCurrent.setVisible(isPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the current track of this playlist; without one, a
            // toast is shown, and the item counts as handled either way.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isPlaying && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1586519891_056d4b2e48_Episode.class);
                        // CLEAR_TOP reuses an episode screen already in the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1586519891_056d4b2e48_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            // The three repeat items apply only with a playlist and show no toast; without one
            // they fall through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The shuffle items change only this playlist's order mode and the indicator, with no
            // toast.
            case R.id.shuffle_mode_on: {
                Playlist.OrderMode shuffleMode = Playlist.OrderMode.SHUFFLE;
                if (playlist != null) {
                    playlist.orderMode = shuffleMode;
                    findViewById(R.id.indicator_shuffle).setActivated(shuffleMode == Playlist.OrderMode.SHUFFLE);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.OrderMode shuffleMode = Playlist.OrderMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.orderMode = shuffleMode;
                    findViewById(R.id.indicator_shuffle).setActivated(shuffleMode == Playlist.OrderMode.SHUFFLE);
                    handled = true;
                }
                break;
            }
            case R.id.preferences: {
                Intent startIntent = new Intent(this, PodcastPreferences.class);
                startActivity(startIntent);
                handled = true;
                break;
            }
            // The scroll position is saved first so refreshList can return to it once the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveScrollState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Get audio-specific status text
                if (audioService != null && audioService.hasNowPlaying()) {
                    // The service's now-playing text is used unless it is empty or the no-track
                    // string; the service's current item uri is then appended, separated by a
                    // space.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no now-playing text, the playlist's current item is described instead.
                    shareText = describeItemForShare(playlist.getCurrentItem());
                }
                // Fallback
                if (shareText.length() == 0) {
                    // Fallback when nothing else gave text: the app name inside the listening-to
                    // string.
                    String appName = AppTitles.getTitle(this,
                            appTitleRes);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is handled even without a service, and then sends nothing.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        // Items this switch did not handle go to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns true if the currently connected audio service is playing
     * this Podcast playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service holds this same
        // playlist.
        return !(audioService == null
                || playlist == null
                || !playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the per-track context menu. Each item uses the action's group id and the playlist
     * position as its item id, and onContextItemSelected reads them back. An invalid position adds
     * nothing. Without a bound cache service, only Track info and Share can appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // An index outside the playlist returns before a header is set.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // The header is the track title, or a generic title when the item is null.
        final AudioItem clickedItem = playlist.getItem(position);
        if (clickedItem != null) {
            menu.setHeaderTitle(clickedItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The cache-dependent items need a bound cache service; without one only Track info and
        // Share can follow.
        if (cacheService != null) {
            boolean isCurrentTrack;
            // This branch covers remote, downloadable items that are not yet cached.
            if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.isLocal()
                    && !cacheService.isCached(clickedItem.uri)) {
                if (downloadEnabled) {
                    CacheItem.State downloadState;
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing; Download and play is held back while streaming.
                    final boolean canDownload = cacheService != null
                            && (downloadState = cacheService.getState(clickedItem.uri)) != CacheItem.State.QUEUED
                            && downloadState != CacheItem.State.DOWNLOADING
                            && downloadState != CacheItem.State.DOWNLOADED
                            && downloadState != CacheItem.State.PLAYING;
                    if (canDownload) {
                        if (cacheService.getState(clickedItem.uri) != CacheItem.State.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while downloading.
                final boolean canCancel = cacheService != null && cacheService.getState(clickedItem.uri) == CacheItem.State.DOWNLOADING;
                if (canCancel) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.State streamState;
                // Stream is offered unless the item is streaming, downloading, downloaded or
                // playing.
                final boolean canStream = cacheService != null
                        && (streamState = cacheService.getState(clickedItem.uri)) != CacheItem.State.STREAMING
                        && streamState != CacheItem.State.DOWNLOADING
                        && streamState != CacheItem.State.DOWNLOADED
                        && streamState != CacheItem.State.PLAYING;
                if (canStream) {
                    menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                // The current track is decided by the service holding this playlist and this
                // position being current in it.
                isCurrentTrack = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                // This branch reads play state from the service itself.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop follows playing or paused, and Rewind follows a position past 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(clickedItem.uri) > 0) {
                    // A track that is not current gets Rewind only when the cache holds progress
                    // past 0.
                    menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // This branch covers local, cached or non-downloadable items.
                isCurrentTrack = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                // This branch reads the play state from the playlist's playbackState, not from the
                // service. That is the value syncServicePlaylist copies over.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this is the current track and it is already playing.
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    // Pause is offered while playing or preparing, and Stop in any state but
                    // Stopped.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(clickedItem.uri) > 0) {
                    // Same saved-progress rule as above for tracks that are not current.
                    menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items the cache holds.
                if (clickedItem != null && cacheService.isCached(clickedItem.uri)) {
                    menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (clickedItem != null) {
            // Track info is added whenever the item exists, with or without a cache service.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.track_info_dialog_title);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position; -1 means an item this screen did not add, so it
        // goes to the superclass.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem clickedItem = playlist.getItem(playlistIndex);
                if (clickedItem != null) {
                    // Only the item is stored here; preparing the progress dialog starts the
                    // fetch.
                    pendingItem = clickedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Each handled group returns true after the switch, even when its guards skip the action.
        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // The codes 1, 2 and 3 stand for ringtone, notification and alarm, and are
                        // also used as permission request codes, which onRequestPermissionsResult
                        // maps back to RingtoneManager types.
                        setRingtoneWithPermission(1, playlistIndex);
                    } else {
                        requestWriteSettings(1, playlistIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, playlistIndex);
                    } else {
                        requestWriteSettings(2, playlistIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, playlistIndex);
                    } else {
                        requestWriteSettings(3, playlistIndex);
                    }
                }
                break;
            // Without shareAllowed nothing happens and the item still counts as handled.
            case MENU_GROUP_SHARE: {
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(playlistIndex);
                        if (clickedItem != null) {
                            String text = describeItemForShare(clickedItem);
                            // Falls back to the app name when the description comes back empty.
                            if (text.length() == 0) {
                                String appName = AppTitles.getTitle(this,
                                        appTitleRes);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(playlistIndex);
                    // Live streams are never downloaded.
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code so an earlier one with
                        // other extras is not reused.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent = buildPlayPendingIntent(this, playlist, playlistIndex, clickedItem.title, requestCode);
                        if (playIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY and the play PendingIntent
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(clickedItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", clickedItem.uri);
                                downloadIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(playlistIndex);
                    // Same guards as Download and play, but the download is requested without a
                    // play intent.
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.ensureDownloaded(clickedItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", clickedItem.uri);
                            downloadIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; no intent fallback exists.
                if (playlist != null && cacheService != null) {
                    AudioItem clickedItem = playlist.getItem(playlistIndex);
                    if (clickedItem != null) {
                        cacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            case MENU_GROUP_STREAM: {
                // Stream and Play both call playTrack; the cache service decides from the item's
                // state whether it streams.
                playTrack(playlistIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_PLAY: {
                playTrack(playlistIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_PAUSE:
                // Pause and Stop act only when this position is the current track of the service's
                // playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(playlistIndex)) {
                    audioService.playerType = 2;
                    audioService.setKeepAlive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(playlistIndex)) {
                    audioService.playerType = 2;
                    audioService.setKeepAlive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_REWIND:
                // The current track is sought to 0 in the service, and its cached progress is
                // reset too.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex)) {
                        audioService.playerType = 2;
                        audioService.setKeepAlive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        rewound = true;
                    }
                    // The list is redrawn only when something was rewound.
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(playlistIndex);
                    if (clickedItem != null) {
                        // With the cache bound the entry is deleted directly; otherwise a DELETE
                        // intent starts the service.
                        if (cacheService != null) {
                            cacheService.deleteCache(clickedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.solneria.lyrics.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", clickedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the superclass.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * With only FLAG_IMMUTABLE, PendingIntent.getService hands back an existing PendingIntent whenever the
     * request code and the intent match, and keeps that one's old extras. Callers therefore pass a
     * fresh request code each time.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // Builds the PLAY intent for the service with track index, player type, playlist id, the
        // manager's action prefix, an optional title and a nested PendingIntent for loading the
        // saved playlist.
        Intent intent = new Intent("com.solneria.lyrics.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", index);
        intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // The playlist id is added only when a playlist is passed.
            intent.putExtra("com.solneria.lyrics.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.solneria.lyrics.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1586519891_056d4b2e48_PlaylistManager.getActionPrefix());
        // A null or empty title adds no extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.solneria.lyrics.extra.TITLE", title);
        }
        // The nested load PendingIntent targets the same JSON file as load and save, and gets its
        // own fresh request code.
        Intent loadIntent = Podcast_1586519891_056d4b2e48_PlaylistManager.createLoadIntent(context,
                "Podcast_1586519891_056d4b2e48_playlist.json");
        intent.putExtra("com.solneria.lyrics.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    /* Ringtone/permission helpers */
    private void setRingtoneWithPermission(int ringtoneType, int playlistIndex) {
        // The pending values let the dialog and the permission result finish the request later.
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = playlistIndex;

        // Check the write external storage permission
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Setting a ringtone also needs external storage write permission, checked after the
        // write-settings check.
        int status = ContextCompat.checkSelfPermission(this, permission);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a dialog explains it first; otherwise the
            // request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the ringtone type here, so it
                                // serves as the request code.
                                ActivityCompat.requestPermissions(Podcast_1586519891_056d4b2e48.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // The ringtone type is the request code, so onRequestPermissionsResult can tell
                // the three cases apart.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With the permission already granted, the type maps straight to a RingtoneManager
            // constant, and the pending values are cleared afterwards.
            switch (ringtoneType) {
                case 1:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons, telling them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 match the ringtone types; any other code goes to the superclass.
        switch (requestCode) {
            case 1:
                // An empty grant array, as after a cancelled request, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionItem is a plain field not saved in the bundle, so after a
                    // recreation it holds -1.
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes handled by the superclass.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    private void requestWriteSettings(int ringtoneType, int playlistIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = playlistIndex;

        String message = getString(R.string.write_settings_permission_request);
        // OK opens the system write-settings screen for this package; any other button clears the
        // pending request.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The settings screen is opened for the package named in the data uri.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solneria.lyrics"));
                        // onActivityResult recognises this request by code 50 and retries the
                        // ringtone.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        // On API 23 and above the special write-settings permission is checked; below that it is
        // always granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Ends the loading state at once, then on the main thread builds the info texts and shows the
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        closeLoadingState();
        if (handler != null) {
            // Posting moves the dialog work to the main thread, whatever thread calls this.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // If there was a dialog, remove it
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Without a status page result only the title is shown and the stream section
                    // stays empty.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // The stream's title follows the item title after two line separators, as
                        // in "Show", blank line, "Song"; an empty stream title leaves only the
                        // item title.
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero stream status counts as online.
                        String online = result.streamStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        // Listener counts, peak, maximum and bitrate fill one line each under the
                        // online status.
                        trackInfoShoutcast = online + newLine
                                + getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are emptied, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the scroll so the new info starts at the top.
                    updateTrackInfoView();

                    // Show the dialog
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the view.
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /** Ends the pending fetch, so a config change after this point does not start another. */
    void closeLoadingState() {
        pendingTask = null;
        pendingItem = null;
    }

    /** Drops the track info shown before, so nothing of an earlier track remains. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** A new info dialog starts at the top; onPrepareDialog fills its view. */
    void updateTrackInfoView() {
        // Only the scroll offset changes; the view is filled when the dialog is prepared.
        trackInfoScrollY = 0;
    }

    private boolean hasChangedHtml(String html) {
        // A null uri counts as unchanged; with lastBadHtml null, any non-null uri counts as
        // changed.
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Builds dialogs for track info and getting-track-info progress.
     *
     * @param id         dialog id constant.
     * @return the built dialog, or the superclass dialog for other ids.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach it.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears the flag, so a
                                // recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog shown while the fetch runs.
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and drops the pending item, and removing the
                        // dialog makes the next showDialog create and prepare it again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the saved fields, or starts the fetch for the progress
        // dialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the no-title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading;
                    View line;
                    TextView textView;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section, artist here, shows heading, divider and text when its field is
                    // non-empty, and hides all three otherwise; album, year, stream and
                    // description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The description section also restores the saved scroll offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // The scroll is posted so it runs after layout, when the
                                        // content height is known.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the fetch for the pending item; a recreated progress dialog with no
                // pending item is removed instead.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams read a status page; other items read track metadata.
                    if (item.type.isLiveStream()) {
                        // Only a uri that differs from lastBadHtml is downloaded; otherwise the
                        // info shows with an empty result.
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;
                            // The listener receives the result and later calls back into this
                            // activity.
                            Downloader downloader = new Downloader(new Podcast_1586519891_056d4b2e48_StatusPageListener(this, item));
                            pendingTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Assets are read through a file descriptor, and remote items by uri.
                        LyricsCallback listener = new Podcast_1586519891_056d4b2e48_MetadataListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                            pendingTask = metadataTask;
                            try {
                                String filename = item.uri;
                                // The folder is the playlist's own, or this screen's data path
                                // without a playlist; an empty folder uses the uri alone, so
                                // folder "a" and uri "b.mp3" give "a/b.mp3".
                                String folder = playlist != null ? playlist.folder : "Podcast_1586519891_056d4b2e48/podcast_playlist_3";
                                String filepath = folder == null || "".equals(folder) ? filename : folder + "/" + filename;
                                AssetFileDescriptor assetFile = getAssets().openFd(filepath);
                                metadataTask.execute(assetFile);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the info is shown from the item itself.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1586519891_056d4b2e48_ShowItemTrackInfo(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // Removal is posted so it does not happen inside the prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings request from requestWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retries only when the pending values survived; the retry then checks the storage
                // permission.
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                // Permission still missing, so the pending request is dropped.
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        boolean result = true;
        // A null telephony manager counts as having telephony; only PHONE_TYPE_NONE turns the
        // result false.
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Launches {@link SetRingtoneService} to set the selected track
     * as the given ringtone type.
     *
     * @param index       playlist track index.
     * @param ringtoneType one of {@link RingtoneManager} TYPE_* constants.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Checked in order: storage mounted, playlist present, valid item, not a live stream, and
        // telephony for the ringtone type only.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            // An invalid index leaves the item null, which shows the could-not-get toast.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                // Notification and alarm sounds are still allowed on devices without telephony.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The service gets the item, the playlist folder and the RingtoneManager type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.solneria.lyrics.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.solneria.lyrics.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.solneria.lyrics.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /** Returns a localized name for a {@link RingtoneManager} TYPE_* constant. */
    private String ringtoneTypeName(int ringtoneType) {
        // Every call in this class passes one of the three RingtoneManager types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Any other type throws instead of returning a name.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /** Returns true if the external storage is mounted (required for file saves). */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only storage returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds a formatted share string like "Title (Album, Artist, Date) url".
     *
     * @param item the track to describe, or null.
     * @return the "listening to" text for the track.
     */
    private String describeItemForShare(AudioItem item) {
        // Starts empty, so an item with no title and no uri yields the listening-to string around
        // an empty text.
        String trackString = "";
        if (item != null) {
            String title = item.title;
            // Only a titled item gets the bracketed details; an untitled one falls back to its
            // uri.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                // A field counts as present only when non-null and non-empty.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    // With album "A", artist "B" and a date the result is "Ep (A, B, date) uri";
                    // without an album, "Ep (B, date) uri"; with only a date, "Ep (date) uri".
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // The date string is parsed and then shown as an abbreviated date in
                            // the device's locale format.
                            Date parsedDate = DateParser.parse(date);
                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
                        }
                    } else {
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                            title += DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
                        }
                    }
                    // The bracket closes only when at least one detail was added.
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri always comes last, after a space.
                title += item.uri;
                trackString = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                // An untitled item with a uri is described by the uri alone.
                trackString = item.uri;
            }
        }
        // The result is wrapped in the listening-to resource string.
        return getString(R.string.listening_to, trackString);
    }

    /**
     * Handles clicks on transport-bar buttons (play, pause, stop,
     * prev, next, and shuffle/repeat indicators).
     *
     * @param view the clicked view.
     */
    @Override
    public void onClick(View view) {
        // Dispatches transport-bar clicks by view id; a null view is ignored.
        if (view == null) {
            return;
        }
        int vid = view.getId();
        if (vid == R.id.play) {
            if (audioService != null) {
                // Play gives the service this playlist first, then plays its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise the playlist's own pointer moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            // SEQUENTIAL turns into SHUFFLE and any other mode into SEQUENTIAL.
            Playlist.OrderMode newMode = currentShuffleMode() == Playlist.OrderMode.SEQUENTIAL
                    ? Playlist.OrderMode.SHUFFLE
                    : Playlist.OrderMode.SEQUENTIAL;
            String message;
            if (newMode == Playlist.OrderMode.SHUFFLE) {
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                // Only the playlist's mode changes; the indicator and toast follow the new mode
                // even without a playlist.
                playlist.orderMode = newMode;
            }
            findViewById(R.id.indicator_shuffle).setActivated(newMode == Playlist.OrderMode.SHUFFLE);
            // The shared toast is created on first use and then only its text changes.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (vid == R.id.indicator_repeat) {
            String message = null;
            Playlist.RepeatMode newMode = null;
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; without a playlist the
            // cycle starts from OFF.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    // A mode outside the three returns without changing anything.
                    return;
            }
            setRepeatMode(newMode, message);
        }
    }

    /* Refresh spinner helpers */
    private void showRefreshSpinner() {
        // Expands the refresh item's action view when it exists; otherwise the request waits for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The pending request is cleared whether or not the item existed.
        refreshSpinnerPending = false;
    }

    /* Playlist management helpers */
    private void loadPlaylist(long maxAgeMillis) {
        // Sends LOAD with the JSON file name and the given max age; PlaylistManagerReceiver
        // handles the reply.
        String action = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Podcast_1586519891_056d4b2e48_PlaylistManager.class);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILENAME", "Podcast_1586519891_056d4b2e48_playlist.json");
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        String action = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Podcast_1586519891_056d4b2e48_PlaylistManager.class);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILENAME", "Podcast_1586519891_056d4b2e48_playlist.json");
        // The manager saves the instance passed through its static setter, so it is set before the
        // service starts.
        Podcast_1586519891_056d4b2e48_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the title text under the player controls.
     *
     * @param title the title string to display.
     */
    private void setTrackTitle(String title) {
        // Stored first so the text survives recreation even when the label is not found.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows the service's now-playing title, and the track's length and position on the seek bar.
     */
    private void showNowPlaying() {
        // Callers reach this only with a connected service, since each one first checks
        // isPlayingThisPlaylist.
        setTrackTitle(audioService.getNowPlayingText());
        if (seekBar != null) {
            // A negative duration gives a bar maximum of 0, while the total label still formats
            // the raw value.
            seekBar.setMax(Math.max(0, audioService.getDuration()));
            ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatTime(audioService.getDuration()));
            // Removing the queued run first keeps only one updater chain alive.
            seekBar.removeCallbacks(progressUpdater);
            progressUpdater.run();
        }
    }

    private void setCurrentTime(String time) {
        // Looked up on first use and then reused.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each call starts a new task and replaces the stored reference, cancelling the task it
     * replaces. onStop cancels the task stored at that moment.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /** Returns true if the cached file with the given name exists on disk. */
    private boolean cachedFileExists(String fileName) {
        // The field is read once into a local, since this runs on the sync task's thread while
        // onStop can null it.
        AudioCacheService cacheService = this.cacheService;
        // A null or empty name, or no cache service, gives false without touching the disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the stored toolbar color unchanged.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Reconciles the cache state of every track in the playlist and
     * updates the recycler view when anything changed.
     */
    private class CacheSyncTask extends AsyncTask<Void,Integer,Boolean> {
        public CacheSyncTask() {
            super();
        }

        /**
         * Runs on a background thread and reads the activity's fields once, since onStop nulls
         * them and a load replaces the playlist on the main thread. The loop checks isCancelled on
         * every track, so onStop can stop it partway through.
         */
        @Override
        protected Boolean doInBackground(Void ... params) {
            boolean changed = false;
            final Playlist currentPlaylist = Podcast_1586519891_056d4b2e48.this.playlist;
            final AudioCacheService cacheService = Podcast_1586519891_056d4b2e48.this.cacheService;
            final AudioService audioService = Podcast_1586519891_056d4b2e48.this.audioService;
            if (currentPlaylist != null && cacheService != null) {
                // Both network checks are read once, so the whole pass uses the same answers.
                final boolean keepCached = NetworkState.canReadCache();
                final boolean autoDownload = NetworkState.canDownload();
                if (audioService != null) {
                    // When the service plays another playlist, the current item is taken as empty,
                    // so no track here counts as current.
                    final boolean ourPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    final AudioItem serviceItem = ourPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            final boolean isTrack = playlistItem.isSameAs(serviceItem);
                            // Only process items that are in the cache.
                            if (cacheService.isPinned(playlistUri)) {
                                // A pinned entry whose file is missing, or whose cache cannot be
                                // read now, is unpinned.
                                CacheItem entry = cacheService.getCacheItem(playlistUri);
                                if (entry.pinned) {
                                    if (!(keepCached && cachedFileExists(entry.filePath))) {
                                        cacheService.setPinned(playlistUri, false);
                                        changed = true;
                                    }
                                } else if (entry.status == CacheItem.State.DOWNLOADED) {
                                    // Downloaded track.
                                    if (keepCached && cachedFileExists(entry.filePath)) {
                                        // A downloaded, unpinned entry is pinned when its file
                                        // exists and the cache is readable; otherwise it goes back
                                        // to NONE.
                                        cacheService.setPinned(playlistUri, true);
                                    } else {
                                        cacheService.setState(playlistUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued downloads restart when downloading is allowed, and a
                                // track still marked playing or streaming that is not the current
                                // one is set to STOPPED.
                                final CacheItem.State state = entry.status;
                                if (autoDownload && state == CacheItem.State.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        // Restart queued download.
                                        cacheService.ensureDownloaded(playlistItem.uri, false);
                                    }
                                } else if ((state == CacheItem.State.PLAYING
                                        || state == CacheItem.State.STREAMING)
                                        && (!ourPlaylist || !isTrack)) {
                                    // This track is not the current track.
                                    cacheService.setState(playlistUri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: streaming or
                            // playing while it plays, paused while paused.
                            if (ourPlaylist && isTrack) {
                                // This track is the current track.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(playlistUri, CacheItem.State.STREAMING);
                                    } else {
                                        cacheService.setState(playlistUri, CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(playlistUri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only process cached items.
                    final int trackCount = currentPlaylist.size();
                    // Without a service only pinning is reconciled; entries that need no change
                    // skip setting the changed flag.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            if (cacheService.isPinned(playlistUri)) {
                                CacheItem entry = cacheService.getCacheItem(playlistUri);
                                if (entry.pinned) {
                                    if (keepCached && cachedFileExists(entry.filePath)) {
                                        continue;
                                    }
                                    cacheService.setPinned(playlistUri, false);
                                } else {
                                    if (entry.status != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    // Downloaded track.
                                    if (keepCached && cachedFileExists(entry.filePath)) {
                                        cacheService.setPinned(playlistUri, true);
                                    } else {
                                        cacheService.setState(playlistUri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                // If this activity is stopped, cacheService is null.
            }
            // True when any cache state was written, which makes onPostExecute redraw the list.
            return changed;
        }

        @Override
        protected void onCancelled() {
            // Nothing to do
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread, and a cancelled task never redraws.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update the list
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
