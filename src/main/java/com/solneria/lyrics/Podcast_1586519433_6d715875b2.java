/*
 * Runs a podcast screen: it shows a playlist in a RecyclerView, binds to AudioService for playback
 * and AudioCacheService for downloads, and turns taps and menu choices into calls or intents to
 * those services. A playlist built from resource arrays is made directly in onCreate. An
 * expandable one is loaded, expanded and saved by the playlist manager service, whose results
 * return as local broadcasts. Services are bound and receivers registered in onStart and released
 * in onStop, so most methods first check audioService and cacheService for null. CacheStatusTask
 * reconciles cache state with playback off the main thread, and a two-dialog flow fetches and
 * shows track information.
 */
package com.solneria.lyrics;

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

public class Podcast_1586519433_6d715875b2 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnAdapterItemClickListener, PlaylistAdapter.OnAdapterDataListener {
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back. GETTING_TRACK_INFO
     * holds the item whose information is still being fetched, so a recreated activity can tell
     * that a fetch was under way and treat it like a showing dialog.
     */
    static final private String LAST_BAD_HTML = "LastBad7Html";         // saved
    static final private String GETTING_TRACK_INFO = "GettingTrackInfo"; // saved
    static final private String SHOWING_TRACK_INFO = "ShowingTrackInfo"; // saved

    // For Track Info dialog
    static final private String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final private String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final private String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final private String TRACK_INFO_YEAR = "TrackInfoYear";
    static final private String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final private String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the track info dialog's scroll view. It is written to the bundle only while
     * the dialog is showing, and onPrepareDialog applies it after filling the description.
     */
    static final private String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * START_PROGRESS_WHEN_ACTION_READY keeps a refresh spinner request that arrived before the
     * options menu existed. NEED_REFRESH_ACTION decides whether the refresh item stays in the
     * menu.
     */
    static final private String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final private String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final private String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final private String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs. onCreateDialog builds each one and onPrepareDialog fills it on
     * every showDialog call. removeDialog discards GET_TRACK_INFO_DIALOG so that the next
     * showDialog builds it again and starts a new fetch.
     */
    static final private int TRACK_INFO_DIALOG = 2;
    static final private int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Activity type reported to analytics; analyticsEventName lower-cases it into "podcast_event".
     */
    static final private String ANALYTICS_ACTIVITY_TYPE = "Podcast";

    /**
     * Gates the two download entries (groups 11 and 12) in populateContextMenu. It is static, so
     * every instance of this activity shares it.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * -1 means the title resource has not been looked up yet; onCreate fills it from AppTitles,
     * and share messages use it as a fallback.
     */
    int appTitleRes = -1;

    /**
     * Text the track info dialog shows. loadTrackInfo or the metadata callback fills these fields,
     * onPrepareDialog reads them, and they are saved so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; null when no fetch is running. Fetch callbacks
     * compare its uri with their own item and ignore a result when it no longer matches or the
     * field has been cleared.
     */
    AudioItem pendingItem;
    /**
     * The running fetch: a Downloader, AssetMetadataTask or RemoteMetadataTask. It is cancelled
     * when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask loadTask;
    /**
     * Uri that hasNewHtml compares live-stream uris against. A live stream with this uri opens its
     * dialog without a new download. The field is volatile and is restored from the bundle.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether onStart's counterpart onStop saves the list and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;

    private AudioService audioService;
    /**
     * audioStarted means a bind has been requested and audioBound means the connection has
     * arrived. Together they keep onStart and playTrack from binding twice. onStop resets both.
     */
    private boolean audioBound = false;
    private boolean audioStarted = false;
    private boolean startTrackPending;      // wait to start track until service is connected

    /**
     * Same pair of flags for the cache service. cacheService is set in onServiceConnected and
     * cleared in onStop and onServiceDisconnected.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheStarted;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one CacheStatusTask is kept here. Each new run cancels the previous one, and onStop
     * cancels it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated content of the track info dialog. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu is created and when the menu omits
     * refresh, in which case startRefreshAnimation only records a request in
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel clears
     * it; saved so a fetch can be repeated after recreation.
     */
    boolean showingTrackInfo;
    private AudioCacheApi cacheSource;

    /**
     * Seek bar and current-time label. onStop nulls progressBar, which stops progressRunnable from
     * rescheduling and makes POSITION_CHANGED broadcasts skip the bar until onStart finds the view
     * again.
     */
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private int toolbarColor;

    private TextView trackTitleView;
    /**
     * Last now-playing or error text, kept so it can be saved and put back into the title view
     * after recreation.
     */
    private String statusText;

    /**
     * Permission request in flight: type 1, 2 or 3 selects ringtone, notification or alarm sound
     * and arg is the list position. -1 in either means none. The values survive the permission
     * dialog and the write-settings screen and are cleared once the request ends.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionArg = -1;
    /**
     * Player mode read from PodcastPreferences in each onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * One Toast is reused, so quick successive shuffle or repeat taps replace the message shown
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF;
    private int infoTextColor = 0xDFFFFFFF;

    /**
     * The first three flags gate context-menu groups 1 to 3, which set the tapped track as
     * ringtone, notification or alarm sound. shareMenuEnabled gates the share entry (group 4), and
     * shareOptionVisible decides whether the share action appears in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareMenuEnabled = false;
    private boolean shareOptionVisible = false;
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * even when a fetch callback calls from elsewhere.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Shared by all instances; isParentReachable passes it this activity together with the name
     * "material".
     */
    static private AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes string array, returned to the superclass
        // as this activity's parent candidates.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586519433_6d715875b2_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because the views looked up below only exist once the
        // superclass has applied the content view.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586519433_6d715875b2_activity_title);

        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // The title lookup runs only once per instance; a value other than -1 is kept.
        if (appTitleRes == -1)
            appTitleRes = AppTitles.getTitleRes(this);

        boolean getTrackInfo = false;

