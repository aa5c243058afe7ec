// Stand-in for androidx.recyclerview:recyclerview-selection (not on Maven Central): only the members the app calls.
package androidx.recyclerview.selection;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Saves and restores a selection in a Bundle. */
public abstract class StorageStrategy<K> {
    abstract void save(Bundle out, String key, Selection<K> selection);
    abstract List<K> restore(Bundle in, String key);

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<Long>() {
            @Override void save(Bundle out, String key, Selection<Long> selection) {
                long[] keys = new long[selection.size()];
                int i = 0;
                for (Long k : selection) keys[i++] = k;
                out.putLongArray(key, keys);
            }

            @Override List<Long> restore(Bundle in, String key) {
                List<Long> keys = new ArrayList<>();
                long[] saved = in.getLongArray(key);
                if (saved != null) for (long k : saved) keys.add(k);
                return keys;
            }
        };
    }
}
