package com.quarinex.scanner.gui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayDeque;

/**
 * Shows reward dialogs. A dialog not shown at once waits for the next screen that comes to the front (the scan screen
 * closes right after its result), and dialogs are shown one after the other.
 */
public final class RewardDialogs implements Application.ActivityLifecycleCallbacks {
    private static RewardDialogs instance;
    private final ArrayDeque<AchievementUnlockedDialog> pending = new ArrayDeque<>();
    /** The activity a dialog is shown on right now, or null. */
    private Activity showingOn;

    public static synchronized RewardDialogs getInstance() {
        return instance == null ? instance = new RewardDialogs() : instance;
    }

    /** @param now show on the given activity at once; otherwise on the next activity that resumes */
    public void show(Activity activity, AchievementUnlockedDialog dialog, boolean now) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        pending.add(dialog);
        if (now) showNext(activity);
    }

    private void showNext(Activity activity) {
        if (showingOn != null || pending.isEmpty() || activity.isFinishing()) return;
        showingOn = activity;
        androidx.appcompat.app.AlertDialog dialog = pending.poll().create(activity);
        dialog.setOnDismissListener(d -> {
            showingOn = null;
            showNext(activity);
        });
        dialog.show();
    }

    @Override public void onActivityResumed(Activity activity) { showNext(activity); }
    @Override public void onActivityPaused(Activity activity) { }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { if (activity == showingOn) showingOn = null; }
}
