package classification;

/** Counts how often the classification had to be restarted because its service was killed. */
public final class ClassificationAttempts {
    private static final ClassificationAttempts INSTANCE = new ClassificationAttempts();
    private int count;

    public static ClassificationAttempts getInstance() {
        return INSTANCE;
    }

    public static void countRestart() {
        synchronized (INSTANCE) {
            INSTANCE.count++;
        }
    }

    public synchronized int getCount() {
        return count;
    }
}
