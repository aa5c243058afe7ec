package scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;
import com.moxun.tagcloudlib.view.TagCloudView;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.InferenceActivity;
import com.quarinex.scanner.activities.InferenceErrorActivity;
import com.quarinex.scanner.activities.MainActivity;
import com.quarinex.scanner.activities.ResultActivity;
import com.quarinex.scanner.activities.SettingsActivity;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.history.HistoryRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import auth.AuthService;
import auth.AuthSession;
import com.quarinex.scanner.ai.siwalu.BreedKeys;
import input.ImageInput;
import input.InputImageOrVideo;
import input.InputSource;

/** InferenceActivity with its fragment and services: the result, its other routes, failures, achievements. */
public class ScanInferenceTest extends ScanKit {

    private InferenceActivity finished(InferenceActivity inference) throws InterruptedException {
        until(inference::isFinishing);
        return inference;
    }

    private void assertResultShown(long timestamp) {
        Intent result = started(ResultActivity.class);
        assertNotNull("ResultActivity not started", result);
        assertEquals(timestamp, result.getLongExtra(TS, -1));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void scanIsSavedClassifiedAndShown() throws Exception {
        premium(true);
        HistoryEntry entry = cameraEntry(BLACK);
        finished(infer(entry.getTimestamp()));
        assertResultShown(entry.getTimestamp());
        HistoryEntry stored = HistoryRepository.getInstance().getEntry(entry.getTimestamp());
        assertEquals("friesian", stored.getResult().getBestGuess().getBreedKey());
        assertTrue(stored.isBitmapCroppedAvailable() && stored.isBitmapHighQualityAvailable());
    }

    @Test
    public void freeUsersWaitThirteenSecondsWatchingTheTagCloud() throws Exception {
        HistoryEntry entry = cameraEntry(BLACK);
        InferenceActivity inference = infer(entry.getTimestamp());
        until(() -> HistoryRepository.getInstance().getEntry(entry.getTimestamp()).hasResult());
        TagCloudView cloud = inference.findViewById(R.id.tagCloud);
        assertTrue(cloud.getAdapter().getCount() > 0);
        assertTrue(cloud.isShown());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(inference.isFinishing());
        premium(true); // so the rest need not be waited for in real time
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(inference.isFinishing());
        assertResultShown(entry.getTimestamp());
    }

    @Test
    public void nothingFoundGoesBackToMainAndStartedForResultReturnsTheEntry() throws Exception {
        premium(true);
        HistoryEntry meadow = cameraEntry(MEADOW);
        finished(infer(meadow.getTimestamp()));
        assertEquals(meadow.getTimestamp(), started(MainActivity.class)
                .getLongExtra("com.quarinex.horsescanner.EXTRA_EMPTY_RESULT_FOR_HISTORY_ENTRY_TIMESTAMP", -1));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        HistoryEntry black = cameraEntry(BLACK);
        InferenceActivity.startForResult(caller, black, null, 7);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        InferenceActivity inference = open(InferenceActivity.class, request.intent);
        runImageSaver();
        runClassification();
        finished(inference);
        assertEquals(Activity.RESULT_OK, shadowOf(inference).getResultCode());
        assertEquals(black.getTimestamp(), InferenceActivity.getHistoryEntryFromIntent(shadowOf(inference).getResultIntent()).getTimestamp());
    }

    @Test
    public void failedImageSavingCancelsTheScan() throws Exception {
        File notAnImage = new File(app.getCacheDir(), "notes.jpg");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        HistoryEntry entry = new HistoryEntry(new InputImageOrVideo[]{new ImageInput(Uri.fromFile(notAnImage), InputSource.CAMERA)});
        InferenceActivity inference = open(InferenceActivity.class, new Intent(app, InferenceActivity.class).putExtra(TS, entry.getTimestamp()));
        runImageSaver();
        assertTrue(inference.isFinishing());
        assertEquals(app.getString(R.string.infView_invalid_input), ShadowToast.getTextOfLatestToast());
        assertNull(HistoryRepository.getInstance().getEntry(entry.getTimestamp()));
        assertNull(service(com.quarinex.scanner.services.ClassificationService.class, "ACTION_CLASSIFY"));
    }

    @Test
    public void backAsksBeforeCancelling() throws Exception {
        HistoryEntry entry = cameraEntry(BLACK);
        InferenceActivity inference = open(InferenceActivity.class, new Intent(app, InferenceActivity.class).putExtra(TS, entry.getTimestamp()));
        inference.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.really_wanna_cancel_inference)));
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(inference.isFinishing());
        inference.onBackPressed();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(inference.isFinishing());
        assertNull(HistoryRepository.getInstance().getEntry(entry.getTimestamp()));
        assertNotNull(service(com.quarinex.scanner.services.ClassificationService.class, "ACTION_CANCEL_CLASSIFICATION"));
    }

    /** The error screen as it arrives from another process (its failure is a Serializable extra). */
    private InferenceErrorActivity errorScreen() {
        Intent sent = started(InferenceErrorActivity.class);
        assertNotNull("InferenceErrorActivity not started", sent);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return open(InferenceErrorActivity.class, Intent.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void serverOverloadShowsItsErrorAndTryNowScansTheSameEntry() throws Exception {
        premium(true);
        server.setMode("overload");
        HistoryEntry entry = cameraEntry(BLACK);
        finished(infer(entry.getTimestamp()));
        InferenceErrorActivity error = errorScreen();
        assertEquals(app.getString(R.string.too_much_homework), text(error, R.id.textViewTitle));
        assertEquals(app.getString(R.string.we_are_currently_receiving_more_requests_please_try_again_later), text(error, R.id.textViewDescription));
        assertTrue(shown(error, R.id.layoutRetry) && shown(error, R.id.tryNowButtonOne));
        assertFalse(shown(error, R.id.layoutOfflineMode));

        server.setMode("ok");
        click(error.findViewById(R.id.tryNowButtonOne));
        assertTrue(error.isFinishing());
        InferenceActivity again = open(InferenceActivity.class, started(InferenceActivity.class));
        runClassification();
        finished(again);
        assertResultShown(entry.getTimestamp());
    }

    @Test
    public void noConnectionOffersTheOfflineModeSettings() throws Exception {
        premium(true);
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("scanner.server.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        finished(infer(cameraEntry(BLACK).getTimestamp()));
        InferenceErrorActivity error = errorScreen();
        assertEquals(app.getString(R.string.we_got_some_troubles_with_your_internet_connection), text(error, R.id.textViewTitle));
        assertFalse(shown(error, R.id.layoutRetry));
        for (int button : new int[]{R.id.btn_settings_nointernet, R.id.btn_settings_androidrejection}) {
            click(error.findViewById(button));
            assertNotNull(started(SettingsActivity.class));
        }
        error.findViewById(R.id.retryLaterButtonOne).performClick();
        assertTrue(error.isFinishing());
    }

    /** A guest who has scanned every closed-world breed but the friesian scans one: "Catch them all" is earned. */
    @Test
    public void newAchievementShowsItsDialogAfterTheScanAndIsSaved() throws Exception {
        System.setProperty("scanner.wiki.url", "http://127.0.0.1:" + servers.wiki.WikiServer.start(0).getAddress().getPort());
        String before = AuthSession.getCurrent() == null ? "" : AuthSession.getCurrent().getUid();
        AuthService.Companion.getInstance().signOut(Robolectric.buildActivity(Activity.class).setup().get());
        until(() -> AuthSession.getCurrent() != null && !AuthSession.getCurrent().getUid().equals(before));
        String uid = AuthSession.getCurrent().getUid();
        Map<String, Object> scanned = new HashMap<>();
        for (String key : BreedKeys.getClosedWorldBreedKeys()) scanned.put(key, 1L);
        assertNotNull(scanned.remove("friesian"));
        FirebaseFirestore.getInstance().collection("users").document(uid).update("scanned", scanned);
        assertFalse(AuthSession.getCurrent().getAchievements().getAll().get("scanAllClosed").isUnlocked());

        premium(true);
        HistoryEntry entry = cameraEntry(BLACK);
        finished(infer(entry.getTimestamp()));
        open(ResultActivity.class, started(ResultActivity.class)); // the reward waits for the next screen
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains(app.getString(R.string.reward_achievement_unlocked)));
        assertTrue(shown, shown.contains(app.getString(R.string.achievement_scan_all_closed)));
        assertTrue(shown, shown.contains(app.getString(R.string.reward_points_earned, 50)));
        Map<?, ?> unlocked = (Map<?, ?>) FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult().get("unlocked");
        assertTrue(unlocked.containsKey("scanAllClosed"));
    }
}
