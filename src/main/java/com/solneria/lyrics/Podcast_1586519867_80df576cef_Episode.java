/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, elapsed and
 * total time, a status line, and menus for download, cancel, delete, stream, rewind, stop and
 * share. The playlist comes from the playlist manager or is adopted from the bound audio service,
 * and loadTrack fills the views for the chosen index and then syncs them with the service. onStart
 * binds the audio and cache services and registers three local broadcast receivers, and onStop
 * undoes all of it, so each visible period has its own connections. The cache service keeps a
 * state and a saved position per episode URI; the seek bar shows that saved position whenever the
 * audio service is not on the displayed track. Every helper checks for a null service or playlist,
 * because connection callbacks and broadcasts can arrive in any order after onStart.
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
 * The hooks below configure the base activity: toolbar on, detail screen, no custom window color,
 * and analytics labels taken from the title string and a fixed type name.
 */
public class Podcast_1586519867_80df576cef_Episode extends AndromoActivity {
	/**
	 * Static, so every instance of this screen shares it; when false the download menu items are
	 * hidden and the download entries are left out of the context menu.
	 */
	private static boolean downloadsEnabled = true;

	// Helper for checking whether the parent activity is reachable
	private static ActivityHelper reachabilityHelper = new ActivityHelper();
	/**
	 * -1 means not yet resolved; onCreate looks it up once, and loadTrack passes it to
	 * Activities.getName.
	 */
	int analyticsId = -1;

	// Services and receivers
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered; onStart registers
	 * only when it is null, and onStop nulls it after unregistering, which prevents a double
	 * registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Started is set before bindService and bound only in the connection callback, so onStop
	 * unbinds when either is true and also cancels a bind still in flight.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	/**
	 * Null until the connection callback runs and again after onStop or a disconnect, so every use
	 * checks it first.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Activity state
	private boolean blinkVisible;
	/**
	 * Kept from the last toolbar swatch that was not -1.
	 */
	private int toolbarSwatchColor;
	/**
	 * Can be replaced by the audio service's own playlist object when both describe the same list,
	 * so the current index and playback state read here are the service's.
	 */
	private Playlist playlist;
	/**
	 * -1 while nothing is shown; loadTrack sets it only after the playlist returns an item for the
	 * index, and it is saved under "Track" for recreation.
	 */
	private int currentTrackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean hasShareOption = false;

	// UI elements
	private MenuItem gotoCurrentMenuItem;
	/**
	 * The menu item fields stay null until onCreateOptionsMenu runs, so refreshDownloadMenu and
	 * refreshGotoCurrentItem skip any that are still null.
	 */
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	/**
	 * View fields are looked up lazily on first use; onStop clears statusText and seekBar so they
	 * are found again on the next start.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Playback state
	private boolean audioServiceBound;
	private boolean audioServiceStarting;
	/**
	 * Read from preferences on each onStart; the play button and the context menu's Play use it,
	 * while Stream always forces STREAM.
	 */
	private PlayerMode playbackMode = PlayerMode.STREAM;

