/*
 * getThemeColor resolves an attribute through the context's theme, following references, and
 * returns its raw data; applyStatusBarColor sets the activity window's status bar colour.
 */
package util;

import android.content.Context;
import android.util.TypedValue;

/** Colours of the current theme. */
public class ColorUtils {
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static void applyStatusBarColor(android.app.Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
