/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, reports each
 * outcome by local broadcast, and records the status in shared preferences so other components can
 * query it. A load intent reads a stored playlist and keeps it only if it is young enough. An
 * expand intent rebuilds the current playlist with tracks from four string-array resources, and
 * can then save it. A save intent writes the current playlist to a named file. The static
 * currentPlaylist links these steps, so expand and save depend on an earlier successful load or on
 * setCurrentPlaylist. A cancel intent is handled at once on the main thread and sets flags that
 * the worker checks between steps.
 */
package com.solneria.lyrics;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1586519433_6d715875b2_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with this prefix, but extras use the separate EXTRA_PREFIX
     * below, so receivers must read extras with exactly these keys.
     */
    public static String getPrefix() { return "com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager."; }

    private static final String ACTION_PREFIX = Podcast_1586519433_6d715875b2_PlaylistManager.getPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.solneria.lyrics.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX = Podcast_1586519433_6d715875b2_PlaylistManager.getPrefix() + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String PREFS_NAME = "com.solneria.lyrics.Podcast_1586519433_6d715875b2.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * These four fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it stays set after the service stops and is shared by every instance in the
     * process; load, expand and save all read or replace it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist val) { currentPlaylist = val; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Podcast_1586519433_6d715875b2_PlaylistManager() {
        super("Podcast_1586519433_6d715875b2_PlaylistManager");
        // This default lives only in memory; the preferences entry changes only when setStatus is
        // called.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While a save is in progress the store is left to finish; otherwise a load or save that
        // is still running is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isLoading() || store.isSaving()) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }

        if (builder != null) {
            if (builder.isStarted() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while earlier work is still running instead of waiting behind it. The cancel
        // intent is still passed on to super, but onHandleIntent matches no branch for it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (store != null) store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            if (builder != null) builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. Zero or a negative value accepts a
                // stored copy of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty file name ends the load with ERROR_LOADING and an error
                // broadcast that has no playlist id.
                if ((fileName != null) && (!"".equals(fileName))) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Cancellation can come from the flag, the store or a builder left over from an
                // expand, and any one of them turns a completed load into CANCELLED_LOADING.
                if ((cancelled) || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    final Intent playlistLoaded = new Intent();
                    playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a fresh playlist becomes current; a stale or missing one leaves the
                    // previous currentPlaylist in place.
                    currentPlaylist = playlist;
                    playlistLoaded.putExtra(EXTRA_FILENAME, fileName);
                    playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(playlistLoaded);
                    return;
                }
                final Intent playlistNotLoaded = new Intent();
                playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING. It lets receivers tell why
                // nothing loaded.
                playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(playlistNotLoaded);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                final String playlistId = original.id;
                // All four ids are required: 0 is never a valid resource id, so getStringArray
                // would throw for a missing extra.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still passes this test, so savePlaylist is reached and then
                // rejects it with ERROR_SAVING; an empty name skips the save.
                final boolean saveAfterExpanding = (!("".equals(fileName))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    if (original != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The new builder keeps the original id, title, description, extra,
                            // source and flags, and adds tracks from the four parallel arrays.
                            builder = new Playlist.PlaylistBuilder(original.id, original.title);
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            builder.description = original.description;
                            builder.extra = original.extra;
                            builder.source = original.source;
                            builder.flags = original.flags;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The builder can be cancelled from the main thread while build runs, so a
                // playlist that has already been built is thrown away in that case.
                if ((builder != null) && (builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        // EXPANDED is set before the optional save, which can then move the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistExpanded);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When no playlist is current, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * Each call stores a new PlaylistStore in the field so that a cancel reaches the active load.
     * The clock is read before loading, and age is that time minus loadedAt. With the one-day
     * default of 86,400,000 ms, a copy stored two hours earlier has an age of 7,200,000 and is
     * FRESH. A negative age, from a loadedAt later than now, counts as STALE unless maxAgeMillis
     * is 0 or less. On cancellation the status stays LOADING, and onHandleIntent then reports
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistStore();
        try {
            final long timestamp = System.currentTimeMillis();
            store.load(this, fileName);
            if ((store.isCancelled()) || (store.hasFailed())) {
                if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            final long age = (timestamp - store.loadedAt);
            if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                result = store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Writes the playlist through a new store that wraps it. Success sends the saved broadcast. A
     * null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error
     * broadcast that carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            try {
                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change is written through to preferences, which is how readStatus and the is
     * methods in other components see progress.
     */
    private void setStatus(PlaylistStatus val) {
        status = val;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns the new value is already
                // visible to readStatus. All callers run on the worker thread, so this blocking
                // write does not stall the UI.
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                final String name = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    /**
     * True while a load or an expand is recorded as in progress, based only on the persisted
     * status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand is recorded, since an expand may go on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service with a maximum age of 0, so the check in
     * loadPlaylist accepts a stored copy of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Podcast_1586519433_6d715875b2_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastSaved(String fileName) {
        final Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(playlistSaved);
    }

    /**
     * Always carries the current status name, so receivers learn which step failed or was
     * cancelled; the file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) error.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }
}
