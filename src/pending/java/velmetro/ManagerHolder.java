/*
 * Holds one final RequestQueue reference for code that needs to pass it around.
 */
package velmetro;

public final class ManagerHolder {
    public ManagerHolder(RequestQueue manager) {
        this.manager = manager;
    }

    public final RequestQueue manager;
}
