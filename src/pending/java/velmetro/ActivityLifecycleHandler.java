/*
 * Turns activity start and stop callbacks into tasks run through Tasks.runOnMain, each built
 * around this handler so the task can reach the shared AdsContainer owner.
 */
package velmetro;

import android.app.Activity;

public final class ActivityLifecycleHandler extends ActivityCallbacks {
    public ActivityLifecycleHandler(AdsContainer adsWrapper) {
        this.owner = adsWrapper;
    }

    @Override
    public final void onStart(Activity activity) {
        StartAdsTask task = new StartAdsTask(this);
        Tasks.runOnMain(task);
    }

    @Override
    public final void onStop(Activity activity) {
        StopAdsTask task = new StopAdsTask(this);
        Tasks.runOnMain(task);
    }

    public final AdsContainer owner;
}
