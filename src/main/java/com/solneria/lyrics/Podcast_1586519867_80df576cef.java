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

/**
 * Lists the podcast episodes and controls their playback and caching through the audio services.
 */
public class Podcast_1586519867_80df576cef extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnAdapterItemClickListener, PlaylistAdapter.OnAdapterDataListener
{
    // Saved instance keys (for restoring state)
    private static final String STATE_INFO_ITEM = "GettingTrackInfo";
    /**
     * These Bundle keys are written in onSaveInstanceState and read back in onCreate. Each key
     * must be identical in both places, or the restored value silently becomes the Bundle default:
     * false for booleans, 0 for the scroll offset (which onCreate passes as its default) and null
     * for strings and the parcelable item.
     */
    private static final String STATE_BAD_HTML = "LastBad7Html";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";

    // Preference keys for the list state
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * These three keys go into the activity's private preferences (getPreferences) in
     * saveListState, all in one commit. restoreListIndex reads the list index back with a default
     * of 0, so a first run scrolls to the top.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // Context menu group ids
    private static final int CONTEXT_GROUP_ID_RINGTONE = 1;
    /**
     * Each context menu item is added with one of these as its group id and the track index as its
     * item id, and onContextItemSelected dispatches on the group id. The values must stay distinct
     * from each other, or two different actions would be handled by the same branch.
     */
    private static final int CONTEXT_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_GROUP_ID_GET_INFO = 6;
    private static final int CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_ID_STREAM = 14;
    private static final int CONTEXT_GROUP_ID_PLAY = 15;
    private static final int CONTEXT_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_GROUP_ID_STOP = 17;
    private static final int CONTEXT_GROUP_ID_REWIND = 18;
    private static final int CONTEXT_GROUP_ID_DELETE = 19;

    // Dialog ids
    static final int AUDIODIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. The
     * "getting info" dialog is shown from the context menu, and preparing it is what starts the
     * metadata fetch; the info dialog is shown when that fetch reports back.
     */
    static final int AUDIODIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult matches on it. It differs from the
     * permission request codes 1, 2 and 3 that onRequestPermissionsResult handles.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;

    // Player type passed to the audio service
    private static final int AUDIO_PLAYER_TYPE = 2;

    /**
     * Static, so the value is shared by every instance of this activity. populateContextMenu
     * checks it before offering the download entries for remote episodes that are not yet cached.
     */
    private static boolean allowDownloadMenu = true;
    /**
     * Shared helper used by isParentReachable; being static, one instance serves all activity
     * instances.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Instance states
    private boolean retainingInstance;
    /**
     * When set, the first episode is played once the service and playlist are both available;
     * onServiceConnected and refreshEpisodeList clear it after acting on it, so it fires at most
     * once.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra, or -1 for none. It takes
     * precedence over autoPlayPending and is reset to -1 as soon as it is consumed, so a later
     * reconnect or list refresh does not start it again.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    int appTitleRes = -1;
    private int displayRotation = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    private int backgroundColorOverride = 0xDFFFFFFF;
    private int textColorOverride = 0xDFFFFFFF;

    /**
     * Last text passed to setStatusText. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back after recreation.
     */
    private String statusText;

