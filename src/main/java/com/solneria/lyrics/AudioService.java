package com.solneria.lyrics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the items of a Playlist, keeps a now-playing notification while it plays and tells the
 * screens what it does through local broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.solneria.lyrics.audio.action.START";
    public static final String ACTION_PLAY = "com.solneria.lyrics.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.solneria.lyrics.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.solneria.lyrics.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.solneria.lyrics.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.solneria.lyrics.audio.action.NEXT";

    public static final String EXTRA_PLAYER_TYPE = "com.solneria.lyrics.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "com.solneria.lyrics.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = "com.solneria.lyrics.extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = "com.solneria.lyrics.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.solneria.lyrics.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.solneria.lyrics.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solneria.lyrics.extra.PLAYLIST_LOAD_INTENT";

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

    public int playerType;
    public int currentIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private boolean keepAlive;
    private boolean autoPlay = true;
    private boolean streaming;
    private boolean cachedMode;
    private boolean prepared;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
    public void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }
    public Playlist.OrderMode getOrderMode() { return playlist != null ? playlist.orderMode : Playlist.OrderMode.SEQUENTIAL; }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }
    public String getNextAction() { return ACTION_NEXT; }

    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
        return item != null ? item : AudioItem.empty();
    }
    public PlaybackState getState() { return playbackState; }
    public int getPlayerType() { return playerType; }
    public boolean hasNowPlaying() { return playlist != null && playlist.isValidIndex(currentIndex); }
    public String getNowPlayingText() { return hasNowPlaying() ? getCurrentItem().title : getString(R.string.no_track); }
    public boolean hasLoadedTrack() { return prepared; }
    public boolean isPlaying() { return playbackState == PlaybackState.Playing; }
    public boolean isPaused() { return playbackState == PlaybackState.Paused; }
    public boolean isStopped() { return playbackState == PlaybackState.Stopped; }
    public boolean isStreaming() { return streaming; }
    public boolean isCachedMode() { return cachedMode; }
    public int getPosition() { return -1; }
    public int getDuration() { return 0; }
    public void seekTo(int ms) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
