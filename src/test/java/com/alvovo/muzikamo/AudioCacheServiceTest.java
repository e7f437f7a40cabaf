/*
 * Drives the audio cache service end to end through a test host, which takes command strings,
 * intents and a bound API, and then checks the map and the loader directly. One local HTTP server,
 * started on the first setUp and shared by every later test, answers each path with the path
 * itself as the body, so a cached file's contents show which URL was fetched. Each test gets a
 * fresh host in setUp and closes it in tearDown. Assertions read the actions the host heard, files
 * on disk and the static cache registry.
 */
package com.alvovo.muzikamo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AudioCacheApi;

/**
 * AudioCacheService run through AudioCacheHost as the app drives it, then the map's and the
 * loader's rules. A local HTTP server on 127.0.0.1 serves the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Static, so one server and one port serve every test in the class; base ends in a slash so
     * track names append directly.
     */
    private static HttpServer server;
    private static String base;

    private AudioCacheHost host;

    @Before
    public void setUp() throws IOException {
        // Only the first setUp builds the server; later tests reuse it and the same base.
        if (server == null) {
            // Port 0 lets the system pick a free port, and a backlog of 0 means the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                final String path = exchange.getRequestURI().getPath();
                // The body is the request path, so GET /a.mp3 returns the six bytes "/a.mp3",
                // which downloadFetchesBothTracksPlaysAndSaves compares against the saved file.
                final byte[] body = path.getBytes(UTF_8);
                // Only .html paths get an HTML type; failedOrHtmlDownloadIsAnErrorAndLeavesNoFile
                // expects page.html to end as an ERROR even though it is served with status 200.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Paths starting with /missing get 404 but still carry the path as a body; the
                // length passed here must equal the bytes written below.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
                // Closing the response stream ends the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        // A new host per test, so heard actions and the bound API start empty.
        host = new AudioCacheHost(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The key here is the full track URL; the returned file may not exist yet.
     */
    private File fileOf(final String key) {
        return new File(host.api().getItemPath(key));
    }

    @Test
    public void startMakesTheChannelAndReadsTheStrings() {
        host.run("START");
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio cache", manager.getNotificationChannel("audio_cache").getName().toString());
        // The string resource takes a path argument; only its presence in the result is checked.
        assertTrue(host.app.getString(R.string.file_not_deleted, "/x").contains("/x"));
    }

    @Test
    public void downloadFetchesBothTracksPlaysAndSaves() {
        // Robolectric records the broadcast when the service fires this intent, which the
        // assertion on the recorded broadcasts reads.
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("com.alvovo.muzikamo.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.run("SELECT downloads");
        // Clears what SELECT broadcast, so the action sequence checked below starts with the first
        // download.
        host.heard.clear();
        // Track a arrives by intent with autoplay; track b arrives through the bound API without
        // the play intent.
        host.send(new Intent(AudioCacheHost.ACTION + "DOWNLOAD").putExtra(AudioCacheHost.EXTRA + "FROM_URI", base + "a.mp3")
                .putExtra(AudioCacheHost.EXTRA + "AUTOPLAY", true).putExtra(AudioCacheHost.EXTRA + "AUTOPLAY_INTENT", play));
        host.api().startDownload(base + "b.mp3", false, false, null);
        // Captured before settling, while the service is still in the foreground; afterwards the
        // foreground is expected to be stopped.
        final Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        host.settle();

        assertEquals("Caching", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("audio_cache", notification.getChannelId());
        for (final String name : new String[] {"a.mp3", "b.mp3"}) {
            assertTrue(host.api().isInCache(base + name));
            assertEquals(CacheItem.Status.DOWNLOADED, host.api().getCacheItem(base + name).status);
            assertEquals("/" + name, read(fileOf(base + name)));
        }
        // Status broadcasts are stripped; the rest shows the two tracks finishing one after the
        // other, each going DOWNLOADING, DOWNLOADED, SAVED.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "SAVED"), withoutStatus(host.heardActions()));
        // Only track a carried the play intent, so the first recorded broadcast is that intent.
        assertEquals("com.alvovo.muzikamo.test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service()).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedKeyAnswersAlreadyInCache() {
        // The second request for the same URI answers ALREADY_IN_CACHE, with TO_PATH equal to the
        // cached file's path.
        host.run("DOWNLOAD FROM_URI=" + base + "c.mp3 | DOWNLOAD FROM_URI=" + base + "c.mp3");
        assertEquals(fileOf(base + "c.mp3").getPath(), host.last("ALREADY_IN_CACHE").getStringExtra(AudioCacheHost.EXTRA + "TO_PATH"));
        assertTrue(shadowOf(host.service()).isForegroundStopped());
    }

    @Test
    public void failedOrHtmlDownloadIsAnErrorAndLeavesNoFile() {
        // Both the HTML reply and the 404 must end with ERROR as the last action heard, ERROR
        // status, no cache flag and no file.
        for (final String name : new String[] {"page.html", "missing.mp3"}) {
            host.run("DOWNLOAD FROM_URI=" + base + name);
            assertEquals("ERROR", host.heardActions().get(host.heard.size() - 1));
            assertEquals(CacheItem.Status.ERROR, host.api().getCacheItem(base + name).status);
            assertFalse(host.api().isInCache(base + name));
            assertFalse(fileOf(base + name).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileAndClearsTheFlag() {
        host.run("DOWNLOAD FROM_URI=" + base + "d.mp3");
        final File file = fileOf(base + "d.mp3");
        host.run("DELETE FROM_URI=" + base + "d.mp3");

        assertFalse(file.exists());
        assertFalse(host.api().isInCache(base + "d.mp3"));
        // Deleting keeps the item and resets it to READY rather than removing it.
        assertEquals(CacheItem.Status.READY, host.api().getCacheItem(base + "d.mp3").status);
        final Intent deleted = host.last("DELETED");
        assertEquals(base + "d.mp3", deleted.getStringExtra(AudioCacheHost.EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheHost.EXTRA + "TO_PATH"));
    }

    @Test
    public void failedDeleteIsAnErrorNamingThePath() throws IOException {
        host.run("DOWNLOAD FROM_URI=" + base + "e.mp3");
        // The cached file is swapped for a non-empty folder, so the service's delete fails.
        final File file = undeletable(fileOf(base + "e.mp3"));
        host.run("DELETE FROM_URI=" + base + "e.mp3");

        assertTrue(host.last("ERROR").getStringExtra(AudioCacheHost.EXTRA + "ERROR_MESSAGE").contains(file.getPath()));
        // A failed delete leaves the item flagged as cached.
        assertTrue(host.api().isInCache(base + "e.mp3"));
        assertNull(host.last("DELETED"));
    }

    @Test
    public void saveWritesTheFileAndOnlyIfChangedSkipsAnUnchangedCache() {
        host.run("DOWNLOAD FROM_URI=" + base + "f.mp3 | SAVE_CACHE FILENAME=saved");
        assertTrue(host.app.getFileStreamPath("saved").exists());
        assertEquals("saved", host.last("SAVED").getStringExtra(AudioCacheHost.EXTRA + "FILENAME"));

        host.heard.clear();
        // Nothing changed since the save above, so this request writes no file and sends no SAVED.
        host.run("SAVE_CACHE FILENAME=again ONLY_IF_CHANGED=true");
        assertFalse(host.app.getFileStreamPath("again").exists());
        assertNull(host.last("SAVED"));
    }

    @Test
    public void selectingASavedCacheAfterARestartLoadsIt() {
        // SAVE_CACHE without a FILENAME is expected to write to the selected name, which is why
        // the later SELECT can read "mine".
        host.run("SELECT mine | DOWNLOAD FROM_URI=" + base + "g.mp3 | DOWNLOAD FROM_URI=" + base + "h.mp3 | SAVE_CACHE | STOP");
        AudioCacheService.putCache("mine", null); // a new process has no maps
        // With the registry entry gone, this SELECT has to read the saved file, which answers
        // LOADED.
        host.run("SELECT mine");

        assertEquals("mine", host.last("LOADED").getStringExtra(AudioCacheHost.EXTRA + "FILENAME"));
        assertTrue(host.api().isInCache(base + "g.mp3"));
        assertTrue(host.api().isInCache(base + "h.mp3"));
    }

    @Test
    public void loadingAMissingFileIsAnError() {
        host.run("LOAD_CACHE FILENAME=absent");
        assertEquals(List.of("ERROR"), host.heardActions());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheIntoTheCurrentOne() {
        host.run("SELECT old | DOWNLOAD FROM_URI=" + base + "i.mp3 | SAVE_CACHE");
        host.run("SELECT current | DOWNLOAD FROM_URI=" + base + "j.mp3");
        // The command word is the loader's name as the host accepts it; the old cache is merged
        // into the current one and its file deleted.
        host.run("AudioCacheLoader FILENAME=old MERGE_AND_DELETE=true");

        assertEquals("old", host.last("LOADED").getStringExtra(AudioCacheHost.EXTRA + "FILENAME"));
        assertTrue(host.api().isInCache(base + "i.mp3"));
        assertTrue(host.api().isInCache(base + "j.mp3"));
        assertFalse(host.app.getFileStreamPath("old").exists());
        // After merge-and-delete the old name is recorded as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, "old"));
        // The merged result lives in the registry entry of the current cache, not in a new one.
        assertTrue(AudioCacheService.getCache("current").isInCache(base + "i.mp3"));
    }

    @Test
    public void downloadEndingAfterACacheSwitchIsFlaggedInItsOwnCache() {
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("com.alvovo.muzikamo.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.run("SELECT first");
        // The download starts in cache first with the play intent; the switch below happens before
        // it finishes.
        host.api().startDownload(base + "k.mp3", false, true, play);
        host.service().selectCache("second", true);
        host.settle();

        // The finished download is flagged in the saved file of first, and the new cache never
        // gets the key, yet DOWNLOADED is still broadcast.
        assertTrue(AudioCacheLoader.load(host.app, "first").isInCache(base + "k.mp3"));
        assertFalse(host.api().hasItem(base + "k.mp3"));
        assertEquals(base + "k.mp3", host.last("DOWNLOADED").getStringExtra(AudioCacheHost.EXTRA + "FROM_URI"));
        // The play intent still fires exactly once.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
    }

    @Test
    public void boundClientSeesStatusChanges() {
        final List<CacheItem.Status> seen = new ArrayList<>();
        final AudioCacheApi api = host.api();
        api.setStatusListener((key, status) -> seen.add(status));
        // The listener should get just one DOWNLOADING call, and the item should keep progress 40.
        api.setItemProgressStatus("key", 40, CacheItem.Status.DOWNLOADING);
        host.settle();

        assertEquals(List.of(CacheItem.Status.DOWNLOADING), seen);
        assertEquals("DOWNLOADING", host.last("STATUS_CHANGE").getStringExtra(AudioCacheHost.EXTRA + "STATUS"));
        assertEquals(40, api.getCacheItem("key").progress);
    }

    @Test
    public void stopSavesAChangedCacheAndDetachesTheMap() {
        host.run("SELECT stopped");
        host.api().setItemFlag("key", true);
        host.api().setItemStatus("key", CacheItem.Status.READY);
        // The changed cache is saved on STOP, and the map left in the registry loses both
        // listeners.
        host.run("STOP");

        assertTrue(AudioCacheLoader.load(host.app, "stopped").isInCache("key"));
        assertNull(AudioCacheService.getCache("stopped").statusListener);
        assertNull(AudioCacheService.getCache("stopped").deleteListener);
    }

    @Test
    public void mapPastItsCapacityDropsTheLeastRecentlyUsedFile() {
        host.run("DOWNLOAD FROM_URI=" + base + "l.mp3");
        final File file = fileOf(base + "l.mp3");
        // Adding as many new keys as the default capacity pushes l.mp3, the least recently used,
        // out; its file is deleted and DELETED carries its path.
        fill(AudioCacheService.defaultCacheSize());

        assertFalse(file.exists());
        assertFalse(host.api().hasItem(base + "l.mp3"));
        assertEquals(file.getPath(), host.last("DELETED").getStringExtra(AudioCacheHost.EXTRA + "TO_PATH"));
    }

    @Test
    public void droppedFileThatCannotBeDeletedIsAnError() throws IOException {
        host.run("DOWNLOAD FROM_URI=" + base + "m.mp3");
        final File file = undeletable(fileOf(base + "m.mp3"));
        // Here the eviction's delete fails, so an ERROR naming the path is sent and no DELETED.
        fill(AudioCacheService.defaultCacheSize());

        assertTrue(host.last("ERROR").getStringExtra(AudioCacheHost.EXTRA + "ERROR_MESSAGE").contains(file.getPath()));
        assertNull(host.last("DELETED"));
    }

    // The map and the loader.
    @Test
    public void fileNamesAreUniqueInAMapAndStableForAKey() {
        // Capacity 10 and no listener; the map is used without the service.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("Aa", map.createFileName("Aa")); // "Aa" and "BB" share a hash
        // Asking again for a key that already has a name returns that name; a colliding key must
        // get a different one.
        assertEquals(map.getFileName("Aa"), map.createFileName("Aa"));
        assertFalse(map.getFileName("Aa").equals(map.createFileName("BB")));
    }

    @Test
    public void mergeReplacesItemsOfTheSameKeyAndKeepsTheOthers() {
        final AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus("both", CacheItem.Status.READY);
        loaded.setDownloaded("own", true);
        final AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus("both", CacheItem.Status.DOWNLOADING);
        // Items from current replace loaded's item of the same key, while own keeps its flag.
        loaded.merge(current);
        // Changing current afterwards must not reach loaded, which still shows DOWNLOADING.
        current.setStatus("both", CacheItem.Status.ERROR);

        assertEquals(CacheItem.Status.DOWNLOADING, loaded.getItem("both").status);
        assertTrue(loaded.isInCache("own"));
    }

    @Test
    public void corruptCacheFileIsALoadError() throws IOException {
        try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("corrupt"))) {
            // The loader must reject these bytes, so SELECT of this name hears only ERROR.
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        host.run("SELECT corrupt");
        assertEquals(List.of("ERROR"), host.heardActions());
    }

    @Test
    public void mergeAndDeleteOfAMissingFileOnlyFlagsIt() {
        // With no file to merge, the name is only flagged as not found and no broadcast is sent.
        host.run("AudioCacheLoader FILENAME=gone MERGE_AND_DELETE=true");
        assertTrue(AudioCacheService.isNotFound(host.app, "gone"));
        assertTrue(host.heardActions().isEmpty());
    }

    /**
     * Puts a non-empty folder where the file was, so that deleting it fails.
     */
    private static File undeletable(final File file) throws IOException {
        // The && chain stops at the first failing step, and each step must succeed: delete the
        // file, make a folder at its path, then put a file inside so the folder is not empty.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        return file;
    }

    /**
     * Sets the status of that many new keys through the bound API.
     */
    private void fill(final int count) {
        final AudioCacheApi api = host.api();
        // Keys key0 up to key(count-1), each set to READY, so every one is a new item.
        for (int i = 0; i < count; i++) {
            api.setItemStatus("key" + i, CacheItem.Status.READY);
        }
        // Settles once after the whole loop.
        host.settle();
    }

    private static List<String> withoutStatus(final List<String> actions) {
        final List<String> rest = new ArrayList<>(actions);
        // Removes every STATUS_CHANGE from the copy; the caller's list is untouched.
        rest.removeIf("STATUS_CHANGE"::equals);
        return rest;
    }

    private static String read(final File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), UTF_8);
        } catch (IOException e) {
            // Turns the read failure into a test failure, so callers need not declare IOException.
            throw new AssertionError(e);
        }
    }
}
