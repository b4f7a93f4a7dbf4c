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

/**
 * An <code>IntentService</code> that loads, expands and saves the shared Playlist.
 *
 * <h3>Intent Actions and Data</h3>
 * <ul>
 *     <li>ACTION_LOAD: Loads a playlist from private storage.  Extras include FILENAME and
 *     MAX_AGE_MILLISECS, where FILENAME is the name of the file to load, and MAX_AGE_MILLISECS
 *     is the maximum age of the file in milliseconds (0 or less disables the age check).</li>
 *     <li>ACTION_SAVE: Saves the shared Playlist to private storage under FILENAME.</li>
 *     <li>ACTION_EXPAND: Builds a full Playlist from the shared skeleton Playlist and the
 *     string-array resources given by FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
 *     TRACK_TYPES_RES_ID.  If SAVE_AFTER_EXPANDING is true, the expanded Playlist is then
 *     saved under FILENAME.</li>
 *     <li>ACTION_CANCEL: Cancels the running load, save or expansion.</li>
 * </ul>
 * This service sends the following local Broadcasts:
 * <ul>
 *     <li>PLAYLIST_LOADED: passes FILENAME and PLAYLIST_ID.</li>
 *     <li>PLAYLIST_NOT_LOADED: passes STATUS and FILENAME.</li>
 *     <li>PLAYLIST_EXPANDED: passes PLAYLIST_ID.</li>
 *     <li>PLAYLIST_SAVED: passes FILENAME.</li>
 *     <li>ERROR: passes STATUS, and FILENAME or PLAYLIST_ID if either is known.</li>
 * </ul>
 * The current status is also persisted in SharedPreferences.
 */

public class Audioplayer_1586520588_ada975002e_PlaylistManager extends IntentService {

    // Action constants
    private final static String ACTION_PREFIX = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.";
    /**
     * Each action string begins with ACTION_PREFIX followed by "action.", so it also starts with
     * the value returned by getActionPrefix().
     */
    private static final String ACTION_LOAD = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.action.CANCEL";

    // Extra constants
    private static final String EXTRA_FILENAME = "com.solneria.lyrics.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts. Senders and receivers must
     * use these exact constants, or the lookups fall back to their defaults.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.solneria.lyrics.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solneria.lyrics.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.solneria.lyrics.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solneria.lyrics.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.lyrics.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.lyrics.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.lyrics.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.solneria.lyrics.PlaylistManager.extra.STATUS";

    // Preferences
    private static final String SHARED_PREFERENCES_NAME = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager";
    /**
     * The value stored under this key is PlaylistStatus.name(), and readStatus() parses it back
     * with valueOf(). Renaming an enum constant therefore makes an already stored value
     * unreadable.
     */
    private static final String PREFS_STATUS = "STATUS";

    // Broadcast(s) sent by this IntentService
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.solneria.lyrics.Audioplayer_1586520588_ada975002e.PlaylistManager.broadcast.ERROR";

    // The Playlist shared with other components
    private static Playlist sharedPlaylist;

    // The object that loads and saves the Playlist
    private volatile Playlist.PlaylistStore store;

    // The object that builds the expanded Playlist from resources
    private volatile Playlist.PlaylistBuilder builder;

    // Set when a cancel request arrives
    private volatile boolean cancelled;

    // Sends the local broadcasts of this service
    private LocalBroadcastManager broadcastManager;

    // The state of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its single worker thread, which handles queued intents one
     * at a time.
     */
    public Audioplayer_1586520588_ada975002e_PlaylistManager() {
        super("Audioplayer_1586520588_ada975002e_PlaylistManager");
    }

    /**
     * Setter for the shared Playlist
     * @param playlist the new shared Playlist
     */
    static void setSharedPlaylist(Playlist playlist) {
        // This field is static, so it outlives any one service instance. broadcastPlaylistLoaded()
        // and broadcastPlaylistExpanded() also replace it.
        Audioplayer_1586520588_ada975002e_PlaylistManager.sharedPlaylist = playlist;
    }

