package usage;

/** Counts the current users (bound clients, restarts) of the classification service in this process. */
public final class UsageCounter {
    private static final UsageCounter INSTANCE = new UsageCounter();
    private int count;

    public static UsageCounter getInstance() {
        return INSTANCE;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized void increment() {
        count++;
    }

    public synchronized void decrement() {
        if (count > 0) count--;
    }
}
