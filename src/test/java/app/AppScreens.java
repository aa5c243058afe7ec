/*
 * Base for the screen tests, run under Robolectric: it opens activities with a given or default
 * intent, reads TextView text by id, checks the latest toast and pops the next started activity.
 * The main looper is drained before and after setup, so posted work has run before any assertion.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Shared setup: screens started with their callers' intents. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScreens {
    protected final Application app = RuntimeEnvironment.getApplication();

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        idle(); // the store connection
        // setup() takes the activity through create, start and resume before it is returned.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected void assertToast(int text) {
        org.junit.Assert.assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Removes the intent from the recorded queue, so each call yields the next one, or null once
     * none are left.
     */
    protected static Intent started() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
