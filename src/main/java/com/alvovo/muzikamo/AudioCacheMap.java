/*
 * Keeps one cache's items in an access-ordered LinkedHashMap. Capacity eviction, file naming and
 * the saved binary format all work on that single map. Every method that touches the items takes
 * the map's monitor, and merge takes another map's monitor only on its own. Status listeners are
 * read from volatile fields and called after the lock is released. The delete listener is called
 * from drop, which runs inside a put. writeTo and readFrom share one record layout and keep the
 * least-recently-used order.
 */
package com.alvovo.muzikamo;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AudioCacheApi;

/**
 * The items of one cache by key (the track's URI), least recently used first. Past its capacity
 * the least recently used item is dropped and its file deleted. The saver, loader and updater use
 * a map off the main thread, so every access to the items holds the map's lock; listeners are
 * called outside it, except for drops, which happen inside a change.
 */
public class AudioCacheMap {

    /**
     * onDeleted receives the dropped item's key as its first argument, the full path, and whether
     * the file is gone now.
     */
    public interface DeleteListener {
        void onDeleted(String filename, String path, boolean autorepair);
    }

    /**
     * Stands for no map. Never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder under the external storage that holds the cached tracks.
     */
    private static final String CACHE_FOLDER = "Muzikamo/AudioCache";

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // With the access-order argument set to true, every get or put moves its entry to the end,
        // so the first entry is the least recently used. containsKey and iteration leave the order
        // unchanged.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. With a capacity of 2, a third new key makes the size
                // 3, so the first entry is removed and its file deleted inside the caller's lock.
                if (size() <= size) {
                    return false;
                }
                drop(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the file of a dropped item and reports whether it is gone. An item without a file
     * name has no file and is dropped silently.
     */
    private void drop(final String key, final CacheItem item) {
        final String path = pathOf(item);
        // The volatile field is read once, so a listener swapped by another thread midway is not
        // the one called.
        final DeleteListener listener = deleteListener;
        if (path.length() > 0) {
            final File file = new File(path);
            // gone is true when the delete succeeds or the file was already absent.
            final boolean gone = file.delete() || ! file.exists();
            if (listener != null) {
                listener.onDeleted(key, path, gone);
            }
        }
    }

    /**
     * Copies of other's items go into this map, replacing this map's item for the same key.
     */
    public final void merge(final AudioCacheMap other) {
        // Items are copied under other's lock and put under this map's lock, one after the other.
        // The two locks are never held together, so two merges in opposite directions cannot wait
        // on each other.
        final LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // New keys can push the map past its capacity, so putAll may drop the eldest items and
            // delete their files.
            items.putAll(copies);
        }
    }

    public final synchronized boolean hasItem(final String key) {
        // containsKey does not count as a use, so asking does not change which item is dropped
        // next.
        return items.containsKey(key);
    }

    public final synchronized boolean isInCache(final String key) {
        // get counts as a use and moves the item to the newest end.
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A copy of the item, or an empty item for an unknown key.
     */
    public final synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // The caller gets a copy, so changing it never reaches the map without a setter.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The cache folder plus the item's file name; "" for an unknown key or an item without a file.
     */
    public final synchronized String getPath(final String key) {
        // The lookup counts as a use, like getItem.
        return pathOf(items.get(key));
    }

    private String pathOf(final CacheItem item) {
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getCacheDir(), item.fileName).getPath();
    }

    public final String getCacheDir() {
        // The folder is fixed under the external storage, the same for every map, and is only read
        // when a path is built.
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    /**
     * Named after the key's hash, with a counter when another key of this map has that name.
     */
    public final synchronized String createFileName(final String key) {
        // A key whose hashCode is 255 gets "ff". If another key's item already uses "ff", the name
        // becomes "ff_1", then "ff_2", and so on.
        final String base = Integer.toHexString(key.hashCode());
        String fileName = base;
        for (int n = 1; isFileNameTaken(fileName, key); n++) {
            fileName = base + "_" + n;
        }
        return fileName;
    }

    private boolean isFileNameTaken(final String fileName, final String key) {
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own item is skipped, so asking again for a key that already holds the name
            // gives back the same name.
            if (! entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The item for the key, created if the map has none.
     */
    private CacheItem item(final String key) {
        // Setters on an unknown key create a default item, and that put can evict the eldest item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public final synchronized void setFileName(final String key, final String fileName) {
        item(key).fileName = fileName;
    }

    public final synchronized String getFileName(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public final synchronized void setDownloaded(final String key, final boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public final synchronized void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    public final void setStatus(final String key, final CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is called after the lock is released, so a listener that calls back into
        // the map cannot run while the lock is held.
        statusChanged(key, status);
    }

    public final void setProgressStatus(final String key, final int progress, final CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    private void statusChanged(final String key, final CacheItem.Status status) {
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Writes the items least recently used first, so that readFrom keeps their order.
     */
    public final synchronized void writeTo(final OutputStream stream) throws IOException {
        // Records are a count followed, for each item, by key, file name, downloaded, progress and
        // status name. writeUTF throws UTFDataFormatException, an IOException, for any string
        // longer than 65535 encoded bytes.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }
        // The wrapper is not closed, because the caller owns the stream. Without the flush, the
        // buffered bytes would never reach it.
        out.flush();
    }

    /**
     * Adds the items that writeTo wrote. A cut or foreign stream throws.
     */
    public final synchronized void readFrom(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // A count of zero or less reads nothing. Because item() reuses entries, a key already in
        // the map is overwritten in place, not added twice.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            try {
                // An unknown status name becomes an IOException, so AudioCacheLoader.load returns
                // null for it as it does for a cut stream.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown status", e);
            }
        }
    }
}
