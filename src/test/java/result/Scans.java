/*
 * Shared helpers for the result tests: scan makes history entries through the app's own pipeline,
 * and the rest drive screens. scan writes a JPEG to the cache and wraps it in a HistoryEntry. It
 * then runs ImageSaverService by hand and starts ClassificationService on the stored entry,
 * polling the repository until that entry has a result. server starts the replacement servers once
 * and records their addresses in system properties. await, open and click mix main-looper idling
 * with real sleeps, because the servers answer on other threads.
 */
package result;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.quarinex.scanner.history.*;
import com.quarinex.scanner.services.*;

import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

import java.io.*;
import java.util.function.BooleanSupplier;

import input.*;
import servers.inference.InferenceServer;

/** Scans made the app's way (HistoryEntry, ImageSaverService, ClassificationService); screen helpers. */
final class Scans {
  /**
   * Intent extra keys the screens use for an entry's timestamp and for an image.
   */
  static final String TIMESTAMP = "com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", IMAGE = "com.quarinex.horsescanner.EXTRA_IMAGE";
  /** Friesian; Thoroughbred with Haflinger; Arabian. */
  static final int DARK = Color.rgb(20, 18, 16), BROWN = Color.rgb(115, 72, 46), LIGHT = Color.rgb(215, 213, 208);
  /**
   * Static, so the servers are started once and reused by every later call in the same process.
   */
  private static InferenceServer server;

  /** The replacement servers (inference, feedback; breed images) on free loopback ports. */
  static InferenceServer server() throws Exception {
    if (server == null) {
      // Port 0 lets the system choose a free port; the wiki server's chosen port is read back into
      // its URL.
      server = InferenceServer.start(0);
      System.setProperty("scanner.wiki.url", "http://127.0.0.1:" + servers.wiki.WikiServer.start(0).getAddress().getPort());
    }
    // Set on every call, unlike the wiki URL, so any change a test made to it is undone by the
    // next scan.
    System.setProperty("scanner.server.url", server.getUrl());
    return server;
  }

  /** A photo with two halves (white and black: Pinto, a breed without image). */
  static HistoryEntry scan(int left, int right) throws Exception {
    server();
    Application app = RuntimeEnvironment.getApplication();
    // The photo is filled with the left colour, then the drawing is clipped to x 120 to 240 and
    // filled with the right one; scan(WHITE, DARK) gives a white left half and a dark right half.
    Bitmap photo = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
    photo.eraseColor(left);
    Canvas canvas = new Canvas(photo);
    canvas.clipRect(120, 0, 240, 180);
    canvas.drawColor(right);
    // A nanoTime name keeps each scan's file separate within a run.
    File file = new File(app.getCacheDir(), System.nanoTime() + ".jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    HistoryEntry entry = new HistoryEntry(new InputImageOrVideo[]{new ImageInput(Uri.fromFile(file), InputSource.CAMERA)});
    // Robolectric only records started services, so the saver's intent is taken from the
    // application shadow and handled synchronously here.
    ImageSaverService.startForEntry(entry);
    Robolectric.buildIntentService(ImageSaverService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    // Classification starts from the entry as the repository stored it after saving.
    ClassificationService.classify(HistoryRepository.getInstance().getEntry(entry.getTimestamp()));
    Intent classify = shadowOf(app).getNextStartedService();
    // onStartCommand is called directly; classification finishes later, so the repository is
    // polled for the result.
    Robolectric.buildService(ClassificationService.class, classify).create().get().onStartCommand(classify, 0, 1);
    HistoryRepository history = HistoryRepository.getInstance();
    await(() -> history.getEntry(entry.getTimestamp()).hasResult());
    // The repository copy is returned because it carries the result and the saved files.
    return history.getEntry(entry.getTimestamp());
  }

  static HistoryEntry scan(int color) throws Exception {
    return scan(color, color);
  }

  /** Runs the main looper until the condition holds (5 s at most). */
  static void await(BooleanSupplier condition) throws Exception {
    // Up to 100 rounds of 50 ms give about 5 s; there is no failure on timeout, so callers assert
    // afterwards. The final idle runs any work posted by the last check.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    ShadowLooper.idleMainLooper();
  }

  /** Starts the screen and lets it load for 1 s. */
  static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    // The screen gets one second of real time, with the looper idling, to finish what it loads on
    // other threads.
    long end = System.currentTimeMillis() + 1000;
    await(() -> System.currentTimeMillis() > end);
    return activity;
  }

  /** The screen as its callers open it for an entry. */
  static <T extends Activity> T open(Class<T> type, HistoryEntry entry) throws Exception {
    return open(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra(TIMESTAMP, entry.getTimestamp()));
  }

  static Intent click(Activity activity, int id, Class<?> screen) throws Exception {
    return click(activity, activity.findViewById(id), screen);
  }

  /** Clicks; returns what it starts, which must be the screen given. */
  static Intent click(Activity activity, View view, Class<?> screen) throws Exception {
    // The looper runs until the tap has started an activity. getNextStartedActivity removes it
    // from the queue, so each click sees only what it started itself. If nothing starts within the
    // wait, the result is null.
    view.performClick();
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // Passing null skips the class check, for taps that start a chooser.
    if (screen != null) org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
    return intent;
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static int vis(Activity activity, int id) {
    return activity.findViewById(id).getVisibility();
  }
}
