package ads;

/** Keeps the banner that is loaded ahead (none while no ad is preloaded). */
public final class AdManager {
    private static AdContainer currentAdContainer;

    private AdManager() {
    }

    public static synchronized AdContainer getCurrentAdContainer() {
        return currentAdContainer;
    }

    public static synchronized void setCurrentAdContainer(AdContainer container) {
        currentAdContainer = container;
    }
}
