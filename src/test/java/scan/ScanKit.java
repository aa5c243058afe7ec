package scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.*;
import com.quarinex.scanner.activities.InferenceActivity;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.history.HistoryRepository;
import com.quarinex.scanner.services.ClassificationService;
import com.quarinex.scanner.services.ImageSaverService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import billing.BillingManager;
import iap.InAppPurchaseManager;
import iap.ProductVariant;
import servers.inference.InferenceServer;

/** Shared setup of the scan tests: the replacement inference server, photos, the app's services run as Android would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ScanKit {
    static final String TS = "com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP";
    static final int BLACK = 0xff1e1c19, MEADOW = 0xff4d993f;
    static InferenceServer server;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void scanSetUp() throws Exception {
        if (server == null) server = InferenceServer.start(0);
        server.setMode("ok");
        System.setProperty("scanner.server.url", server.getUrl());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        idle(); // the store connection
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void unpaid() {
        premium(false);
    }

    /** The store stand-in owns premium (or nothing) and the app reads its purchases again. */
    static void premium(boolean paid) {
        StoreStandIn.owned.clear();
        if (paid) StoreStandIn.owned.add(ProductVariant.LIFETIME.getSku());
        InAppPurchaseManager.getInstance().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, ""), null);
        idle();
        assertEquals(paid, BillingManager.getInstance().isPremium());
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until done (other threads' work lands there); fails after 10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Condition not reached");
    }

    /** A photo file of one colour. */
    Uri photo(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), "photo-" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The next started activity of the type (others started before it are passed over), or null. */
    Intent started(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    /** The next started service of the type whose action ends with the given one ("": has none), or null. */
    Intent service(Class<?> type, String action) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().startsWith(type.getName())
                    && (action.isEmpty() ? i.getAction() == null : i.getAction() != null && i.getAction().endsWith(action))) return i;
        }
        return null;
    }

    /** Robolectric starts no service itself: runs the image saver the app asked for. */
    void runImageSaver() {
        Robolectric.buildIntentService(ImageSaverService.class, service(ImageSaverService.class, "")).create().handleIntent();
        idle(); // its broadcast
    }

    /** Runs the classification the app asked for, against the replacement server. */
    void runClassification() {
        Intent classify = service(ClassificationService.class, "ACTION_CLASSIFY");
        Robolectric.buildService(ClassificationService.class, classify).create().get().onStartCommand(classify, 0, 1);
    }

    /** InferenceActivity started as MainActivity starts it, with its image saving and classification run. */
    InferenceActivity infer(long timestamp) {
        InferenceActivity inference = open(InferenceActivity.class, new Intent(app, InferenceActivity.class).putExtra(TS, timestamp));
        runImageSaver();
        runClassification();
        return inference;
    }

    /** A new camera scan's stored entry. */
    HistoryEntry cameraEntry(int color) throws Exception {
        return HistoryRepository.getInstance().getEntry(new HistoryEntry(new input.InputImageOrVideo[]{
                new input.ImageInput(photo(color), input.InputSource.CAMERA)}).getTimestamp());
    }

    /** All texts shown under the view. */
    static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