    /**
     * All four receivers are registered on this manager, so they only receive broadcasts sent
     * within this app's process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The layout manager is kept so saveListState can read the first fully visible row and
     * restoreListIndex can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView episodeList;

    // Audio service
    private AudioService audioService;
    /**
     * audioServiceBound becomes true in onServiceConnected and false on disconnect or in onStop.
     * audioServiceStarting is set whenever bindService is called for the audio service, and onStop
     * unbinds only when it is set, so unbindService is never reached without an earlier bind.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;

    // Audio caching service
    private boolean audioCacheBound;
    /**
     * audioCacheStarted plays the same role for the cache service as audioServiceStarting does for
     * the audio service: it is set when startService and bindService are issued in onStart and
     * guards the unbind in onStop.
     */
    private boolean audioCacheStarted;
    private AudioCacheApi cacheSource;
    private AudioCacheService audioCacheService;
    /**
     * Holds only the most recent refresh task; startCacheRefreshTask cancels the previous one
     * before replacing it, and onStop cancels this one.
     */
    private Podcast_1586519867_80df576cef.CacheRefreshTask cacheTask;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A non-null receiver means it is currently registered. onStart registers only when the field
     * is null and onStop unregisters and nulls it, which keeps a receiver from being registered
     * twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Playlist
    private boolean playlistExpandable; // Can playlist be expanded via the playlist manager?
    /**
     * Null until the playlist is built or arrives from the playlist manager, so most methods check
     * it first. It can be replaced at any time by the manager's loaded or expanded playlist, or by
     * the service's own playlist object when onServiceConnected finds the two are the same.
     */
    private Playlist playlist; // Source of tracks for the episode list

    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * starts the animation. It is saved in the Bundle so a spinner pending across recreation is
     * still shown.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It follows playlistExpandable: only a
     * playlist that the manager can expand can be refreshed.
     */
    private boolean needRefreshAction;
    /**
     * Reference to the refresh item, set in onCreateOptionsMenu when the action is kept and null
     * otherwise; start/stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    // Context menu options
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate the ringtone, notification and alarm branches of onContextItemSelected;
     * while false, those menu groups do nothing.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    /**
     * With this false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Current phase of the blinking time display; the blinker flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from the track info code run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The seek bar is looked up in onStart and nulled in onStop, so the update runnable and the
     * position receiver check it before use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Carry the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track index
     * through the permission dialog, the settings screen and the permission callback. -1 means
     * nothing is pending; every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Track info
    boolean showingTrackInfo;
    /**
     * The track info fields hold the content of the info dialog. applyTrackInfo fills them,
     * updateTrackInfoView reads them, and they are saved and restored with the Bundle so the
     * dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is requested or running.
     * onPrepareDialog reads it to start the fetch and closeLoadingState clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against urls by isNewHtml. volatile makes a write from another thread visible to
     * the main thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; updateTrackInfoView and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Connection for the playback service. Its callbacks arrive on the main thread some time after
     * bindService returns, so audioService stays null until then and code that runs earlier has to
     * check it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is the LocalBinder from the AudioService bound in onStart or playTrack,
            // and the service object is read from it.
            Podcast_1586519867_80df576cef.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            Podcast_1586519867_80df576cef.this.audioServiceBound = true;
            Podcast_1586519867_80df576cef.isPlayerControlsEnabled();

            // Reconcile the activity's playlist with the service's. If the service holds a
            // non-empty playlist that isSameAs ours, the activity adopts the service's object so
            // both share one current index and playback state. If the service holds none or an
            // empty one, ours is handed over. A non-empty different playlist is left with the
            // service untouched.
            Playlist playlist = Podcast_1586519867_80df576cef.this.playlist;
            AudioService audioService = Podcast_1586519867_80df576cef.this.audioService;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Reuse the service's playlist if it is the same one
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From here on the adapter and the service operate on one shared Playlist
                        // object, so index changes made by the service show up in the list.
                        Podcast_1586519867_80df576cef.this.playlist = servicePlaylist;
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setKeepAlive(Podcast_1586519867_80df576cef.shouldActivateService());
                        Podcast_1586519867_80df576cef.shouldActivateService();
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1586519867_80df576cef.this.episodeList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had nothing to play, so it takes this activity's playlist and
                    // player type.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setKeepAlive(Podcast_1586519867_80df576cef.shouldActivateService());
                }
                Podcast_1586519867_80df576cef.shouldActivateService();
                // The cache refresh runs after the playlist has been settled, because the task
                // reads the playlist field when it starts.
                Podcast_1586519867_80df576cef.this.startCacheRefreshTask();

                // An explicit track from the intent wins over a pending auto play, and both are
                // cleared after use. Unlike refreshEpisodeList, this path plays without checking
                // whether the service is stopped or paused. Example: an intent with AutoPlayTrack
                // 3 calls playTrack(3) and resets autoPlayTrack to -1.
                if (Podcast_1586519867_80df576cef.this.autoPlayTrack >= 0)
                {
                    Podcast_1586519867_80df576cef.this.playTrack(Podcast_1586519867_80df576cef.this.autoPlayTrack);
                    Podcast_1586519867_80df576cef.this.autoPlayTrack = -1;
                    Podcast_1586519867_80df576cef.this.autoPlayPending = false;
                }
                else if (Podcast_1586519867_80df576cef.this.autoPlayPending)
                {
                    Podcast_1586519867_80df576cef.this.playTrack(0);
                    Podcast_1586519867_80df576cef.this.autoPlayPending = false;
                }
            }
            // showNowPlaying reads the service's now-playing text and duration, so it only runs
            // when the service is playing from this playlist.
            if (Podcast_1586519867_80df576cef.this.isPlaylistActive())
                Podcast_1586519867_80df576cef.this.showNowPlaying();
            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service is known.
            Podcast_1586519867_80df576cef.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; the audioService reference is cleared in
            // onDestroy.
            Podcast_1586519867_80df576cef.this.audioServiceBound = false;
        }
    };

    /**
     * Connection for the download cache service. Once connected, it selects and merges the cache
     * files, lends the service to the adapter and triggers a cache refresh; on disconnect it
     * withdraws all of that.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Podcast_1586519867_80df576cef.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            Podcast_1586519867_80df576cef.this.audioCacheBound = true;
            // The same select-then-merge pair runs in onStart when the service is already bound,
            // so the cache is selected again on every start.
            Podcast_1586519867_80df576cef.this.audioCacheService.selectCache("audio_cache.dat");
            Podcast_1586519867_80df576cef.this.audioCacheService.mergeCacheFile("Podcast_1586519867_80df576cef_cache.dat");
            Podcast_1586519867_80df576cef.shouldActivateService();

            AudioService audioService = Podcast_1586519867_80df576cef.this.audioService;
            Playlist playlist = Podcast_1586519867_80df576cef.this.playlist;
            // Keeps the audio service alive while it plays this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                audioService.setKeepAlive(true);

            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1586519867_80df576cef.this.episodeList.getAdapter();
            // The adapter reads cache states through the service, so the service becomes its
            // AudioCacheApi.
            if (adapter != null)
                adapter.setCacheApi(Podcast_1586519867_80df576cef.this.audioCacheService);

            // Both connections call this, so whichever service connects second produces a pass
            // that has everything it needs; each call cancels the pass started before it.
            Podcast_1586519867_80df576cef.this.startCacheRefreshTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The adapter must stop using the cache service once it is gone, so its cache API is
            // cleared along with the field.
            Podcast_1586519867_80df576cef.this.audioCacheBound = false;
            Podcast_1586519867_80df576cef.this.audioCacheService = null;
            Podcast_1586519867_80df576cef.shouldActivateService();
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1586519867_80df576cef.this.episodeList.getAdapter();
            if (adapter != null)
                adapter.setCacheApi(null);
        }
    };

    // Toggles the visibility of the current time view
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (Podcast_1586519867_80df576cef.this.currentTimeView != null)
            {
                // Each run flips the view. The first run, with blinkVisible false, hides it, and the
                // next shows it. Nothing toggles while currentTimeView is null.
                if (Podcast_1586519867_80df576cef.this.blinkVisible)
                    Podcast_1586519867_80df576cef.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Podcast_1586519867_80df576cef.this.currentTimeView.setVisibility(View.INVISIBLE);

                Podcast_1586519867_80df576cef.this.blinkVisible = !Podcast_1586519867_80df576cef.this.blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable updateSeekBarRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable re-reads the fields on each run because onStop may have cleared the
            // seek bar between two posts; a null seek bar ends the loop.
            AudioService audioService = Podcast_1586519867_80df576cef.this.audioService;
            if (audioService != null)
            {
                SeekBar seekBar = Podcast_1586519867_80df576cef.this.seekBar;
                if (seekBar != null)
                {
                    // A position of -1 means the service has none; the progress is then set to -1,
                    // which the seek bar clamps to its minimum, and the time reads "0:00".
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        Podcast_1586519867_80df576cef.this.setCurrentTimeText(Podcast_1586519867_80df576cef.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        Podcast_1586519867_80df576cef.this.setCurrentTimeText("0:00");
                    }
                    // Reposts itself on the seek bar every 1000 ms only while the service is
                    // playing; once playback pauses or stops the loop ends, and showNowPlaying
                    // starts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast_1586519867_80df576cef.this.updateSeekBarRunnable, 1000L);
                    return;
                }
                Podcast_1586519867_80df576cef.isPlayerControlsEnabled();
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Whether the up navigation can reach a parent is delegated to the shared static helper.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity classes come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The title and type strings are what the analytics reporting of the base class receives.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Podcast_1586519867_80df576cef_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected void setContentView()
    {
        // audio_main supplies the recycler, seek bar, time views, track title, indicators and ad
        // layout that are looked up by id elsewhere.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used to receive messages from the services
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast_1586519867_80df576cef_activity_title);

        this.episodeList = (RecyclerView) this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its content, which lets it skip a layout
        // pass when items change.
        this.episodeList.setHasFixedSize(true);

        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.episodeList.setLayoutManager(this.layoutManager);

        // -1 means the app title has not been resolved yet.
        if (this.appTitleRes == -1)
        {
            // Resolved once per instance; the title resource is used later for the default share
            // text.
            this.appTitleRes = AppTitles.getTitleRes(this);
        }

        // True when a track info dialog was showing or a fetch was running when state was saved.
        // It chooses the max age of the playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restoring a previously saved state

            this.showingTrackInfo = savedInstanceState.getBoolean(Podcast_1586519867_80df576cef.STATE_SHOWING_TRACK_INFO);
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(Podcast_1586519867_80df576cef.STATE_BAD_HTML);
            // The item is only put into the Bundle while a fetch is pending, so a non-null value
            // here means the fetch has to be resumed.
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(Podcast_1586519867_80df576cef.STATE_INFO_ITEM);
            if (this.pendingTrackInfoItem != null)
                gettingTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString(Podcast_1586519867_80df576cef.STATE_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(Podcast_1586519867_80df576cef.STATE_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(Podcast_1586519867_80df576cef.STATE_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(Podcast_1586519867_80df576cef.STATE_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(Podcast_1586519867_80df576cef.STATE_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(Podcast_1586519867_80df576cef.STATE_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(Podcast_1586519867_80df576cef.STATE_INFO_SCROLLY, 0);

            this.statusText = savedInstanceState.getString(Podcast_1586519867_80df576cef.STATE_STATUS_TEXT);
            // Puts the restored status back into the title view straight away.
            if (this.statusText != null)
                this.setStatusText(this.statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean(Podcast_1586519867_80df576cef.STATE_START_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(Podcast_1586519867_80df576cef.STATE_NEED_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(Podcast_1586519867_80df576cef.STATE_PLAYLIST_EXPANDABLE);
        }

        // Examine intent extras
        Intent i = this.getIntent();
        if (i != null)
        {
            // -1 when the intent carries no "AutoPlayTrack" extra.
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // Load playlist via the playlist manager
        if (! Podcast_1586519867_80df576cef_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Is this playlist expandable?
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586519867_80df576cef_track_types, R.array.Podcast_1586519867_80df576cef_track_files);
            // An expandable playlist arrives later by broadcast, so the playlist field stays null
            // until PLAYLIST_LOADED or PLAYLIST_EXPANDED is handled.
            if (this.playlistExpandable)
            {
                // Set up action bar
                this.needRefreshAction = true;
                // Example: a plain start sends DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as the max
                // age; restoring with the info dialog open or loading sends 0.
                long staleInterval = (! this.showingTrackInfo && ! gettingTrackInfo)
                                        ? DateUtils.DAY_IN_MILLIS
                                        : 0L;
                this.schedulePlaylistLoad(staleInterval);
            }
            else
            {
                // Set up playlist directly from the resources since it doesn't expand in the playlist manager.

                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                // This data path must match the one in expandPlaylist and the asset folder
                // fallback in onPrepareDialog, or the built and expanded playlists would point at
                // different asset folders.
                pb.dataPath = "Podcast_1586519867_80df576cef/podcast_playlist_2";
                pb = pb.fromResources(this,
                        R.array.Podcast_1586519867_80df576cef_track_files,
                        R.array.Podcast_1586519867_80df576cef_track_titles,
                        R.array.Podcast_1586519867_80df576cef_track_descriptions,
                        R.array.Podcast_1586519867_80df576cef_track_types
                );

                // Specify default playback modes
                pb.startMode = Playlist.StartMode.MANUAL;
                // On a new instance both playlist and audioService are still null here, since
                // binding starts in onStart, so this yields SEQUENTIAL.
                pb.orderMode = this.getShuffleMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;

                // Class name of the activity that is given this playlist
                pb.episodeClassName = "com.solneria.lyrics.Podcast_1586519867_80df576cef_Episode";

                // A non-expandable playlist is complete at once, so the list is filled straight
                // away; the cache service is not bound yet, so the adapter starts without a cache
                // API.
                this.playlist = pb.build();

                // Update UI
                this.refreshEpisodeList();
            }
        }
        else
        {
            // On a fresh start the flags are derived from the resources; when restoring, the
            // Bundle values read above are kept.
            if (savedInstanceState == null)
            {
                // Set up action bar
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast_1586519867_80df576cef_track_types, R.array.Podcast_1586519867_80df576cef_track_files);
            }

            // Is playlist manager currently expanding?
            if (Podcast_1586519867_80df576cef_PlaylistManager.isExpanding(this))
            {
                // refreshMenuItem is still null at this point, so this only sets
                // startProgressWhenReady and the spinner starts in onCreateOptionsMenu.
                this.startRefreshAnimation();
            }
        }

        // Hardware volume controls apply to the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the layout's ad container; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Rotation of the default display at creation time.
            this.displayRotation = display.getRotation();
        }
    }

    private static String buildEventName()
    {
        // Example: "Podcast".toLowerCase() gives "podcast", so the result is "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint()
    {
        // we don't come here if user pressed Back.
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start so a player mode changed in PodcastPreferences applies when the user
        // returns.
        this.playerMode = PodcastPreferences.getPlayerMode(this);

        // onStop drops the seek bar; dragging it seeks while this playlist is the service's.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // Progress is in the same units as the service position, since showNowPlaying sets
                // the maximum from the duration. Dragging only seeks when this playlist is the
                // service's; otherwise the bar moves without effect.
                if (fromUser && Podcast_1586519867_80df576cef.this.isPlaylistActive())
                    Podcast_1586519867_80df576cef.this.audioService.seekTo(progress);
            }
            public void onStartTrackingTouch(SeekBar bar) { }
            public void onStopTrackingTouch(SeekBar bar) { }
        });

        // Bind to the audio service
        if (! this.audioServiceBound && ! this.audioServiceStarting)
        {
            this.audioServiceStarting = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // delivers the instance later.
            Intent i = new Intent("com.solneria.lyrics.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);

            this.bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to audio cache service
        if (! this.audioCacheBound && ! this.audioCacheStarted)
        {
            this.audioCacheStarted = true;

            final Intent cacheIntent = new Intent("com.solneria.lyrics.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent); // Keep the service alive when we're not bound
            // BIND_IMPORTANT raises the service's priority to that of this foreground client while
            // bound.
            this.bindService(cacheIntent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.audioCacheBound && this.audioCacheService != null)
        {
            // We're already bound. Let's reselect the cache.
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.mergeCacheFile("Podcast_1586519867_80df576cef_cache.dat");
        }

        // Register broadcast receivers
        if (this.audioCacheReceiver == null)
        {
            // Every category on an incoming intent must also be in the filter for it to match, so
            // adding CATEGORY_DEFAULT lets broadcasts that carry it through as well as those
            // without.
            IntentFilter f = new IntentFilter("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED");
            f.addAction("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("com.solneria.lyrics.AudioCache.broadcast.DELETED");
            f.addAction("com.solneria.lyrics.AudioCache.broadcast.LOADED");
            f.addAction("com.solneria.lyrics.AudioCache.broadcast.CANCELLED");
            f.addAction("com.solneria.lyrics.AudioCache.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, f);
        }

        if (this.audioServiceReceiver == null)
        {
            // The audio receiver ignores everything while this playlist is not the service's; see
            // AudioServiceReceiver.
            IntentFilter f = new IntentFilter("com.solneria.lyrics.broadcast.STATE_CHANGED");
            f.addAction("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.solneria.lyrics.broadcast.POSITION_CHANGED");
            f.addAction("com.solneria.lyrics.broadcast.TRACK_CHANGED");
            f.addAction("com.solneria.lyrics.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, f);
        }

        // Register the local broadcast receiver so it knows when a ringtone has been set.
        if (this.setRingtoneReceiver == null)
        {
            // Outcome broadcasts of SetRingtoneService, which setAsRingtone starts.
            IntentFilter f = new IntentFilter("com.solneria.lyrics.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.solneria.lyrics.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new Podcast_1586519867_80df576cef.SetRingtoneReceiver();
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, f);
        }

        if (this.playlistManagerReceiver == null)
        {
            // Results of the load, expand and save requests this activity sends to the playlist
            // manager.
            IntentFilter f = new IntentFilter("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new Podcast_1586519867_80df576cef.PlaylistManagerReceiver();
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, f);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is managed by the playlist manager. An EXPANDED status
        // re-runs the expansion, whose completion arrives as PLAYLIST_EXPANDED; SAVED requests a
        // load with a one-day max age. Any other status does nothing here.
        if (this.playlistExpandable)
        {
            AdManager.preloadInterstitial();

            PlaylistStatus status = Podcast_1586519867_80df576cef_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand playlist right away - this will cause a broadcast to be sent when expanding is done.
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the list position and playlist state
        this.saveListState();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance, which the
        // framework calls after onStop when the activity is being recreated for a configuration
        // change.
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the banner into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save playlist state if needed
        if (this.playlistExpandable && ! Podcast_1586519867_80df576cef_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        // The task is cancelled before the services are unbound; its loops check isCancelled and
        // stop at the next item.
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind from audio service
        if (this.audioServiceStarting)
        {
            // Keyed on audioServiceStarting, which is set on every bind; resetting both flags lets
            // the next onStart bind again.
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1586519867_80df576cef.this.episodeList.getAdapter();
        if (adapter != null)
        {
            // The adapter drops the cache API before the cache service is unbound below.
            adapter.setCacheApi(null);
        }

        // Save state of audio cache
        AudioCacheService.requestSave(this, this.audioCacheService);

        // Unbind from audio cache service
        if (this.audioCacheStarted)
        {
            // Clearing the flags and the reference makes the next onStart start and bind the cache
            // service again.
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }

        // Remove broadcast receivers
        if (this.audioCacheReceiver != null)
        {
            // Each receiver is unregistered and nulled so onStart registers a new one; none
            // receives broadcasts while the activity is stopped.
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Both views are looked up again on demand: the seek bar in onStart, the title view in
        // setStatusText.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears startProgressWhenReady, so a spinner does not start when the menu is next
        // created.
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Remove any ongoing track info-related tasks
        if (this.trackInfoTask != null)
        {
            // Cancelling stops the fetch from reporting back to this instance; if state was saved,
            // the pending item is already in the Bundle.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;

        // Dropped before super.onDestroy so this instance no longer holds the service object.
        this.audioService = null;

        super.onDestroy();
    }

    /*
     * Marks that the instance is being retained across a configuration change
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(Podcast_1586519867_80df576cef.STATE_INFO_ITEM, this.pendingTrackInfoItem);
        savedInstanceState.putString(Podcast_1586519867_80df576cef.STATE_BAD_HTML, this.lastBadHtml);

        // Is the track info showing? And if so, save the scrolling position.
        savedInstanceState.putBoolean(Podcast_1586519867_80df576cef.STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(Podcast_1586519867_80df576cef.STATE_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }

        // The info fields are stored even when no dialog is showing; null strings are stored as
        // null and read back as null.
        savedInstanceState.putString(Podcast_1586519867_80df576cef.STATE_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(Podcast_1586519867_80df576cef.STATE_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(Podcast_1586519867_80df576cef.STATE_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(Podcast_1586519867_80df576cef.STATE_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(Podcast_1586519867_80df576cef.STATE_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(Podcast_1586519867_80df576cef.STATE_INFO_DESCRIPTION, this.trackInfoDescription);

        savedInstanceState.putBoolean(Podcast_1586519867_80df576cef.STATE_START_PROGRESS, this.startProgressWhenReady);
        savedInstanceState.putBoolean(Podcast_1586519867_80df576cef.STATE_NEED_REFRESH, this.needRefreshAction);
        savedInstanceState.putBoolean(Podcast_1586519867_80df576cef.STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        savedInstanceState.putString(Podcast_1586519867_80df576cef.STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All saved values are already read in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Asks the playlist manager to expand the playlist from its resources and save it afterwards.
    private void expandPlaylist()
    {
        // The builder's playlist carries the modes and episode class and is handed over through
        // the manager's static slot before the intent is sent; the intent names the resource
        // arrays and the json file. SAVE_AFTER_EXPANDING writes the result to the same file that
        // schedulePlaylistLoad and savePlaylist name, so the file name must match in all three
        // places.
        Intent intent = new Intent("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1586519867_80df576cef_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.dataPath = "Podcast_1586519867_80df576cef/podcast_playlist_2";

        // Specify default playback modes
        pb.startMode = Playlist.StartMode.MANUAL;
        // Keeps the current shuffle setting: the playlist's, then the service's, then SEQUENTIAL.
        pb.orderMode = this.getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;

        // Class name of the activity that is given this playlist
        pb.episodeClassName = "com.solneria.lyrics.Podcast_1586519867_80df576cef_Episode";

        Podcast_1586519867_80df576cef_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586519867_80df576cef_track_files);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586519867_80df576cef_track_titles);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586519867_80df576cef_track_descriptions);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586519867_80df576cef_track_types);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILENAME", "Podcast_1586519867_80df576cef_playlist.json");
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        // Refresh action shows an animation until the playlist manager reports that it's finished
        this.startRefreshAnimation();
    }

    // Refresh the episode list based on the current playlist and start any pending auto play
    private void refreshEpisodeList()
    {
        // Called from onCreate and from the receiver, which may run before the list exists.
        if (this.episodeList == null)
            return;

        // The adapter is created once, with this activity as both click and data listener; later
        // calls swap its playlist so the RecyclerView keeps its adapter.
        if (this.episodeList.getAdapter() == null)
        {
            PlaylistAdapter pa = new PlaylistAdapter(this,
                    this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1586519867_80df576cef);
            this.episodeList.setAdapter(pa);
        }
        else
        {
            // We just need to update the episode list data
            PlaylistAdapter pa = (PlaylistAdapter) this.episodeList.getAdapter();
            if (pa != null)
            {
                pa.setPlaylist(this.playlist);
                // Only a non-null cache service is set here; the disconnect callback clears it
                // separately.
                if (this.audioCacheService != null)
                    pa.setCacheApi(this.audioCacheService);
            }
        }

        // Scrolls back to the saved row after every refresh, including refreshes caused by a newly
        // loaded playlist.
        this.restoreListIndex();

        // Check for autostart
        if (this.playlist != null && this.audioService != null)
        {
            // Auto play starts only while the service is stopped, or is paused on a different
            // playlist. Either way the requested track is cleared, so it is not retried.
            if (this.autoPlayTrack >= 0)
            {
                // Example: the service is paused on another podcast's playlist, so the requested
                // track starts; paused on this playlist, nothing starts and the request is still
                // dropped.
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && ! samePlaylist))
                {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else
            {
                if (! this.autoPlayPending)
                    return;

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && ! samePlaylist))
                {
                    // A pending auto play starts from the first episode.
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    // Opens the episode activity for the clicked position
    @Override
    public final void openEpisode(int position)
    {
        // Validate position
        if (position < 0)
            return;

        // Positions below 0, such as a row that is no longer bound, are ignored. CLEAR_TOP reuses
        // an episode activity already on the back stack instead of stacking another.
        Intent i = new Intent(this, Podcast_1586519867_80df576cef_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", position);

        // Pass current playlist to given activity
        Podcast_1586519867_80df576cef_PlaylistManager.setCurrentPlaylist(this.playlist);

        // Wait for an ad before proceeding to the requested activity.
        AdManager.showInterstitial(this, new IntentLauncher(this, i));
    }

    // Plays the given episode through the audio service
    private void playTrack(int index)
    {
        // Update the playlist current episode index
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        // The item comes from the adapter, so without an adapter nothing is sent, though the
        // playlist's current index has already moved.
        PlaylistAdapter pa = (PlaylistAdapter) this.episodeList.getAdapter();
        AudioItem item = (pa != null ? pa.getItem(index) : null);
        if (item != null && this.audioService != null)
        {
            // The service gets this playlist before the play intent, so the TRACK_INDEX extra
            // refers to this playlist's indices.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = AUDIO_PLAYER_TYPE;
            this.audioService.setKeepAlive(true);
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null)
            {
                // Resumes at the saved position: a progress of 0 or more is sent as SEEK_TO, and a
                // negative value leaves the extra out.
                int progress = this.audioCacheService.getProgress(item.uri);
                if (progress >= 0)
                    i.putExtra("com.solneria.lyrics.extra.SEEK_TO", progress);
            }
            this.startService(i);
            // Forces setStatusText to look the title view up again.
            this.trackTitleView = null;

            if (! this.audioServiceBound)
            {
                this.audioServiceStarting = true;
                // Binds with the same intent when the flag says unbound; audioServiceStarting is
                // set so onStop unbinds it.
                this.bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText)
    {
        // The mode is applied to the service, the playlist, the indicator and the stored
        // preference, in that order.
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        this.findViewById(R.id.indicator_repeat).setActivated(repeatMode != Playlist.RepeatMode.OFF);

        // Save preference
        SharedPreferences sp = this.getSharedPreferences("com.solneria.lyrics.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        // Show text about which repeat mode we set
        if (displayText != null && displayText.length() > 0)
        {
            // One Toast is reused, so rapid taps replace the text of the visible toast instead of
            // queueing new ones.
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(displayText);
                this.toast.show();
            }
        }
    }

    /**
     * @return Shuffle mode currently being used
     */
    private Playlist.OrderMode getShuffleMode()
    {
        Playlist.OrderMode returnOrderMode;

        // First try getting shuffle mode set in current playlist
        if (this.playlist != null)
        {
            // Priority: the playlist's mode, then the service's, then SEQUENTIAL when neither
            // exists.
            returnOrderMode = this.playlist.orderMode;
        }
        else if (this.audioService != null)
        {
            // No playlist? Get shuffle mode from AudioService
            returnOrderMode = this.audioService.getOrderMode();
        }
        else
        {
            returnOrderMode = Playlist.OrderMode.SEQUENTIAL;
        }

        return returnOrderMode;
    }

