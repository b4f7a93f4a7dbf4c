package com.solneria.lyrics;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1586519867_80df576cef_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that holds the last status, so static callers can read
	 * it without a service instance.
	 */
	private static String prefsName() {
		return "com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager";
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance. LOAD and EXPAND replace it, and SAVE
	 * writes whatever it holds.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Podcast_1586519867_80df576cef_PlaylistManager() {
		super("Podcast_1586519867_80df576cef_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading that is going on, unless we're saving.
		if (this.status != PlaylistStatus.SAVING) {
			// The loader also does the writing during SAVE, but that case is excluded above so a
			// save in progress is left to finish.
			if (loader != null)
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		// Cancel any expanding that is going on.
		if (expander != null)
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		super.onDestroy();
	}

	// Cancel requests are handled here right away instead of waiting in the work queue.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If it's an intent to cancel, then we want to interrupt any I/O we're in the middle of
		// doing.
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so it can stop a LOAD or
			// EXPAND still running in onHandleIntent. The intent still goes to super and is
			// queued, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				// We're cancelled.
				this.cancelled = true;
				// Tell the loader and the expander to stop what they're doing.
				if (loader != null)
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stop our service.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day (86,400,000 ms); createLoadIntent sends 0,
				// which turns the age check off.
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, DEFAULT_MAX_PLAYLIST_AGE);
				// Without a filename there is nothing to load.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
				// Make sure neither we, the loader nor the expander were cancelled.
				if (this.cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// If playlist is null, the file was not found, was too old or could not be read.
				// Broadcast that together with the status.
				if (playlist == null) {
					// EXTRA_STATUS carries whatever status loadPlaylist left, such as NOT_FOUND,
					// STALE or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				// Yay!  We got a playlist.  Broadcast that.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast goes out, so receivers
					// calling getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Might as well send the id as well.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist.
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = current.id;
				Playlist newPlaylist = null;
				// Each id must name a string-array resource; 0 is not a valid id, so
				// getStringArray would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns saving off here; a null one leaves save on, and
				// savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Make sure we weren't cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					// Build the expanded playlist.
					final Resources res = getResources();
					if (res != null) {
						// Create a playlist builder for this playlist.
						expander = new Playlist.PlaylistBuilder(current.id, current.title);
						// Fetch the text for the new playlist out of the app resources.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Transfer the metadata from the current playlist to the new
						// playlist we're creating.
						expander.description = current.description;
						expander.extra = current.extra;
						expander.source = current.source;
						expander.flags = current.flags;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				// Make sure we weren't cancelled.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (newPlaylist != null) {
					// Success!
					setStatus(PlaylistStatus.EXPANDED);
					// Let the audio service know about the playlist that was expanded.
					AudioService.onPlaylistExpanded(newPlaylist);
					// Yay!  We got a playlist.  Broadcast that.
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is swapped only on success; on failure or cancel the
						// previous one stays current.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Save the playlist after expanding it if we were asked to.
					if (save) {
						// Save the playlist here.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a missing or empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Attempt to load the playlist file specified in the intent.  This could be one of the saved
	 * playlists, or it could be the last playlist used.
	 * @param filename The filename we're loading.
	 * @param maxPlaylistAge The number of milliseconds since now that represents the oldest playlist
	 * that we would want.  If the playlist exists, but it's older than this time, it is considered
	 * to be STALE and we don't load it. A value of 0 or less means always load without checking
	 * the date. If the playlist doesn't exist, the status becomes NOT_FOUND.
	 * @return The Playlist loaded, or null if it was not found, reading the file failed or it is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		try {
			// Time is taken before the read so the time spent reading does not add to the
			// computed age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// We might get cancelled while the I/O is going on, in which case we don't
			// want to do anything more at all.
			if (loader.isCancelled() || loader.hasFailed()) {
				// A cancelled read returns null without changing the status here; a failed one
				// is ERROR_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// If we got here, then we're OK to proceed.
			long playlistAge = now - loader.loadedAt;
			// Example: with maxPlaylistAge 86,400,000 and a file created 25 hours ago, the age
			// is 90,000,000, so it is STALE. A creation time in the future gives a negative
			// age and is also STALE.
			if (maxPlaylistAge > 0 && ( playlistAge < 0 || playlistAge > maxPlaylistAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// Returns null; onHandleIntent then broadcasts PLAYLIST_NOT_LOADED with this
			// status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Saves a playlist to a file and broadcasts the result.
	 * @param playlist The playlist to save.
	 * @param filename The file to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets a CANCEL reach the writer; onDestroy leaves it alone because
			// the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when any argument is missing or the write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update the status we're in.
	 * @param status The status we're in.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is stored so getStatus can read it from other components without a
		// service instance.
		putStatus(STATUS, status);
	}

	/**
	 * Puts a string value in a prefs file.
	 * @param key Key of the value pair we're putting.
	 * @param status Value of the value pair we're putting.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(prefsName(), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the worker
				// continues.
				editor.commit();
			}
		}
	}

	/**
	 * Get the current status of the playlist manager.
	 * @param context The current context.
	 * @return The status of the playlist manager.  If no prefs file or status has not been set,
	 * it is UNKNOWN. If it thinks it's loading a playlist or expanding the playlist, it will turn
	 * out to be not so if the service has been destroyed, since it's preferences will say
	 * "loading" or "expanding" but really nothing is happening.
	 */
	/*package*/ static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsName(), MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusStr = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * If the playlist manager thinks it is expanding the playlist.
	 * @param context The current context.
	 * @return Whether the stored status is EXPANDING. This may be stale if the service has been
	 * destroyed, since its preferences will still say "expanding" while nothing is happening.
	 */
	/*package*/ static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the playlist manager thinks it is loading or expanding the playlist.
	 * @param context The current context.
	 * @return Whether the stored status is LOADING or EXPANDING. This may be stale if the service
	 * has been destroyed, since its preferences will still say "loading" or "expanding" while
	 * nothing is happening.
	 */
	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the playlist manager thinks it is saving or expanding the playlist.
	 * @param context The current context.
	 * @return Whether the stored status is SAVING or EXPANDING. This may be stale if the service
	 * has been destroyed, since its preferences will still say "saving" or "expanding" while
	 * nothing is happening.
	 */
	/*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent to load a playlist file.
	 * @param context The current context.
	 * @param filename Filename to load.
	 * @return Intent that will cause a playlist file to be loaded.
	 */
	/*package*/ static Intent createLoadIntent(Context context, String filename) {
		Intent playlistIntent = new Intent(ACTION_LOAD, null, context,
				Podcast_1586519867_80df576cef_PlaylistManager.class);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off, so the file loads however old it is.
		playlistIntent.putExtra(EXTRA_MAX_PLAYLIST_AGE, 0L);
		return playlistIntent;
	}

	private void broadcastSaved(String filename) {
		// Broadcast that the playlist was saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String id) {
		// Broadcast that something went wrong, with the current status.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}



	/**
	 * Senders and receivers must use these exact strings; actions are built on getActionPrefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	/**
	 * Extra keys use a fixed prefix that differs from the action prefix.
	 */
	private static final String EXTRA_FILENAME = "com.solneria.lyrics.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_PLAYLIST_AGE = "com.solneria.lyrics.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 24L*60L*60L*1000L;

	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.solneria.lyrics.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solneria.lyrics.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solneria.lyrics.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solneria.lyrics.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solneria.lyrics.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	private static final String STATUS = "STATUS";

  /**
   * Each broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category to
   * match.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.solneria.lyrics.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.solneria.lyrics.PlaylistManager.extra.STATUS";
  /**
   * A static method, so the constants above can call it during class initialization whatever their
   * declaration order.
   */
  public static String getActionPrefix()
  {
    return "com.solneria.lyrics.Podcast_1586519867_80df576cef.PlaylistManager.";
  }
}
