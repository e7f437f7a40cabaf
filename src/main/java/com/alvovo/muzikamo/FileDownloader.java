/*
 * Downloads one URI per intent on an IntentService worker thread, streaming the response body into
 * the target file. Every outcome is sent as a local broadcast that repeats the request's extras.
 * Failures of any kind remove the partial file and end as ERROR, and the connection is always
 * released.
 */
package com.alvovo.muzikamo;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time on its own thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR as local broadcasts. Every broadcast carries the
 * extras it was started with, so AudioCacheService can tell which cache and autoplay request a
 * result belongs to.
 */
public class FileDownloader extends IntentService {

    /**
     * PROGRESS is sent at most this often, and once more when the last byte is written.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        final String uri = intent.getStringExtra("com.alvovo.muzikamo.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.alvovo.muzikamo.extra.TO_PATH"));
        // DOWNLOADING goes out before the connection is opened, so listeners hear it even when the
        // request fails at once.
        localBroadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            // A URI that doesn't open an HTTP connection fails the cast. That ClassCastException
            // is a RuntimeException and also ends as ERROR.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra("com.alvovo.muzikamo.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.alvovo.muzikamo.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before the check, so "audio/x; charset=y" is compared as
            // "audio/x".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // The value is -1 when the server sends no length. Then written never equals total,
            // and only the first chunk and the interval trigger PROGRESS.
            final long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                long written = 0;
                long lastProgress = 0;
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    written += count;
                    final long now = SystemClock.elapsedRealtime();
                    // The first chunk is always reported. With chunks arriving 0, 100 and 260 ms
                    // after it, PROGRESS goes out for the first and the third, and also for the
                    // chunk that makes written equal total.
                    if (lastProgress == 0 || now - lastProgress >= PROGRESS_INTERVAL_MS || written == total) {
                        lastProgress = now;
                        localBroadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                                .putExtra("com.alvovo.muzikamo.extra.PROGRESS_BYTES", written)
                                .putExtra("com.alvovo.muzikamo.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // DOWNLOADED is sent after the try block has closed both streams, so the file is
            // complete when it is heard.
            localBroadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            // The partial file is removed, so a failed download never leaves a file behind at
            // TO_PATH.
            file.delete();
            localBroadcastManager.sendBroadcast(reply(intent, "ERROR")
                    .putExtra("com.alvovo.muzikamo.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(final Intent request, final String event) {
        return new Intent("com.alvovo.muzikamo.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }
}
