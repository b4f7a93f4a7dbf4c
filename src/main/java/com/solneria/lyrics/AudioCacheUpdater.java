/*
 * Marks one entry of an audio cache file as downloaded and writes the file back on a background
 * worker, reporting SAVED, CANCELLED or ERROR through local broadcasts. A SET_DOWNLOADED intent
 * needs non-empty cache filename, key and path extras. The worker verifies a fresh map against
 * that file, sets the key's path, pinned flag and DOWNLOADED state, and saves. Verify and save
 * each run under their own cancel signal held in currentTask, which CANCEL and onDestroy cancel
 * from the main thread.
 */
package com.solneria.lyrics;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";

	private static String ACTION_CANCEL = "com.solneria.lyrics.AudioCacheUpdater.action.CANCEL";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the signal of the latest verify or save step. It is cleared after verify, after a
	 * successful save and by onDestroy.
	 */
	private volatile CacheTask currentTask;
	private boolean isForeground;
    
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel();
			currentTask = null;
		}

		if (isForeground)
		{
			stopForeground(true);
			isForeground = false;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();

				isForeground = true;

				startForeground(notificationId, notification);
			}

			String action = intent.getAction();

			if (action != null && action.equals(ACTION_CANCEL))
			{
				if (currentTask != null) currentTask.cancel();
				stopForeground(true);
				isForeground = false;
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Every break handleAction lands after the if/else chain, so the foreground cleanup at
			// the end still runs on each early exit.
			handleAction:
			if ("com.solneria.lyrics.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
			{
				String cacheFilename = intent.getStringExtra("com.solneria.lyrics.extra.AUDIO_CACHE_FILENAME");

				if (cacheFilename == null || cacheFilename.length() <= 0)
				{
					sendErrorBroadcast(intent);
					break handleAction;
				}

				String key = intent.getStringExtra("com.solneria.lyrics.extra.KEY");

				if (key == null || key.length() <= 0)
				{
					sendErrorBroadcast(intent);
					break handleAction;
				}

				String path = intent.getStringExtra("com.solneria.lyrics.extra.PATH");

				if (path == null || path.length() <= 0)
				{
					sendErrorBroadcast(intent);
					break handleAction;
				}

				// Built here for this one request rather than fetched from AudioCacheService;
				// verify runs on it against cacheFilename before any entry is changed.
				AudioCacheMap cacheMap = new AudioCacheMap();

				// onDestroy may null currentTask while the worker runs, so the worker keeps its own
				// reference to the task.
				CacheTask task = currentTask = new CancelSignal();

				try
				{
					cacheMap.verify(this, cacheFilename, task);

					// A cancel during verify reports CANCELLED and returns before save is reached.
					if (task.isCancelled())
					{
						sendCancelledBroadcast(intent);
						currentTask = null;
						break handleAction;
					}
					
					else currentTask = null;
				}

				catch (FileNotFoundException ex) {}

				catch (IOException ex)
				{
					ex.printStackTrace();

					sendErrorBroadcast(intent);
					currentTask = null;
					break handleAction;
				}

				// Reached when verify finishes without a cancel or throws FileNotFoundException,
				// so a missing cache file is no error and the entry is still set and saved. For
				// key "k" and path "p", the entry ends with path "p", pinned true and state
				// DOWNLOADED.
				cacheMap.setPath(key, path);
				cacheMap.setPinned(key, true);
				cacheMap.setState(key, CacheItem.State.DOWNLOADED);

				boolean saved = false;

				if (cacheFilename != null && cacheFilename.length() > 0)
				{
					// The save step gets a fresh signal, so onDestroy and CANCEL now reach the
					// save instead of the finished verify.
					task = currentTask = new CancelSignal();

					try
					{
						cacheMap.save(this, cacheFilename, task);

						// A cancel that arrives mid-save gives CANCELLED, not SAVED, even though
						// save returned.
						if (task.isCancelled())
						{
							sendCancelledBroadcast(intent);
							break handleAction;
						}

						else
						{
							currentTask = null;
							saved = true;
						}
					}

					catch (IOException ex)
					{
						// The exception leaves saved false, so the request ends with ERROR below.
						ex.printStackTrace();
					}
				}

				if (saved)
				{
					Intent savedBroadcast = new Intent();
					savedBroadcast.setAction("com.solneria.lyrics.AudioCacheUpdater.broadcast.SAVED");
					savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) savedBroadcast.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(savedBroadcast);
				}

				else sendErrorBroadcast(intent);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}

		// Runs after every SET_DOWNLOADED outcome and after the skipped CANCEL as well.
		if (isForeground)
		{
			stopForeground(true);
			isForeground = false;
		}
	}

	private void sendCancelledBroadcast(Intent intent)
	{
		Intent cancelledBroadcast = new Intent();
		cancelledBroadcast.setAction("com.solneria.lyrics.AudioCacheUpdater.broadcast.CANCELLED");
		cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) cancelledBroadcast.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(cancelledBroadcast);
	}

	/**
	 * Extras are checked for null before copying, so a request with no extras still yields a plain
	 * ERROR broadcast.
	 */
	private void sendErrorBroadcast(Intent intent)
	{
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.solneria.lyrics.AudioCacheUpdater.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) errorBroadcast.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(errorBroadcast);
	}
}
