// Stands in for Firebase App Indexing's FirebaseAppIndex (library not served by Maven Central): keeps the indexed
// pages of this process, keyed by URL.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();
    private final Map<String, Indexable> pages = new LinkedHashMap<>();

    public static FirebaseAppIndex getInstance(Context context) { return INSTANCE; }

    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable i : indexables) pages.put(i.url, i);
        return Tasks.forResult(null);
    }

    public synchronized Indexable get(String url) { return pages.get(url); }
}
