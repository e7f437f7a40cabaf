/*
 * Runs the cache service end to end under Robolectric as one JUnit test, driven by a system
 * property and printing to standard output.
 */
package com.alvovo.muzikamo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService with the intents of the system property "intents", '|'
 * between them, and prints what it broadcasts and, at the end, the current map's items. Kept out
 * of the plain test run by its name; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() {
        final AudioCacheHost host = new AudioCacheHost(System.out);
        // Without the property, the run is the single command "START".
        host.run(System.getProperty("intents", "START"));
        host.printItems();
        host.close();
    }
}
