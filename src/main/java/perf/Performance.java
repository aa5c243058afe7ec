package perf;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

/** Measures how long parts of the app take. */
public final class Performance {
    private Performance() {
    }

    public static Trace startTrace(String name) {
        return FirebasePerformance.startTrace(name);
    }
}
