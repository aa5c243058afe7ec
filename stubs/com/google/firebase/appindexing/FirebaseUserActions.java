// Stands in for Firebase App Indexing's FirebaseUserActions (library not served by Maven Central): remembers the
// actions started and not yet ended in this process.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();
    private final List<Action> running = new ArrayList<>();

    public static FirebaseUserActions getInstance(Context context) { return INSTANCE; }

    public synchronized Task<Void> start(Action action) { running.add(action); return Tasks.forResult(null); }

    public synchronized Task<Void> end(Action action) {
        for (int i = 0; i < running.size(); i++)
            if (running.get(i).url.equals(action.url) && running.get(i).type.equals(action.type)) { running.remove(i); break; }
        return Tasks.forResult(null);
    }

    public synchronized List<Action> getRunning() { return new ArrayList<>(running); }
}
