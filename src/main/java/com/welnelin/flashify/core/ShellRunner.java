/*
 * Turns a callback-style shell into blocking calls. runCommand passes the commands, a new id and
 * the listener to shell.a, then polls the results map, which the listener fills under resultLock.
 * Polling stops when output under that id appears or five minutes pass. One instance is shared
 * through getInstance, and runCommand is synchronized, so calls on that instance run one at a
 * time.
 */
package com.welnelin.flashify.core;

import android.os.SystemClock;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ShellRunner {

    private static ShellRunner instance;
    private b.a.a.f shell;
    private b.a.a.h listener;
    /**
     * Keyed by command id; each entry lives only until runCommand takes it out.
     */
    SparseArray<List<String>> results;
    static final Object resultLock = new Object();

    private ShellRunner() {
        this.results = new SparseArray<>();
        this.listener = new b.a.a.h() {
            @Override
            public synchronized void a(int commandCode, int exCode, List<String> output) {
                ShellRunner.this.log("Listener called. Output: " + output);
                synchronized (resultLock) {
                    results.put(commandCode, output);
                }
            }
        };
        this.shell = new b.a.a.d_2().a().a(true).b(false).b();
    }

    public static ShellRunner getInstance() {
        if (instance == null)
            instance = new ShellRunner();
        return instance;
    }

    private void log(String text) {
        // Debug output is discarded
    }

    public synchronized List<String> runCommand(String... commands) {
        log("Command was: " + Arrays.toString(commands));
        log("Waiting..");
        SystemClock.sleep(1);
        // The id mixes the array's identity hash, thread time and a random int, then hashes the
        // concatenated string to fit the int key.
        int id = ((commands.hashCode() + SystemClock.currentThreadTimeMillis() + new Random().nextInt()) + "").hashCode();
        shell.a(commands, id, listener);
        List<String> output = null;
        long waited = 0;
        long timeout = 5 * 60 * 1000;
        // Checks every 10 ms; after 300000 ms of waiting without output, the result is null.
        while (output == null && waited < timeout) {
            synchronized (resultLock) {
                output = results.get(id);
            }
            waited += 10;
            SystemClock.sleep(10);
        }
        log("Result was: " + output);
        synchronized (resultLock) {
            results.remove(id);
        }
        return output;
    }
}
