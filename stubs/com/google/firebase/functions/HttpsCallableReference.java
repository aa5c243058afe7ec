// Replacement for Firebase Cloud Functions (not served on Maven Central): a named callable.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {
    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return functions.invoke(name, null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        return functions.invoke(name, data);
    }
}
