// Replacement for Firebase Cloud Functions (not served on Maven Central): callables are looked up
// by name among the handlers registered in this process; an unknown name fails like a missing
// function does.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {
    /** A function body: takes the call's data, returns its result. */
    public interface Handler {
        Object call(Object data) throws Exception;
    }

    private static FirebaseFunctions instance;
    private final Map<String, Handler> handlers = new HashMap<>();

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public synchronized void register(String name, Handler handler) {
        handlers.put(name, handler);
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    Task<HttpsCallableResult> invoke(String name, Object data) {
        Handler handler;
        synchronized (this) {
            handler = handlers.get(name);
        }
        if (handler == null) {
            return Tasks.forException(new IllegalStateException("NOT_FOUND: no function " + name));
        }
        try {
            return Tasks.forResult(new HttpsCallableResult(handler.call(data)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
