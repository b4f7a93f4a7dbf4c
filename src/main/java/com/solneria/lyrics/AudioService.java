/*
 * Plays tracks as a started and bound service on the main thread. onStartCommand maps each action
 * to play, resume, pause, stop or step. A PLAY for a playlist it does not hold fires the manager's
 * load PendingIntent and waits until the manager hands the playlist over through onPlaylistLoaded
 * or onPlaylistExpanded. play builds a fresh MediaPlayer and prepares it asynchronously;
 * onPrepared starts it and onCompletion advances through the Playlist. Every state change goes
 * through setState, which mirrors the state into the playlist, broadcasts it, drives the
 * one-second position ticks and updates the foreground notification. The service binds
 * AudioCacheService to play cached copies.
 */
package com.solneria.lyrics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a Playlist: a bundled asset, the cached copy of the audio cache where there
 * is one, or else the item's uri, streamed. It keeps a now-playing notification with its controls
 * while it plays and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each track goes from Preparing to Playing, or to Paused when autoPlay is off. Stopped means
     * no player.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The notification buttons send these same actions back to onStartCommand.
     */
    public static final String ACTION_START = "com.solneria.lyrics.audio.action.START";
    public static final String ACTION_PLAY = "com.solneria.lyrics.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.solneria.lyrics.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.solneria.lyrics.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.solneria.lyrics.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.solneria.lyrics.audio.action.NEXT";

    /**
     * Read from any command that carries it and echoed in every STATE_CHANGED broadcast.
     */
    public static final String EXTRA_PLAYER_TYPE = "com.solneria.lyrics.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "com.solneria.lyrics.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = "com.solneria.lyrics.extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = "com.solneria.lyrics.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.solneria.lyrics.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.solneria.lyrics.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solneria.lyrics.extra.PLAYLIST_LOAD_INTENT";

    /**
     * All of these go out as local broadcasts with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.solneria.lyrics.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.solneria.lyrics.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.solneria.lyrics.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.solneria.lyrics.broadcast.ERROR";
    public static final String EXTRA_STATE = "com.solneria.lyrics.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.solneria.lyrics.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "com.solneria.lyrics.extra.SEEK_POSITION";
    public static final String EXTRA_FILE = "com.solneria.lyrics.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.solneria.lyrics.extra.ERROR_MESSAGE";

    /** The playlist managers' broadcasts and extra, as they send them under their own prefix. */
    private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ERROR = "broadcast.ERROR";

    /**
     * The channel is created on Android O and later, with low importance.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The gap in milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL = 1000;

    /** The running service, which the playlist managers' static hooks hand their playlists to. */
    private static volatile AudioService instance;

    public int playerType;
    /**
     * A playlist index; -1 means no track.
     */
    public int currentIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release, and it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    /**
     * A start position in milliseconds for the player being prepared. Only values above 0 cause a
     * seek.
     */
    private int seekOnPrepared;
    /**
     * When set, stop keeps the service running instead of calling stopSelf.
     */
    private boolean keepAlive;
    /**
     * When off, a prepared track waits as Paused instead of starting.
     */
    private boolean autoPlay = true;
    private boolean streaming;
    /**
     * Both flags are set by setDataSource for the current track.
     */
    private boolean cachedMode;
    private String nowPlayingText;

    /**
     * Null until the binding connects, and null again if it drops. Meanwhile items play from their
     * uri.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof LocalBinder) {
                // The binder gives the cache service through its serviceRef. Any other binder type
                // is ignored.
                cacheService = (AudioCacheService) ((LocalBinder<?>) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // A PLAY for a playlist the service does not hold waits until its manager has loaded it.
    private String pendingPlaylistId;
    /**
     * The index and seek to use once the awaited playlist arrives.
     */
    private int pendingIndex;
    private int pendingSeek;
    /**
     * Registered only while a playlist load is pending. The manager's NOT_LOADED or ERROR
     * broadcast ends the wait with an error, and fail unregisters the receiver through release.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast arriving after the wait has ended is ignored.
            if (pendingPlaylistId != null) {
                fail(getString(R.string.audio_service_error_loading_playlist));
            }
        }
    };

    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            // The tick stops re-posting itself as soon as the state leaves Playing.
            if (isPlaying()) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The managers call from their worker threads; the service takes the playlist on its own. */
    private static void handOver(final Playlist playlist) {
        // The volatile field is read once, so the check and the use see the same service.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posting to the main handler moves the hand-over onto the thread that owns all
            // playback state.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    /**
     * A playlist that a PLAY waits for is played; a fresh copy of the playlist being played takes
     * its place when it holds the current track.
     */
    void takePlaylist(Playlist fresh) {
        // pendingPlaylistId is null when nothing is awaited, and equals then returns false.
        if (fresh.id.equals(pendingPlaylistId)) {
            setPlaylist(fresh);
            play(pendingIndex, pendingSeek);
        } else if (fresh.isSameAs(playlist) && (!hasNowPlaying() || fresh.indexOfItem(getCurrentItem()) != -1)) {
            setPlaylist(fresh);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From here on, the managers' static hooks can reach this service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not yet running.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The instance is cleared first so handOver stops posting. removeCallbacksAndMessages then
        // drops hand-overs and position ticks that are already queued.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        release();
        stopForeground(true);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a command with no action.
        String action = intent != null ? intent.getAction() : null;
        // The player type changes only when the extra is present.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming a playlist other than the held one, or arriving when none is held,
            // goes through the manager's load first.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadPlaylist(intent, playlistId, index, seek);
            } else if (index == -1 || (index == currentIndex && isPaused() && prepared)) {
                resume(intent.hasExtra(EXTRA_SEEK_TO) ? seek : -1);
            } else {
                play(index, seek);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The playlist's index is synced to the service's before stepping, so the step
                // starts from the track actually playing.
                playlist.setCurrentIndex(currentIndex);
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.setCurrentIndex(currentIndex);
                // next returns false when there is no further track; the current one then keeps
                // playing.
                if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex(), 0);
                }
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** Sends the manager's LOAD for the playlist and plays the index once the playlist is handed over. */
    private void loadPlaylist(Intent intent, String playlistId, int index, int seek) {
        // Ending any earlier wait here also unregisters managerReceiver, so it is never registered
        // twice.
        release();
        currentIndex = -1;
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without the PendingIntent or the prefix there is no way to load, so the request fails
        // before any wait begins.
        if (loadIntent == null || prefix == null) {
            fail(getString(R.string.audio_service_error_loading_playlist));
            return;
        }
        IntentFilter filter = new IntentFilter();
        // The manager's actions are the prefix plus the suffix. For example, the prefix "p." gives
        // "p.broadcast.ERROR".
        filter.addAction(prefix + PLAYLIST_NOT_LOADED);
        filter.addAction(prefix + PLAYLIST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(managerReceiver, filter);
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingSeek = seek;
        setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        setState(PlaybackState.Preparing);
        try {
            // The manager answers later: it hands the playlist over through onPlaylistLoaded, or
            // broadcasts a failure.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is handled like the manager's failure broadcast. The
            // receiver ignores the intent, so null is passed.
            managerReceiver.onReceive(this, null);
        }
    }

    /** Plays the item at index of the playlist from the position seekTo (ms). */
    void play(int index, int seekTo) {
        release();
        // An index outside the playlist fails with the index in the message and leaves the player
        // released.
        if (playlist == null || !playlist.isValidIndex(index)) {
            fail(getString(R.string.audio_service_error_no_track, index));
            return;
        }
        currentIndex = index;
        // The playlist's index is kept in step, so next and previous count from this track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        setNowPlayingText(item.title);
        // TRACK_CHANGED goes out before preparing, so the screens can update at once.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcaster.sendBroadcast(trackChanged);

        seekOnPrepared = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            // Preparation runs asynchronously. onPrepared and onError are called back on the main
            // thread, where this player was created.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_service_error_playing, item.title));
            return;
        }
        // Preparing is set only after preparation has started, so a failure above leaves the state
        // at Stopped.
        setState(PlaybackState.Preparing);
    }

    /** A bundled asset, else the cached copy, else the uri: a file on the device or streamed. */
    private void setDataSource(AudioItem item) throws IOException {
        // Both flags are reset first so a failed setup does not keep the previous track's values.
        streaming = false;
        cachedMode = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // For example, folder "music" with uri "a.mp3" opens "music/a.mp3", and an empty
            // folder opens "a.mp3". openFd needs the asset stored uncompressed; otherwise it
            // throws an IOException, and play reports that as an error.
            AssetFileDescriptor file = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            // Before Android N there is no overload that takes an AssetFileDescriptor, so the
            // descriptor, offset and length are passed separately.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                player.setDataSource(file);
            } else {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
            // The player keeps its own reference to the file once setDataSource returns, so the
            // descriptor can be closed here.
            file.close();
            cachedMode = true;
        } else if (!item.isStreamOnly() && cacheService != null && cacheService.isCached(item.uri)) {
            player.setDataSource(cacheService.getFilePath(item.uri));
            cachedMode = true;
        } else {
            // A web uri is streamed; anything else counts as a file on the device.
            player.setDataSource(item.uri);
            streaming = item.isRemote();
            cachedMode = !streaming;
        }
    }

    private void resume(int seekTo) {
        // Resuming in place needs a paused, prepared player. A seek of -1 keeps the paused
        // position.
        if (isPaused() && prepared) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
        } else if (isStopped()) {
            // From Stopped, the current track, or track 0 when there is none, is started anew. In
            // Preparing or Playing the call does nothing.
            play(currentIndex != -1 ? currentIndex : 0, Math.max(seekTo, 0));
        }
    }

    private void pause() {
        // Pause acts only while Playing, so a pause during Preparing is ignored.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // With keepAlive set, the service stays running for bound clients after playback stops.
        if (!keepAlive) {
            stopSelf();
        }
    }

    /** Ends the track being played, and a wait for a playlist to load. */
    private void release() {
        // Stops the position ticks before the player goes away.
        handler.removeCallbacks(positionUpdate);
        // Ends a pending playlist load so a late hand-over or failure no longer acts.
        if (pendingPlaylistId != null) {
            pendingPlaylistId = null;
            broadcaster.unregisterReceiver(managerReceiver);
        }
        // prepared is cleared before the player is released, so getPosition and getDuration never
        // touch a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Playback stops, and ERROR is broadcast with the message. */
    private void fail(String message) {
        release();
        // Stopped is set before ERROR is broadcast, so receivers see the final state.
        setState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A seek of 0 needs no call.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        // Without autoPlay, the track stays prepared and Paused, and a later PLAY with the same
        // index resumes it.
        if (autoPlay) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** Moves on by the playlist's order and repeat modes; stops at the end when there is no next track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track played with no playlist just stops at its end.
        if (playlist == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(currentIndex);
        // COMPLETED lets the playlist apply its repeat and order modes. A false result means the
        // end was reached.
        if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // getCurrentItem never returns null, so the message gets a title even when there is no
        // track. Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        fail(getString(R.string.audio_service_error_playing, getCurrentItem().title));
        return true;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        // The playlist keeps its own copy of the state, so whoever holds the playlist sees it.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent stateChanged = new Intent(BROADCAST_STATE_CHANGED);
        stateChanged.addCategory(Intent.CATEGORY_DEFAULT);
        stateChanged.putExtra(EXTRA_STATE, state.name());
        stateChanged.putExtra(EXTRA_PLAYER_TYPE, playerType);
        stateChanged.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcaster.sendBroadcast(stateChanged);
        if (state == PlaybackState.Playing) {
            // Removing the tick before posting it keeps a single one-second loop even when Playing
            // is set again.
            handler.removeCallbacks(positionUpdate);
            handler.post(positionUpdate);
        }
        // Every state change also refreshes or removes the notification.
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        // The broadcast carries no text; getNowPlayingText supplies it.
        nowPlayingText = text;
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(textChanged);
    }

    private void broadcastPosition(int position) {
        Intent positionChanged = new Intent(BROADCAST_POSITION_CHANGED);
        positionChanged.addCategory(Intent.CATEGORY_DEFAULT);
        positionChanged.putExtra(EXTRA_SEEK_POSITION, position);
        // The uri lets receivers ignore positions meant for another item.
        positionChanged.putExtra(EXTRA_FILE, getCurrentItem().uri);
        broadcaster.sendBroadcast(positionChanged);
    }

    /** The now-playing notification with its controls, shown while a track is loaded. */
    private void updateNotification() {
        // Leaving the foreground also removes the notification.
        if (isStopped()) {
            stopForeground(true);
            return;
        }
        // Only a paused notification can be swiped away. The middle button is play while paused
        // and pause otherwise.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.audio_service_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : "")
                .setOngoing(!isPaused())
                .addAction(R.drawable.audio_service_previous, getString(R.string.audio_service_previous), actionIntent(ACTION_PREVIOUS));
        if (isPaused()) {
            builder.addAction(R.drawable.audio_service_play, getString(R.string.audio_service_play), actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(R.drawable.audio_service_pause, getString(R.string.audio_service_pause), actionIntent(ACTION_PAUSE));
        }
        builder.addAction(R.drawable.audio_service_stop, getString(R.string.audio_service_stop), actionIntent(ACTION_STOP))
                .addAction(R.drawable.audio_service_next, getString(R.string.audio_service_next), actionIntent(ACTION_NEXT));
        if (playlist != null) {
            // The screens read "fromNotification" from the intent that opens them.
            Intent open = new Intent().setClassName(this, getPackageName() + "." + playlist.activityClassPart)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The notification opens the playlist's screen, whose class name is the package plus
            // activityClassPart.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        // The same id each time, so each call replaces the notification instead of adding another.
        startForeground(R.id.audio_service_notification, builder.build());
    }

    private PendingIntent actionIntent(String action) {
        // Each button starts this service with its own action. onStartCommand handles it like any
        // other command.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Handing over the same object again changes nothing but the assignment.
        if (playlist != null && playlist != this.playlist) {
            // The track being played keeps its place in a new copy of the playlist.
            currentIndex = playlist.indexOfItem(getCurrentItem());
            // When the track being played is missing from the new playlist, currentIndex stays -1,
            // so hasNowPlaying turns false.
            if (currentIndex != -1) {
                playlist.setCurrentIndex(currentIndex);
                playlist.playbackState = playbackState;
            }
        }
        this.playlist = playlist;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.OrderMode getOrderMode() {
        return playlist != null ? playlist.orderMode : Playlist.OrderMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The item being played; an empty item, never null, when there is none. */
    public AudioItem getCurrentItem() {
        // The index is -1 whenever no track is set.
        AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean hasNowPlaying() {
        // False while waiting for a playlist, because currentIndex is then -1.
        return playlist != null && playlist.isValidIndex(currentIndex);
    }

    public String getNowPlayingText() {
        // When stopped, or with no text set, the no_track string is shown.
        return nowPlayingText != null && !isStopped() ? nowPlayingText : getString(R.string.no_track);
    }

    /** The player is prepared: position and duration are known. */
    public boolean hasLoadedTrack() {
        return prepared;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track is streamed from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The current track plays from the device: a bundled asset, a file or the cached copy. */
    public boolean isCachedMode() {
        return cachedMode;
    }

    /** In ms; -1 when no track is loaded. */
    public int getPosition() {
        // The player exists whenever prepared is true, because release clears prepared before
        // releasing the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // A seek on a prepared player is broadcast at once, so the screens need not wait for the
        // next tick.
        if (prepared) {
            player.seekTo(ms);
            broadcastPosition(ms);
        } else {
            // Before preparation the seek is kept and applied in onPrepared; a value of 0 means no
            // seek.
            seekOnPrepared = ms;
        }
    }
}
