/*
 * Checks links and push messages. follow() resolves a VIEW link through the package manager and
 * opens the matching link activity. It expects that activity to finish, then reports the class and
 * one extra of the screen it started. receive() builds a data message from key and value pairs and
 * delivers it on a worker thread while pumping the main looper. It returns every notification
 * shown so far. The last test saves a new messaging token and polls the user's document until the
 * token appears.
 */
package app;

import static org.hamcrest.CoreMatchers.endsWith;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.*;
import com.google.firebase.messaging.RemoteMessage;
import com.quarinex.scanner.activities.*;
import com.quarinex.scanner.services.AppFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;
import java.util.concurrent.TimeUnit;

import auth.AuthService;

/** Links (through the manifest's VIEW filters) and push messages. */
public class LinksAndPushTest extends AppScreens {
    /**
     * This package prefix is stripped from class names, so results read as short names such as
     * "MainActivity".
     */
    private static final String SCREENS = "com.quarinex.scanner.activities.";

    /** Resolves the link as the system would and returns what the screen it lands on opened. */
    private String follow(String link, Class<? extends Activity> expected, String extra) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's filters must pick the expected link activity before it is opened.
        assertEquals(expected.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        assertTrue(open(expected, view).isFinishing());
        Intent opened = started();
        // The result has the form "ClassName extra", for example "BreedActivity arabian". A
        // missing extra prints as "null".
        return opened.getComponent().getClassName().replace(SCREENS, "") + " " + opened.getStringExtra(extra);
    }

    @Test
    public void aLinkOpensWhatItNames() {
        String key = "com.quarinex.horsescanner.EXTRA_BREED_KEY";
        assertEquals("BreedActivity arabian", follow("https://scanner.quarinex.com/breeds/arabian", TraditionalDeepLinkActivity.class, key));
        assertEquals("DatabaseListActivity null", follow("https://scanner.quarinex.com/breeds", TraditionalDeepLinkActivity.class, key));
        // The dynamic link carries the real link URL-encoded in its link parameter, and the post
        // id p7 reaches the post screen.
        assertEquals("PostWithCommentsActivity p7", follow("https://scanner.quarinex.page.link/?link="
                + Uri.encode("https://scanner.quarinex.com/posts/p7"), DynamicLinkActivity.class, "EXTRA_POST_ID"));
    }

    @Test
    public void aBreedLinkWithAKeyTheBreedDataDoesNotKnowOpensTheBreedList() {
        String key = "com.quarinex.horsescanner.EXTRA_BREED_KEY";
        // An unknown breed key falls back to the breed list, for both kinds of link.
        assertEquals("DatabaseListActivity null", follow("https://scanner.quarinex.com/breeds/unicorn", TraditionalDeepLinkActivity.class, key));
        assertEquals("DatabaseListActivity null", follow("https://scanner.quarinex.page.link/?link="
                + Uri.encode("https://scanner.quarinex.com/breeds/unicorn"), DynamicLinkActivity.class, key));
    }

    @Test
    public void aLinkWithoutTargetOpensTheStartScreen() {
        // An empty extra name yields null, so only the class names are compared.
        assertEquals("MainActivity null", follow("https://scanner.quarinex.page.link/abc", DynamicLinkActivity.class, ""));
        assertEquals("MainActivity null", follow("https://scanner.quarinex.com/posts", TraditionalDeepLinkActivity.class, ""));
    }

    /**
     * JUnit creates a new test instance for each test, so each test gets its own service, built by
     * Robolectric with its lifecycle set up.
     */
    private final AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);

    private List<Notification> receive(String... keysAndValues) throws InterruptedException {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value. An odd count would fail when the missing value is
        // read.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // Delivered on a worker thread, as the messaging client does, while the store answers on the main looper.
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build()));
        delivery.start();
        // Runs the main looper in 16 ms steps and waits 5 ms on the thread each round. This lets
        // the store's answers arrive on the main thread while the delivery finishes.
        while (delivery.isAlive()) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); delivery.join(5); }
        // Returns all notifications the manager holds, so a later call also includes the earlier
        // ones.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void aDataMessageBecomesANotificationWhoseTapOpensWhatItNames() throws Exception {
        List<Notification> shown = receive("type", "comment", "senderId", "someone-else", "postId", "p42", "text", "Nice horse");
        assertEquals(1, shown.size());
        assertEquals("fcm_default_channel", shown.get(0).getChannelId());
        assertEquals("Someone commented on your post: Nice horse", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] stack = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        // The tap replays a stack of intents, and the post screen is the last of them.
        Intent tapped = stack[stack.length - 1]; // above the start screen
        assertEquals(SCREENS + "PostWithCommentsActivity", tapped.getComponent().getClassName());
        assertEquals("p42", tapped.getStringExtra("EXTRA_POST_ID"));
    }

    @Test
    public void eachNotificationOpensThePostItsMessageNames() throws Exception {
        receive("type", "comment", "senderId", "someone-else", "postId", "pA", "text", "pA");
        List<Notification> shown = receive("type", "post", "senderId", "someone-else", "postId", "pB", "text", "pB");
        assertEquals(2, shown.size());
        for (Notification notification : shown) {
            // Sending the pending intent records its intents. The first started() yields the post
            // screen and the second yields the start screen.
            notification.contentIntent.send();
            Intent tapped = started(); // the screen above the start screen
            assertEquals(SCREENS + "MainActivity", started().getComponent().getClassName());
            assertEquals(SCREENS + "PostWithCommentsActivity", tapped.getComponent().getClassName());
            // Each notification text ends with its post id, because the message text was set to
            // that id.
            assertThat(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), endsWith(": " + tapped.getStringExtra("EXTRA_POST_ID")));
        }
    }

    @Test
    public void messagesWithoutTargetOrFromTheUserThemselvesShowNothing() throws Exception {
        // A message without a post id, without a sender, or sent from the signed-in user's own uid
        // shows no notification.
        assertEquals(0, receive("type", "comment", "senderId", "someone-else").size());
        assertEquals(0, receive("type", "like", "postId", "p42").size());
        assertEquals(0, receive("type", "post", "senderId", AuthService.Companion.getInstance().getUid(), "postId", "p42").size());
    }

    @Test
    public void aNewTokenIsSavedThroughAuthService() throws Exception {
        service.onNewToken("token-7");
        DocumentReference user = FirebaseFirestore.getInstance().collection("users").document(AuthService.Companion.getInstance().getUid());
        // Polls up to 50 times at 100 ms intervals, about five seconds in all, until the token has
        // been written.
        for (int i = 0; i < 50 && token(user) == null; i++) Thread.sleep(100);
        assertEquals("token-7", token(user));
    }

    private static String token(DocumentReference user) {
        Task<DocumentSnapshot> read = user.get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the store answers on the main looper, a round trip later
        // getResult is read right after idling, so the task must have completed by then.
        return read.getResult().getString("token");
    }
}
