/*
 * Lists the cache operations a bound client can call on AudioCacheService, reached through
 * LocalBinder.getService.
 */
package unnamed;

import android.app.PendingIntent;

import com.alvovo.muzikamo.CacheItem;

/**
 * What a bound client reaches of AudioCacheService through its LocalBinder.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.statusChanged passes the item's key as the first argument. The call is made
     * after the map's lock is released, on whichever thread changed the status.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    boolean download(String key);

    boolean startDownload(String key, boolean overWrite, boolean autoPlay, PendingIntent playIntent);

    boolean removeCachedFile(String key);

    String getCurrentCacheName();

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    void setItemFlag(String key, boolean value);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    String getItemPath(String key);

    String getItemFileName(String key);

    /**
     * The client's listener, told of every status change of the current cache.
     */
    void setStatusListener(StatusListener listener);
}
