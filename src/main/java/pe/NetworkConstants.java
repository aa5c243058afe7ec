package pe;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

import account.UserStatus;

/** Limits and formats of what the app sends to and loads from its servers. */
public class NetworkConstants {
    /** How long a download may take before the app gives up on it. */
    public static final int MAX_DOWNLOAD_TIME_IN_MS = 15000;
    private static final int MAX_IMAGE_COUNT_PREMIUM = 10;
    private static final int MAX_IMAGE_COUNT_FREE = 3;

    /** The format of the images the app stores and uploads. */
    public static String getFileExtension() {
        return "jpg";
    }

    /** How many images one scan may hold. */
    public static int getMaxImageCount() {
        return UserStatus.getInstance().isPremiumUser() ? MAX_IMAGE_COUNT_PREMIUM : MAX_IMAGE_COUNT_FREE;
    }

    public static boolean isDebug() {
        return Boolean.getBoolean("scanner.debug");
    }

    private static final NetworkConstants INSTANCE = new NetworkConstants();

    public static NetworkConstants getInstance() {
        return INSTANCE;
    }

    /** The notice on the page of a breed the classifier does not recognise yet. */
    public CharSequence getUnsupportedMessage(breeds.Breed breed) {
        return com.quarinex.scanner.MainApp.getAppContext()
                .getString(com.quarinex.horsescanner.R.string.breed_not_supported_yet, breed.getName());
    }

    /** Whether scan images are cropped to what the object detector finds (remote config "detector_enabled"). */
    public boolean isEnabled() {
        return remoteConfig().isDetectorEnabled();
    }

    /** The app's server (inference and feedback), from the setting scanner.server.url; ends with '/'. */
    public static String getInferenceServerUrl() {
        String url = System.getProperty("scanner.server.url", "http://127.0.0.1:8765/");
        return url.endsWith("/") ? url : url + "/";
    }

    /** The switches of the remote config. */
    public static RemoteSwitches remoteConfig() {
        return RemoteSwitches.INSTANCE;
    }

    /** Features the remote config turns on or off; the defaults apply until a fetched config changes them. */
    public static final class RemoteSwitches {
        static final RemoteSwitches INSTANCE = new RemoteSwitches();
        private static final String DETECTOR_ENABLED = "detector_enabled";

        private RemoteSwitches() {
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap(DETECTOR_ENABLED, true));
        }

        /** Whether scan images are cropped to, and images for new posts checked for, a detected horse. */
        public boolean isDetectorEnabled() {
            return FirebaseRemoteConfig.getInstance().getBoolean(DETECTOR_ENABLED);
        }
    }
}
