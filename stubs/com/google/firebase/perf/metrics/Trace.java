// Stand-in for com.google.firebase.perf.metrics.Trace (firebase-perf, not served by Maven Central): start and stop,
// the duration goes to the log.
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {
    private final String name;
    private long startNanos = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    /** Only the first stop of a started trace counts. */
    public void stop() {
        if (startNanos < 0) return;
        Log.d("Trace", name + ": " + (System.nanoTime() - startNanos) / 1_000_000 + " ms");
        startNanos = -1;
    }
}
