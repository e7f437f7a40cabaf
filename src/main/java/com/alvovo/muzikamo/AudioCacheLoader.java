/*
 * Reads a saved cache map from the app's private storage on an IntentService worker thread, one
 * request at a time, registers it with AudioCacheService and answers with a local broadcast.
 * AudioCacheUpdater also calls load, so a map that is not registered can still be read from its
 * file.
 */
package com.alvovo.muzikamo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCache. Replies LOADED, FILE_NOT_FOUND or ERROR, each with the extras it
 * was started with (FILENAME, and MERGE_AND_DELETE as it came).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
        String event = "FILE_NOT_FOUND";
        // A null or empty name, or a name with no file behind it, keeps FILE_NOT_FOUND and nothing
        // is read.
        if (fileName != null && fileName.length() > 0 && getFileStreamPath(fileName).exists()) {
            final AudioCacheMap cache = load(this, fileName);
            if (cache != null) {
                AudioCacheService.putCache(fileName, cache);
                event = "LOADED";
            } else {
                event = "ERROR";
            }
        }
        // putExtras copies the request's extras onto the reply, so a receiver can tell which file
        // the answer is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.alvovo.muzikamo.AudioCacheLoader.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }

    /**
     * The map saved in the app's private file, or null when it can't be read.
     */
    static AudioCacheMap load(final Context context, final String fileName) {
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // IllegalArgumentException is caught as well, because openFileInput throws it for a name
        // that holds a path separator. On any failure the partly filled map is discarded and null
        // is returned.
        try (InputStream in = context.openFileInput(fileName)) {
            cache.readFrom(in);
            return cache;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