    // Getter for the shared Playlist
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Called when a client first creates this service.  Sets up a LocalBroadcastManager
     * to notify callers when an action is complete.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. onCreate() runs before any intent is
        // delivered, so it is set by the time one is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Clean up resources used by the service.  Cancel any ongoing actions if they are
     * still running and have a Store that can be cancelled.  Note that if the service
     * is currently saving, it will finish saving, as cancels are not possible when writing
     * to persistent storage.
     */
    @Override
    public void onDestroy() {

        // Cancel any running actions that CAN be cancelled
        if (status != PlaylistStatus.SAVING) { // cannot cancel while saving!
            // Cancel the Store
            if (store != null && (store.isLoading() || store.isSaving())) {
                // This step is skipped while the status is SAVING, so a write that has started is
                // allowed to finish.
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }

        // And cancel the playlistBuilder
        if (builder != null &&
                (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }

        // Clean up
        super.onDestroy();
    }

    /**
     * Sets the service to a cancelled state when a cancel action arrives.
     * @param intent the start intent
     * @param flags the start flags
     * @param startId the start id
     * @return the result of the superclass
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread, while onHandleIntent() runs queued intents one
        // by one on the worker. A cancel must act here to reach the job that is already running
        // instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is volatile so the worker thread sees it. Nothing in this instance
                // clears it, so later LOAD and EXPAND intents handled by the same instance also
                // report cancellation.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (builder != null) builder.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent() does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one of the declared actions of this service.  Additional parameters
     * depend on the Action, per the class documentation.
     * @param intent the intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // If this Service was called without a proper intent, don't do anything
        if (intent != null) {

            // Determine what to do, then do it
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Indicate that we're loading
                setStatus(PlaylistStatus.LOADING);

                // Get what to load
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, a file older than one day counts as stale.
                // createLoadIntent() passes 0 to turn the age check off.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Don't continue if we have no filename
                if (filename == null || "".equals(filename)) {
                    // A null filename leaves out the FILENAME extra on the error broadcast. An
                    // empty one is sent as "".
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Notify the Activity that there was an error
                    broadcastError(filename, null);
                    return;
                }

                // Execute the load, creating a Playlist in memory if possible.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // If we were cancelled, exit out
                if (this.cancelled || (store != null && store.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    // Cancellation is checked after the load and wins even if a playlist came
                    // back. In that case sharedPlaylist is left unchanged, because only
                    // broadcastPlaylistLoaded() replaces it.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Otherwise, if we have a playlist, broadcast that we're done
                if (playlist != null) {
                    // Broadcast that we're done
                    broadcastPlaylistLoaded(playlist, filename);
                    return;
                }

                // No Playlist was loaded; report it with the status set by loadPlaylist()
                broadcastPlaylistNotLoaded(filename);

            } else if (ACTION_EXPAND.equals(action)) {

                // Indicate that we're expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Keep track of the skeleton Playlist this Service understands to be shared
                final Playlist skeletonPlaylist = sharedPlaylist;

                // Without a skeleton Playlist there is nothing to expand
                if (skeletonPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Get the resources to expand from, the filename to save to and the flag
                // as to whether it should be saved after expanding.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // A missing extra gives resource ID 0. Resource ID 0 never names a resource, so
                // getStringArray() throws for it. All four IDs must be supplied.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filenameToStore = intent.getStringExtra(EXTRA_FILENAME);
                // Only "" is excluded here. A null filename passes this test, and savePlaylist()
                // then reports ERROR_SAVING after the expansion succeeds.
                boolean saveAfterExpanding =
                        !"".equals(filenameToStore)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // We expect to go through several steps.  Keep track of the expanded playlist.
                Playlist expandedPlaylist = null;

                // Don't continue if we were cancelled
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Notify the Activity
                    broadcastError(null, skeletonPlaylist.id);
                    return;
                }
                // Otherwise, if we have a skeleton Playlist, expand it into memory
                else if (skeletonPlaylist != null) {
                    // Get a Resources object
                    Resources r = getResources();
                    if (r != null) {
                        // Create a builder for the skeleton Playlist
                        builder = new Playlist.PlaylistBuilder(
                                skeletonPlaylist.id, skeletonPlaylist.title);

                        // If we were able to instantiate the builder, continue
                        if (builder != null) {
                            // Get the data we'll need to build the playlist from the resource ID's
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // Copy the skeleton Playlist's properties to the builder,
                            // then build the Playlist from the resource data
                            Playlist.PlaylistBuilder playlistBuilder = builder;
                            // Only id, title and these four fields carry over from the skeleton.
                            // Anything else in it does not reach the builder.
                            playlistBuilder.description = skeletonPlaylist.description;
                            playlistBuilder.extra = skeletonPlaylist.extra;
                            playlistBuilder.source = skeletonPlaylist.source;
                            playlistBuilder.flags = skeletonPlaylist.flags;
                            expandedPlaylist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // If the action was cancelled while expanding, then exit
                if (builder != null && builder.isCancelled()) {
                    // The user cancelled the action while the Playlist was being expanded
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // skeletonPlaylist cannot be null here, because the null case returned
                    // earlier.
                    broadcastError(null, skeletonPlaylist.id);
                }
                // If we expanded the Playlist and the action wasn't cancelled, then finish
                else if (expandedPlaylist != null) {
                    // The status is set before the broadcast, so a receiver that calls
                    // readStatus() sees EXPANDED. AudioService, the broadcast and sharedPlaylist
                    // all get the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the expanded Playlist to the AudioService
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // and notify the Activity that the Playlist is ready
                    broadcastPlaylistExpanded(expandedPlaylist);

                    // If desired, save the expanded Playlist to private storage
                    if (saveAfterExpanding) {
                        // Saving runs after PLAYLIST_EXPANDED has been sent. The status then moves
                        // EXPANDED → SAVING → SAVED or ERROR_SAVING, so a receiver may already see
                        // SAVING.
                        savePlaylist(expandedPlaylist, filenameToStore);
                    }
                }
                // If we had a problem expanding but weren't cancelled, broadcast an error
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, skeletonPlaylist.id);
                }
            }
            // Save action
            else if (ACTION_SAVE.equals(action)) {
                // With a null shared playlist or a missing filename, this ends in ERROR_SAVING
                // plus an ERROR broadcast.
                setStatus(PlaylistStatus.SAVING);
                // Note that the method handles null Playlists
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // Cancel action
            else if (ACTION_CANCEL.equals(action)) {
                // Ignored; onStartCommand deals with cancelling.
            }
        }
    }

    /**
     * Loads a playlist from private storage.  Returns the Playlist if it's available
     * and fresh enough, or null if the Playlist is unavailable or not fresh enough.
     * The outcome is recorded in the status.
     * @param filename the name of the file to load the playlist from
     * @param maxAgeMillisecs how many milliseconds since the file was last written before it is stale;
     *                        0 or less disables the check
     * @return the loaded Playlist, or null
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {

        // Initialize a Store to read the Playlist from private storage
        store = new Playlist.PlaylistStore();

        Playlist playlist = null;

        if (store != null) {
            try {

                // Remember when the load started, to check the age of the file
                final long now = System.currentTimeMillis();

                // Load the Playlist from private storage
                store.load(this, filename);

                // Exit if this was cancelled or failed
                if (store.isCancelled() || store.hasFailed()) {
                    // This returns null. onHandleIntent() reports a cancel; a failed read is
                    // ERROR_LOADING.
                    if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Otherwise, compare the age
                final long fileAge = now - store.loadedAt;
                // For example, with a one-day limit, a file written two days earlier has fileAge
                // 172,800,000 > 86,400,000 and is STALE. Because now is taken before the load, a
                // modification time later than now gives a negative age, which is also treated as
                // stale. The check only applies when maxAgeMillisecs > 0.
                if (maxAgeMillisecs > 0L && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                // Otherwise, if the file loaded fine (and wasn't stale), read it into memory
                else {
                    // If read() throws an IOException, the status becomes ERROR_LOADING and null
                    // is returned. AudioService hears of the playlist before the PLAYLIST_LOADED
                    // broadcast goes out.
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the Playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException exception) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one to keep NOT_FOUND distinct.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes a Playlist to internal storage.
     * @param playlist the Playlist to write
     * @param filename the file to write to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Indicate to clients that we're saving
            setStatus(PlaylistStatus.SAVING);

            // Prepare to store
            store = new Playlist.PlaylistStore(playlist);

            try {
                store.save(this, filename);
                // Update the status and notify the Activity that we have saved the Playlist
                // successfully
                setStatus(PlaylistStatus.SAVED);
                // SAVED is stored before the broadcast, so receivers that read the status see the
                // final outcome.
                broadcastSaved(filename);
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
                // Fall thru
            }
        }

        // We had nothing to write, no filename, or the write failed:
        // notify the Activity that there was an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case the FILENAME extra is left out.
        broadcastError(filename, null);
    }

    /**
     * Sets the state of the service and stores it in the PlaylistManager's SharedPreferences
     * record.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because the broadcast helpers read status.name() from it, not
        // from preferences.
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }

    /**
     * Persists a preference to storage
     * @param key the preference key
     * @param status the status to store
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPref =
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus() called from other components sees
                // the new value once setStatus() returns. Blocking is acceptable because
                // setStatus() is called from onHandleIntent() on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status from storage
     * @param context the context to read the preferences with
     * @return the persisted status, or UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREFS_STATUS)) {
                // valueOf() throws IllegalArgumentException if the stored string matches no
                // current constant.
                result = PlaylistStatus.valueOf(sharedPref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns true if we're currently expanding a Playlist;
     * false otherwise
     * @param context the context to read the preferences with
     * @return whether the status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Returns true if we're loading or expanding; false otherwise
     * @param context the context to read the preferences with
     * @return whether the status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns true if we're saving or expanding; false otherwise
     * @param context the context to read the preferences with
     * @return whether the status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Puts together the parameters to launch PlaylistManager to load a Playlist asynchronously.
     * @param context the context to start the service from
     * @param filename the file to load
     * @return Intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1586520588_ada975002e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Load the file regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast that we were able to save a Playlist
     * @param filename the file that was written
     */
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
        // category too, or it will not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent); //! local broadcast
    }

    /**
     * Sends the requested information to the caller
     * @param filename The file name, if relevant
     * @param playlistId The playlist ID, if known
     */
    private void broadcastError(
            final String filename,
            final String playlistId) {
        // Notify the Activity
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always broadcast the current status
        intent.putExtra(EXTRA_STATUS, status.name());
        // But broadcast other properties only if we have something to send
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that we were able to load a Playlist into memory
     * @param playlist the loaded Playlist
     * @param filename the file it was loaded from
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        // Broadcast the result
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Now make the Playlist the shared one
            sharedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // This is sent after sharedPlaylist was replaced, so a receiver that calls
            // getSharedPlaylist() gets this playlist.
            broadcastManager.sendBroadcast(intent); //! local broadcast
        }
    }

    /**
     * Broadcast that no Playlist could be loaded, along with the current status
     * @param filename the file that was to be loaded
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // For a load this is NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent); //! local broadcast
    }

    /**
     * Broadcast that we expanded the Playlist
     * @param playlist the expanded Playlist
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        // Broadcast the result
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Now make the Playlist the shared one
            sharedPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // As with loads, sharedPlaylist is replaced before sending, so receivers can fetch the
            // expanded playlist.
            broadcastManager.sendBroadcast(intent); //! local broadcast
        }
    }

    // The prefix of this service's actions and broadcasts
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