	// UI state
	private final Handler handler = new Handler();
	/**
	 * Used until a toolbar theme or swatch supplies a color.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * The same two listener instances are swapped onto the buttons container by
	 * updatePlayPauseButtons, so a tap there pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activities are listed in a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586519867_80df576cef_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		// This layout holds the music_controls ViewStub that onCreate inflates.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The broadcast manager must be obtained here because onStart registers every receiver
		// through it.
		super.onCreate(savedInstanceState);

		// Initialize receiver manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586519867_80df576cef_activity_title);

		// Inflate episode controls
		final ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		// If the layout lacks the stub, the controls are not inflated and the button lookups below
		// return null.
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.episode_controls);
			// The inflated root keeps the id from episode_controls instead of taking the stub's id.
			musicControlStub.setInflatedId(View.NO_ID);
			final View musicControls = musicControlStub.inflate();
			// A null inflation result hides the stub so it takes no space.
			if (musicControls == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// Setup play button
		if (playButton == null) {
			// Long-pressing the play button opens the context menu built in onCreateContextMenu.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		// Setup pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Setup button container
		if (buttonsView == null) {
			// The buttons container takes both a context menu and, later, whichever click listener
			// matches the play state.
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Track analytics ID
		if (analyticsId == -1) {
			// Resolved only once; a recreated activity starts again from -1 and looks it up again.
			analyticsId = Activities.getId(this, "com.solneria.lyrics.Podcast_1586519867_80df576cef");
		}

		// Restore instance state
		if (savedInstanceState != null) {
			// The restored index is loaded in onStart once the playlist has been fetched, since
			// that is where currentTrackIndex != -1 leads to loadTrack.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}

		// Load from intent if needed
		if (playlist != null && currentTrackIndex == -1) {
			// Reads the TRACK_INDEX extra with -1 as the value when it is missing.
			final Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1586519867_80df576cef_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		// Attach ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyColorTheme to take the accent from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * An argument of -1 (which is also the int value of opaque white) selects the theme color; any
	 * other value becomes the accent. The accent tints both buttons and the time, status, track
	 * and date texts.
	 */
	private void applyColorTheme(int color) {
		// Determine accent color
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			// When the theme attribute resolves to 0, accentColor keeps its previous value.
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getThemeColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
			}
		} else {
			accentColor = color;
		}

		// Apply accent color to play/pause buttons
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN keeps the icon's shape from its alpha and replaces its color with the accent.
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply accent color to text views
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(accentColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch, so the backgrounds stay as they are. The accent is still reapplied,
		// and a text color of -1 falls back to the theme color.
		if (color != -1) {
			// The swatch colors the controls strip and the episode header so they match the
			// toolbar.
			toolbarSwatchColor = color;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
			final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		// Passing textColor through means a -1 text color makes applyColorTheme fall back to the
		// theme.
		applyColorTheme(textColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Load from current playlist if needed
		if (playlist == null) {
			// The manager's current playlist is taken only when none is held, so a playlist
			// adopted from the service survives a stop/start.
			playlist = Podcast_1586519867_80df576cef_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A restored or already-loaded index wins over the intent's index; the intent is read
			// only while nothing is shown.
			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Re-read on each start so a change made on the preferences screen (opened from the menu)
		// applies when the user comes back.
		playbackMode = PodcastPreferences.getPlayerMode(this);

		// Start and bind audio service if needed
		if (!audioServiceBound && !audioServiceStarting) {
			// Set before binding so a second onStart before the callback does not bind twice; the
			// callback sets audioServiceBound.
			audioServiceStarting = true;
			final Intent serviceIntent = new Intent("com.solneria.lyrics.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// The same player type, 2, is sent on every play request and checked when adopting the
			// service's playlist.
			serviceIntent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind cache service if needed
		if (!cacheServiceBound && !cacheServiceStarted) {
			// The cache service is started as well as bound, so unbinding in onStop does not end
			// it; BIND_IMPORTANT raises the service's priority while bound.
			cacheServiceStarted = true;
			final Intent cacheIntent = new Intent("com.solneria.lyrics.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			// When already connected, this repeats the connection callback's cache selection and
			// merge, so both files are in use again after a return.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCacheFile("Podcast_1586519867_80df576cef_cache.dat");
		}

		// Register audio service receiver if needed
		if (audioServiceReceiver == null) {
			// These five audio actions are handled by AudioServiceReceiver;
			// NOW_PLAYING_TEXT_CHANGED is received but ignored there.
			final IntentFilter filter = new IntentFilter("com.solneria.lyrics.broadcast.STATE_CHANGED");
			filter.addAction("com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solneria.lyrics.broadcast.POSITION_CHANGED");
			filter.addAction("com.solneria.lyrics.broadcast.TRACK_CHANGED");
			filter.addAction("com.solneria.lyrics.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Registration is local to this app's process through LocalBroadcastManager.
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register file downloader receiver if needed
		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.solneria.lyrics.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.solneria.lyrics.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.solneria.lyrics.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.solneria.lyrics.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		// Register cache service receiver if needed
		if (cacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solneria.lyrics.AudioCache.broadcast.DELETED");
			filter.addAction("com.solneria.lyrics.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solneria.lyrics.AudioCache.broadcast.ERROR");
			filter.addAction("com.solneria.lyrics.AudioCache.broadcast.LOADED");
			filter.addAction("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// If the audio service is not yet connected this only looks up the seek bar; the
		// connection callback calls it again.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Stored so a later onStart that reads getIntent sees this intent's TRACK_INDEX.
			setIntent(intent);
			// A null result keeps the playlist already held instead of clearing it.
			final Playlist newPlaylist = Podcast_1586519867_80df576cef_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			// Without a TRACK_INDEX extra the displayed track stays the same.
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Saves the cache before unbinding because cacheService is nulled just below.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save cache
		AudioCacheService.requestSave(this, cacheService);

		// Unbind audio service
		if (audioServiceBound || audioServiceStarting) {
			// Clearing both flags and the reference lets the next onStart bind again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
			audioService = null;
		}

		// Unbind cache service
		if (cacheServiceBound || cacheServiceStarted) {
			// The cache service keeps running because it was started; only this binding ends.
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}

		// Unregister audio service receiver
		if (audioServiceReceiver != null) {
			// Unregistering stops broadcasts from touching views while the screen is not visible.
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister file downloader receiver
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Unregister cache service receiver
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Clear UI references
		statusText = null;
		// With seekBar null, a pending progressRunnable returns without reposting itself, which
		// ends the once-a-second updates.
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Finishes the screen before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same "Track" key.
		savedInstanceState.putInt("Track", currentTrackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Audio service connection
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs once the bind from onStart or launchPlaybackIntent completes.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; a null result leaves the flags
			// unchanged and nothing else is done.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			// refreshPlaybackUi runs right away so the seek bar and buttons reflect the service
			// before any broadcast arrives.
			audioServiceBound = true;
			refreshPlaybackUi();
			// With a playlist held here, this decides whose playlist the service keeps.
			if (playlist != null) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist outright.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(audioServicePlaylist)) {
					// The same list is already in the service, so its instance is adopted to share
					// its current index and state.
					playlist = audioServicePlaylist;
				} else if (audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing
						&& audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing
						&& audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
					// A different list replaces the service's only when the service is not
					// preparing, playing or paused, so other playback is not cut off.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The goto-current item depends on the service's playlist, which may have just
				// changed.
				supportInvalidateOptionsMenu();
				// When the service is paused on the shown track, the blinker is stopped so the
				// paused time stays steady.
				if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex
						&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// With no playlist here, the service's list is adopted only if it is non-empty, of
				// player type 2, and tagged with this class's full name or a matching name part.
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					final String activityName = getClass().getName();
					if (activityName.equals(audioServicePlaylist.activityClassName)
							|| activityName.contains(audioServicePlaylist.activityClassPart)) {
						playlist = audioServicePlaylist;
						// Shows whichever track the service is on.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The bound flag is cleared while audioServiceStarting stays as it is.
			audioServiceBound = false;
			audioService = null;
		}
	};

	// Cache service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Selects the shared audio_cache.dat and merges this podcast's own cache file into it
		// before any state or progress is read.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				cacheService.selectCache("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast_1586519867_80df576cef_cache.dat");
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null) {
						updateStatusForUri(currentItem.uri);
						// The saved position is written to the seek bar only when the audio
						// service is absent or not on this track; otherwise the live position from
						// refreshPlaybackUi and position broadcasts is kept.
						boolean shouldUpdateProgress = true;
						if (audioService != null) {
							shouldUpdateProgress = !playlist.isSameAs(audioService.getPlaylist())
									|| audioService.currentIndex != currentTrackIndex;
						}
						if (shouldUpdateProgress) {
							updateProgressForUri(currentItem.uri);
						}
					}
					// Download, cancel and delete depend on cache state, which was unknown until
					// now.
					refreshDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * The menu item references are kept so refresh methods can change visibility without waiting
	 * for the next prepare.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		// With sharing on, the share action always sits in the toolbar with its icon.
		if (hasShareOption) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Finishes through the base class's three-argument overload with true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto-current is shown only when the service holds this playlist, has a current index,
		// and that index is not the one displayed.
		if (gotoCurrentMenuItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentMenuItem.setVisible(false);
			} else {
				final boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoCurrentMenuItem.setVisible(sameAs && (currentIndex != -1) && (currentIndex != currentTrackIndex));
			}
		}
		// Any of these missing hides all three cache items.
		if (!downloadsEnabled || cacheService == null || playlist == null) {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		} else {
			final String uri = getCurrentUri();
			final AudioItem currentItem = playlist.getItem(currentTrackIndex);
			// Download and cancel need a downloadable item not yet cached; for example a QUEUED
			// item shows Cancel but not Download, because canDownloadUri rejects QUEUED.
			final boolean hasValidItem = currentItem != null && currentItem.isDownloadable()
					&& !cacheService.isCached(uri);
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(hasValidItem && canDownloadUri(uri));
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(hasValidItem && isQueuedOrDownloading(uri));
			}
			if (deleteMenuItem != null) {
				// Delete depends only on the URI being cached.
				deleteMenuItem.setVisible(cacheService.isCached(getCurrentUri()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Items not handled here go to the base class.
		switch (menuItem.getItemId()) {
		case R.id.preferences:
			// On return, onStart re-reads the player mode.
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;

		// Jumps the display to the track the shared playlist is on, or shows a toast when there is
		// none or no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				final int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

		case R.id.download:
			// Without a bound cache service, the download is requested through a DOWNLOAD intent;
			// AUTOPLAY false means no playback when it ends.
			if (cacheService != null) {
				cacheService.ensureDownloaded(getCurrentUri(), false);
			} else {
				final Intent downloadIntent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;

		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentUri());
			} else {
				final Intent deleteIntent = new Intent("com.solneria.lyrics.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			return true;

		case R.id.rewind:
			// Acts only while the service holds this playlist; it rewinds whatever track the
			// service is on.
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					// The cache progress is reset for the playlist's current item, which is the
					// service's track, not necessarily the displayed one.
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				// The seek bar is reset only when that track is the displayed one.
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.stop:
			// Stop goes to the service as a STOP action intent rather than a direct call.
			if (isServicePlayingPlaylist()) {
				final Intent stopIntent = new Intent("com.solneria.lyrics.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;

		// Builds "title (artist, album, date) uri" from the displayed item and sends it through
		// the Android share chooser.
		case R.id.share:
			String shareText = "";
			// The activity title remains the shared text only when there is no playlist.
			String activityTitle = getTitle().toString();
			if (playlist != null) {
				final AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null) {
					String title = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String date = currentItem.date;
					// Empty strings count as missing, so they add no separators.
					final boolean hasArtist = (artist != null && artist.length() > 0);
					final boolean hasAlbum = (album != null && album.length() > 0);
					final boolean hasDate = (date != null && date.length() > 0);
					// Example: title "Ep 5", artist "Host", no album, date that parses gives "Ep 5
					// (Host, " plus the abbreviated date and ")"; the URI follows a space.
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								// A date that DateParser cannot parse is dropped, and the comma
								// before it is not added.
								final Date dateObject = DateParser.parse(date);
								if (dateObject != null) {
									title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								final Date dateObject = DateParser.parse(date);
								if (dateObject != null) {
									title += ", " + DateUtils.formatDateTime(this, dateObject.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasDate) {
							final Date dateObject = DateParser.parse(date);
							if (dateObject != null) {
								title += DateUtils.formatDateTime(this, dateObject.getTime(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						title += ")";
					}
					// The space separates the title part from the URI.
					title += " ";
					shareText = title + currentItem.uri;
				}
				activityTitle = shareText;
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The composed text fills the listening_to format string.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Adds an entry only when no item with that id is already in the menu; every entry goes in
	 * group 0 with order 0.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int stringRes) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringRes);
		}
	}


	/**
	 * Entry ids 11 to 19 here must match the cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The header and all entries need the menu, so nothing is added without it.
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without both the cache service and a playlist the menu keeps only its header.
		if (cacheService != null && playlist != null) {
			final AudioItem currentItem = playlist.getItem(currentTrackIndex);
			if (currentItem != null && currentItem.isDownloadable()
					&& !cacheService.isCached(getCurrentUri())) {
				// For a downloadable item not yet cached: Download-and-play and Download when
				// allowed, Cancel when queued or downloading.
				if (downloadsEnabled && canDownloadUri(getCurrentUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Stream option: show unless already streaming or not available
				boolean showStream = cacheService != null;
				// Stream is offered unless the cache already reports streaming, downloading,
				// downloaded, playing or paused for the URI.
				if (cacheService != null) {
					final String uri = getCurrentUri();
					final CacheItem.State state = cacheService.getState(uri);
					if (state == CacheItem.State.STREAMING || state == CacheItem.State.DOWNLOADING
							|| state == CacheItem.State.DOWNLOADED
							|| state == CacheItem.State.PLAYING || state == CacheItem.State.PAUSED) {
						showStream = false;
					}
				}
				if (showStream) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				// Pause needs the service on this track and playing; Stop also accepts paused.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				// For a cached or non-downloadable item with a service, Play is shown unless this
				// track is already playing.
				boolean showPlay = !isPlayingCurrentTrack() || !audioService.isPlaying();
				if (showPlay) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service isPlayingCurrentTrack is false, so the expression short-circuits
				// and Play is always added.
				boolean showPlay = !isPlayingCurrentTrack() || !audioService.isPlaying();
				if (showPlay) {
					addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
			}
			// Rewind appears only when the seek bar is past 0.
			if (seekBar != null) {
				final int seekProgress = seekBar.getProgress();
				if (seekProgress > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			// Delete appears whenever the URI is cached, whichever branch ran.
			if (cacheService.isCached(getCurrentUri())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * The ids match those given in onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// 15 plays in the preferred mode, 14 forces streaming.
		case 15:
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
			return true;

		case 14:
			playTrack(PlayerMode.STREAM);
			getActivityTitleForAnalytics();
			return true;

		// 11 downloads and then plays: the pending intent handed to the cache is built for this
		// playlist, index and title.
		case 11:
			if (playlist != null) {
				final AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null) {
					// The request code comes from RequestCodes.next().
					final int requestCode = RequestCodes.next();
					final PendingIntent playIntent = Podcast_1586519867_80df576cef
							.buildPlayPendingIntent(this, playlist, currentTrackIndex,
									currentItem.title, requestCode);
					if (cacheService != null) {
						// With a bound cache service the download is enqueued directly; otherwise
						// the same request goes through a DOWNLOAD intent with AUTOPLAY true and
						// the pending intent.
						cacheService.enqueueDownload(getCurrentUri(), false, true, playIntent);
					} else {
						final Intent downloadIntent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentUri());
						downloadIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY_INTENT", playIntent);
						startService(downloadIntent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case 12:
			if (cacheService != null) {
				cacheService.ensureDownloaded(getCurrentUri(), false);
			} else {
				final Intent downloadIntent = new Intent("com.solneria.lyrics.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.solneria.lyrics.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;

		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;

		case 16:
			// Pause acts only on the displayed track; pausePlayback checks this again.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;

		case 17:
			// 17 and 18 repeat the Stop and Rewind options-menu handling.
			if (isServicePlayingPlaylist()) {
				final Intent stopIntent = new Intent("com.solneria.lyrics.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;

		case 18:
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case 19:
			if (cacheService != null) {
				cacheService.deleteCache(getCurrentUri());
			} else {
				final Intent deleteIntent = new Intent("com.solneria.lyrics.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.solneria.lyrics.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Looks the seek bar up only while the field is null.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's current index, not the service's, with the displayed index.
	 */
	private boolean isCurrentTrackSelected() {
		return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
	}

	/**
	 * True when the service holds this playlist and is on the displayed index; it does not check
	 * whether audio is playing.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentIndex == currentTrackIndex;
	}

	/**
	 * A missing cache service forbids downloading.
	 */
	private boolean canDownloadUri(String uri) {
		if (cacheService == null) return false;
		final CacheItem.State state = cacheService.getState(uri);
		// Any other state allows a new download; for example STREAMING or PAUSED returns true,
		// while QUEUED returns false.
		return state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING
				&& state != CacheItem.State.DOWNLOADED && state != CacheItem.State.PLAYING;
	}

	/**
	 * True only for DOWNLOADING; queued items do not count.
	 */
	private boolean isDownloadingUri(String uri) {
		if (cacheService == null) return false;
		return cacheService.getState(uri) == CacheItem.State.DOWNLOADING;
	}

	/**
	 * Used for Cancel, which must be offered before the download actually starts.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) return false;
		final CacheItem.State state = cacheService.getState(uri);
		return state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
	}

	/**
	 * Null or empty never matches, so a broadcast with no URI is ignored even when getCurrentUri
	 * returns "" because nothing is loaded.
	 */
	private boolean isCurrentUri(String candidateUri) {
		return candidateUri != null && candidateUri.length() > 0 && candidateUri.equals(getCurrentUri());
	}

	/**
	 * Works only when the service holds this playlist and is on the displayed track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == currentTrackIndex) {
			// PAUSED is stored first; resolveCacheState treats it as absent, so later status comes
			// from the service state.
			if (cacheService != null) {
				cacheService.setState(getCurrentUri(), CacheItem.State.PAUSED);
			}
			final Intent pauseIntent = new Intent("com.solneria.lyrics.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			// Sent as a PAUSE intent through startService.
			startService(pauseIntent);
		}
	}

	/**
	 * 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Picks one of four routes: play a local or downloaded file, play a cached file, stream, or
	 * start a download that plays when done.
	 */
	private void playTrack(PlayerMode playerMode) {
		// An index that is -1 or outside the playlist does nothing.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			// The service takes this playlist and autoplay before the PLAY intent so TRACK_INDEX
			// refers to this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			// The seek position is sent as SEEK_TO and also saved in the cache; a seek bar at 0
			// starts the track from the beginning.
			final AudioItem currentItem = playlist.getItem(currentTrackIndex);
			if (currentItem != null) {
				// Local or already-downloaded items play directly, with PLAYING shown right away.
				if (currentItem.isLocal() || currentItem.isDownloaded()) {
					final Intent playIntent = new Intent("com.solneria.lyrics.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
					final int seekProgress = getSeekProgress();
					playIntent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seekProgress);
					if (cacheService != null) {
						cacheService.setProgress(currentItem.uri, seekProgress);
					}
					setStatusText(CacheItem.State.PLAYING);
					launchPlaybackIntent(playIntent);
				} else if (!currentItem.isStreamOnly() && currentItem.isDownloadable()) {
					// Remote downloadable items need the cache service; without it only an error
					// toast is shown.
					if (cacheService != null) {
						// A cached copy plays, and the status shows STREAMING only if the service
						// is already streaming this same URI.
						if (cacheService.isCached(currentItem.uri)) {
							final Intent playIntent = new Intent("com.solneria.lyrics.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", currentTrackIndex);
							playIntent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
							final int seekProgress = getSeekProgress();
							playIntent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seekProgress);
							cacheService.setProgress(currentItem.uri, seekProgress);
							// Relies on the service's current item to compare URIs.
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								setStatusText(CacheItem.State.STREAMING);
							} else {
								setStatusText(CacheItem.State.PLAYING);
							}
							launchPlaybackIntent(playIntent);
						} else if (playerMode == PlayerMode.STREAM) {
							// In STREAM mode an uncached item plays from the network; the status
							// shows PLAYING only if the service is already in cached mode on this
							// URI.
							final Intent playIntent = new Intent("com.solneria.lyrics.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.solneria.lyrics.extra.TRACK_INDEX", currentTrackIndex);
							playIntent.putExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 2);
							final int seekProgress = getSeekProgress();
							playIntent.putExtra("com.solneria.lyrics.extra.SEEK_TO", seekProgress);
							cacheService.setProgress(currentItem.uri, seekProgress);
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)
									&& audioService.isCachedMode()) {
								setStatusText(CacheItem.State.PLAYING);
							} else {
								setStatusText(CacheItem.State.STREAMING);
							}
							launchPlaybackIntent(playIntent);
						} else if (canDownloadUri(currentItem.uri)) {
							// Otherwise, when the state allows it, the item is downloaded with
							// autoplay on; an empty URI skips this.
							final String uri = currentItem.uri;
							if (uri != null && uri.length() > 0) {
								// Without a network the download is not tried and a toast is shown
								// instead.
								if (NetworkState.isAvailable()) {
									cacheService.setProgress(currentItem.uri, getSeekProgress());
									// A false result from ensureDownloaded is shown as a toast.
									if (!cacheService.ensureDownloaded(uri, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at currentTrackIndex, which isCurrentUri
	 * never matches.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			final AudioItem currentItem = playlist.getItem(currentTrackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	/**
	 * STOPPED and READY show an empty status line; every other state shows its display text.
	 */
	private void setStatusText(CacheItem.State state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.State.STOPPED || state == CacheItem.State.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getDisplayText(this));
			}
		}
	}

	/**
	 * NONE stands for an unknown state when no cache service is bound.
	 */
	private CacheItem.State getCacheState(String uri) {
		if (cacheService != null) {
			return cacheService.getState(uri);
		}
		return CacheItem.State.NONE;
	}

	/**
	 * Free text, for messages such as buffering, errors and download byte counts.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Hides the download bar, looking it up on first use.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing unless the playlist has an item at trackIndex; otherwise it sets
	 * currentTrackIndex first, so every helper below works on the new track.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				currentTrackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String date = "";
				// A parseable date shows as relative time measured from now in whole minutes; one
				// that cannot be parsed is shown as stored.
				if (item.date != null && item.date.length() > 0) {
					final Date dateObject = DateParser.parse(item.date);
					final Date now = new Date();
					if (dateObject != null) {
						date = DateUtils.getRelativeTimeSpanString(dateObject.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				// Set title
				final TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				// Set track
				final TextView trackText = (TextView) findViewById(R.id.track_text);
				// The label is 1-based, for example index 0 of a 12-item playlist passes 1 and 12
				// to x_of_y.
				final int currentIndex = currentTrackIndex;
				boolean validIndex = currentIndex != -1 && playlist != null;
				if (validIndex) {
					final String trackString = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				// Set date
				final TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}

				// Set description
				final TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description string.
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				// Set artist
				final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistText = (TextView) findViewById(R.id.artist_text);
				// An empty artist hides the heading, divider line and text together.
				if (item.artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(item.artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The status comes from the cache before any service state is applied.
				updateStatusForUri(item.uri);
				// The download bar stays visible only while the new track is still downloading.
				if (getCacheState(item.uri) != CacheItem.State.DOWNLOADING) {
					hideDownloadProgress();
				}
				// A saved position of 0 leaves the seek bar unchanged.
				updateProgressForUri(item.uri);

				// The duration is multiplied by 1000 for the seek bar, so 90 gives a max of 90000;
				// a duration of 0 keeps the previous max and total time.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Menus are refreshed, then syncWithService overrides the cache-based status with
				// the live service state if the service is bound.
				refreshGotoCurrentItem();
				refreshDownloadMenu();
				syncWithService();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(Activities.getName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * The menu is invalidated only when the goto item's visibility really changes.
	 */
	private void refreshGotoCurrentItem() {
		if (gotoCurrentMenuItem != null) {
			final boolean currentVisibility = gotoCurrentMenuItem.isVisible();
			// Matches the visibility rule in onPrepareOptionsMenu.
			final boolean newVisibility = (audioService != null) && (currentTrackIndex != -1)
					&& isServicePlayingPlaylist() && !isCurrentTrackSelected();
			if (currentVisibility != newVisibility) {
				gotoCurrentMenuItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Same visibility rules as onPrepareOptionsMenu, but items are touched only when their
	 * visibility differs, and the menu is invalidated once at the end if any changed.
	 */
	private void refreshDownloadMenu() {
		boolean updateMenu = false;
		// Without cache service or playlist, every visible cache item is hidden.
		if (cacheService == null || playlist == null) {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				updateMenu = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				updateMenu = true;
			}
		} else {
			final String uri = getCurrentUri();
			final AudioItem currentItem = playlist.getItem(currentTrackIndex);
			// Requires a downloadable item that is not cached, as in onPrepareOptionsMenu.
			final boolean hasValidItem = currentItem != null && currentItem.isDownloadable()
					&& !cacheService.isCached(uri);
			if (downloadMenuItem != null) {
				final boolean currentVisible = downloadMenuItem.isVisible();
				final boolean newVisible = hasValidItem && canDownloadUri(uri);
				if (currentVisible != newVisible) {
					updateMenu = true;
					downloadMenuItem.setVisible(newVisible);
				}
			}
			if (cancelDownloadMenuItem != null) {
				final boolean currentVisible = cancelDownloadMenuItem.isVisible();
				final boolean newVisible = hasValidItem && isQueuedOrDownloading(uri);
				if (currentVisible != newVisible) {
					updateMenu = true;
					cancelDownloadMenuItem.setVisible(newVisible);
				}
			}
			if (deleteMenuItem != null) {
				final boolean currentVisible = deleteMenuItem.isVisible();
				final boolean newVisible = cacheService.isCached(getCurrentUri());
				if (currentVisible != newVisible) {
					updateMenu = true;
					deleteMenuItem.setVisible(newVisible);
				}
			}
		}
		if (updateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Uses the cache's state for the URI unless it is NONE, the PAUSED that Pause leaves, or the
	 * cache is absent, and then uses fallback.
	 */
	private CacheItem.State resolveCacheState(String uri, CacheItem.State fallback) {
		// A missing cache service counts as NONE, so the fallback is used.
		final CacheItem.State cacheState = cacheService != null
				? cacheService.getState(uri)
				: CacheItem.State.NONE;
		// Example: cache DOWNLOADED with fallback PLAYING gives DOWNLOADED; cache PAUSED gives
		// PLAYING.
		return cacheState != CacheItem.State.NONE && cacheState != CacheItem.State.PAUSED ? cacheState : fallback;
	}

	/**
	 * Applies the service's current playback state to buttons, blinker and status, as the
	 * STATE_CHANGED broadcast does; nothing happens while unbound.
	 */
	private void syncWithService() {
		if (audioService != null) {
			// The buttons follow isPlaying, whichever track the service is on.
			updatePlayPauseButtons(audioService.isPlaying());
			final AudioService.PlaybackState playbackState = audioService.getState();
			// Playing refreshes the seek bar, which also starts the once-a-second updates, and
			// returns early.
			if (playbackState == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				startBlink();
				setStatusText(resolveCacheState(getCurrentUri(), CacheItem.State.PLAYING));
				return;
			}
			// Paused stops the blinker so the time stays steady and visible.
			if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlink();
				setStatusText(CacheItem.State.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				// Stopped rewinds the display to 0:00.
				resetProgress();
				startBlink();
				setStatusText(resolveCacheState(getCurrentUri(), CacheItem.State.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				// Preparing blinks, and shows buffering only for a downloadable item not in the
				// cache.
				startBlink();
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null && currentItem.isDownloadable()
							&& (cacheService == null || !cacheService.isCached(currentItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Without a cache service the status text is left unchanged.
	 */
	private void updateStatusForUri(String uri) {
		if (cacheService != null) {
			setStatusText(cacheService.getState(uri));
		}
	}

	/**
	 * Shows the position saved in the cache for this URI.
	 */
	private void updateProgressForUri(String uri) {
		if (cacheService != null) {
			final int progress = cacheService.getProgress(uri);
			// Only a positive position is shown, so 0 keeps the current seek bar and time text.
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Sets the time text to 0:00 even when no seek bar exists.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up on every call and does nothing more while it or the audio service is
	 * missing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrackPlaying = false;
			// The service counts as on this track when it holds the same playlist at the displayed
			// index.
			if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& audioService.currentIndex == currentTrackIndex) {
				isCurrentTrackPlaying = true;
			}
			// With the service's track loaded and on this track, max, position and total time come
			// from the service; otherwise the saved cache position is shown.
			if (audioService.hasLoadedTrack() && isCurrentTrackPlaying) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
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
				// Starts the once-a-second position updates while audio plays.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(currentTrackIndex);
				}
				if (cacheService != null && currentItem != null) {
					final int progress = cacheService.getProgress(currentItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without cache data or an item, the seek bar goes to 0 and the time text is
					// left as it is.
					seekBar.setProgress(0);
				}
			}
			// A new listener is set on every refresh, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags matter; programmatic setProgress calls pass fromUser false
					// and change nothing.
					if (fromUser && audioService != null) {
						boolean seekToProgress = false;
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
								&& audioService.currentIndex == currentTrackIndex) {
							seekToProgress = true;
						}
						// The service seeks only when it is on the displayed track; otherwise the
						// drag just chooses the start point that playTrack sends as SEEK_TO.
						if (seekToProgress) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						// The dragged position is saved per URI, so it survives leaving the
						// screen.
						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// no-op
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// no-op
				}
			});
			boolean isPlayingAndCurrentTrack;
			if (audioService.isPlaying() && isCurrentTrackPlaying) {
				isPlayingAndCurrentTrack = true;
			} else {
				isPlayingAndCurrentTrack = false;
			}
			// The pause button shows only when the service is playing this exact track.
			updatePlayPauseButtons(isPlayingAndCurrentTrack);
		}
	}

	/**
	 * Exactly one of the two buttons is visible, and the container's click follows the same
	 * choice.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Looked up once and kept until the activity ends.
	 */
	private void setTotalTime(String formattedTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(formattedTime);
		}
	}

	private void setCurrentTime(String formattedTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(formattedTime);
		}
	}

	/**
	 * startService keeps playback going after this screen unbinds; the bind happens only if not
	 * yet bound.
	 */
	private void launchPlaybackIntent(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceStarting = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Already bound, so the UI can be refreshed at once instead of waiting for a
			// connection callback.
			refreshPlaybackUi();
		}
	}

	/**
	 * Stops the blinker and shows the time, since the blinker may have stopped on a hidden phase.
	 */
	private void stopBlink() {
		// Does nothing before currentTimeText has been found by setCurrentTime.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		// Blinks only once the time view has been found.
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Listener and callback classes
	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays in the preferred player mode.
		 */
		@Override
		public void onClick(View v) {
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Updates the seek bar and time from the service and reposts itself every second while
	 * playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// seekBar is null after onStop, which ends the loop.
			if (seekBar == null) {
				return;
			}
			// A paused service still gets one update but no repost.
			if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrackPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& audioService.currentIndex == currentTrackIndex;
				if (isCurrentTrackPlaying) {
					final int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// Only a playing service schedules the next tick.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Each run flips the time between visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Nothing toggles before the time view has been found.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				// The phase flips only after the visibility is set, so the next run shows the
				// other state.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles the audio service's local broadcasts registered in onStart.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The state is applied only when the broadcast is for player type 2, the playlist's
			// current index is the displayed one, and the broadcast item matches it.
			if ("com.solneria.lyrics.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.solneria.lyrics.extra.STATE");
				final int playerType = intent.getIntExtra("com.solneria.lyrics.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.solneria.lyrics.extra.CURRENT_ITEM");
				boolean shouldSyncUi = false;
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == currentTrackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {
					shouldSyncUi = true;
				}
				// Any other broadcast shows this screen as idle: 0:00, play button, blinking time.
				if (!shouldSyncUi) {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
					return;
				}
				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
				if (playbackState == AudioService.PlaybackState.Playing) {
					refreshPlaybackUi();
					startBlink();
					setStatusText(resolveCacheState(getCurrentUri(), CacheItem.State.PLAYING));
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					stopBlink();
					setStatusText(CacheItem.State.PAUSED);
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetProgress();
					startBlink();
					setStatusText(resolveCacheState(getCurrentUri(), CacheItem.State.STOPPED));
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					startBlink();
					if (playlist != null) {
						final AudioItem item = playlist.getItem(currentTrackIndex);
						if (item != null && item.isDownloadable()
								&& (cacheService == null || !cacheService.isCached(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				// Only playback start can change which track the service is on, so the goto item
				// is refreshed then.
				if (playbackState == AudioService.PlaybackState.Playing) {
					refreshGotoCurrentItem();
				}
			} else if ("com.solneria.lyrics.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts are matched by the FILE extra's URI, not by index.
				final String uri = intent.getStringExtra("com.solneria.lyrics.extra.FILE");
				// Positions for other URIs are ignored, and matching ones are also saved in the
				// cache.
				if (isCurrentUri(uri)) {
					final int position = intent.getIntExtra("com.solneria.lyrics.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(uri, position);
					}
				}
			} else if (!"com.solneria.lyrics.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Moves the display along when the service advances within this playlist.
				if ("com.solneria.lyrics.broadcast.TRACK_CHANGED".equals(action)) {
					// A missing index comes back as -1.
					final int trackIndex = intent.getIntExtra("com.solneria.lyrics.extra.TRACK_INDEX", -1);
					// Reloading the same index is skipped, and so is another playlist's track.
					if (trackIndex != currentTrackIndex && isServicePlayingPlaylist()) {
						loadTrack(trackIndex);
					}
				} else if ("com.solneria.lyrics.broadcast.ERROR".equals(action)) {
					// Errors are shown only while connected to the audio service.
					if (audioService != null) {
						setStatusText(CacheItem.State.ERROR);
					}
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts; all except LOADED act only when the URI matches the
	 * displayed episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// LOADED refreshes the menu only for the two cache files this screen selects and
			// merges.
			if ("com.solneria.lyrics.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.solneria.lyrics.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast_1586519867_80df576cef_cache.dat"))) {
					refreshDownloadMenu();
				}
			} else if ("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download that has started only changes which menu items apply.
				final String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					refreshDownloadMenu();
				}
			} else if ("com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Both finishing a download and finding the file already cached mark the episode
				// DOWNLOADED.
				final String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					hideDownloadProgress();
					refreshDownloadMenu();
					setStatusText(CacheItem.State.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						// -1 marks "service not on this track". In that case only the state is stored
						// and the progress is left alone.
						final int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						// When the service is on this track, its position is stored together with
						// the state.
						if (position != -1) {
							cacheService.setProgressAndState(uri, position, CacheItem.State.DOWNLOADED);
						} else {
							cacheService.setState(uri, CacheItem.State.DOWNLOADED);
						}
					}
				}
			} else if ("com.solneria.lyrics.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays up for 4.5 seconds before the status is rebuilt.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Live playback state wins over the cache state when choosing the
								// restored status.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.State.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.State.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getState(getCurrentUri()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getState(getCurrentUri()));
								}
								refreshDownloadMenu();
							}
						}, 4500L);
					}
					// A toast confirms the deletion as well as the status line.
					Toast.makeText(Podcast_1586519867_80df576cef_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.solneria.lyrics.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// Cancelling a download also changes which menu items apply.
					setStatusText(CacheItem.State.CANCELLED);
					refreshDownloadMenu();
				}
			} else if ("com.solneria.lyrics.AudioCache.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// A non-empty ERROR_MESSAGE is shown in the error_message format; otherwise
					// the generic ERROR state text.
					final String message = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.State.ERROR);
					}
					refreshDownloadMenu();
				}
			} else if ("com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the URI in FILE and the state name in STATUS.
				final String uri = intent.getStringExtra("com.solneria.lyrics.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					final String stateName = intent.getStringExtra("com.solneria.lyrics.extra.STATUS");
					if (stateName != null) {
						// valueOf throws if the name is not a CacheItem.State.
						final CacheItem.State state = CacheItem.State.valueOf(stateName);
						setStatusText(state);
						refreshDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader for the displayed
	 * episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Progress for other URIs is ignored.
			if ("com.solneria.lyrics.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					final long progressBytes = intent.getLongExtra("com.solneria.lyrics.extra.PROGRESS_BYTES", 0L);
					final long totalBytes = intent.getLongExtra("com.solneria.lyrics.extra.TOTAL_BYTES", 0L);
					// When the total size is known, both the message and the bar show progress
					// against it; otherwise only the byte count is shown.
					if (totalBytes > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both values go through the same kilobyte conversion, so the bar's scale
						// stays consistent.
						int progress = TimeFormatter.toKilobytes(progressBytes);
						int max = TimeFormatter.toKilobytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides as soon as progress reaches max.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					// Progress can change the cache state, so the menu is checked on every update.
					refreshDownloadMenu();
				}
			} else if ("com.solneria.lyrics.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// Cancelling clears the bar and updates the menus.
					setStatusText(CacheItem.State.CANCELLED);
					hideDownloadProgress();
					refreshDownloadMenu();
				}
			} else if ("com.solneria.lyrics.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.solneria.lyrics.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// The same message rule as the cache ERROR broadcast, and the progress bar is
					// hidden as well.
					final String message = intent.getStringExtra("com.solneria.lyrics.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.State.ERROR);
					}
					hideDownloadProgress();
					refreshDownloadMenu();
				}
			}
		}
	}
}
