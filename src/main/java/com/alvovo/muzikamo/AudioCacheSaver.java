/*
 * Writes a registered cache map to the app's private file of the same name on an IntentService
 * worker thread and answers with a local broadcast that carries the request's extras. The service
 * runs in the foreground from creation. notification and save are shared with AudioCacheUpdater,
 * which writes maps the same way.
 */
package com.alvovo.muzikamo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, and replies SAVED, or ERROR when there is no such map or the write fails. Started
 * as a foreground service, so that a save outlives the app's leaving.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2131296315;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground is called in onCreate, before any intent is handled, so the notification
        // is up as soon as the service exists.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    /**
     * The notification of a service started with startForegroundService, on the service's channel.
     */
    static Notification notification(final Context context) {
        // The notification has only a title and the system download icon, on the channel named by
        // AudioCacheService.
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.caching))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.alvovo.muzikamo.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // When no map is registered under the name, nothing is written and the reply is ERROR.
        final String event = cache != null && save(this, fileName, cache) ? "SAVED" : "ERROR";
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.alvovo.muzikamo.AudioCacheSaver.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }

    /**
     * False when the file can't be written.
     */
    static boolean save(final Context context, final String fileName, final AudioCacheMap cache) {
        // MODE_PRIVATE replaces any earlier content of the file. IllegalArgumentException covers a
        // name that openFileInput and openFileOutput reject.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            cache.writeTo(out);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
