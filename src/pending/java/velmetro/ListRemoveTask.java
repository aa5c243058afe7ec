/*
 * Task that, when run, removes one u14d5 listener from the ListHolder's listeners collection, on
 * whichever thread runs the task.
 */
package velmetro;

import com.ironsource.adqualitysdk.sdk.i.u14d5;

public final class ListRemoveTask extends BaseTask {
    public ListRemoveTask(ListHolder listHolder, u14d5 listener) {
        this.listHolder = listHolder;
        this.listener = listener;
    }

    @Override
    public final void a() {
        ListHolder holder = this.listHolder;
        // Removing a listener that is not present leaves the collection unchanged.
        holder.listeners.remove(this.listener);
    }

    public final ListHolder listHolder;
    public final u14d5 listener;
}
