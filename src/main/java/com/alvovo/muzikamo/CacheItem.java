/*
 * A plain mutable record, guarded by the lock of the AudioCacheMap that holds it.
 */
package com.alvovo.muzikamo;

/**
 * One cached track of an AudioCacheMap: its file name in the cache folder, whether it is
 * downloaded, the download's progress and its status.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * "" means the item has no file yet, so its path is "".
     */
    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    /**
     * Stands for no item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * String and enum values are immutable, so copying the four fields gives a fully independent
     * item.
     */
    final CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.progress = progress;
        item.status = status;
        return item;
    }
}
