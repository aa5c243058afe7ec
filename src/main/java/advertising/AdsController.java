package advertising;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarinex.scanner.MainApp;

/**
 * Keeps the app's ad pacing state: whether the intro was completed (no ads before that) and the
 * thresholds of result views between two full-screen ads.
 */
public class AdsController {
    private static final String PREFS = "ads_controller";
    private static final String KEY_INTRO_COMPLETED = "intro_completed";

    public static AdsController instance;

    public static void initialize() {
        if (instance == null) {
            instance = new AdsController();
        }
    }

    public static AdsController getInstance() {
        initialize();
        return instance;
    }

    private SharedPreferences prefs() {
        return MainApp.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isIntroCompleted() {
        return prefs().getBoolean(KEY_INTRO_COMPLETED, false);
    }

    public void onIntroCompleted() {
        prefs().edit().putBoolean(KEY_INTRO_COMPLETED, true).apply();
    }

    public int minThreshold() {
        return 2;
    }

    public int maxThreshold() {
        return 5;
    }
}
