/*
 * Stands in for Android around AudioCacheService under Robolectric. Commands become extras-laden
 * intents for the service or direct starts of helper services. After each command, settle loops
 * over the paused main looper, the helper services' own threads and the AsyncTask threads, and
 * starts whatever the services started, until none has work left. A receiver records the
 * AudioCache broadcasts, and the keys they and the sent intents name decide which items printItems
 * shows.
 */
package com.alvovo.muzikamo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;

import unnamed.AudioCacheApi;
import unnamed.LocalBinder;

/**
 * Does Android's part for AudioCacheService under Robolectric: mounts the external storage,
 * creates the service, hands it intents, starts each service that a service starts, and runs the
 * loopers until all is quiet, so that the local broadcasts arrive. It records, and prints when
 * given a stream, every AudioCache broadcast it hears.
 */
public class AudioCacheHost {

    static final String ACTION = "com.alvovo.muzikamo.AudioCache.action.";
    static final String BROADCAST = "com.alvovo.muzikamo.AudioCache.broadcast.";
    static final String EXTRA = "com.alvovo.muzikamo.extra.";
    /**
     * Only these suffixes of the AudioCache broadcast prefix are heard. Replies of the helper
     * services carry their own prefixes and are not recorded.
     */
    private static final String[] BROADCASTS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
        "DOWNLOADED", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> heard = new ArrayList<>();
    /**
     * Every key named in an intent sent or heard, in order: the items printed at the end.
     */
    final Set<String> keys = new LinkedHashSet<>();
    /**
     * AsyncTasks under way on the host's threads.
     */
    private static final AtomicInteger asyncTasks = new AtomicInteger();
    /**
     * A cached pool starts a thread for each waiting task, so tasks that wait on each other can
     * still finish.
     */
    private static final ExecutorService asyncThreads = Executors.newCachedThreadPool();

    private final PrintStream out;
    private ServiceController<AudioCacheService> controller;
    /**
     * Grows by one for each intent sent, so each startCommand gets its own start id.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            heard.add(intent);
            addKey(intent.getStringExtra(EXTRA + "FROM_URI"));
            if (out != null) {
                out.println(intent.getAction().substring(BROADCAST.length()) + extras(intent));
            }
        }
    };

    AudioCacheHost(final PrintStream out) {
        this.out = out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on real threads, counted up before they start and down when they end.
        // settle can then wait for the count to reach zero.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasks.incrementAndGet();
            asyncThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.decrementAndGet();
                }
            });
        });
        final IntentFilter filter = new IntentFilter();
        for (final String action : BROADCASTS) {
            filter.addAction(BROADCAST + action);
        }
        // A broadcast matches only if the filter lists every category the intent has. The replies
        // add CATEGORY_DEFAULT, so the filter must list it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * The running service, created first if it is not.
     */
    AudioCacheService service() {
        if (controller == null) {
            // The service is created but not started. The first intent still goes through
            // startCommand.
            controller = Robolectric.buildService(AudioCacheService.class).create();
        }
        return controller.get();
    }

