/*
 * Marks one key as downloaded in a named cache and saves that cache, on a foreground IntentService
 * thread. It prefers the map that AudioCacheService has registered and falls back to
 * AudioCacheLoader.load. Saving and the notification go through AudioCacheSaver's static methods.
 */
package com.alvovo.muzikamo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Finishes a download for a cache that is no longer current: flags KEY downloaded, with the file
 * name from PATH, in the cache saved under AUDIO_CACHE_FILENAME (the registered map if there is
 * one, else its file), and saves that cache. Replies SAVED or ERROR with the extras it was started
 * with. Started as a foreground service, like the saver.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2131296316;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String event = "ERROR";
        // Any other action skips all work and replies ERROR.
        if ("com.alvovo.muzikamo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.alvovo.muzikamo.extra.KEY");
            final String path = intent.getStringExtra("com.alvovo.muzikamo.extra.PATH");
            // The registered map is changed first, so the flag lands in the map that later saves
            // write. A file is read only when none is registered.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = AudioCacheLoader.load(this, fileName);
            }
            // A missing key or path, or a map that can't be read, leaves event as ERROR and writes
            // nothing.
            if (cache != null && key != null && path != null) {
                // Only the last segment of PATH is kept, so ".../AudioCache/ff_1" is stored as
                // "ff_1", relative to the cache folder.
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                if (AudioCacheSaver.save(this, fileName, cache)) {
                    event = "SAVED";
                }
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.alvovo.muzikamo.AudioCacheUpdater.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
