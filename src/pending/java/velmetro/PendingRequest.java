/*
 * Bundles what a queued request carries: the owning RequestQueue, a JSON ads list, a list
 * reference and a ResponseCallback, all set once in the constructor.
 */
package velmetro;

import java.util.ArrayList;

import org.json.JSONArray;

public final class PendingRequest {
    public PendingRequest(RequestQueue owner, JSONArray adsList, ArrayList listRef, ResponseCallback callback) {
        this.owner = owner;
        this.adsList = adsList;
        this.listRef = listRef;
        this.callback = callback;
    }

    public final RequestQueue owner;
    public final JSONArray adsList;
    public final ArrayList listRef;
    public final ResponseCallback callback;
}