        // getTrackInfo becomes true when the track info dialog was showing or a fetch was pending.
        // An expandable list is then requested with a maximum age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            getTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = getTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            this.pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingItem != null)
                getTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored status text goes straight back into the track title view so the screen
            // matches what it showed before recreation.
            if (this.statusText != null)
                setStatusText(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to play as soon as both the playlist and the audio service are
            // ready; -1 means none. refreshAdapter or the service connection consumes it and
            // resets it to -1.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startTrackPending = false;
        // The manager is not loading or expanding. An expandable list is loaded or expanded by
        // the manager service; a fixed one is built here from resources.
        if (!Podcast_1586519433_6d715875b2_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1586519433_6d715875b2_track_types,
                    R.array.Podcast_1586519433_6d715875b2_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 24 * HOUR_IN_MILLIS is 86,400,000 ms, so a saved playlist up to a day old is
                // asked for. The manager answers through PlaylistManagerReceiver.
                loadPlaylist(getTrackInfo ? 0 : 24 * DateUtils.HOUR_IN_MILLIS);
            }
            else
            {
                // A fixed list is built here from the four parallel resource arrays. In onCreate
                // both playlist and audioService are still null, so currentShuffleMode returns
                // SEQUENTIAL and a new list starts in order, with repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.dataPath = "Podcast_1586519433_6d715875b2/podcast_playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Podcast_1586519433_6d715875b2_track_files,
                        R.array.Podcast_1586519433_6d715875b2_track_titles,
                        R.array.Podcast_1586519433_6d715875b2_track_descriptions,
                        R.array.Podcast_1586519433_6d715875b2_track_types);
                tracksBuilder.startMode = Playlist.StartMode.MANUAL;
                tracksBuilder.orderMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.episodeClassName = "com.solneria.lyrics.Podcast_1586519433_6d715875b2_Episode";
                this.playlist = tracksBuilder.build();
                // The adapter is created at once. audioService is still null at this point, so
                // refreshAdapter starts no track.
                refreshAdapter();
            }
        }
        else
        {
            // The manager is still loading or expanding, and its result arrives through
            // PlaylistManagerReceiver. On a fresh start the expandable flags are recomputed; after
            // recreation the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1586519433_6d715875b2_track_types,
                        R.array.Podcast_1586519433_6d715875b2_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The menu does not exist yet, so startRefreshAnimation only sets
            // startProgressWhenReady, and onCreateOptionsMenu starts the spinner when it creates
            // the refresh item.
            if (Podcast_1586519433_6d715875b2_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is stored once; rotation stays -1 when no default display is
        // returned.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            this.rotation = display.getRotation();
    }

    private static String analyticsEventName() {
        // Returns "podcast_event", the lower-cased activity type plus a suffix.
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Runs again after every onStop, which unbinds and unregisters everything set up here, so
        // each step below is guarded to happen once per start.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag only seeks when the service is playing this playlist; isPlayingPlaylist
                // also checks audioService, so the bar does nothing before the service connects.
                if (fromUser && isPlayingPlaylist())
                    audioService.seekTo(progress);
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The audio service is only bound here, not started. playTrack starts it with startService
        // once the user plays something.
        if (!audioBound && !audioStarted) {
            audioStarted = true;

            Intent serviceIntent = new Intent("com.solneria.lyrics.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. Starting it lets it keep running after
        // onStop unbinds. BIND_IMPORTANT asks the system to treat the bound service as important
        // to this foreground activity.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent serviceIntent = new Intent("com.solneria.lyrics.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            if (this.cacheService != null) {
                this.cacheService.selectCache("audio_cache.dat");
                this.cacheService.mergeCacheFile("Podcast_1586519433_6d715875b2_cache.dat");
            }
        }

        // Each receiver is registered on the local broadcast manager only when its field is null,
        // and onStop unregisters it and nulls the field, so a receiver is never registered twice.
        if (this.cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.lyrics.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(this.cacheServiceReceiver, intentFilter);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.lyrics.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solneria.lyrics.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solneria.lyrics.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solneria.lyrics.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.lyrics.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solneria.lyrics.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }

        // Manager broadcasts carry this screen's own prefix, so lists managed for other screens do
        // not reach this receiver.
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on return. EXPANDED makes the manager expand again.
        // SAVED loads the saved file with a one-day maximum age (DAY_IN_MILLIS, 86,400,000 ms).
        // Any other status leaves the current list alone.
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.preloadInterstitial();

            PlaylistStatus status = Podcast_1586519433_6d715875b2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // The list's scroll position and playback state are written to preferences on every pause,
        // so restoreScrollPosition can return to the same row.
        super.onPause();

        savePlaybackState();

        this.configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Releases in reverse what onStart set up. The playlist is saved first, and only when the
        // manager is not already saving or expanding it.
        super.onStop();

        if (this.playlistExpandable && !Podcast_1586519433_6d715875b2_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        if (audioStarted) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
        }

        // The adapter lets go of the cache API before cacheService is nulled below, so rows
        // redrawn later never use a service this activity has unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheApi(null);

        // The save is requested while cacheService still holds the bound service; the unbind below
        // clears it.
        AudioCacheService.requestSave(this, this.cacheService);

        if (cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            this.cacheService = null;
        }

        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // trackTitleView is looked up again by setStatusText when needed, and progressBar is found
        // again in onStart.
        this.trackTitleView = null;
        this.progressBar = null;

        // A spinner left running would be out of step once the manager's broadcast can no longer
        // arrive.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and pendingItem cleared so that a late result cannot show a
        // dialog on a destroyed activity.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause sets the
        // flag back to false.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is running. onCreate treats its presence
        // as a sign that track info was being fetched.
        if (this.pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);

        outState.putString(LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void expandPlaylist() {
        // Asks the manager to expand the list. The template list travels through the static
        // setCurrentPlaylist, the resource arrays travel as ids in the intent, and
        // SAVE_AFTER_EXPANDING makes the manager write the playlist json afterwards. The outcome
        // arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started here.
        Intent intent = new Intent("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1586519433_6d715875b2_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.dataPath = "Podcast_1586519433_6d715875b2/podcast_playlist_1";
        builder.startMode = Playlist.StartMode.MANUAL;
        builder.orderMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.solneria.lyrics.Podcast_1586519433_6d715875b2_Episode";
        Podcast_1586519433_6d715875b2_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586519433_6d715875b2_track_files);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586519433_6d715875b2_track_titles);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586519433_6d715875b2_track_descriptions);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586519433_6d715875b2_track_types);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILENAME", "Podcast_1586519433_6d715875b2_playlist.json");
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshAnimation();
    }

    private void refreshAdapter() {
        // Does nothing before onCreate has found the recycler view.
        if (this.recyclerView == null)
            return;

        // The adapter is created once; later calls swap its playlist and, when bound, its cache
        // API, so the rows keep their adapter and listeners.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast_1586519433_6d715875b2));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (this.cacheService != null)
                    adapter.setCacheApi(this.cacheService);
            }
        }

        // The scroll position is restored on every refresh, including after a manager load
        // replaces the list.
        restoreScrollPosition();

        // Autoplay waits for both the playlist and the service. A track starts only when the
        // service is stopped, or paused on a different list. Example: autoPlayIndex 3 while the
        // service is paused on this same list plays nothing, so playback can resume where it was,
        // but the index is still reset to -1.
        if (this.playlist != null && audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(this.autoPlayIndex);

                this.autoPlayIndex = -1;
            } else if (this.startTrackPending) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(0);
            } else
                return;

            this.startTrackPending = false;
        }
    }

    @Override
    public final void openEpisode(int trackIndex) {
        // Negative indexes are ignored, so a row with no position never opens the episode screen.
        if (trackIndex < 0)
            return;

        Intent intent = new Intent(this, Podcast_1586519433_6d715875b2_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and closes anything
        // above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        // The episode screen receives only the index in the intent; the list itself is published
        // through the manager's static setter.
        Podcast_1586519433_6d715875b2_PlaylistManager.setCurrentPlaylist(this.playlist);

        // The launch goes through AdManager.showInterstitial wrapped in an IntentLauncher rather
        // than through startActivity.
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * -1 means no autoplay request; the AutoPlayTrack intent extra sets it in onCreate.
     */
    private int autoPlayIndex = -1;
    private int rotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a LocalBinder whose serviceRef hands back the service object, so the
            // activity can call it directly.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            audioBound = true;

            // When the service has no list, or an empty one, it gets this screen's list. When it
            // already holds the same list, the activity adopts the service's instance so both
            // share the current index and playback state. A different list is left playing
            // untouched.
            if (Podcast_1586519433_6d715875b2.this.playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Podcast_1586519433_6d715875b2.this.playlist);
                    audioService.playerType = 2;
                    audioService.setKeepAlive(true);
                } else if (Podcast_1586519433_6d715875b2.this.playlist.isSameAs(playlist)) {
                    Podcast_1586519433_6d715875b2.this.playlist = playlist;
                    audioService.playerType = 2;
                    audioService.setKeepAlive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // Starts a fresh reconciliation now that playback state can be read, cancelling
                // any earlier run first.
                if (cacheStatusTask != null)
                    cacheStatusTask.cancel(true);
                cacheStatusTask = new CacheStatusTask();
                cacheStatusTask.execute();

                // An autoplay index takes precedence over a pending start of track 0, and both are
                // cleared after use.
                if (Podcast_1586519433_6d715875b2.this.autoPlayIndex >= 0) {
                    playTrack(Podcast_1586519433_6d715875b2.this.autoPlayIndex);
                    Podcast_1586519433_6d715875b2.this.autoPlayIndex = -1;
                    Podcast_1586519433_6d715875b2.this.startTrackPending = false;
                } else if (Podcast_1586519433_6d715875b2.this.startTrackPending) {
                    playTrack(0);
                    Podcast_1586519433_6d715875b2.this.startTrackPending = false;
                }
            }

            if (isPlayingPlaylist())
                showNowPlaying();
            // Rebuilds the menu so goto_current_track can become visible now that the service is
            // known.
            Podcast_1586519433_6d715875b2.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }

    };

    private void playTrack(int trackIndex) {
        // The current index changes even when the adapter is missing, but the play request is sent
        // only when the adapter gives an item and the service is set.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setKeepAlive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", trackIndex);
            // Resumes from the position the cache service saved for this uri. A negative value
            // means nothing is saved and adds no SEEK_TO extra, so playback starts at the
            // beginning.
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    intent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seekTo);
            }

            // Starting the service, not only binding it, keeps playback running after onStop
            // unbinds. The title view is nulled so setStatusText looks it up again.
            startService(intent);
            this.trackTitleView = null;

            // When the service was not yet bound, the play intent also serves as the bind intent.
            if (!audioBound) {
                audioStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and the podcast-specific cache file is then
            // merged into it; onStart repeats the same pair when the service is still bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast_1586519433_6d715875b2_cache.dat");

            // Keep-alive is requested only when the service is playing this screen's list.
            if (Podcast_1586519433_6d715875b2.this.audioService != null && playlist != null)
                if (playlist.isSameAs(audioService.getPlaylist()))
                    Podcast_1586519433_6d715875b2.this.audioService.setKeepAlive(true);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheApi(cacheService);

            // The task is restarted because it skips all work when cacheService is null, which was
            // the case until this callback.
            if (cacheStatusTask != null)
                cacheStatusTask.cancel(true);
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses the cache API together with the field, so its rows stop asking a
            // disconnected service.
            cacheBound = false;
            cacheService = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheApi(null);
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.solneria.lyrics.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.solneria.lyrics.extra.STATE");
                intent.getIntExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 0);
                // A state change refreshes the title and seek bar and redraws every row, since any
                // row may show a play or pause state.
                showNowPlaying();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.solneria.lyrics.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position in the broadcast updates the bar and the time label
                    // between progressRunnable ticks.
                    int seekPosition = intent.getIntExtra("com.solneria.lyrics.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showNowPlaying();
            } else if ("com.solneria.lyrics.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.solneria.lyrics.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the status text unchanged.
                String errorMessage = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                    playlist.indexOfUri(fromUri);
            } else if ("com.solneria.lyrics.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted uri belongs to this playlist;
                // empty or missing uris are ignored.
                String fromUri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOfUri(fromUri);
                    if (trackIndex != -1)
                        Toast.makeText(Podcast_1586519433_6d715875b2.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solneria.lyrics.extra.FILENAME");
                // Only the two cache files this screen uses trigger a new reconciliation and a
                // redraw; loads of other cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586519433_6d715875b2_cache.dat"))) {
                    if (cacheStatusTask != null)
                        cacheStatusTask.cancel(true);
                    cacheStatusTask = new CacheStatusTask();
                    cacheStatusTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.lyrics.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.solneria.lyrics.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
                // Empty or missing error messages produce no toast.
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast_1586519433_6d715875b2.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the two ringtone-service broadcasts registered in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solneria.lyrics.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solneria.lyrics.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) || "com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or holds the list about to be replaced, so the service should take the new
                // one.
                boolean replacingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Podcast_1586519433_6d715875b2.this.playlist)));
                Playlist.RepeatMode repeatMode;
                // Repeat mode comes from the list being replaced (OFF when there is none), and
                // currentShuffleMode still sees that list here, so both must be read before the
                // assignment below.
                repeatMode = (Podcast_1586519433_6d715875b2.this.playlist != null ? Podcast_1586519433_6d715875b2.this.playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.OrderMode shuffleMode = currentShuffleMode();
                Playlist playlist = Podcast_1586519433_6d715875b2_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1586519433_6d715875b2.this.playlist = playlist;
                    // Every list from the manager keeps the repeat and order modes of the list
                    // it replaces, whatever was stored in it.
                    Podcast_1586519433_6d715875b2.this.playlist.repeatMode = repeatMode;
                    Podcast_1586519433_6d715875b2.this.playlist.orderMode = shuffleMode;
                    // The service is synced before the adapter is refreshed, so the new list's
                    // current index and playback state already mirror the service when rows are
                    // drawn.
                    syncServicePlaylist(Podcast_1586519433_6d715875b2.this.playlist);
                    refreshAdapter();
                    // A freshly loaded list is written back through the manager; an expanded one
                    // was saved already because expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    if ("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                        savePlaylist();
                    if (replacingPlaylist) {
                        audioService.setPlaylist(Podcast_1586519433_6d715875b2.this.playlist);
                        audioService.playerType = 2;
                    }
                    Podcast_1586519433_6d715875b2.this.supportInvalidateOptionsMenu();
                }
                // Only an expansion started the spinner, so only PLAYLIST_EXPANDED stops it here.
                if ("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    stopRefreshAnimation();
            } else if ("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the manager is asked to build one by expanding.
                expandPlaylist();
            } else if ("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.solneria.lyrics.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the name of a PlaylistStatus constant, because
                    // Enum.valueOf throws IllegalArgumentException for any other string. Of the
                    // error cases, only an expansion error stops the spinner.
                    PlaylistStatus parsed = PlaylistStatus.valueOf(status);
                    switch (parsed) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without a service or a list. When the service has no list yet, the new
        // one is simply handed over without copying any state.
        if (audioService != null && playlist != null) {
            Playlist alreadyPlaying = audioService.getPlaylist();
            if (alreadyPlaying != null) {
                Playlist.initialize();
                // When the service's list neither matches nor is the same list as the new one, the
                // method returns early and the service keeps playing its own list.
                if (!alreadyPlaying.matches(this.playlist)) {
                    if (!alreadyPlaying.isSameAs(playlist))
                        return;
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by uri. Example: the playing item moved from
                    // 2 to 5 after expansion, so index 5 is used; -1 or any invalid index leaves
                    // the new list's current index unchanged.
                    int trackIndex = alreadyPlaying.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(alreadyPlaying.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = playlist.indexOfItem(playingItem);
                            if (trackIndex == -1)
                                trackIndex = playlist.indexOfUri(playingItem.uri);
                        } else
                            trackIndex = -1;
                    }
                    if (playlist.isValidIndex(trackIndex))
                        playlist.setCurrentIndex(trackIndex);
                }
                // The playback state is copied only on this path, where the service's playlist
                // matches this one or is the same list, so the list rows show the service's real
                // state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The mode is applied to the service and to the list, and the indicator is lit for any
        // mode other than OFF.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        findViewById(R.id.indicator_repeat).setActivated(mode != Playlist.RepeatMode.OFF);
        // The mode's enum name is stored under REPEAT_MODE in a named preferences file, apart from
        // this activity's own preferences. commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.solneria.lyrics.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        // A null or empty message changes the mode silently, which is how the options-menu repeat
        // items call this method.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Playlist.OrderMode currentShuffleMode() {
        // The list's own mode wins, then the service's, then SEQUENTIAL when neither exists.
        Playlist.OrderMode shuffleMode;
        if (playlist != null)
            shuffleMode = this.playlist.orderMode;
        else if (audioService != null)
            shuffleMode = audioService.getOrderMode();
        else
            shuffleMode = Playlist.OrderMode.SEQUENTIAL;
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Reads the row index saved by savePlaybackState; 0, the top row, when nothing is saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void savePlaybackState() {
        int index = 0;
        if (this.layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // becomes 0.
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    // The playback state name and current index are saved only when a playlist
                    // exists; the list index is saved either way.
                    if (this.playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is shown as an always-visible action with its icon only when shareOptionVisible is
        // set; otherwise it is removed from the menu.
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item exists only for lists that need it. A spinner requested before the menu
        // existed is started now that the item can be expanded.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible only when the service is playing this list and the list
        // has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean playing = (this.playlist.isSameAs(this.audioService.getPlaylist()));
                int trackIndex = this.playlist.getCurrentIndex();
                boolean visible = playing && trackIndex != -1;
                item.setVisible(visible);
            }
            else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // We can only get to this menu if playlist is expandable.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                String message = null;

                // With something playing, the message is "listening to" the service's title
                // followed by the item's uri. When the title is empty or is the no_track string,
                // the message holds only the uri.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    else
                        message = "";
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatShareText(playlist.getCurrentItem());
                }

                // With nothing else to share, the app title fills the message instead.
                if (message == null || message.length() == 0)
                    message = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleRes));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                return true;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // Only the list's order changes here, with no toast; the shuffle indicator tap in
                // onClick also shows a message.
                Playlist.OrderMode shuffle = (item.getItemId() == R.id.shuffle_mode_on ? Playlist.OrderMode.SHUFFLE : Playlist.OrderMode.SEQUENTIAL);
                if (playlist != null) {
                    playlist.orderMode = shuffle;
                    findViewById(R.id.indicator_shuffle).setActivated(shuffle == Playlist.OrderMode.SHUFFLE);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Repeats the visibility test of onPrepareOptionsMenu, so a stale menu shows a
                // toast instead of opening an episode with index -1.
                if (this.playlist != null && this.audioService != null) {
                    boolean playing = (this.playlist.isSameAs(this.audioService.getPlaylist()));
                    int trackIndex = this.playlist.getCurrentIndex();
                    boolean visible = playing && trackIndex != -1;
                    if (visible) {
                        Intent intent = new Intent(this, Podcast_1586519433_6d715875b2_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast_1586519433_6d715875b2_PlaylistManager.setCurrentPlaylist(this.playlist);

                        startActivity(intent);

                        handled = true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
        }

        // Items not handled above fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound, a list exists and the service holds the same list.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Each entry's group id encodes the action and its item id carries the list position: 4 share,
     * 6 track info, 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17
     * stop, 18 rewind, 19 delete. onContextItemSelected switches on exactly these group ids, so
     * both methods must change together.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Positions outside the list produce an empty menu.
        if (Podcast_1586519433_6d715875b2.this.playlist != null && Podcast_1586519433_6d715875b2.this.playlist.isValidIndex(position)) {
            AudioItem item = Podcast_1586519433_6d715875b2.this.playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Without the cache service there are no playback or download entries, only track info and share.
            if (Podcast_1586519433_6d715875b2.this.cacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocal() && !Podcast_1586519433_6d715875b2.this.cacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        if (canGroupBeDownloaded(item)) {
                            // Download and play is left out while the item is streaming, but plain
                            // download is still offered.
                            if (Podcast_1586519433_6d715875b2.this.cacheService.getState(item.uri) != CacheItem.State.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean canBeCanceled = canGroupBeCanceled(item);

                    if (canBeCanceled)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    if (canGroupBeStreamed(item))
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // Player controls apply only when the service is playing this list and this
                    // row is its current item. This branch asks the service for live state; the
                    // other branch reads the playbackState copied into the list.
                    boolean playerControl = (Podcast_1586519433_6d715875b2.this.audioService != null && Podcast_1586519433_6d715875b2.this.playlist.isSameAs(Podcast_1586519433_6d715875b2.this.audioService.getPlaylist()))
                            && Podcast_1586519433_6d715875b2.this.playlist.isCurrent(position);
                    if (playerControl && Podcast_1586519433_6d715875b2.this.audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    // Rewind needs a position greater than 0: from the player when this row is
                    // current, otherwise from the progress the cache service saved.
                    if (playerControl && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (Podcast_1586519433_6d715875b2.this.audioService != null && Podcast_1586519433_6d715875b2.this.audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else {
                        if (Podcast_1586519433_6d715875b2.this.cacheService.getProgress(item.uri) > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playerControl = (Podcast_1586519433_6d715875b2.this.audioService != null && Podcast_1586519433_6d715875b2.this.playlist.isSameAs(Podcast_1586519433_6d715875b2.this.audioService.getPlaylist()))
                            && Podcast_1586519433_6d715875b2.this.playlist.isCurrent(position);
                    AudioService.PlaybackState playerState = Podcast_1586519433_6d715875b2.this.playlist.playbackState;
                    // Play is offered unless this row is the current track and the state is
                    // Playing, so a paused or stopped current track can be restarted.
                    if (!playerControl || playerState != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (playerControl) {
                        // Preparing also counts as playing for pause, so a track that is still
                        // loading can be paused.
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        if (playerState != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (Podcast_1586519433_6d715875b2.this.audioService != null && Podcast_1586519433_6d715875b2.this.audioService.getPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else {
                        if (Podcast_1586519433_6d715875b2.this.cacheService.getProgress(item.uri) > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && Podcast_1586519433_6d715875b2.this.cacheService.isCached(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
            // Track info needs an item; share also needs shareMenuEnabled.
            if (item != null)
                menu.add(6, position, 0, R.string.track_info_dialog_title);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the list position set in populateContextMenu, not a menu resource id. An id
        // of -1 cannot be a position, so that item goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first need the system write-settings permission and then storage
            // permission; the pending type and position travel through both requests.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;

            // The message comes from formatShareText, with the app title as fallback when it
            // returns an empty string.
            case 4:     // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            String message = formatShareText(item);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6:     // Track info
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        // Only pendingItem is set here; onPrepareDialog for GET_TRACK_INFO_DIALOG
                        // reads it and starts the fetch.
                        this.pendingItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 11:     // Download and play
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        // Live streams cannot be downloaded, so the entry does nothing for them.
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from RequestCodes.next().
                            // Pending intents with equal intents and the same request code would
                            // otherwise be shared, and a later download could replace an earlier
                            // one's play request.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, this.playlist, position, item.title, requestCode);
                            if (pendingIntent != null) {
                                // When bound, the download is queued directly; otherwise the same
                                // request goes to the cache service as a DOWNLOAD intent with the
                                // autoplay PendingIntent attached.
                                if (this.cacheService != null)
                                    this.cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                                else {
                                    Intent serviceIntent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(serviceIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same as download and play but without an autoplay intent.
            case 12:     // Download
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null)
                                this.cacheService.ensureDownloaded(item.uri, false);
                            else {
                                Intent serviceIntent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

            case 13:     // Cancel Download
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null)
                        this.cacheService.cancelDownload(item.uri);
                }
                break;

            // Stream and play share playTrack; the cache state decides which one the menu offers.
            case 14:     // Stream
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
               break;

            case 15:     // Play
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:     // Pause
                // Pause and stop act only when the service plays this list and the row is its
                // current track, so a menu opened earlier cannot pause a different track.
                if (this.audioService != null) {
                    if (this.playlist != null) {
                        boolean playing = (this.playlist.isSameAs(this.audioService.getPlaylist()));
                        if (playing && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setKeepAlive(true);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                }
                break;

            case 17:     // Stop
                if (this.audioService != null) {
                    if (this.playlist != null) {
                        boolean playing = (this.playlist.isSameAs(this.audioService.getPlaylist()));
                        if (playing && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setKeepAlive(true);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                }
                break;

            // The whole case needs audioService, even for the path that only clears saved
            // progress. The current track is sought to 0 and its saved progress reset; any other
            // track only has its saved progress set to 0, which needs the cache service.
            case 18:    // Rewind
                if (this.audioService != null) {
                    if (this.playlist != null) {
                        boolean rewound = false;
                        boolean playing = (this.playlist.isSameAs(this.audioService.getPlaylist()));
                        if (playing && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 2;
                            this.audioService.setKeepAlive(true);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null)
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            rewound = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            rewound = true;
                        }
                        // Rows are redrawn only when something was rewound, so their progress
                        // display shows the reset.
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:     // Remove from Cache
                if (Podcast_1586519433_6d715875b2.this.playlist != null) {
                    AudioItem item = Podcast_1586519433_6d715875b2.this.playlist.getItem(position);
                    if (item != null) {
                        // When bound, the cache entry is deleted directly; otherwise a DELETE
                        // intent starts the cache service. The DELETED broadcast that follows
                        // shows the toast.
                        if (this.cacheService != null)
                            Podcast_1586519433_6d715875b2.this.cacheService.deleteCache(item.uri);
                        else {
                            Intent serviceIntent = new Intent("com.solneria.lyrics.AudioCache.action.DELETE", null, Podcast_1586519433_6d715875b2.this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every group matched above reports the item as handled, even when a null check skipped
        // its action.
        return true;
    }

    /**
     * Downloading is refused while the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and
     * when no cache service is bound. Any other state, such as NONE or PAUSED, allows it.
     */
    private boolean canGroupBeDownloaded(AudioItem item) {
        AudioCacheService cache = this.cacheService;
        if (cache != null) {
            CacheItem.State status = cache.getState(item.uri);
            if (status == CacheItem.State.QUEUED   ||
                    status == CacheItem.State.DOWNLOADING ||
                    status == CacheItem.State.DOWNLOADED  ||
                    status == CacheItem.State.PLAYING)
                return false;
            return true;
        }

        return false;
    }

    /**
     * Streaming is refused while STREAMING, DOWNLOADING, DOWNLOADED or PLAYING; a QUEUED item can
     * still be streamed.
     */
    private boolean canGroupBeStreamed(AudioItem item) {
        AudioCacheService cache = this.cacheService;
        if (cache != null) {
            CacheItem.State status = cache.getState(item.uri);
            if (status == CacheItem.State.STREAMING  ||
                    status == CacheItem.State.DOWNLOADING ||
                    status == CacheItem.State.DOWNLOADED  ||
                    status == CacheItem.State.PLAYING)
                return false;
            return true;
        }

        return false;
    }

    /**
     * Only an item actually DOWNLOADING can be cancelled; a QUEUED one gets no cancel entry.
     */
    private boolean canGroupBeCanceled(AudioItem item) {
        AudioCacheService cache = this.cacheService;
        if (cache != null) {
            CacheItem.State status = cache.getState(item.uri);
            return (status == CacheItem.State.DOWNLOADING);
        }

        return false;
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        // getService means that firing the intent starts AudioService with the play action.
        // FLAG_IMMUTABLE stops the receiver from changing its extras.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Carries the track index, player type, playlist id and manager prefix, and the title only
        // when it is non-empty.
        Intent intent = new Intent("com.solneria.lyrics.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.solneria.lyrics.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.solneria.lyrics.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586519433_6d715875b2_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty())
            intent.putExtra("com.solneria.lyrics.extra.TITLE", title);

        // Also nests a PendingIntent for the manager's load intent on this screen's playlist file,
        // with its own request code.
        Intent loadIntent = Podcast_1586519433_6d715875b2_PlaylistManager.createLoadIntent(context, "Podcast_1586519433_6d715875b2_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.solneria.lyrics.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 (M) there is no runtime write-settings permission, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void requestStoragePermission(int type, int position) {
        // The type and position are stored before any dialog appears, because the dialog callbacks
        // and onRequestPermissionsResult read them rather than parameters.
        this.pendingPermissionType = type;
        this.pendingPermissionArg = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a dialog explains the request first. OK asks
            // for the permission with the type (1 to 3) as request code; any other button or a
            // cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1586519433_6d715875b2.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},  type);
            }
        } else
        {
            // With the permission already granted, the sound is set at once and the pending
            // request cleared.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionArg = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Both buttons share one listener, which tells them apart by the which argument.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used in requestStoragePermission, so each maps
        // back to its RingtoneManager type. Other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, granted or not.
        this.pendingPermissionType = -1;
        this.pendingPermissionArg = -1;
    }

    private void requestWriteSettings(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this app write-settings
                        // access; the result returns to onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solneria.lyrics"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission continues to the storage
        // permission with the stored type and position; a refusal drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionArg != -1)
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionArg);
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports no
        // phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and telephony when the target is the ringtone. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the RingtoneManager type are
                            // handed to SetRingtoneService.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.solneria.lyrics.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.solneria.lyrics.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.solneria.lyrics.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three RingtoneManager types used here are accepted; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String formatShareText(AudioItem item) {
        // Builds "title (artist, album, date) uri" and leaves out missing parts. Example: title
        // "Intro", album "Season 2", no artist or date gives "Intro (Season 2) " plus the uri.
        // With no title only the uri is used, and with neither the result is empty. Everything is
        // wrapped in the listening_to string.
        String result = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                result = item.title;
                final String artist = item.artist, album = item.album, date = item.date;
                final boolean hasArtist = (artist != null && artist.length() > 0), hasAlbum = (album != null && album.length() > 0), hasDate = (date != null && date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) { // If any additional attribute
                    result += " (";
                    if (hasArtist) {                  // There is an artist;
                        result += artist;
                        if (hasAlbum) {               // There is also an album;
                            result += ", ";
                            result += album;
                            if (hasDate) {
                                result += ", ";
                                // The date string goes through DateParser and is shown with an
                                // abbreviated month.
                                result += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else if (hasDate) {       // No album, but a published date
                            result += ", ";
                            result += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }

                    } else if (hasAlbum) {         // Artist not available, but album is;
                        result += album;
                        if (hasDate) {
                            result += ", ";
                            result += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        result += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                    result += ")";
                }
                if (result.length() > 0)
                    result += " ";
                result += item.uri;
            } else if (item.uri != null && item.uri.length() > 0)
                result = item.uri;
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this list to the service and plays its current index, or index 0 without
            // a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // list's own cursor moves and rows are redrawn, so the selection changes without
                // starting playback.
                if (this.isPlayingPlaylist())
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist())
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Without a playlist the toggle starts
                // from the service's mode but changes only the indicator and the toast.
                Playlist.OrderMode shuffleMode = currentShuffleMode();
                shuffleMode = (shuffleMode == Playlist.OrderMode.SEQUENTIAL ? Playlist.OrderMode.SHUFFLE : Playlist.OrderMode.SEQUENTIAL);
                String msg = getString(shuffleMode == Playlist.OrderMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
                if (playlist != null)
                    playlist.orderMode = shuffleMode;
                findViewById(R.id.indicator_shuffle).setActivated(shuffleMode == Playlist.OrderMode.SHUFFLE);
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast.setText(msg);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // With the menu item available the spinner starts now; otherwise the request is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else
            this.startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null)
            MenuItemCompat.collapseActionView(this.refreshItem);
        // Clears a deferred request too, so a spinner asked for before the menu existed is not
        // started later.
        this.startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, which the receiver adopts, or
        // PLAYLIST_NOT_LOADED, which makes the receiver expand the list.
        Intent intent = new Intent("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.action.LOAD", null, this, Podcast_1586519433_6d715875b2_PlaylistManager.class);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILENAME", "Podcast_1586519433_6d715875b2_playlist.json");
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The intent carries only the file name; the list to save is published through
        // setCurrentPlaylist just before the service starts.
        Intent intent = new Intent("com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager.action.SAVE", null, this, Podcast_1586519433_6d715875b2_PlaylistManager.class);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILENAME", "Podcast_1586519433_6d715875b2_playlist.json");
        Podcast_1586519433_6d715875b2_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows the service's now-playing title, and the track's length and position on the seek bar.
     */
    private void showNowPlaying() {
        // Needs a bound audioService; callers check isPlayingPlaylist or the binding before
        // calling.
        setStatusText(audioService.getNowPlayingText());
        if (this.progressBar != null) {
            // A negative duration gives a bar maximum of 0, while the total-time label shows the
            // raw duration.
            this.progressBar.setMax(Math.max(0, audioService.getDuration()));
            ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.formatTime(audioService.getDuration()));
            // Removing queued callbacks before running keeps a single one-second chain of
            // progressRunnable, even when this method is called many times.
            this.progressBar.removeCallbacks(this.progressRunnable);
            this.progressRunnable.run();
        }
    }

    private void setStatusText(final String text)
    {
        // The text is stored even when no view is found, so it can still be saved and shown later.
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    private boolean isCacheFilePresent(String path) {
        AudioCacheService cacheService = this.cacheService;
        // False when unbound or when the path is null or empty; otherwise the cache service maps
        // the path to a file, which must exist.
        return (cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists());
    }

    /**
     * Reconciles each track's cache entry with file presence and playback state off the main
     * thread, and reports whether anything changed so onPostExecute can redraw the rows once.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        CacheStatusTask() {
            super();
        }

        protected final Boolean doInBackground(Void... args)
        {
            boolean changed = false;
            // The fields are read once: onStop nulls cacheService and a load replaces playlist on
            // the main thread while this runs.
            final Playlist playlist = Podcast_1586519433_6d715875b2.this.playlist;
            final AudioCacheService cacheService = Podcast_1586519433_6d715875b2.this.cacheService;
            final AudioService audioService = Podcast_1586519433_6d715875b2.this.audioService;

            if (playlist != null && cacheService != null) {

                // wifiAvailable comes from NetworkState.canReadCache and autoDownload from
                // NetworkState.canDownload; both are read once per run.
                boolean wifiAvailable = NetworkState.canReadCache();
                boolean autoDownload = NetworkState.canDownload();
                if (audioService != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is not playing this list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = (playing ? audioService.getCurrentItem() : AudioItem.empty());

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            // Only pinned entries are reconciled. A pinned entry whose file cannot
                            // be read is unpinned. An unpinned DOWNLOADED entry is pinned when its
                            // file is readable and reset to NONE when it is not.
                            if (cacheService.isPinned(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned && !(wifiAvailable && isCacheFilePresent(cacheItem.filePath))) {
                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                } else if (!cacheItem.pinned) {
                                    if (cacheItem.status == CacheItem.State.DOWNLOADED) {
                                        if (wifiAvailable && isCacheFilePresent(cacheItem.filePath)) {
                                            cacheService.setPinned(uri, true);
                                        } else {
                                            cacheService.setState(uri, CacheItem.State.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.State status = cacheItem.status;
                                // A QUEUED downloadable, non-live item is downloaded when
                                // autoDownload allows it. A PLAYING or STREAMING entry that is not
                                // the service's current item of this list becomes STOPPED, so a
                                // row left marked after the service moved on is corrected.
                                if (autoDownload && status == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.ensureDownloaded(item.uri, false);
                                } else if (status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) {
                                    if (!playing || !isPlayingItem) {
                                        cacheService.setState(uri, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays and PAUSED when paused. This marks changed on every run during
                            // playback, so the rows redraw each time.
                            if (playing && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setState(uri, CacheItem.State.STREAMING);
                                    else
                                        cacheService.setState(uri, CacheItem.State.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isPinned(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(wifiAvailable && isCacheFilePresent(cacheItem.filePath))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.State.DOWNLOADED) {
                                    if (wifiAvailable && isCacheFilePresent(cacheItem.filePath)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }

                        }
                    }
                }
            } else if (playlist != null) {
                if (cacheService != null) {

                }
            }

            return changed;
        }

        protected final void onPostExecute(Boolean result) {
            boolean changed = result;

            // Results of a cancelled run are dropped, and rows are redrawn only when something
            // changed.
            if (!isCancelled()  && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    private void loadTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch is marked finished on the caller's thread; the dialog work is posted to the UI
        // thread.
        loadTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // An empty result is recognised by identity with DownloadResult.empty(). With
                    // stream data, the title becomes the item title, two line breaks and the
                    // stream's title, and the statistics text lists online status, listeners,
                    // peak, maximum and bitrate, one per line.
                    if (result != null && result != DownloadResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (result.getTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + result.getTitle();
                        else
                            trackInfoTitle = item.title;

                        // A streamStatus other than 0 is shown as online.
                        String status = (result.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        trackInfoShoutcast = status + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared and the description comes from the item,
                    // so nothing from an earlier track is left in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset is reset so a new dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String html) {
        // True for a non-null uri that differs from lastBadHtml.
        return (html != null && !html.equals(this.lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState. OK and cancel both clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                        })
                        .create();
                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and discards the dialog, but
                // only when a fetch is stored in loadTask.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each section (artist, album, year, stream statistics, description) has a heading, a
            // line and a text view. All three are shown when the text is non-empty and set to GONE
            // otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;
                textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        textView.setText(this.trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                View header = this.trackInfoView.findViewById(R.id.artist_heading);
                View partner = this.trackInfoView.findViewById(R.id.artist_line);
                textView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (partner != null) partner.setVisibility(View.VISIBLE);
                    if (textView != null) { textView.setText(this.trackInfoArtist); textView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (header != null)  header.setVisibility(View.GONE);
                    if (partner != null) partner.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                header = this.trackInfoView.findViewById(R.id.album_heading);
                partner = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (partner != null) partner.setVisibility(View.VISIBLE);
                    if (textView != null) { textView.setText(this.trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (header != null)  header.setVisibility(View.GONE);
                    if (partner != null) partner.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                header = this.trackInfoView.findViewById(R.id.year_heading);
                partner = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (partner != null) partner.setVisibility(View.VISIBLE);
                    if (textView != null) { textView.setText(this.trackInfoYear); textView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (header != null)  header.setVisibility(View.GONE);
                    if (partner != null) partner.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                partner = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (partner != null) partner.setVisibility(View.VISIBLE);
                    if (textView != null) { textView.setText(this.trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (partner != null) partner.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                header = this.trackInfoView.findViewById(R.id.description_heading);
                partner = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (partner != null) partner.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling earlier would be clamped to the old content height.
                            scroll.post(new Runnable() {
                                public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (header != null) header.setVisibility(View.GONE);
                    if (partner != null) partner.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG) {
            // Each showDialog of the progress dialog starts a fetch for pendingItem: a download
            // for a live stream with a new uri, otherwise file metadata read from the assets or
            // from the remote uri.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {             // item is a live stream
                    // A live stream is fetched again only when its uri differs from lastBadHtml.
                    // Otherwise the dialog opens straight away with DownloadResult.empty().
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        Downloader downloader = new Downloader(new Downloader.DownloadListener() {
                            // A download error is passed on as an empty result, so the dialog
                            // still opens with the item's own title and description.
                            public void onError(String data, int code) { onResult(DownloadResult.empty()); }
                            public void onResult(DownloadResult result) {
                                // A result counts only while pendingItem still has this uri; a
                                // cancel clears pendingItem, so a late result is dropped.
                                if (pendingItem != null && pendingItem.uri.equals(item.uri)) {
                                    loadTask = null;
                                    loadTrackInfo(item, result);
                                }
                            }
                        });
                        loadTask = downloader;
                        downloader.execute(item.uri);
                    } else
                        loadTrackInfo(item, DownloadResult.empty());
                } else {
                    this.pendingItem = item;
                    LyricsCallback listener = new LyricsCallback() {
                        public void onResult(LyricsResult result) {
                            // A null metadata result discards the progress dialog and opens
                            // nothing, but still ends the fetch.
                            if (pendingItem != null && pendingItem.uri.equals(item.uri)) {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                if (result != null) {
                                    trackInfoTitle = result.title;
                                    trackInfoArtist = result.artist;
                                    trackInfoAlbum = result.album;
                                    trackInfoYear = result.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = "";
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                    hasNewHtml(item.uri);
                                }
                                loadTask = null;
                                pendingItem = null;
                            }
                        }
                    };
                    if (item.isAsset()) {    // metadata of a file in assets
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        loadTask = task;

                        try {
                            String filePath = item.uri;
                            // Asset paths are relative to the playlist folder, so folder "audio"
                            // with uri "ep1.mp3" opens "audio/ep1.mp3". A null or empty folder
                            // leaves the uri unchanged. Before the playlist is loaded again after
                            // recreation, its folder is the data path that onCreate builds it with.
                            String folder = playlist != null ? playlist.folder : "Podcast_1586519433_6d715875b2/podcast_playlist_1";
                            if (folder != null && !"".equals(folder))
                                filePath = folder + "/" + filePath;

                            // openFd works only for assets stored uncompressed; a compressed or
                            // missing asset throws, and the catch below falls back to the item's
                            // own text.
                            task.execute(getAssets().openFd(filePath));
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        loadTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        loadTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // discarded and the showing flag cleared on the UI thread.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible; blinkVisible holds the
     * state the next run applies.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and repeats every second while
     * the service plays. The chain ends when playback stops, the service is gone or onStop nulls
     * progressBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (progressBar != null) {
                    int trackTime = audioService.getPosition();
                    if (trackTime != -1) {
                        progressBar.setProgress(trackTime);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText(TimeFormatter.formatTime(trackTime));
                    }
                    else {
                        // A position of -1 means none; ProgressBar clamps the value to its minimum
                        // and the label shows "0:00".
                        progressBar.setProgress(trackTime);
                        if (timeCurrentView == null)
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        if (timeCurrentView != null)
                            timeCurrentView.setText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Invoke this runnable a second later
                        progressBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int largestSwatch) {
        // -1 means no swatch was found, so the previous toolbar color is kept.
        if (swatchIndex != -1)
            this.toolbarColor = swatchIndex;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

}