    /**
     * What a bound client holds: the service behind onBind's LocalBinder.
     */
    @SuppressWarnings("unchecked")
    AudioCacheApi api() {
        // The cast trusts onBind to return a LocalBinder that wraps the AudioCacheApi.
        return ((LocalBinder<AudioCacheApi>) service().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * Runs the commands between '|', in order.
     */
    void run(final String commands) {
        for (final String command : commands.split("\\|")) {
            // Blank pieces are skipped, so "START||STOP" runs two commands.
            if (command.trim().length() > 0) {
                run1(command.trim());
            }
        }
    }

    /**
     * An action word with NAME=value extras; SELECT name; the simple name of one of the app's
     * services with extras; or STOP.
     */
    private void run1(final String command) {
        // "AudioCacheLoader FILENAME=c" starts that service with FILENAME="c". "X FLAG=true NAME"
        // sends the action X with FLAG as a boolean true and NAME as "". split keeps any later '='
        // inside the value.
        final String[] words = command.split("\\s+");
        if (words[0].equals("SELECT")) {
            service().selectCache(words[1], true);
            settle();
        } else if (words[0].equals("STOP")) {
            stop();
        } else {
            final Intent intent = new Intent();
            for (int i = 1; i < words.length; i++) {
                final String[] pair = words[i].split("=", 2);
                final String value = pair.length > 1 ? pair[1] : "";
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(EXTRA + pair[0], Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(EXTRA + pair[0], value);
                }
            }
            final String className = AudioCacheHost.class.getPackage().getName() + "." + words[0];
            if (serviceClass(className) != null) {
                // AudioCacheService is created before a helper is started, as it is for every
                // other command.
                service();
                startService(intent.setClassName(app, className));
                settle();
            } else {
                send(intent.setAction(ACTION + words[0]));
            }
        }
    }

    /**
     * Hands the intent to the service, as a startService of the app would, and waits until all is
     * quiet.
     */
    void send(final Intent intent) {
        addKey(intent.getStringExtra(EXTRA + "FROM_URI"));
        service();
        // Flags are 0 and start ids rise, as they would across a device's startService calls.
        controller.withIntent(intent).startCommand(0, ++startId);
        settle();
    }

    /**
     * Destroys the service; the next intent creates it again.
     */
    void stop() {
        if (controller != null) {
            controller.destroy();
            // The controller is cleared, so the next service() builds a new instance with fresh
            // state.
            controller = null;
            settle();
        }
    }

    /**
     * Stops the service and stops listening.
     */
    void close() {
        stop();
        // The receiver is removed, so a later host on the same application does not find this one
        // still recording.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Runs the main looper, the services' threads and the AsyncTasks, and starts every service
     * that was started, until none of them has anything left to do. Time passes a millisecond a
     * round, as it does between a device's steps.
     */
    void settle() {
        final ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while (busy) {
            awaitBackground();
            // Each round moves the clock 1 ms and runs whatever is due on the main looper by then.
            main.idleFor(Duration.ofMillis(1));
            // Only one started service is taken per round. Any others wait for the next round,
            // which the started != null condition forces.
            final Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                startService(started);
            }
            busy = started != null || ! main.isIdle() || backgroundBusy();
        }
    }

    /**
     * Creates the service the intent names, starts it with the intent, runs its thread until it is
     * done, and destroys it once it has stopped itself.
     */
    private void startService(final Intent intent) {
        // A snapshot of the loopers before creation. The looper that appears afterwards is the new
        // service's worker thread, which idle() runs until onHandleIntent is done.
        final Set<Looper> before = new HashSet<>(ShadowLooper.getAllLoopers());
        final ServiceController<? extends Service> helper =
                Robolectric.buildService(serviceClass(intent.getComponent().getClassName()), intent).create();
        helper.startCommand(0, 1);
        final List<Looper> threads = new ArrayList<>(ShadowLooper.getAllLoopers());
        threads.removeAll(before);
        for (final Looper looper : threads) {
            shadowOf(looper).idle();
        }
        awaitBackground();
        // IntentService stops itself when its queue is empty. Only then is it destroyed, which
        // ends its worker thread.
        if (shadowOf(helper.get()).isStoppedBySelf()) {
            helper.destroy();
        }
    }

    /**
     * The app's service of that name, or null.
     */
    private static Class<? extends Service> serviceClass(final String className) {
        try {
            // Returns null for a word that is not a class, or for a class that is not a Service.
            // run1 uses that to treat the word as an action.
            return Class.forName(className).asSubclass(Service.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Waits for the AsyncTasks under way, such as a FileDeleteTask.
     */
    private static void awaitBackground() {
        while (backgroundBusy()) {
            try {
                // The wait polls every 5 ms. An interrupt restores the flag and returns without
                // waiting further.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean backgroundBusy() {
        return asyncTasks.get() > 0;
    }

    private void addKey(final String key) {
        if (key != null && key.length() > 0) {
            keys.add(key);
        }
    }

    /**
     * The actions heard, by the word after AudioCache.broadcast., in order.
     */
    List<String> heardActions() {
        final List<String> actions = new ArrayList<>();
        for (final Intent intent : heard) {
            // The prefix is cut off, so "...AudioCache.broadcast.SAVED" becomes "SAVED".
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    /**
     * The last broadcast heard with that word, or null.
     */
    Intent last(final String action) {
        Intent found = null;
        // The whole list is scanned so that the latest match wins.
        for (final Intent intent : heard) {
            if (intent.getAction().equals(BROADCAST + action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Prints each known item of the current map, read through the bound API.
     */
    void printItems() {
        final AudioCacheApi api = api();
        for (final String key : keys) {
            // Keys are taken in the order they were first seen. Keys the current map does not hold
            // are skipped without touching its order, because hasItem does not count as a use.
            if (api.hasItem(key)) {
                final CacheItem item = api.getCacheItem(key);
                out.println("item " + key + " status=" + item.status + " downloaded=" + api.isInCache(key)
                        + " path=" + api.getItemPath(key));
            }
        }
    }

    private static String extras(final Intent intent) {
        final StringBuilder text = new StringBuilder();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            for (final String name : extras.keySet()) {
                // Extras under the app's prefix print by their short name, so
                // "com.alvovo.muzikamo.extra.KEY" prints as KEY; other names print unchanged.
                text.append(' ').append(name.startsWith(EXTRA) ? name.substring(EXTRA.length()) : name)
                        .append('=').append(extras.get(name));
            }
        }
        return text.toString();
    }
}
