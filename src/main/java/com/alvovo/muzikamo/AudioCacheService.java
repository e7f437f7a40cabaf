/*
 * Tracks which audio items of the selected cache are downloaded, and drives separate downloader,
 * saver, loader and updater services by intent. Its four inner receivers turn their local
 * broadcasts into changes on currentCache and into AudioCache broadcasts. Requests come as start
 * intents in onStartCommand or as direct calls through the binder from onBind, and end in
 * startDownload, startSaver or startLoader. Maps are shared by file name through a static map, so
 * workers get only a name. Status changes stamp lastChangeTime and finished saves stamp
 * lastSaveTime; comparing them decides whether to save. A foreground notification stays up while
 * activeTasks is above zero.
 */
package com.alvovo.muzikamo;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import android.support.v4.util.ArraySet;
import unnamed.AudioCacheApi;
import android.support.v4.content.ContextCompat;
import unnamed.FileDeleteTask;
import unnamed.LocalBinder;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.StorageUtils;

/**
 * LocalBroadcastManager delivers to the receivers on the main thread, and the state they share
 * with the bound methods lives in plain, unsynchronized fields of this one instance.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Shared by startForeground and the progress updates, so a notify with this id replaces the
     * foreground notification in place rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 2131296314;
    /**
     * Channel id, created in onCreate on Android 8.0 and later and given to the builder;
     * notifications on those versions need an existing channel.
     */
    static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    /**
     * Name of the cache file the current map belongs to; empty until selectCache runs. SAVE_CACHE
     * and LOAD_CACHE fall back to it, and each download carries it so the downloader receiver can
     * tell whether a result still belongs to the current map after a switch.
     */
    String currentFileName = "";

    /**
     * Lazily created by putCache; static so the maps outlive any one service instance and can be
     * fetched by name through getCache. Keys are cache file names.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the save in flight, "" when none; startSaver refuses a second save of the same name,
     * and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Same role for loads: blocks a duplicate startLoader and filters the loader's CANCELLED,
     * FILE_NOT_FOUND and ERROR results.
     */
    private String loadingFileName;
    /**
     * Load waiting for the current save to end; each saver outcome starts it and clears it, and
     * startLoader clears it when it starts that name directly.
     */
    private String pendingFileName = "";

    /**
     * Wall-clock stamps in milliseconds. Unsaved changes exist while the change stamp is later: a
     * change at 2000 after a save at 1500 gives true, and a save at 2500 makes it false again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Optional outside listener, told after the STATUS_CHANGE broadcast; only one is held at a
     * time.
     */
    private AudioCacheApi.StatusListener listener;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Keys queued or downloading; created on first add and set back to null whenever emptied, so a
     * null set means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Foreground task counter; raised only by showForegroundNotification and lowered by the
     * receivers' end events. It is clamped at zero, and reaching zero saves a changed cache and
     * leaves the foreground.
     */
    private int activeTasks;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused so progress updates keep the title, icon and flags and change only the
	 * text and progress.
	 */
	private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Called by AudioCacheMap when an item's file is deleted: with autorepair a DELETED broadcast
     * goes out, otherwise an error broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String filename, final String path, final boolean autorepair) {
            if (autorepair) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.file_not_deleted, path));
            }
        }
    };

    /**
     * Built at construction; onCreate replaces it when null or the EMPTY map and attaches
     * cacheListener, which this initializer leaves unset.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Every status change on the current map passes here: the stamp makes hasChanges true, the
     * STATUS_CHANGE broadcast carries the status by enum name, and the outside listener is told
     * last.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String filename, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent statusChange = new Intent();
            statusChange.setAction("com.alvovo.muzikamo.AudioCache.broadcast.STATUS_CHANGE");
            statusChange.addCategory(Intent.CATEGORY_DEFAULT);
            statusChange.putExtra("com.alvovo.muzikamo.extra.STATUS", status.name());
            statusChange.putExtra("com.alvovo.muzikamo.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(statusChange);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Sets up the notification channel, makes sure currentCache exists and reports status changes,
     * and registers the four receivers, each behind a null check so a receiver is never registered
     * twice.
     */
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_CHANNEL_ID, this.getString(R.string.notification_channel_name_audio_cache),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, keeps
            // the frequent progress updates silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // Must be attached before any receiver can change a status, otherwise no STATUS_CHANGE
        // broadcast or lastChangeTime stamp would follow.
        currentCache.statusListener = cacheListener;
        // LocalBroadcastManager only carries broadcasts sent inside this process. A broadcast
        // matches only if each of its categories is in the filter, hence CATEGORY_DEFAULT on every
        // filter.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.alvovo.muzikamo.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.alvovo.muzikamo.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.alvovo.muzikamo.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.alvovo.muzikamo.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.alvovo.muzikamo.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.alvovo.muzikamo.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.alvovo.muzikamo.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.alvovo.muzikamo.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.alvovo.muzikamo.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.alvovo.muzikamo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.alvovo.muzikamo.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.alvovo.muzikamo.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.alvovo.muzikamo.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.alvovo.muzikamo.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.alvovo.muzikamo.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches start intents by action; an intent without an action would throw at the first
     * equals call. Unknown actions fall through to the return.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM only cause the service to be created and stay alive.
        if (action.equals("com.alvovo.muzikamo.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.alvovo.muzikamo.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
            // With no file name extra the current file is used; if both are empty, saveCache
            // reaches startSaver, which ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.alvovo.muzikamo.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status changed after the last
            // finished save.
            if (! onlyIfChanged || hasChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.alvovo.muzikamo.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoader ignores an empty name and one equal to the load already running.
            startLoader(fileName);
        } else if (action.equals("com.alvovo.muzikamo.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.alvovo.muzikamo.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("com.alvovo.muzikamo.extra.FROM_URI");
            final boolean overWrite = intent.getBooleanExtra("com.alvovo.muzikamo.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.alvovo.muzikamo.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra("com.alvovo.muzikamo.extra.AUTOPLAY_INTENT");
            // overWrite only controls whether startDownload may skip a file already on disk.
            startDownload(uri, overWrite, autoPlay, playIntent);
        } else if (action.equals("com.alvovo.muzikamo.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.alvovo.muzikamo.extra.FROM_URI");
            // DELETE takes the item key from FROM_URI, the same extra downloads use.
            removeCachedFile(uri);
        }

        // Not restarted by the system after being killed; only a new start or bind brings it back.
        return START_NOT_STICKY;
    }

    /**
     * Each call must be matched by exactly one decrement in a receiver, or the notification would
     * stay up too long or go away too early.
     */
    private void showForegroundNotification(final Notification notification) {
        activeTasks++;
        startForeground(NOTIFICATION_ID, notification);
    }
    
    /**
     * Used at shutdown and when activeTasks reaches zero; unlike saveCache it does nothing without
     * unsaved changes, and startSaver drops an empty currentFileName.
     */
    private void saveCurrentCache() {
        if (hasChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Saves unconditionally, even when nothing changed since the last save.
     */
    final void saveCache(final String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Only the name travels in the intent; the map is published in the static caches under that
     * name first. savingFileName blocks a repeat until a saver result clears it.
     * startForegroundService lets the save start while the app is in the background on Android 8.0
     * and later.
     */
    private void startSaver(final String fileName, final AudioCacheMap cache) {
         if (fileName != null && fileName.length() > 0 && cache != null && ! fileName.equals(savingFileName)) {
            final Intent saver = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            saver.putExtra("com.alvovo.muzikamo.extra.FILENAME", fileName);
             savingFileName = fileName;
             ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Started with plain startService; when LOADED arrives, the result is picked up by name from
     * the static caches.
     */
    final void startLoader(final String fileName) {
        if (fileName != null && fileName.length() > 0 && ! fileName.equals(loadingFileName)) {
            final Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.alvovo.muzikamo.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loader);
            // A direct start satisfies a waiting load of the same name, so it is not started a
            // second time after the save.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Empty or null names are ignored, and a null map removes the entry for that name.
     */
    public static void putCache(final String fileName, final AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null when the name is empty, nothing was stored yet, or the name is unknown.
     */
    public static AudioCacheMap getCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }

    /**
     * Makes the map for fileName current. Unknown name: a fresh map is registered and a load
     * starts to fill it. Known name: both listeners move to that map, and with copyCurrent the
     * previous current map's entries are merged into it first, so items set meanwhile survive.
     * Either way currentFileName follows.
     */
    final void selectCache(final String fileName, final boolean copyCurrent) {
        // move the current data
        final AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentCache.statusListener = cacheListener;
            putCache(fileName, currentCache);
            // Registered before loading, so a later LOADED for this name finds it through
            // getCache.
            startLoader(fileName);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = cacheListener;
            // Skipped when the map is already current, which would otherwise be merged into
            // itself.
            if (copyCurrent && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Set semantics: adding a key twice keeps one entry.
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isDownloadPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Plain download: no overwrite, no autoplay, no play intent.
     */
    public final boolean download(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * setOnlyAlertOnce keeps the repeated notify calls from alerting again, and setOngoing keeps
     * the notification from being swiped away while tasks run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.caching))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already on disk, or now queued; false when
     * there is no current map, the key is empty, or storage is unavailable. Only the queued case
     * starts a foreground task.
     */
    public final boolean startDownload(final String key, final boolean overWrite, final boolean autoPlay, final PendingIntent playIntent) {
        // already in queue?
        if (isDownloadPending(key)) {
            return true;
        }
        if (currentCache != null && key != null && key.length() > 0) {
            // The map entry alone is not enough: if its file is gone, the item is downloaded
            // again.
            if (! overWrite && currentCache.isInCache(key)) {
                final String path = currentCache.getPath(key);
                File f = new File(path);
                if (f.exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Without storage, no notification, status or pending entry is recorded.
            if (StorageUtils.isStorageAvailable()) {
                // Counted only here, where a task starts that the receivers end. Clears text left
                // over from the previous download's progress.
                final Notification notification = getNotificationBuilder().setContentText("").build();
                showForegroundNotification(notification);
                // QUEUED goes through cacheListener, so this also stamps lastChangeTime and
                // broadcasts STATUS_CHANGE.
                currentCache.setStatus(key, CacheItem.Status.QUEUED);
                // Creates the cache directory if missing; the result of mkdirs is not checked.
                new File(currentCache.getCacheDir()).mkdirs();
                // The file name must be set before getPath is read below, since the target path is
                // built from it.
                final String fileName = currentCache.createFileName(key);
                currentCache.setFileName(key, fileName);
                final Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.alvovo.muzikamo.extra.FROM_URI", key);
                downloader.putExtra("com.alvovo.muzikamo.extra.TO_PATH", currentCache.getPath(key));
                downloader.putExtra("com.alvovo.muzikamo.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.alvovo.muzikamo.extra.AUTOPLAY", autoPlay);
                // Tags the job with the cache it was started for; the downloader receiver compares
                // this with currentFileName.
                downloader.putExtra("com.alvovo.muzikamo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.alvovo.muzikamo.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloader.putExtra("com.alvovo.muzikamo.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The downloader always receives OVERWRITE false; overWrite only decided above
                // whether the on-disk shortcut was skipped.
                downloader.putExtra("com.alvovo.muzikamo.extra.OVERWRITE", false);
                // MIME types the downloader is asked to refuse, held in an ArrayList because
                // putStringArrayListExtra takes one.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.alvovo.muzikamo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloader);
                // Recorded after the start; a DOWNLOADING broadcast adds the key as well, and the
                // set keeps one entry.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the key is in the current map, before the asynchronous delete has
     * finished; a failure is reported later by an error broadcast. Returns false without a map,
     * with an empty key, without storage, or for an unknown key.
     */
    public final boolean removeCachedFile(final String key) {
        if (currentCache != null && key != null && key.length() > 0 && StorageUtils.isStorageAvailable()) {
            if (currentCache.isInCache(key)) {
                final String path = currentCache.getPath(key);
                // An entry with an empty path is left unchanged although true is returned.
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Deleting runs as a task; on success the item returns to READY and not
                        // downloaded, and DELETED is broadcast with the key and path.
                        new FileDeleteTask(new FileDeleteTask.Listener() {
                            @Override
                            public final void onFinished(final boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(key, false);
                                    currentCache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.file_not_deleted, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // No file to delete: the flags are reset at once and no DELETED broadcast
                        // goes out.
                        currentCache.setDownloaded(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the current map's cache directory, not currentFileName, or "" once onDestroy has
     * cleared currentCache.
     */
    public final String getCurrentCacheName() {
        if (currentCache != null) {
            return currentCache.getCacheDir();
        }
        return "";
    }

    /**
     * The accessors below share one rule: with no current map, which happens only after onDestroy,
     * they return a neutral value or do nothing.
     */
    public final CacheItem getCacheItem(final String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(final String key) {
        return currentCache != null ? currentCache.hasItem(key) : false;
    }

    public final boolean isInCache(final String key) {
        return currentCache != null ? currentCache.isInCache(key) : false;
    }

    /**
     * The flag set is the item's downloaded flag.
     */
    public final void setItemFlag(final String key, final boolean value) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, value);
        }
    }

    /**
     * Progress passes straight to the map; no range check happens here.
     */
    public final void setItemProgress(final String key, final int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemProgressStatus(final String key, final int progress, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, progress, status);
        }
    }

    public final String getItemPath(final String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    public final String getItemFileName(final String key) {
        return currentCache != null ? currentCache.getFileName(key) : "";
    }

    /**
     * Replaces any earlier listener; null stops the forwarding.
     */
    public final void setStatusListener(final AudioCacheApi.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Receivers go first so no late result touches the map, and the in-flight names are reset so
     * saveCurrentCache is not blocked by a save still marked as running. The final save's result
     * is not seen here since the saver receiver is gone. Listeners are then cut from the map,
     * which may stay reachable through the static caches, so it no longer calls into this service.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Keeps the default behavior; any save happens in onDestroy if the service is destroyed.
     */
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service, so in-process clients call its
     * methods directly.
     */
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every AudioCache event here uses CATEGORY_DEFAULT and reaches only receivers in this process
     * through LocalBroadcastManager.
     */
    final void broadcastDownloaded(final String key, final String path) {
        final Intent downloaded = new Intent();
        downloaded.setAction("com.alvovo.muzikamo.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.alvovo.muzikamo.extra.FROM_URI", key);
        downloaded.putExtra("com.alvovo.muzikamo.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Sent instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent alreadyInCache = new Intent();
        alreadyInCache.setAction("com.alvovo.muzikamo.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCache.putExtra("com.alvovo.muzikamo.extra.FROM_URI", key);
        alreadyInCache.putExtra("com.alvovo.muzikamo.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(alreadyInCache);
    }

    final void broadcastLoaded(final String fileName) {
        final Intent loaded = new Intent();
        loaded.setAction("com.alvovo.muzikamo.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.alvovo.muzikamo.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loaded);
    }

    /**
     * Used by the saver and loader receivers for a cancelled save or load.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent cancelled = new Intent();
        cancelled.setAction("com.alvovo.muzikamo.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.alvovo.muzikamo.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelled);
    }

    /**
     * The item key goes in FROM_URI, matching DOWNLOADED and ALREADY_IN_CACHE.
     */
    final void broadcastDeleted(final String filename, final String path) {
        final Intent deleted = new Intent();
        deleted.setAction("com.alvovo.muzikamo.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.alvovo.muzikamo.extra.FROM_URI", filename);
        deleted.putExtra("com.alvovo.muzikamo.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deleted);
    }

    /**
     * Generic error: no message and an empty FILE, used when no usable message is available.
     */
    final void broadcastError() {
        final Intent error = new Intent();
        error.setAction("com.alvovo.muzikamo.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.alvovo.muzikamo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Error with text; FILE names the item key or file concerned.
     */
    final void broadcastErrorMessage(final String filename, final String message) {
        final Intent error = new Intent();
        error.setAction("com.alvovo.muzikamo.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.alvovo.muzikamo.extra.ERROR_MESSAGE", message);
        error.putExtra("com.alvovo.muzikamo.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(error);
    }

	/**
	 * Remembers in private preferences, under "notfound_" plus the name, that a cache file was
	 * merged away or missing. apply writes in the background, so isNotFound sees the flag at once
	 * while the disk write follows later. Empty or null names are ignored.
	 */
	private static void markNotFound(final Context context, final String fileName) {
    	if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
            	final SharedPreferences.Editor editor = prefs.edit();
            	if (editor != null) {
            		editor.putBoolean("notfound_" + fileName, true);
            		editor.apply();
            	}
        	}
        }
	}
    
    /**
     * Reads the flag markNotFound writes; false when unset or the name is empty. The name must not
     * be null, since its length is read first.
     */
    static boolean isNotFound(final Context context, final String fileName) {
        boolean notFound = false;
    	if (fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
        		notFound = prefs.getBoolean("notfound_" + fileName, false);
        	}
        }
    	return notFound;
    }
    
    /**
     * Size passed to every AudioCacheMap built in this service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles the saver's three outcomes; each acts only when the name matches savingFileName,
     * clears it so a new save of that name can start, then runs a load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alvovo.muzikamo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The stamp makes hasChanges false until the next status change: a save ending
                    // at 5000 after a change at 4000 leaves nothing to save.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent saved = new Intent();
                    saved.setAction("com.alvovo.muzikamo.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.alvovo.muzikamo.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.alvovo.muzikamo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.alvovo.muzikamo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes; MERGE_AND_DELETE marks the load of another cache file whose
     * entries are folded into the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alvovo.muzikamo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.alvovo.muzikamo.extra.MERGE_AND_DELETE", false);
                    // Merge mode: current entries are merged into the loaded map of the other
                    // file, which then becomes current under currentFileName; the source file is
                    // deleted, flagged as not found and dropped from the static caches.
                    if (mergeAndDelete) {
                        if (fileName.length() > 0 && ! fileName.equals(currentFileName)) {
                            final AudioCacheMap fromCache = AudioCacheService.getCache(fileName);
                            if (fromCache != null) {
                                // attach this service's listeners
                                fromCache.deleteListener = mapListener;
                                // Attached before it becomes current so its status changes and
                                // deletions reach this service.
                                fromCache.statusListener = cacheListener;

                                // merge the current cache into it and make it current
                                if (fromCache != currentCache && currentCache != null) {
                                    fromCache.merge(currentCache);
                                }
                                currentCache = fromCache;
                                // Registered under the current name so later saves and getCache
                                // for the current file find the merged map.
                                putCache(currentFileName, currentCache);

                                // The source file sits in the app's private files directory; the
                                // delete result is ignored.
                                final File f = getFileStreamPath(fileName);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public final void onFinished(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                // The merge counts as a change, so the next save writes the merged
                                // map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // copyCurrent true keeps items set while the load was running.
                        selectCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Stamped so the loaded state is saved later even without a further status
                        // change.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.alvovo.muzikamo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.alvovo.muzikamo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.alvovo.muzikamo.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged; otherwise a load of the awaited
                // file ends with a generic error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.alvovo.muzikamo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
                 final boolean mergeAndDelete = intent.getBooleanExtra("com.alvovo.muzikamo.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored and leave loadingFileName as it is.
                if (! mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A result is taken when it was started for the current cache
     * file, or when the current map already holds the key; currentCache is non-null here because
     * onDestroy unregisters this receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // was the file downloaded for the current cache?
            String cacheFileName = intent.getStringExtra("com.alvovo.muzikamo.extra.AUDIO_CACHE_FILENAME");
            boolean sameCache = (cacheFileName != null && cacheFileName.equals(currentFileName));
            if ("com.alvovo.muzikamo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.alvovo.muzikamo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameCache || currentCache.hasItem(key))) {
                    final String path = intent.getStringExtra("com.alvovo.muzikamo.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding again is harmless, since the set keeps one entry per key.
                    addPendingDownload(key);
                    final Intent downloading = new Intent();
                    downloading.setAction("com.alvovo.muzikamo.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.alvovo.muzikamo.extra.FROM_URI", key);
                    downloading.putExtra("com.alvovo.muzikamo.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            }
            // A separate if rather than else-if; the actions differ, so at most one branch runs
            // per broadcast.
            if ("com.alvovo.muzikamo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.alvovo.muzikamo.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A download for another cache still updates the current map when it holds the
                    // same key; the updater branch below then runs as well.
                    if (sameCache || currentCache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.alvovo.muzikamo.extra.TO_PATH");
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // check if we should play it
                        if (intent.getBooleanExtra("com.alvovo.muzikamo.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.alvovo.muzikamo.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // are we still downloading this file?
                        final boolean downloadPending = sameCache || isDownloadPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: two queued downloads give activeTasks 2; the first DOWNLOADED
                        // leaves 1 and the notification up, the second reaches 0, saves a changed
                        // cache and removes the notification with stopForeground(true).
                        if (downloadPending) {
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // if not the current cache, set the downloaded flag on the originating cache
                    if (! sameCache) {
                        final String path = intent.getStringExtra("com.alvovo.muzikamo.extra.TO_PATH");
                        if (cacheFileName != null && ! cacheFileName.isEmpty() && key != null && ! key.isEmpty() && path != null && ! path.isEmpty()) {
                            final Intent updater = new Intent("com.alvovo.muzikamo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updater.putExtras(intent.getExtras());
                            updater.putExtra("com.alvovo.muzikamo.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updater.putExtra("com.alvovo.muzikamo.extra.KEY", key);
                            updater.putExtra("com.alvovo.muzikamo.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.alvovo.muzikamo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.alvovo.muzikamo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameCache || currentCache.hasItem(key))) {
                    long progress = intent.getLongExtra("com.alvovo.muzikamo.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.alvovo.muzikamo.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.alvovo.muzikamo.extra.TO_PATH");
                    // The notification text is the last path segment: "/data/cache/a.mp3" gives
                    // "a.mp3". A backslash is tried only when no slash is found, and a path with
                    // neither is shown whole.
                    String name = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            name = path.substring(pos + 1);
                        } else {
                            name = path;
                        }
                    }
                    // Byte counts are narrowed to int for setProgress, so sizes above
                    // Integer.MAX_VALUE wrap around.
                    final Notification notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) total, (int) progress, false).build();
                    // Same id as the foreground notification, so the progress replaces it in
                    // place.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            } else if ("com.alvovo.muzikamo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.alvovo.muzikamo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameCache || currentCache.hasItem(key))) {
                    // Unlike DOWNLOADED, no AudioCache event of its own goes out; only
                    // cacheListener's STATUS_CHANGE reports the cancel.
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    boolean downloadPending = sameCache || isDownloadPending(key);
                    if (downloadPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.alvovo.muzikamo.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.alvovo.muzikamo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameCache || currentCache.hasItem(key))) {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.alvovo.muzikamo.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded; otherwise the generic
                    // error with an empty FILE is sent.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(key, message);
                    } else {
                        broadcastError();
                    }
                    boolean downloadPending = sameCache || isDownloadPending(key);
                    if (downloadPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater run for downloads that finished for another cache. Only keys still in
     * pendingDownloads release a foreground task; the current map is not changed here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alvovo.muzikamo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.alvovo.muzikamo.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.alvovo.muzikamo.extra.PATH");
                    // did we plan to play this file?
                    if (intent.getBooleanExtra("com.alvovo.muzikamo.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.alvovo.muzikamo.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    final boolean downloadPending = isDownloadPending(key);
                    if (downloadPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED goes out whether or not the key was still pending.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.alvovo.muzikamo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.alvovo.muzikamo.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean downloadPending = isDownloadPending(key);
                    if (downloadPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.alvovo.muzikamo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.alvovo.muzikamo.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean downloadPending = isDownloadPending(key);
                    if (downloadPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
