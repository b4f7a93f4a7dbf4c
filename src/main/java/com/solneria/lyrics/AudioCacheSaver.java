/*
 * Saves an audio cache map to its file on a background worker and reports the result through
 * in-app local broadcasts. onStartCommand runs on the main thread: on Android O and later it puts
 * the service in the foreground with a "saving" notification, and for the CANCEL action it cancels
 * the running save and stops the service. onHandleIntent then works through queued intents on the
 * worker thread, saving the map named by the filename extra under a cancel signal. currentTask is
 * the state the two threads share.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
	/**
	 * The updater service uses the same notification id and channel id.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set for each save. onDestroy and the CANCEL action cancel it from the main thread while the
	 * worker may still be saving, so the worker keeps its own reference to it.
	 */
	private volatile CacheTask currentTask;
	/**
	 * Set only when startForeground is called, and checked by onDestroy and at the end of each
	 * save request.
	 */
	private boolean isForeground;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O, which matches the version check that
		// guards the foreground notification in onStartCommand.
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

			// A CANCEL intent still reaches super.onStartCommand below and is queued like any
			// other, which is why onHandleIntent has to skip it.
			if (action != null && action.equals("com.solneria.lyrics.AudioCacheSaver.action.CANCEL"))
			{
				// Cancels whatever signal currentTask holds at this moment, which belongs to the
				// most recently started save.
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
		// A cancel was handled in onStartCommand; it is no save.
		if ("com.solneria.lyrics.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

		// Covers a filename the service has no map for, as well as a missing or empty extra; the
		// ERROR broadcast copies the request's extras only when it has any.
		if (cacheMap == null || filename == null || filename.length() <= 0)
		{
			Intent errorBroadcast = new Intent();
			errorBroadcast.setAction("com.solneria.lyrics.AudioCacheSaver.broadcast.ERROR");
			errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null && intent.getExtras() != null) errorBroadcast.putExtras(intent.getExtras());
			broadcastManager.sendBroadcast(errorBroadcast);
		}

		else
		{
			CacheTask task = currentTask = new CancelSignal();
			boolean saved = false;

			try
			{
				cacheMap.save(this, filename, task);
				saved = true;
			}

			catch (IOException ex)
			{
				ex.printStackTrace();
			}

			// Cancellation is read only after save returns. If a CANCEL arrives mid-save and save
			// returns normally, saved and isCancelled are both true, so CANCELLED is sent. If save
			// throws IOException, ERROR is sent whether or not a cancel came.
			if (saved && task.isCancelled())
			{
				Intent cancelledBroadcast = new Intent();
				cancelledBroadcast.setAction("com.solneria.lyrics.AudioCacheSaver.broadcast.CANCELLED");
				cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) cancelledBroadcast.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(cancelledBroadcast);
			}

			else if (saved)
			{
				Intent savedBroadcast = new Intent();
				savedBroadcast.setAction("com.solneria.lyrics.AudioCacheSaver.broadcast.SAVED");
				savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) savedBroadcast.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(savedBroadcast);
			}

			else
			{
				Intent errorBroadcast = new Intent();
				errorBroadcast.setAction("com.solneria.lyrics.AudioCacheSaver.broadcast.ERROR");
				errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) errorBroadcast.putExtras(intent.getExtras());
				broadcastManager.sendBroadcast(errorBroadcast);
			}
		}

		// Drops the notification that onStartCommand raised for this request on Android O and
		// later.
		if (isForeground)
		{
			stopForeground(true);
			isForeground = false;
		}
	}
}