    /**
     * Restore the last saved list position of this activity
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to the first row when nothing has been saved.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Save the list position and playlist state so they can be used again when the user returns to this activity.
     */
    private void saveListState()
    {
        if (this.layoutManager == null)
            return;

        // Get first completely visible index (returns -1 if none)
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // Example: with row 4 partly visible and row 5 fully visible, 5 is saved; when no row is
        // fully visible the call returns -1 and 0 is stored.
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putInt(Podcast_1586519867_80df576cef.PREF_LIST_INDEX, listIndex);

                if (this.playlist != null)
                {
                    // The playback state is stored by its enum name; the current index is stored
                    // as it is and may be -1.
                    ed.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
                    ed.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    // ============================================================
    // Options menu
    // ============================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate menu items into menu
        MenuInflater inflater = this.getMenuInflater();
        // The menu resource holds every option; share and refresh are removed below depending on
        // the flags.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Hide share menu option if not specified
        if (this.shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                // When share is shown, it is forced onto the toolbar with its own icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Hide refresh action button if not needed
        if (this.needRefreshAction)
        {
            // The kept item is remembered so the refresh animation can expand its action view; a
            // start requested before the menu existed is carried out now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show goto track menu if playlist is the same as the AudioService's playlist and has a current track.
        MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoTrackItem != null)
        {
            boolean enableMenuItems = false;
            if (this.playlist != null && this.audioService != null)
            {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                int index = this.playlist.getCurrentIndex();
                // Hidden when the service plays another playlist or this playlist has no current
                // index (-1).
                if (samePlaylist && index != -1)
                    enableMenuItems = true;
            }
            gotoTrackItem.setVisible(enableMenuItems);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                boolean samePlaylist = false;
                int index = -1;
                if (this.playlist != null && this.audioService != null)
                {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    index = this.playlist.getCurrentIndex();
                }
                // Unlike openEpisode, this starts the episode activity directly, without waiting
                // for an interstitial.
                if (samePlaylist && index != -1)
                {
                    // Launch the activity associated with this episode
                    Intent i = new Intent(this, Podcast_1586519867_80df576cef_Episode.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("TRACK_INDEX", index);

                    // Pass current playlist to given activity
                    Podcast_1586519867_80df576cef_PlaylistManager.setCurrentPlaylist(this.playlist);

                    this.startActivity(i);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                itemHandled = true;
                break;
            }

            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                itemHandled = true;
                break;

            case R.id.refresh:
                // Saves the list position first, then expands from the resources; the spinner runs
                // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
                this.saveListState();
                this.expandPlaylist();
                Podcast_1586519867_80df576cef.buildEventName();
                this.getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat all episodes in the list
                if (this.playlist != null)
                {
                    // Without a playlist the repeat items are reported as unhandled, so the base
                    // class gets the item.
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;

            case R.id.repeat_mode_off:
                // Listen to each episode once and then stop
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;

            case R.id.repeat_mode_single:
                // Repeat the same episode over and over
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;

            case R.id.share:
            {
                String shareIntro = "";

                // The text comes from the service while it has something playing: the formatted
                // now-playing line unless it equals the "no track" string, followed by a space and
                // the item's uri. With no intro, the uri alone is used.
                if (this.audioService != null && this.audioService.hasNowPlaying())
                {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(this.getString(R.string.no_track)))
                    {
                        shareIntro = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    // Append URL, if we have one
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (shareIntro.length() > 0)
                            shareIntro += " ";

                        shareIntro += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // Without a service the playlist's current item is used; buildShareText
                    // already wraps it in the listening_to format.
                    shareIntro = this.buildShareText(this.playlist.getCurrentItem());
                }

                // If we have nothing, share the default text
                String shareText = shareIntro.length() == 0
                        ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.appTitleRes))
                        : shareIntro;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);

                itemHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
                if (this.playlist != null)
                {
                    // Unlike repeat mode, the order mode is set only on the playlist and is not
                    // stored in preferences.
                    this.playlist.orderMode = orderMode;
                    this.findViewById(R.id.indicator_shuffle).setActivated(orderMode == Playlist.OrderMode.SHUFFLE);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.OrderMode orderMode = Playlist.OrderMode.SHUFFLE;
                if (this.playlist != null)
                {
                    this.playlist.orderMode = orderMode;
                    this.findViewById(R.id.indicator_shuffle).setActivated(orderMode == Playlist.OrderMode.SHUFFLE);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            }

            case R.id.stop:
                if (this.audioService != null)
                {
                    // The stop intent goes to the service even when it plays another playlist; the
                    // item counts as handled even without a service.
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
                itemHandled = true;
                break;

            default:
                itemHandled = false;
                break;
        }

        // The base class sees only items not handled above.
        return (itemHandled || super.onOptionsItemSelected(item));
    }

    private boolean isPlaylistActive()
    {
        // Central check before talking to the service about this list: the service exists and its
        // playlist isSameAs this one.
        return this.audioService != null
            && this.playlist != null
            && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    // ============================================================
    // Context menu (long tapping)
    // ============================================================

    @Override
    public final void populateContextMenu(ContextMenu menu, int index)
    {
        // Validate parameters
        if (this.playlist == null || ! this.playlist.isValidIndex(index))
            return;

        AudioItem item = this.playlist.getItem(index);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // All playback and download entries need the cache service; without it only info and share
        // can be offered.
        if (this.audioCacheService != null)
        {
            // A remote, non-local, uncached item takes the download and stream branch; everything
            // else takes the cached-or-local branch.
            boolean isRemoteUncached = item != null && item.isRemote() && ! item.isLocal() && ! this.audioCacheService.isCached(item.uri);
            if (isRemoteUncached)
            {
                // Online item not yet cached

                // Offer download unless it is already queued, downloading, downloaded or playing
                if (allowDownloadMenu)
                {
                    String downloadStreamUrl = item.uri;
                    boolean offerDownload = false;
                    if (this.audioCacheService != null)
                    {
                        CacheItem.State status = this.audioCacheService.getState(downloadStreamUrl);
                        // Example: state NONE offers download and download-and-play; QUEUED offers
                        // neither; STREAMING offers download but not download-and-play, because of
                        // the second check below.
                        offerDownload = status != CacheItem.State.QUEUED
                                     && status != CacheItem.State.DOWNLOADING
                                     && status != CacheItem.State.DOWNLOADED
                                     && status != CacheItem.State.PLAYING;
                    }
                    if (offerDownload)
                    {
                        if (this.audioCacheService.getState(item.uri) != CacheItem.State.STREAMING)
                            menu.add(CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_GROUP_ID_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }

                String cancelStreamUrl = item.uri;
                // Cancel is offered only while the item is DOWNLOADING.
                boolean cancelStream = this.audioCacheService != null && this.audioCacheService.getState(cancelStreamUrl) == CacheItem.State.DOWNLOADING;
                if (cancelStream)
                {
                    menu.add(CONTEXT_GROUP_ID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }

                // Build streaming menu
                String streamStreamUrl = item.uri;
                boolean offerStream = false;
                if (this.audioCacheService != null)
                {
                    CacheItem.State status = this.audioCacheService.getState(streamStreamUrl);
                    // Example: a QUEUED item is still offered streaming, while a DOWNLOADED or
                    // STREAMING one is not.
                    offerStream = status != CacheItem.State.STREAMING
                               && status != CacheItem.State.DOWNLOADING
                               && status != CacheItem.State.DOWNLOADED
                               && status != CacheItem.State.PLAYING;
                }

                if (offerStream)
                    menu.add(CONTEXT_GROUP_ID_STREAM, index, 0, R.string.audio_context_menu_stream);

                // An item counts as current only when the service plays this playlist and the
                // playlist's current index is this row.
                boolean isCurrentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                if (isCurrentTrack && this.audioService.isPlaying())
                {
                    menu.add(CONTEXT_GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }

                // Stop needs the current track playing or paused; rewind needs a position above 0.
                // A non-current item gets rewind when its saved progress is above 0.
                if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused()))
                {
                    menu.add(CONTEXT_GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);

                    // Offer a rewind if not at the beginning
                    if (this.audioService != null && this.audioService.getPosition() > 0)
                    {
                        menu.add(CONTEXT_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (this.audioCacheService.getProgress(item.uri) > 0)
                {
                    // Not the current track, but it has a saved position
                    menu.add(CONTEXT_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // Cached or local item

                boolean isCurrentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(index);
                // This branch reads the playlist's stored playbackState rather than asking the
                // service, so it depends on that state having been copied from the service.
                AudioService.PlaybackState playbackState = this.playlist.playbackState;

                // Play is offered unless this exact track is already playing.
                if (! isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
                {
                    menu.add(CONTEXT_GROUP_ID_PLAY, index, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack)
                {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(CONTEXT_GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (playbackState != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(CONTEXT_GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);
                    }

                    // Offer a rewind if not at the beginning
                    if (this.audioService != null && this.audioService.getPosition() > 0)
                    {
                        menu.add(CONTEXT_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (this.audioCacheService.getProgress(item.uri) > 0)
                {
                    // Not the current track, but it has a saved position
                    menu.add(CONTEXT_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }

                // Delete a downloaded file
                if (item != null && this.audioCacheService.isCached(item.uri))
                {
                    menu.add(CONTEXT_GROUP_ID_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (item != null)
        {
            // Info is offered for any existing item, whatever its cache state.
            menu.add(CONTEXT_GROUP_ID_GET_INFO, index, 0, R.string.track_info_dialog_title);
        }

        if (this.shareAllowed)
        {
            menu.add(CONTEXT_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Storing the pending item before showDialog matters: onPrepareDialog reads it to start
        // the fetch.
        if (groupId == CONTEXT_GROUP_ID_GET_INFO)
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null)
                {
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(Podcast_1586519867_80df576cef.AUDIODIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case CONTEXT_GROUP_ID_RINGTONE:
                if (this.ringtoneAllowed)
                {
                    // With write-settings already allowed the flow goes straight to the storage
                    // permission step; otherwise the settings screen is opened first. The type
                    // passed here (1, 2 or 3) later selects the ringtone, notification or alarm
                    // type.
                    if (this.canWriteSettings())
                        this.requestStoragePermission(1, index);
                    else
                        this.requestWriteSettingsPermission(1, index);
                }
                break;

            case CONTEXT_GROUP_ID_NOTIFICATION:
                if (this.notificationSoundAllowed)
                {
                    if (this.canWriteSettings())
                        this.requestStoragePermission(2, index);
                    else
                        this.requestWriteSettingsPermission(2, index);
                }
                break;

            case CONTEXT_GROUP_ID_ALARM:
                if (this.alarmSoundAllowed)
                {
                    if (this.canWriteSettings())
                        this.requestStoragePermission(3, index);
                    else
                        this.requestWriteSettingsPermission(3, index);
                }
                break;

            case CONTEXT_GROUP_ID_SHARE:
                if (this.shareAllowed)
                {
                    // Stays null when there is no playlist or item, in which case only the error
                    // toast is shown.
                    Intent shareIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareText = this.buildShareText(audioItem);
                            if (shareText.length() == 0)
                                shareText = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.appTitleRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        this.startActivity(shareIntent);
                }
                break;

            case CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY:
                // Download and play audio item in one step
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Live streams are never downloaded, so both download groups skip them.
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this pending intent from matching an earlier
                        // one with an equal intent.
                        int requestCode = RequestCodes.next();

                        PendingIntent autoplayIntent = Podcast_1586519867_80df576cef.buildPlayPendingIntent(this, this.playlist, index, audioItem.title, requestCode);
                        if (autoplayIntent != null)
                        {
                            // Bound service: the download is queued directly with the auto play
                            // intent. Unbound: the same request goes as a DOWNLOAD intent carrying
                            // the FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                // The audio cache service isn't bound, so start the download through an intent
                                final Intent downloadIntent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }

                            Podcast_1586519867_80df576cef.buildEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_ID_DOWNLOAD:
                // Download audio item to cache
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream())
                    {
                        if (this.audioCacheService != null)
                        {
                            // Download without auto play; the unbound path sends AUTOPLAY false to
                            // the same effect.
                            this.audioCacheService.ensureDownloaded(audioItem.uri, false);
                        }
                        else
                        {
                            // The audio cache service isn't bound, so start the download through an intent
                            final Intent downloadIntent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_ID_CANCEL_DOWNLOAD:
                // Cancel a download in progress
                if (this.playlist != null && this.audioCacheService != null)
                {
                    // Cancelling needs the bound service; there is no intent fallback here.
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                        this.audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case CONTEXT_GROUP_ID_STREAM:
                // Streaming and playing both go through playTrack; only the menu labels differ.
                this.playTrack(index);
                Podcast_1586519867_80df576cef.buildEventName();
                this.getActivityTitleForAnalytics();
                break;

            case CONTEXT_GROUP_ID_PLAY:
                this.playTrack(index);
                Podcast_1586519867_80df576cef.buildEventName();
                this.getActivityTitleForAnalytics();
                break;

            case CONTEXT_GROUP_ID_PAUSE:
                // Pause the current episode
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(index))
                {
                    this.audioService.playerType = AUDIO_PLAYER_TYPE;
                    this.audioService.setKeepAlive(true);
                    Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
                break;

            case CONTEXT_GROUP_ID_STOP:
                // Stop the current episode
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(index))
                {
                    this.audioService.playerType = AUDIO_PLAYER_TYPE;
                    this.audioService.setKeepAlive(true);
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
                break;

            case CONTEXT_GROUP_ID_REWIND:
                // Reset the saved position of the episode so it starts at the beginning
                if (this.audioService != null && this.playlist != null)
                {
                    // The current track is sought to 0 and its saved progress reset; any other
                    // track only has its saved progress reset. Without a cache service and with a
                    // non-current track nothing changes. The list is redrawn so the row shows the
                    // reset progress.
                    boolean refresh = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(index))
                    {
                        this.audioService.playerType = AUDIO_PLAYER_TYPE;
                        this.audioService.setKeepAlive(true);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        refresh = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_GROUP_ID_DELETE:
                // Delete the downloaded file of the episode
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Bound service: delete directly; otherwise a DELETE intent with FROM_URI
                        // is sent.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            final Intent deleteIntent = new Intent("com.solneria.lyrics.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Builds a pending intent that plays the given track index of the given playlist
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String titleText, int requestCode)
    {
        // Only FLAG_IMMUTABLE is set, so an existing pending intent with the same request code and
        // an equal intent is returned instead of a new one.
        Intent playIntent = Podcast_1586519867_80df576cef.buildPlayIntent(context, playlist, index, titleText);
        // FLAG_IMMUTABLE keeps the holder of the pending intent from changing its extras.
        return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    // Builds an intent to play the given track index of the given playlist
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String titleText)
    {
        // The intent names the track index, player type, playlist id, the manager's action prefix,
        // an optional buffering title, and a pending intent that loads the saved playlist json.
        Intent i = new Intent("com.solneria.lyrics.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", index);
        i.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);

        // Without a playlist the PLAYLIST_ID extra is simply left out.
        if (playlist != null)
            i.putExtra("com.solneria.lyrics.extra.PLAYLIST_ID", playlist.id);

        // Pass the playlist manager prefix to the audio service
        i.putExtra("com.solneria.lyrics.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586519867_80df576cef_PlaylistManager.getActionPrefix());

        // Title to display while audio is buffering
        if (titleText != null && ! titleText.isEmpty())
            i.putExtra("com.solneria.lyrics.extra.TITLE", titleText);

        // Intent which lets the audio service load the playlist via the playlist manager
        Intent plIntent = Podcast_1586519867_80df576cef_PlaylistManager.createLoadIntent(context, "Podcast_1586519867_80df576cef_playlist.json");
        // The load pending intent gets its own request code from RequestCodes.next, separate from
        // the play pending intent's.
        i.putExtra("com.solneria.lyrics.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), plIntent, PendingIntent.FLAG_IMMUTABLE));

        return i;
    }

    private void requestStoragePermission(int type, int index) {
        // The type and index are stored first, since the permission answer arrives later in
        // onRequestPermissionsResult.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the user has denied the request before without choosing
            // not to be asked again; otherwise the system request is made directly.
            boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldRequest) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Podcast_1586519867_80df576cef.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The type doubles as the request code here too.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the sound is set right away and the pending values are
            // cleared. Example: type 2 sets the item as the notification sound.
            switch (type) {
                case 1:
                    this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells them apart by the button; back or an outside
        // touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, so its length is checked
                // before reading the first entry. Example: code 2 granted sets the pending track
                // as the notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every outcome, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Stored so onActivityResult can continue the same request when the user comes back from
        // the settings screen.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;

        // Explain to the user why the permission is needed and offer to open the settings screen.
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the settings activity where the user can grant the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solneria.lyrics"));
                        // The result arrives in onActivityResult with REQUEST_MODIFY_SETTINGS.
                        startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (M) the write-settings permission was granted at install time, so no
        // check is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // ============================================================
    // Broadcast receivers
    // ============================================================

    /**
     * Receives state, position and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // Abort if we're not the active playlist
            if (! isPlaylistActive())
                return;

            // A state change refreshes the title and seek bar and redraws every row so play and
            // pause icons follow.
            if ("com.solneria.lyrics.broadcast.STATE_CHANGED".equals(intentAction))
            {
                intent.getStringExtra("com.solneria.lyrics.extra.STATE");
                intent.getIntExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 0);
                Podcast_1586519867_80df576cef.this.showNowPlaying();

                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solneria.lyrics.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                if (seekBar != null)
                {
                    // Defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.solneria.lyrics.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    Podcast_1586519867_80df576cef.this.setCurrentTimeText(Podcast_1586519867_80df576cef.formatTime(seekPosition));
                }
                else
                {
                    Podcast_1586519867_80df576cef.isPlayerControlsEnabled();
                }
            }
            else if ("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                Podcast_1586519867_80df576cef.this.showNowPlaying();
            }
            else if ("com.solneria.lyrics.broadcast.TRACK_CHANGED".equals(intentAction))
            {
                // Nothing to do
            }
            else if ("com.solneria.lyrics.broadcast.ERROR".equals(intentAction))
            {
                // Service errors replace the title line instead of showing a toast.
                String errorMessage = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    Podcast_1586519867_80df576cef.this.setStatusText(errorMessage);
            }
        }
    }

    /**
     * Receives download, deletion, loading and error broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The status broadcast only needs the rows redrawn; the cache states are read by the
            // adapter.
            Podcast_1586519867_80df576cef.shouldActivateService();
            String intentAction = intent.getAction();

            if ("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction))
            {
                RecyclerView.Adapter adapter = Podcast_1586519867_80df576cef.this.episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || "com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction))
            {
                String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.solneria.lyrics.AudioCache.broadcast.DELETED".equals(intentAction))
            {
                // Let the user know when a file of this playlist was deleted
                String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
                {
                    Toast.makeText(Podcast_1586519867_80df576cef.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.solneria.lyrics.AudioCache.broadcast.LOADED".equals(intentAction))
            {
                // A saved cache file was loaded
                String filename = intent.getStringExtra("com.solneria.lyrics.extra.FILENAME");
                // Only loads of the shared cache file or this activity's own file trigger a
                // refresh; the task redraws again if it changes anything.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586519867_80df576cef_cache.dat")))
                {
                    Podcast_1586519867_80df576cef.this.startCacheRefreshTask();

                    // Force it to refresh immediately
                    RecyclerView.Adapter adapter = Podcast_1586519867_80df576cef.this.episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.solneria.lyrics.AudioCache.broadcast.CANCELLED".equals(intentAction))
            {
                // Nothing to do
            }
            else if ("com.solneria.lyrics.AudioCache.broadcast.ERROR".equals(intentAction))
            {
                // Let user know a problem occurred, if we got a message.
                String errorMessage = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
                // Empty or missing messages show no toast.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast_1586519867_80df576cef.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the broadcasts of the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both outcomes are received but cause no change here.
            if ("com.solneria.lyrics.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.solneria.lyrics.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Receives loading, expanding, saving and error broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new playlist to the service if it has none or the same one
                boolean updateService = true;
                // Precedence is "no service, or (service has a playlist and it is not the current
                // one)". Example: no service gives false; a service with no playlist, or with the
                // same one, gives true; one holding another podcast's playlist gives false. The
                // comparison uses the playlist from before the replacement.
                if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                // A loaded playlist gets the current playlist's repeat mode (the default OFF without
                // one) and the current shuffle mode, overwriting what was stored with it.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Podcast_1586519867_80df576cef.getDefaultRepeatMode();
                Playlist.OrderMode orderMode = Podcast_1586519867_80df576cef.this.getShuffleMode();

                // The loaded playlist is taken from the manager's static slot, not from the
                // broadcast.
                Playlist loadedPlaylist = Podcast_1586519867_80df576cef_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    // Sync with the service happens before the list refresh so the current index
                    // and state are in place when the rows are drawn; the playlist is then saved
                    // for next time.
                    Podcast_1586519867_80df576cef.this.syncPlaylistWithService(playlist);

                    Podcast_1586519867_80df576cef.this.refreshEpisodeList();

                    // Save it to a file in the background for next time
                    Podcast_1586519867_80df576cef.this.savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    Podcast_1586519867_80df576cef.isAutoPlayEnabled();
                    Podcast_1586519867_80df576cef.isPlayerControlsEnabled();
                    Podcast_1586519867_80df576cef.shouldActivateService();
                    Podcast_1586519867_80df576cef.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Could not load the playlist: expand it from the resources.
                Podcast_1586519867_80df576cef.this.expandPlaylist();
            }
            else if ("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only hand the new playlist to the service if it has none or the same one
                boolean updateService = true;
                // Same rule as for a loaded playlist: the service only gets the new playlist when
                // it has none or holds the same one.
                if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Podcast_1586519867_80df576cef.getDefaultRepeatMode();
                Playlist.OrderMode orderMode = Podcast_1586519867_80df576cef.this.getShuffleMode();

                Playlist expandedPlaylist = Podcast_1586519867_80df576cef_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    Podcast_1586519867_80df576cef.this.syncPlaylistWithService(playlist);

                    Podcast_1586519867_80df576cef.this.refreshEpisodeList();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    Podcast_1586519867_80df576cef.shouldActivateService();
                    Podcast_1586519867_80df576cef.this.supportInvalidateOptionsMenu();
                }

                // Stop refresh animation
                Podcast_1586519867_80df576cef.this.stopRefreshAnimation();
            }
            else if ("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // A playlist was saved -- Do nothing
            }
            else if ("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A problem occurred while loading, expanding, or saving the playlist.
                String playlistStatusText = intent.getStringExtra("com.solneria.lyrics.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null)
                {
                    // valueOf needs the exact PlaylistStatus constant name; only ERROR_EXPANDING
                    // changes anything, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Could not expand the playlist from scratch.
                            Podcast_1586519867_80df576cef.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Gives the new playlist to the audio service, keeping the current track and playback state.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing is handed over.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.initialize runs before either playlist comparison below. Keep it
                // ahead of matches and isSameAs.
                Playlist.initialize();
                // If the service still plays the activity's old playlist, no remapping is needed.
                // Otherwise the service must hold a playlist that isSameAs the new one, or the new
                // playlist is not handed to the service at all.
                if (! servicePlaylist.matches(this.playlist))
                {
                    if (! servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Preserve the current item of the service's playlist in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's current index is 7 and its item 7 is the
                    // service's current item, so 7 is used as is. If the index is -1 or points
                    // elsewhere, the service's current item is searched in the new playlist by
                    // item, then by uri.
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            index = newPlaylist.indexOfItem(serviceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state, which the context menu
                // later reads.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Reached when the service had no playlist or the checks above passed.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = AUDIO_PLAYER_TYPE;
        }
    }

    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        // Used when a playlist arrives and there is no current playlist to copy the repeat mode
        // from.
        return Playlist.RepeatMode.OFF;
    }

    private static boolean isPlayerControlsEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return false;
    }

    private static boolean shouldActivateService()
    {
        return true;
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    // Starts a task that synchronizes the cache states with the playlist and the player
    private void startCacheRefreshTask()
    {
        // The field keeps only the latest task, and that is the one onStop cancels, so the one it
        // replaces is cancelled here.
        if (this.cacheTask != null)
            this.cacheTask.cancel(true);
        this.cacheTask = new CacheRefreshTask();
        // AsyncTask.execute runs tasks one at a time on a shared serial executor, so a new task
        // waits until the cancelled one leaves its loop.
        this.cacheTask.execute();
    }

    private static String formatTime(int position)
    {
        // Formatting is delegated to TimeFormatter for both the current and the total time.
        return TimeFormatter.formatTime(position);
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily, so the first call after inflation finds it.
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    // ========================================================================
    // Audio cache
    // ========================================================================

    /**
     * Updates the cache states of the playlist items and redraws the list if anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheRefreshTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs off the main thread. The activity's playlist and service fields are read once,
            // since onStop clears them and a load replaces the playlist on the main thread while
            // this runs; the loops stop at the next item once cancelled.
            boolean modified = false;
            final Playlist playlist = Podcast_1586519867_80df576cef.this.playlist;
            final AudioCacheService audioCacheService = Podcast_1586519867_80df576cef.this.audioCacheService;
            final AudioService audioService = Podcast_1586519867_80df576cef.this.audioService;
            if (playlist != null && audioCacheService != null)
            {
                // Network state decides whether cached files are checked at all and whether queued
                // downloads may start.
                boolean enableCache = NetworkState.canReadCache();
                boolean enableAutoDownload = NetworkState.canDownload();
                if (audioService != null)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real item, and isCurrentItem is further gated by samePlaylist
                    // below.
                    AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        final AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // For entries isPinned reports: a pinned entry whose file is missing is
                        // unpinned; an unpinned DOWNLOADED entry is pinned when its file exists
                        // and reset to NONE otherwise. Example: with cache reading disabled,
                        // downloaded is false, so pinned entries lose their pin and DOWNLOADED
                        // ones become NONE.
                        if (audioCacheService.isPinned(url))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned)
                            {
                                // Check whether the file is actually present.
                                boolean downloaded = (enableCache && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) ? new File(audioCacheService.getFilePath(cacheItem.filePath)).exists() : false;
                                if (! downloaded)
                                {
                                    audioCacheService.setPinned(url, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.State.DOWNLOADED)
                            {
                                boolean downloaded = (enableCache && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) ? new File(audioCacheService.getFilePath(cacheItem.filePath)).exists() : false;
                                if (downloaded)
                                {
                                    audioCacheService.setPinned(url, true);
                                }
                                else
                                {
                                    audioCacheService.setState(url, CacheItem.State.NONE);
                                }

                                modified = true;
                            }

                            // Start queued downloads if auto download is on
                            CacheItem.State status = cacheItem.status;
                            // Queued downloads start only when auto download is allowed, and never
                            // for live streams; rows marked PLAYING or STREAMING that are not the
                            // service's current item become STOPPED.
                            if (enableAutoDownload && status == CacheItem.State.QUEUED)
                            {
                                if (item.isRemote() && ! item.type.isLiveStream())
                                    audioCacheService.ensureDownloaded(item.uri, false);
                            }
                            else if (status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING)
                            {
                                // Mark it as stopped if it isn't the item being played
                                if (! samePlaylist || ! isCurrentItem)
                                {
                                    audioCacheService.setState(url, CacheItem.State.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The service's current item takes the service's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped service changes
                        // nothing here.
                        if (samePlaylist && isCurrentItem)
                        {
                            // Reflect the current audio service status in the item
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setState(url, CacheItem.State.STREAMING);
                                }
                                else
                                {
                                    audioCacheService.setState(url, CacheItem.State.PLAYING);
                                }

                                modified = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setState(url, CacheItem.State.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Not bound to audio service
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        final AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (audioCacheService.isPinned(url))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned)
                            {
                                // Check whether the file is actually present.
                                boolean downloaded = (enableCache && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) ? new File(audioCacheService.getFilePath(cacheItem.filePath)).exists() : false;
                                if (! downloaded)
                                {
                                    audioCacheService.setPinned(url, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.State.DOWNLOADED)
                            {
                                boolean downloaded = (enableCache && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) ? new File(audioCacheService.getFilePath(cacheItem.filePath)).exists() : false;
                                if (downloaded)
                                {
                                    audioCacheService.setPinned(url, true);
                                }
                                else
                                {
                                    audioCacheService.setState(url, CacheItem.State.NONE);
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (Podcast_1586519867_80df576cef.this.playlist != null)
            {
                AudioCacheService service = Podcast_1586519867_80df576cef.this.audioCacheService;
            }

            // True when any cache state changed, so onPostExecute redraws the list.
            return modified;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean modified)
        {
            // Redraw the list if we modified cache states
            if (! isCancelled() && modified)
            {
                // The list field is read at completion time, on the main thread.
                RecyclerView listView = Podcast_1586519867_80df576cef.this.episodeList;
                if (listView != null)
                {
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ============
    // Track info
    // ============

    void onTrackInfoReady(final AudioItem item, final DownloadResult metadata)
    {
        // Clears the task and pending item right away, on the caller's thread; the UI work is
        // posted to the main-thread handler, whatever thread calls this.
        this.closeLoadingState();

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss progress dialog
                    removeDialog(AUDIODIALOG_GETTING_TRACK_INFO);

                    // Order matters: showingTrackInfo must be true before showDialog, because
                    // onPrepareDialog fills the view through updateTrackInfoView, which returns
                    // early while it is false; the scroll reset makes a new dialog open at the
                    // top.
                    applyTrackInfo(item, metadata);
                    clearTrackInfo();
                    showingTrackInfo = true;
                    showDialog(AUDIODIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Starts the next track info dialog at the top
    void clearTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    // Ends the pending track info request
    void closeLoadingState()
    {
        // With both cleared, the progress dialog's cancel listener finds no task, and
        // onSaveInstanceState no longer stores a pending item.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    // Fills the track info fields from the item and the metadata
    private void applyTrackInfo(AudioItem item, DownloadResult metadata)
    {
        // Stream statistics are built only from real metadata. Example: item title "Ep 1" with
        // metadata title "Live" becomes "Ep 1", two line separators, then "Live"; a streamStatus
        // of 0 picks the offline text. Artist, album and year are always emptied, so those rows
        // stay hidden.
        if (metadata != null && metadata != DownloadResult.empty())
        {
            String newline = System.getProperty("line.separator");

            if (metadata.getTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + metadata.getTitle();
            else
                trackInfoTitle = item.title;

            // Build shoutcast listener information text
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String url)
    {
        // True for any non-null url that differs from lastBadHtml; with lastBadHtml null every
        // non-null url counts as new.
        return (url != null && ! url.equals(this.lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // The framework calls onCreateDialog once per id and reuses the dialog; onPrepareDialog
        // runs before every showing, and removeDialog forces a new one next time.
        switch (id)
        {
            case Podcast_1586519867_80df576cef.AUDIODIALOG_TRACK_INFO:
            {
                // Inflated without a parent because the AlertDialog hosts the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int i)
                            {
                                // OK and cancel both clear the flag, so updateTrackInfoView stops
                                // filling the view and the next save records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case Podcast_1586519867_80df576cef.AUDIODIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate, since the fetch reports no progress. Cancelling it stops the
                // task, clears the pending state and removes the dialog so the next request builds
                // a fresh one; with no task running it simply closes.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the track info task
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            closeLoadingState();

                            removeDialog(AUDIODIALOG_GETTING_TRACK_INFO);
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

    /*
     * Fills the dialogs with their content
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The info dialog is refilled from the fields each time; the progress dialog starts a
        // fetch each time it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case AUDIODIALOG_TRACK_INFO:
            {
                this.updateTrackInfoView();
                break;
            }

            case AUDIODIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = this.pendingTrackInfoItem;
                // Removal is posted so it runs after the current showDialog call has finished.
                if (item == null)
                {
                    // No pending track info: close dialog.
                    if (this.handler != null)
                    {
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(AUDIODIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                else if (item.type.isLiveStream())
                {
                    // Live stream: only request again if the url changed since the last failure
                    if (this.isNewHtml(item.uri))
                    {
                        this.pendingTrackInfoItem = item;
                        Downloader task = new Downloader(new Podcast_1586519867_80df576cef_StatusPageListener(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        this.onTrackInfoReady(item, DownloadResult.empty());
                    }
                }
                else
                {
                    // We're dealing with a track
                    this.pendingTrackInfoItem = item;
                    LyricsCallback listener = new Podcast_1586519867_80df576cef_MetadataListener(this, item);

                    // Bundled assets are read through a file descriptor; other tracks are fetched
                    // by url with RemoteMetadataTask.
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.trackInfoTask = task;

                        try
                        {
                            String filename = item.uri;

                            String folder = playlist != null ? playlist.folder : "Podcast_1586519867_80df576cef/podcast_playlist_2";
                            // Example: folder "Podcast_1586519867_80df576cef/podcast_playlist_2"
                            // and uri "ep1.mp3" give
                            // "Podcast_1586519867_80df576cef/podcast_playlist_2/ep1.mp3"; an empty
                            // or null folder leaves the uri alone.
                            String path = folder != null && ! "".equals(folder) ? folder + "/" + filename : filename;

                            // openFd throws when the asset is missing or stored compressed; the
                            // catch then shows the item's own info without metadata.
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // File not found
                            e.printStackTrace();

                            if (this.handler != null)
                            {
                                // Show the info we have without metadata
                                this.handler.post(new Podcast_1586519867_80df576cef_ShowItemTrackInfo(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

                break;
            }
        }
    }

    // Fills the track info dialog view from the trackInfo* fields
    void updateTrackInfoView()
    {
        // Nothing is filled unless the dialog is marked showing and its view exists. Each section
        // shows its heading, divider and text when its field is non-empty and hides all three with
        // GONE otherwise.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            // Title
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // An empty or null title shows the "no title" text instead of an empty row.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(this.getString(R.string.track_has_no_title));
            }

            // Artist
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            // Album
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            // Year
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            // Shoutcast information
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            // Description
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    // Scrolling is posted so it runs after the view has been laid out with the new
                    // text; scrolling before layout would be clamped to the old content height.
                    if (scrollView != null)
                        scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    // Handle result of the request for the write settings permission
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is not used; the permission is checked again directly.
        // Granted with a pending request, the flow continues with the storage step; otherwise the
        // pending values are cleared.
        if (requestCode == Podcast_1586519867_80df576cef.REQUEST_MODIFY_SETTINGS)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int mutedSwatchRgb, int toolbarTitleTextColor)
    {
        // -1 means no swatch was found, and the previous color is kept.
        if (mutedSwatchRgb != -1)
            this.toolbarColor = mutedSwatchRgb;
    }

    // Determine whether the device is capable of telephony; WiFi-only devices usually are not.
    private boolean isPhoneCapable()
    {
        // A missing telephony manager leaves the answer true; only PHONE_TYPE_NONE turns it false.
        boolean phoneCapable = true; // Assume it's phone-capable unless telephony service tells us otherwise
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            phoneCapable = false;
        return phoneCapable;
    }

    // Sets the given item as ringtone, notification sound or alarm sound
    private void setAsRingtone(int index, int ringtoneType)
    {
        // Can't set ringtone if external storage isn't ready
        if (! isExternalStorageMounted())
        {
            // The checks run in order: storage, playlist, item, live stream, then phone
            // capability. Each failure shows its own toast and stops.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            // Live streams can't be set as ringtones
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony. Example: a tablet without telephony can still
        // set a notification or alarm sound.
        if (! this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            // Can't set ringtone on WiFi-only devices
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Delegate ringtone setting to the SetRingtoneService
        Intent i = new Intent(this, SetRingtoneService.class);
        // The service receives the item itself, the playlist's asset folder and the
        // RingtoneManager type.
        i.putExtra("com.solneria.lyrics.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.solneria.lyrics.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        i.putExtra("com.solneria.lyrics.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(i);
    }

    // Get string name describing what type of sound we set
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Accepts only the RingtoneManager types; request type 3 must become TYPE_ALARM first.
        switch (ringtoneType)
        {
            // Request types 1 to 3 must be mapped to these RingtoneManager constants before
            // reaching here; any other value throws.
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * @return boolean True if external storage is mounted
     */
    private static boolean isExternalStorageMounted()
    {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY and therefore counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Generates the text shared when the user shares a track.
     * @param item Track item that's being shared
     * @return String text to use for sharing
     */
    private String buildShareText(AudioItem item)
    {
        String nowPlayingText = "";

        // Example: title "Ep 1", artist "A", no album and a date give "Ep 1 (A, <date>) " followed
        // by the uri; without artist or album the date alone fills the parentheses. Without a
        // title the uri alone is used, and with neither the format receives an empty string.
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                // Append artist, album and/or date in parentheses
                if (hasArtist || hasAlbum || hasDate)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details += artist;

                        if (hasAlbum)
                            details += ", " + album;

                        // Dates are parsed with DateParser and shown as an abbreviated date
                        // without the time.
                        if (hasDate)
                            details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasDate)
                            details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasDate)
                    {
                        details += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = details + ")";
                }

                // Append URL
                nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, so it is not empty even when no
        // item text was found.
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands this playlist to the service and plays its current index, or 0 when there
            // is no playlist.
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = AUDIO_PLAYER_TYPE;
                Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                i.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                i.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                this.startService(i);
                Podcast_1586519867_80df576cef.buildEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // With the service on this playlist, the service moves the track; otherwise only the
            // playlist's cursor moves and the rows are redrawn, without playing anything.
            if (this.isPlaylistActive())
            {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (this.isPlaylistActive())
            {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                // The MANUAL reason marks this as a user step rather than the end of a track.
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.OrderMode orderMode;
            String displayText;
            // Toggles from the effective mode: SEQUENTIAL becomes SHUFFLE, anything else becomes
            // SEQUENTIAL. Without a playlist only the indicator and toast change.
            if (this.getShuffleMode() == Playlist.OrderMode.SEQUENTIAL)
            {
                orderMode = Playlist.OrderMode.SHUFFLE;
                displayText = this.getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                orderMode = Playlist.OrderMode.SEQUENTIAL;
                displayText = this.getString(R.string.audio_shuffle_is_off);
            }
            if (this.playlist != null)
                this.playlist.orderMode = orderMode;
            this.findViewById(R.id.indicator_shuffle).setActivated(orderMode == Playlist.OrderMode.SHUFFLE);
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            this.toast.setText(displayText);
            this.toast.show();
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a playlist on
            // ONE_TRACK moves to ALL_TRACKS with the "repeating all" toast.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows the progress; if the menu does not exist
        // yet, the flag defers the start to onCreateOptionsMenu.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        // Menu not ready yet: start once it is created
        this.startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        // Collapsing is skipped when there is no menu item, but the deferred start is always
        // cancelled.
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressWhenReady = false;
    }

    // Asks the playlist manager to load the saved playlist if it is not older than maxAge
    private void schedulePlaylistLoad(long maxAge)
    {
        // The manager is given the json file name and the max age in milliseconds; its answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.action.LOAD", null, this, Podcast_1586519867_80df576cef_PlaylistManager.class);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILENAME", "Podcast_1586519867_80df576cef_playlist.json");
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    // Asks the playlist manager to save the current playlist
    private void savePlaylist()
    {
        // As in openEpisode, the playlist itself goes through the manager's static slot, and the
        // intent names only the file.
        Intent intent = new Intent("com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.action.SAVE", null, this, Podcast_1586519867_80df576cef_PlaylistManager.class);
        intent.putExtra("com.solneria.lyrics.PlaylistManager.extra.FILENAME", "Podcast_1586519867_80df576cef_playlist.json");
        Podcast_1586519867_80df576cef_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Shows the service's now-playing title, and the track's length and position on the seek bar
    private void showNowPlaying()
    {
        // Every caller checks isPlaylistActive first, which guarantees audioService is set here.
        this.setStatusText(this.audioService.getNowPlayingText());
        if (this.seekBar != null)
        {
            // A negative duration gives a maximum of 0, while the total time label shows the
            // formatted raw duration.
            this.seekBar.setMax(Math.max(0, this.audioService.getDuration()));
            ((TextView) this.findViewById(R.id.time_total)).setText(Podcast_1586519867_80df576cef.formatTime(this.audioService.getDuration()));
            // One update loop at a time: a loop already posted is replaced.
            this.seekBar.removeCallbacks(this.updateSeekBarRunnable);
            // Removing pending callbacks before the first run keeps a single update loop; the run
            // repeats itself only while playing.
            this.updateSeekBarRunnable.run();
        }
    }

    private void setStatusText(String statusText)
    {
        // Stored before the view lookup, so the text survives even when the view is not available
        // yet.
        this.statusText = statusText;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(statusText);
    }
}
