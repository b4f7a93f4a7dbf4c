/*
 * An IntentService that handles one intent at a time on its own worker thread. For each intent it
 * builds a fresh AudioCacheMap through verify, registers the map under the file name only when the
 * load finished uncancelled, and then broadcasts the outcome. The outcome is an action suffix, and
 * the request's extras are copied onto the broadcast so receivers can tell which request it
 * answers.
 */
package com.solneria.lyrics;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one cache file per queued intent into a new map, registers it with
 * AudioCacheService.putCacheMap and answers with a local broadcast LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * The task of the load in progress. onDestroy cancels it so verify stops at its next entry.
	 */
	private CacheTask currentTask;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel();
			currentTask = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;

		if (filename == null || filename.length() <= 0)
		{
			result = "ERROR";
		}

		else
		{
			AudioCacheMap cacheMap = new AudioCacheMap();
			// A fresh signal for each load, so a cancel from an earlier request does not carry
			// over.
			CacheTask task = new CancelSignal();
			currentTask = task;

			try
			{
				cacheMap.verify(this, filename, task);

				// verify returns normally when cancelled, holding only the entries read so far.
				// This check keeps such a partial map from being registered.
				if (task.isCancelled())
				{
					result = "CANCELLED";
				}

				else
				{
					AudioCacheService.putCacheMap(filename, cacheMap);
					result = "LOADED";
				}
			}

			catch (FileNotFoundException ex)
			{
				result = "FILE_NOT_FOUND";
			}

			catch (IOException ex)
			{
				ex.printStackTrace();
				result = "ERROR";
			}

			currentTask = null;
		}

		Intent broadcast = new Intent();
		broadcast.setAction("com.solneria.lyrics.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extras are copied whatever the result, so an ERROR for a missing file name still
		// carries the rest of the request.
		broadcast.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcast);
	}
}
