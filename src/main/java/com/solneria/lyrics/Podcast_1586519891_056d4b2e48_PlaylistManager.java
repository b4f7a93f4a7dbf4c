/*
 * An IntentService that loads a playlist from a file, expands a loaded playlist with tracks taken
 * from string-array resources, and saves a playlist back to a file, reporting each outcome through
 * local broadcasts. The current playlist lives in a static field, so load, expand and save share
 * it across service instances, and other classes read it through the static accessors. Every step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so other components
 * can query progress through getStatus without binding. Cancel requests act at once on the main
 * thread in onStartCommand, while load, expand and save run one at a time on the worker thread in
 * onHandleIntent.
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

public class Podcast_1586519891_056d4b2e48_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by every action string; getActionPrefix exposes it to other classes.
	 */
	private static final String ACTION_PREFIX = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Broadcast actions sent through the local broadcast manager; receivers match on these
	 * strings.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Extras carried by request intents and by the broadcasts sent back.
	 */
	private static final String EXTRA_PREFIX = "com.solneria.lyrics.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * SharedPreferences file and key under which the status enum name is stored.
	 */
	private static final String SP_PLAYLIST_MANAGER = "com.solneria.lyrics.Podcast_1586519891_056d4b2e48.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	
	/**
	 * These fields are written on the worker thread and read or changed by cancel handling on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in the code shown, so once a cancel arrives it stays set for the life
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives a single service instance; load and expand replace it, and save reads
	 * it.
	 */
	private static Playlist loadedPlaylist;

	public Podcast_1586519891_056d4b2e48_PlaylistManager() {
		super("Podcast_1586519891_056d4b2e48_PlaylistManager");
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;	
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// A save in progress is left to finish, because the status is SAVING for the whole save;
		// otherwise a store still loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving()) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;	
				}
			}
		}			
		
		// The builder is cancelled whatever the status, so an expand stops when the service is
		// destroyed.
		if (playlistBuilder != null) {
			if (playlistBuilder.isStarted() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();	
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cancel is handled here because onStartCommand runs on the main thread at once, whereas
		// onHandleIntent would queue the cancel behind the running task.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}					

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels anything still running.
				stopSelf();
			}
		}
		
		// The superclass queues the intent for onHandleIntent; a cancel intent arrives there too
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
		
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// switches the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); 
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked after the load and wins over any returned playlist;
					// any of the three sources counts.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {	
						
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);			
						// This status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());	
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					
					} else {
							
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
						// The playlist is published before the broadcast so receivers calling
						// getLoadedPlaylist see the new one.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);	
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);		
					}
				}					
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist already loaded; with none it fails with
				// ERROR_EXPANDING.
				final Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else {

					final String playlistId = playlist.id;
					// All four IDs must name string arrays; they are read as parallel lists of
					// file, title, description and track type.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is honoured only when the filename is not empty; a null filename
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					// A cancel that arrived before the work starts ends the task here, before the
					// builder is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						
						Resources resources = getResources();
						
						if (resources != null) {
							
							// The builder is kept in a field so that a cancel intent or onDestroy
							// can stop it mid-build; it carries over the loaded playlist's id,
							// title and metadata.
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistBuilder.description = playlist.description;
							playlistBuilder.extra = playlist.extra;
							playlistBuilder.source = playlist.source;
							playlistBuilder.flags = playlist.flags;
							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
									.build();						
						}		
					}
					
					// A cancelled builder is reported as cancelled even if build() returned a
					// playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
						
					} else if (expandedPlaylist == null) {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					else {
						
						// AudioService is told first, then loadedPlaylist is replaced, so a later
						// save writes the expanded version.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
					
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);			
						loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);		
						
						// The save runs on the same worker thread after the expanded broadcast, so
						// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// A save stores whatever playlist is loaded at that moment; with none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// already cancelled in onStartCommand()
			}
		}
	}	

	/**
	 * Returns null when the read is cancelled, failed, stale, not found or throws. The status
	 * records which case, except that a cancelled read leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A fresh store per call lets cancel and onDestroy reach the load now running.
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistStore(); 
		
		try {	

			// The time is read before the load so the age is measured against when the request
			// began.
			long nowInMillisecs = System.currentTimeMillis();				
			playlistStore.load(this, filename);
									
			if (playlistStore.isCancelled()) {

			} else if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				
				// Age is measured from the store's loadedAt time. With a maximum of one day
				// (86,400,000 ms) and a file two days old, the age is 172,800,000 ms, so the
				// status is STALE and null is returned. A negative age (loadedAt after now) also
				// counts as stale, and a maximum of 0 accepts any age.
				long ageMillisecs = nowInMillisecs - playlistStore.loadedAt;
				
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					
				} else {
					// load the playlist
					playlist = playlistStore.toPlaylist(this);	
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is caught before IOException because it is a subclass;
			// otherwise a missing file would be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Needs a playlist and a non-empty filename; each outcome sets a status and sends either
	 * PLAYLIST_SAVED or an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			// The store is assigned to the field; onDestroy sees it but leaves it alone while the
			// status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the in-memory status and the stored copy together, so the broadcasts and getStatus
	 * report the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SP_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		
		SharedPreferences sharedPrefs = getSharedPreferences(SP_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sharedPrefs != null) {
			
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				
				sharedPrefsEditor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				sharedPrefsEditor.commit();		
			}
		}
	}
	
	/**
	 * Gets the status (name) of the playlist task that was last run. The context
	 * is needed to access shared preferences.
	 * @return current status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		// UNKNOWN is returned when no status has ever been stored; otherwise the enum name written
		// by persistStatus is mapped back with valueOf.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(SP_PLAYLIST_MANAGER, MODE_PRIVATE);
		
		if (sharedPrefs != null && sharedPrefs.contains(SP_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);	
	}
	
	/** 
	 * Builds and returns an intent that loads the given playlist file regardless of its age.
	 * @return load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service; a maximum age of 0 disables the staleness
		// check, so any existing file loads.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586519891_056d4b2e48_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);	
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	
		return intent;	
	}
	
	private void broadcastSaved(String filename) {
		
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);			
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	/**
	 * Every error broadcast carries the current status name so receivers can tell which failure or
	 * cancel happened; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);			
		broadcast.putExtra(EXTRA_STATUS, status.name());	

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);	
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		
		broadcastManager.sendBroadcast(broadcast);		
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
