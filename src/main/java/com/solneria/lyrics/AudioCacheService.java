/*
 * Keeps a set of named audio cache maps, one of them current, and runs their file work through
 * helper services: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader
 * fetches audio, and AudioCacheUpdater is sent downloads that finished for a cache file that is no
 * longer current. Requests arrive either as onStartCommand actions or, when a client is bound, as
 * AudioCacheApi calls, and both act on currentCache. The helpers answer with local broadcasts.
 * Four receivers, registered in onCreate and unregistered in onDestroy, handle those answers: they
 * update the maps and bookkeeping fields, then re-announce the results under this class's own
 * BROADCAST_ actions. The static cacheMaps registry lets a map be found by file name across calls
 * and service instances. lastChangeTime and lastSaveTime decide whether a save is due, and
 * activeDownloads keeps a foreground notification up until the last counted download ends.
 */
package com.solneria.lyrics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a LocalBinder around this instance from onBind, and started clients send the
 * ACTION_ constants below. Both paths end in the same methods, so a bound call and a started
 * action share currentCache and every bookkeeping field.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file whose map is current. The empty string means the current map is not
     * yet tied to any file, and selectCache handles that case by merging rather than saving.
     */
    private String currentFilename = "";
    /**
     * A load waiting for a running save. The saver receiver starts it once the save ends in any
     * outcome, and startLoader clears it when that name is loaded.
     */
    private String queuedFilename = "";

    /**
     * Both are in milliseconds since the epoch. lastSaveTime is the start time of the last save
     * that reported SAVED. lastChangeTime is stamped on every status change, load and merge, and
     * hasUnsavedChanges compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Registry of maps by cache file name. It is static, so all instances share it, and a map
     * registered by one service instance can still be found after onDestroy and a new onCreate. It
     * is null until the first putCacheMap creates it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private LocalBroadcastManager localBroadcaster;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads started by enqueueDownload that have not yet reported an end. Each end
     * decrements it, clamped at zero, and reaching zero triggers saveIfChanged and drops the
     * foreground notification.
     */
    private int activeDownloads;
    /**
     * Name of the file a save is running for, or empty. Only one save is tracked, and a result for
     * any other name is ignored.
     */
    private String savingFilename;
    /**
     * Name of the file a plain load is running for, or empty. Merge loads started by
     * mergeCacheFile never set it.
     */
    private String loadingFilename;
    /**
     * Keys of downloads this service is following. It is created lazily and set back to null
     * whenever the last key is removed, so null and empty mean the same.
     */
    private Set<String> downloadQueue;

    /**
     * Installed on every map this class makes current. It turns a map's delete result into a
     * DELETED broadcast on success, or into an ERROR broadcast naming the failing path otherwise.
     */
    private AudioCacheMap.Callback deleteCallback = new AudioCacheMap.Callback() {
        @Override
        public final void onDeleteResult(final String key, final String filepath, final boolean success) {
            if (success) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * The map in use before any file is selected; it has no name until selectCache gives it one.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Folds another cache file into the current map. The file is skipped if it is the current one
     * or was flagged not found. Otherwise the loader is started with MERGE_AND_DELETE, and
     * AudioCacheLoaderReceiver merges the loaded map and deletes the file. After a merge or a
     * FILE_NOT_FOUND result the name is flagged, so later calls skip it. An ERROR result leaves it
     * unflagged, so a later call tries again. loadingFilename is not set here, so this load does
     * not block a plain load.
     */
    public final void mergeCacheFile(final String filename) {

        if (filename.length() > 0) {

            boolean markedNotFound;

            if (filename.length() > 0) {
                final SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                // Reads the flag that markNotFound writes, from the same preferences file and
                // under the same key form; a missing flag reads as false.
                markedNotFound = sharedPref != null && sharedPref.getBoolean("notfound_" + filename, false);
            } else {
                markedNotFound = false;
            }

            if (!markedNotFound && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                intent.putExtra("com.solneria.lyrics.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If no map is registered under the name, a placeholder becomes current at once and a load
     * starts: with merge the current map itself, so its entries are kept, else an empty one. The
     * LOADED result later calls back here with merge set. A merge happens only when the
     * registered map is a different object from the current one. mergeFrom copies from the
     * current map into the registered one.
     */
    private void setCurrentCache(final String filename, final boolean merge) {

        // Looks the name up in the static registry; null means no map has been registered for it
        // yet.
        final AudioCacheMap cache = getCacheMap(filename);

        if (cache == null) {

            // With merge off, the old current map is simply replaced in currentCache. selectCache
            // has already registered and saved it first whenever it had a name.
            currentCache = merge && currentCache != null ? currentCache : new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            // Attaching the listener makes status changes on the placeholder stamp lastChangeTime
            // and get broadcast.
            currentCache.statusListener = statusListener;
            // The placeholder is registered before the load starts, so a second selection of the
            // same name finds this map instead of building another placeholder.
            putCacheMap(filename, currentCache);

            startLoader(filename);
        } else {
            // onDestroy clears the callback and listener on the current map while the registry
            // still holds that map, so both are attached again whenever a registered map becomes
            // current.
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusListener;

            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }

        // Set only after the map is switched. selectCache, the loader receiver and
        // FileDownloaderReceiver all compare names against this field.
        currentFilename = filename;
    }

    /**
     * Makes the map for filename current. An empty name, or the name already current, changes
     * nothing.
     */
    public final void selectCache(final String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                // The current map has no name yet, so instead of being saved, its entries are
                // carried into the new file's map through a merge.
                if (!(currentFilename != null && currentFilename.length() > 0)) {
                    setCurrentCache(filename, true);
                    return;
                }
                // The outgoing map is registered and saved under its own name before the switch,
                // so getCacheMap can find it again and its changes reach disk.
                putCacheMap(currentFilename, currentCache);

                saveCache(currentFilename);
            }
            // Reached when the old map was saved, or when there was no current map at all.
            setCurrentCache(filename, false);
        }
    }

    /**
     * Actions accepted by onStartCommand. ACTION_START and ACTION_SET_ITEM only start the service;
     * the others save, load, download or delete as handled there.
     */
    public static final String ACTION_START = "com.solneria.lyrics.AudioCache.action.START";

    public static final String ACTION_LOAD_CACHE = "com.solneria.lyrics.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.solneria.lyrics.AudioCache.action.SAVE_CACHE";
    public static final String EXTRA_FILENAME = "com.solneria.lyrics.extra.FILENAME";
    /**
     * With this extra true, ACTION_SAVE_CACHE saves only when hasUnsavedChanges is true;
     * requestSave sends it that way.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.solneria.lyrics.extra.ONLY_IF_CHANGED";

    public static final String ACTION_SET_ITEM = "com.solneria.lyrics.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD = "com.solneria.lyrics.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.solneria.lyrics.AudioCache.action.DELETE";

    /**
     * Download extras. The source URI doubles as the item key in the current map, and
     * enqueueDownload sets the target path to the map's file path for that key.
     */
    public static final String EXTRA_FROM_URI = "com.solneria.lyrics.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.solneria.lyrics.extra.TO_PATH";

    public static final String EXTRA_OVERWRITE = "com.solneria.lyrics.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.solneria.lyrics.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.solneria.lyrics.extra.AUTOPLAY_INTENT";

    /**
     * Actions this service sends through LocalBroadcastManager, so only receivers registered in
     * this app's process get them. Each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING = "com.solneria.lyrics.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.solneria.lyrics.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.solneria.lyrics.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.solneria.lyrics.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.solneria.lyrics.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.solneria.lyrics.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_ERROR = "com.solneria.lyrics.AudioCache.broadcast.ERROR";
    public static final String EXTRA_FILE = "com.solneria.lyrics.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.solneria.lyrics.extra.ERROR_MESSAGE";

    public static final String BROADCAST_ALREADY_CACHED = "com.solneria.lyrics.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Sent by statusListener for every status change in a map that has it attached. The state's
     * enum name goes in EXTRA_STATUS and the key in EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.solneria.lyrics.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.solneria.lyrics.extra.STATUS";

    /**
     * Size passed to every AudioCacheMap constructor in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Only results for the file in savingFilename are acted on; results for other names are
     * ignored. lastSaveTime moves only on SAVED, to the time that save was started, so a cancelled
     * or failed save, and a change made while a save runs, leave the changes counted as unsaved.
     * Any of the three outcomes releases a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solneria.lyrics.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a save started at 5000, with a change stamped at 5200 while it ran,
                    // sets lastSaveTime to 5000; since 5200 > 5000, a save stays due.
                    lastSaveTime = intent.getLongExtra("com.solneria.lyrics.extra.TIMESTAMP", 0);

                    broadcastSaved(filename);

                    // Cleared before the queued load starts, so a save of the same name can be
                    // started again at once.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.solneria.lyrics.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.solneria.lyrics.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcastError sends no key and no message, only an empty EXTRA_FILE.
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Writes the current map under the given name, whatever map that name was registered to
     * before. Callers pass currentFilename or the name from an ACTION_SAVE_CACHE intent.
     */
    private void saveCache(final String filename) {
        startSaver(filename, currentCache);
    }

    private void startSaver(final String filename, final AudioCacheMap cache) {
        // A save for the name already saving is dropped. A save for a different name replaces
        // savingFilename, so AudioCacheSaverReceiver then ignores the earlier save's results
        // because they no longer match.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);

            // Registers this exact map object under the name, so getCacheMap(filename) returns
            // what is being saved.
            putCacheMap(filename, cache);

            intent.putExtra(EXTRA_FILENAME, filename);
            // The start time travels with the request and comes back in the SAVED result, where it
            // becomes lastSaveTime.
            intent.putExtra("com.solneria.lyrics.extra.TIMESTAMP", System.currentTimeMillis());

            savingFilename = filename;

            // ContextCompat uses startForegroundService on API 26 and later, and startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Results from AudioCacheLoader. Merge loads are told apart by the MERGE_AND_DELETE extra read
     * back from the result. Plain loads are matched against currentFilename for LOADED, and
     * against loadingFilename for the other outcomes.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.solneria.lyrics.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.solneria.lyrics.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean merged = false;

                        // A merge never targets the current file, and it runs only if a map is
                        // registered under the loaded name by the time this result arrives.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            final AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {

                                cache.deleteCallback = deleteCallback;

                                cache.statusListener = statusListener;

                                // Entries of the current map are copied into the loaded map, which
                                // then becomes current, so the result holds both sets.
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }

                                currentCache = cache;

                                // The merged map is registered under the current file's name,
                                // taking the old current map's place in the registry.
                                putCacheMap(currentFilename, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is then deleted on a
                                // background task.
                                final File file = getFileStreamPath(filename);
                                final String filepath = file.getAbsolutePath();

                                if (file.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleteFinished(final boolean success) {
                                                    // the result of removing the merged file is not used
                                                }
                                            }
                                    );
                                    task.execute(filepath);
                                }
                                // Flagging and unregistering the merged name stops mergeCacheFile
                                // from requesting it again and drops its map from the registry.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        if (merged) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // combined map.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge set, whatever the placeholder gathered while loading is
                        // folded into the loaded map under setCurrentCache's rules.
                        setCurrentCache(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, so the same name can be loaded again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.solneria.lyrics.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load being tracked is reported; a cancel for any other name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.solneria.lyrics.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra("com.solneria.lyrics.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // A missing merge source is flagged so mergeCacheFile stops asking for it.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.solneria.lyrics.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra("com.solneria.lyrics.extra.MERGE_AND_DELETE", false);

                // Errors of merge loads are dropped without a broadcast. Errors of plain loads are
                // reported only for the tracked name.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading. loadingFilename is
     * set before the service starts, so a second call for the same name in the meantime is
     * dropped.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);

            loadingFilename = filename;

            startService(intent);

            // A queued request for this name is now satisfied, so it is cleared.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Registers a map by name or, given a null map, unregisters the name; null or empty names are
     * ignored. The null case uses remove because ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Deletes the downloaded file for key from the current map. It returns true whenever the
     * device is online and the key is cached, even when the path is empty or the deletion later
     * fails. It returns false when offline, for an empty key, or with no current map. The outcome
     * of the file deletion itself is reported by broadcast.
     */
    public final boolean deleteCache(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {

            if (NetworkState.isOnline()) {
                if (currentCache.isCached(key)) {
                    final String filepath = currentCache.getFilePath(key);
                    if (filepath != null && filepath.length() > 0) {

                        // An existing file is deleted on a background task, and the item is reset
                        // only on success. If the file is already gone, the item is reset at once
                        // with no broadcast.
                        if (new File(filepath).exists()) {

                            FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(final boolean success) {
                                            if (success) {
                                                // The item stays in the map, unpinned and READY;
                                                // only its file is gone.
                                                currentCache.setPinned(key, false);
                                                currentCache.setState(key, CacheItem.State.READY);

                                                broadcastDeleted(key, filepath);
                                            } else {
                                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
                                            }
                                        }
                                    });

                            task.execute(filepath);
                        } else {
                            currentCache.setPinned(key, false);
                            currentCache.setState(key, CacheItem.State.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The AudioCacheApi accessors from here on forward to currentCache. With no current map, as
     * after onDestroy, getters return an empty string, -1, false, NONE or CacheItem.empty(), and
     * setters do nothing.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    public final CacheItem getCacheItem(final String key) {
        if (currentCache != null) {
            return currentCache.getCacheItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Answers with contains, so any key present in the current map reports true here, whatever its
     * pin setting.
     */
    public final boolean isPinned(final String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(final String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        } else {
            return false;
        }
    }

    public final void setPinned(final String key, final boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(key, pinned);
        }
    }

    @Override
    public final int getProgress(final String key) {
        if (currentCache != null) {
            return currentCache.getProgress(key);
        } else {
            return -1;
        }
    }

    public final void setProgress(final String key, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final CacheItem.State getState(final String key) {
        if (currentCache != null) {
            return currentCache.getState(key);
        } else {
            return CacheItem.State.NONE;
        }
    }

    public final void setState(final String key, final CacheItem.State status) {
        if (currentCache != null) {
            currentCache.setState(key, status);
        }
    }

    public final void setProgressAndState(final String key, final int progress, final CacheItem.State status) {
        if (currentCache != null) {
            currentCache.setProgressAndState(key, progress, status);
        }
    }

    public final String getFilePath(final String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        } else {
            return "";
        }
    }

    public final String getTempPath(final String key) {
        if (currentCache != null) {
            return currentCache.getTempPath(key);
        } else {
            return "";
        }
    }

    /**
     * Example: a change stamped at 1000 and a save started at 1200 that reported SAVED give 1000 >
     * 1200, which is false, so nothing is due. Both fields start at zero, so no save is due until
     * something changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * True only for keys this service is following; a null key or a null queue gives false.
     */
    final boolean isQueuedDownload(final String key) {
        return downloadQueue != null && key != null && downloadQueue.contains(key);
    }

    private void addToDownloadQueue(final String key) {
        if (downloadQueue == null) {
            downloadQueue = new ArraySet<>();
        }
        downloadQueue.add(key);
    }

    /**
     * Downloads without overwriting and without an autoplay intent, so a finished download sends
     * no playback intent even with autoplay set.
     */
    public final boolean ensureDownloaded(final String uri, final boolean autoplay) {
        return enqueueDownload(uri, false, autoplay, null);
    }

    /**
     * One builder is kept and reused for the foreground notification and for every progress
     * update, so text and progress set on it carry over between builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final Context context = getApplicationContext();

            // The channel id matches the channel onCreate creates, and setOnlyAlertOnce keeps
            // repeated progress updates from alerting again.
            notificationBuilder =
                    new NotificationCompat.Builder(context, "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a download of fromURI into the current map's file path. It returns true when the key
     * is already being followed, when the file is already on disk and overwrite is false, or when
     * a download was started. It returns false with no current map, with an empty URI, or when
     * offline.
     */
    public final boolean enqueueDownload(final String fromURI, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {

        if (isQueuedDownload(fromURI)) {
            return true;
        }

        // Built before any check. Its text is reset to empty, but a progress bar set earlier on
        // the shared builder is kept.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (currentCache != null && fromURI != null && fromURI.length() > 0) {

            // A cached entry counts only if its file still exists; otherwise it falls through and
            // is downloaded again.
            if (!overwrite && currentCache.isCached(fromURI)) {
                final String filepath = currentCache.getFilePath(fromURI);
                final File path = new File(filepath);
                if (path.exists()) {
                    currentCache.setState(fromURI, CacheItem.State.READY);

                    broadcastAlreadyCached(fromURI, filepath);
                    return true;
                }
            }

            if (NetworkState.isOnline()) {
                // Setting QUEUED goes through the map's status listener, so it stamps
                // lastChangeTime and is broadcast as a status change.
                currentCache.setState(fromURI, CacheItem.State.QUEUED);

                // Creates the cache directory if it is missing, before the temp path for the key
                // is made and recorded.
                final File path = new File(currentCache.getDirectory());
                path.mkdirs();
                final String temppath = currentCache.createTempPath(fromURI);
                currentCache.setTempPath(fromURI, temppath);

                final Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromURI));
                intent.putExtra("com.solneria.lyrics.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the file that is current now; FileDownloaderReceiver
                // compares it with currentFilename when results come back.
                intent.putExtra("com.solneria.lyrics.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.solneria.lyrics.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.solneria.lyrics.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a download that is started is counted and enters the foreground.
                showForegroundNotification(notification);
                startService(intent);

                // Added after the start, so a second enqueue of the same key returns true at the
                // top without starting another download.
                addToDownloadQueue(fromURI);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts one more active download and puts the service in the foreground. Calling
     * startForeground again with the same id replaces the shown notification rather than adding
     * another.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Asks FileDownloader to cancel a download, but only when the key's state is QUEUED or
     * DOWNLOADING. The outcome comes back as a result broadcast handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromURI) {
        if (currentCache != null && fromURI != null && fromURI.length() > 0) {
            final CacheItem.State status = currentCache.getState(fromURI);

            if (status == CacheItem.State.QUEUED ||
                    status == CacheItem.State.DOWNLOADING) {
                final Intent intent = new Intent("com.solneria.lyrics.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, fromURI);
                intent.putExtra("com.solneria.lyrics.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solneria.lyrics.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Each broadcast helper sends through LocalBroadcastManager with CATEGORY_DEFAULT. The
     * download ones carry the URI key in EXTRA_FROM_URI and the local file path in EXTRA_TO_PATH.
     */
    final void broadcastDownloaded(final String fromURI, final String toPath) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(final String fromURI, final String toPath) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ALREADY_CACHED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromURI, final String toPath) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks an error that is not tied to any item.
        intent.putExtra(EXTRA_FILE, "");

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * An error tied to an item carries both the message and the item's key.
     */
    final void broadcastErrorMessage(final String fromURI, final String message) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FROM_URI, fromURI);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Attached to each map that becomes current. Every status change marks the cache as changed,
     * is re-broadcast locally, and is then passed to externalListener when one is set.
     */
    private final AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.State status) {
            // Stamped before broadcasting, so any receiver that reacts to the change already sees
            // a save as due.
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();

            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);

            localBroadcaster.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    private AudioCacheApi.StatusListener externalListener;

    /**
     * LocalBinder wraps this instance, so bound clients call the AudioCacheApi methods on it
     * directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Sets up the notification channel and the current map, then registers the four result
     * receivers. Each registration is guarded by its field being null, which matches onDestroy,
     * since that nulls the fields after unregistering.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Initialized before any download or delete checks NetworkState.isOnline.
        NetworkState.init(this);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        this.notificationManager = notificationManager;

        // Notification channels exist from API 26 on. This low-importance channel keeps download
        // progress quiet and hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel channel =
                    new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map left by the field initializer is kept. A null map, or the AudioCacheMap.EMPTY
        // instance, is replaced with a fresh map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.lyrics.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.solneria.lyrics.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.solneria.lyrics.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.solneria.lyrics.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.lyrics.FileDownloader.broadcast.ERROR");

            // With CATEGORY_DEFAULT in the filter, results sent with that category match; results
            // sent with no categories match as well.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solneria.lyrics.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.solneria.lyrics.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.lyrics.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, intentFilter);

            // No save is tracked right after registration, so a result for a save of any named
            // file from before is ignored.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.solneria.lyrics.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.solneria.lyrics.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.solneria.lyrics.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.lyrics.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, intentFilter);

            loadingFilename = "";
        }

        if (updaterReceiver == null) {

            final IntentFilter intentFilter = new IntentFilter("com.solneria.lyrics.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.solneria.lyrics.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.lyrics.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Handles started requests. Every action returns START_NOT_STICKY, so if the process is
     * killed, the system does not restart the service unless new start requests are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        final String action = intent.getAction();

        // ACTION_START has no work of its own; starting the service runs onCreate if needed and
        // keeps it alive.
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A missing or empty name falls back to the current file; if that is empty too,
            // saveCache ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // If both names are empty, startLoader ignores the request.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The boolean result is not returned to the sender, which learns the outcome from the
            // broadcasts.
            enqueueDownload(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no result reaches this instance afterwards.
     * saveIfChanged runs while currentCache is still set, because startSaver registers and saves
     * that map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map stays in the static registry, so its listener and callback, both bound to this
        // instance, are cleared here. setCurrentCache attaches them again when the map becomes
        // current.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Results from FileDownloader. A result carries the cache file that was current when the
     * download was requested. forCurrentFile is true only if that file is still current. Otherwise
     * a result is applied locally only when the key is also in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.solneria.lyrics.extra.AUDIO_CACHE_FILENAME");
            // A result for the file that is current now is applied in full. A result for another
            // file is applied locally only if its key also exists in the current map, and a
            // DOWNLOADED result for another file is also sent to the updater service.
            final boolean forCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.solneria.lyrics.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || currentCache.contains(key)) {
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setState(key, CacheItem.State.DOWNLOADING);

                        // A download seen here is followed even if this instance did not enqueue
                        // it, but it is not counted in activeDownloads.
                        addToDownloadQueue(key);

                        broadcastDownloading(key, filepath);
                    }
                }
            }
            if ("com.solneria.lyrics.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean wasQueued = false;

                    if (forCurrentFile || currentCache.contains(key)) {
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // A completed download is pinned and marked DOWNLOADED in the current map.
                        currentCache.setPinned(key, true);
                        currentCache.setState(key, CacheItem.State.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // Playback starts by sending the PendingIntent carried with the download.
                        // A cancelled PendingIntent throws CanceledException, which is caught and
                        // ignored.
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (final PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only downloads for the current file, or followed downloads, count as
                        // queued, and that decides whether activeDownloads drops.
                        if (forCurrentFile || isQueuedDownload(key)) {
                            wasQueued = true;
                        }

                        if (downloadQueue != null) {
                            downloadQueue.remove(key);
                            if (downloadQueue.isEmpty()) {
                                downloadQueue = null;
                            }
                        }

                        broadcastDownloaded(key, filepath);

                        // Example: two enqueued downloads make activeDownloads 2. The first
                        // DOWNLOADED makes it 1 and the notification stays. The second makes it 0,
                        // which saves if changed and removes the notification through
                        // stopForeground(true).
                        if (wasQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // a download for another cache file is recorded in that file by the updater service
                    if (!forCurrentFile) {
                        final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
                            if (key != null && !key.isEmpty()) {
                                if (filepath != null && !filepath.isEmpty()) {
                                    final Intent serviceIntent = new Intent("com.solneria.lyrics.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    // All extras of the downloader result, including the autoplay
                                    // ones, are copied onto the updater request before the three
                                    // named extras are set explicitly.
                                    if (intent != null) {
                                        serviceIntent.putExtras(intent.getExtras());
                                    }
                                    serviceIntent.putExtra("com.solneria.lyrics.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    serviceIntent.putExtra("com.solneria.lyrics.extra.KEY", key);
                                    serviceIntent.putExtra("com.solneria.lyrics.extra.PATH", filepath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.solneria.lyrics.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || currentCache.contains(key)) {
                        final long progress = intent.getLongExtra("com.solneria.lyrics.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.solneria.lyrics.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Shows only the last path segment, splitting on a slash first and on a
                        // backslash otherwise. For example, "/data/a/song.mp3" gives "song.mp3",
                        // and a null path gives empty text.
                        final String filename = (path != null) ? (path.lastIndexOf('/') >= 0 ? path.substring(path.lastIndexOf('/') + 1) :
                                path.lastIndexOf('\\') >= 0 ? path.substring(path.lastIndexOf('\\') + 1) : path) : "";
                        final NotificationCompat.Builder builder = getNotificationBuilder();
                        // A determinate bar, with total as its maximum and progress as its current
                        // value, both cast to int.
                        final Notification notification = builder.setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id as the foreground notification, so the update replaces
                        // it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.solneria.lyrics.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || currentCache.contains(key)) {
                        // A cancelled item stays in the map with state CANCELLED. Only downloads
                        // that are followed or belong to the current file release the counter.
                        currentCache.setState(key, CacheItem.State.CANCELLED);

                        if (forCurrentFile || isQueuedDownload(key)) {
                            if (downloadQueue != null) {
                                downloadQueue.remove(key);
                                if (downloadQueue.isEmpty()) {
                                    downloadQueue = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.solneria.lyrics.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || currentCache.contains(key)) {
                        currentCache.setState(key, CacheItem.State.ERROR);

                        // A non-empty message from the downloader is passed on with the key;
                        // otherwise a generic error without a key is broadcast.
                        final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }


                        if (forCurrentFile || isQueuedDownload(key)) {
                            if (downloadQueue != null) {
                                downloadQueue.remove(key);
                                if (downloadQueue.isEmpty()) {
                                    downloadQueue = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Announces that the download for the key has begun writing to toPath.
     */
    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last save.
     * startSaver also ignores an empty name and a save already running for it.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    final void broadcastSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Results from AudioCacheUpdater for downloads that finished for a file that was not current.
     * Only followed keys touch downloadQueue and activeDownloads, while SAVED is broadcast as
     * DOWNLOADED in both branches.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.solneria.lyrics.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.solneria.lyrics.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.solneria.lyrics.extra.PATH");
                    // Autoplay relies on the extras that FileDownloaderReceiver copied onto the
                    // updater request, when the result carries them back.
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (!isQueuedDownload(key)) {
                        broadcastDownloaded(key, path);
                    } else {
                        if (downloadQueue != null) {
                            downloadQueue.remove(key);
                            if (downloadQueue.isEmpty()) {
                                downloadQueue = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.solneria.lyrics.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.solneria.lyrics.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueuedDownload(key)) {
                        if (downloadQueue != null) {
                            downloadQueue.remove(key);
                            if (downloadQueue.isEmpty()) {
                                downloadQueue = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.solneria.lyrics.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.solneria.lyrics.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueuedDownload(key)) {
                        if (downloadQueue != null) {
                            downloadQueue.remove(key);
                            if (downloadQueue.isEmpty()) {
                                downloadQueue = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * An error with a message but no key and no EXTRA_FILE.
     */
    final void broadcastError(final String message) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);

        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Saves through a live instance when one is given. Otherwise it starts the service with
     * ACTION_SAVE_CACHE and EXTRA_ONLY_IF_CHANGED, which the started instance checks against its
     * own change times.
     */
    static void requestSave(final Context context,
                            final AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            final Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Flags a cache file name in the same preferences that mergeCacheFile reads. apply updates the
     * in-memory value at once and writes to disk in the background, so a following read already
     * sees true.
     */
    private static void markNotFound(final Context context, final String filename) {

        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                final SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

}
