// Stand-in for androidx.recyclerview:recyclerview-selection (not on Maven Central): only the members the app calls.
package androidx.recyclerview.selection;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the selected keys of a RecyclerView, tells observers and rebinds changed rows. The adapter
 * calls select/deselect from its own long-press and click handlers.
 */
public class SelectionTracker<K> {
    /** Told after every change of the selection. */
    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(K key, boolean selected) {}
        public void onSelectionChanged() {}
        public void onSelectionRestored() {}
    }

    public static final class Builder<K> {
        private final String id;
        private final RecyclerView view;
        private final ItemKeyProvider<K> keyProvider;
        private final StorageStrategy<K> storage;

        /**
         * detailsLookup is dropped and build() wires no touch handling onto the RecyclerView. The
         * library's builder keeps the lookup and, on build, installs gesture handling that selects
         * rows by itself.
         */
        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.id = selectionId;
            this.view = recyclerView;
            this.keyProvider = keyProvider;
            this.storage = storage;
        }

        public SelectionTracker<K> build() { return new SelectionTracker<>(this); }
    }

    private final Builder<K> config;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();

    private SelectionTracker(Builder<K> config) { this.config = config; }

    public void addObserver(SelectionObserver<K> observer) { observers.add(observer); }
    public boolean hasSelection() { return !selection.isEmpty(); }
    public Selection<K> getSelection() { return selection; }
    public boolean isSelected(K key) { return key != null && selection.contains(key); }

    public boolean select(K key) {
        if (!selection.keys.add(key)) return false;
        changed(key, true);
        return true;
    }

    public boolean deselect(K key) {
        if (!selection.keys.remove(key)) return false;
        changed(key, false);
        return true;
    }

    public boolean clearSelection() {
        if (selection.isEmpty()) return false;
        for (K key : new ArrayList<>(selection.keys)) deselect(key);
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        config.storage.save(state, stateKey(), selection);
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state == null) return;
        for (K key : config.storage.restore(state, stateKey())) selection.keys.add(key);
        for (SelectionObserver<K> o : new ArrayList<>(observers)) o.onSelectionRestored();
        if (config.view.getAdapter() != null) config.view.getAdapter().notifyDataSetChanged();
    }

    private String stateKey() { return "androidx.recyclerview.selection:" + config.id; }

    private void changed(K key, boolean selected) {
        int position = config.keyProvider.getPosition(key);
        RecyclerView.Adapter<?> adapter = config.view.getAdapter();
        if (adapter != null && position >= 0) adapter.notifyItemChanged(position);
        for (SelectionObserver<K> o : new ArrayList<>(observers)) {
            o.onItemStateChanged(key, selected);
            o.onSelectionChanged();
        }
    }
}
