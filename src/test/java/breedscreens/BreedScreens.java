/*
 * Shared helpers for the breed screen tests: pointing the app at the loopback encyclopedia,
 * polling until background work reaches the screen, opening a breed page through the breed list,
 * and reading card titles and texts. openBreedPage combines the others: it taps the row with
 * tapBreed, builds the page from the started intent and polls with waitUntil until isLoaded holds.
 * The card lookups rely on each child of containerDynamicCards having a cardTitle and a
 * cardContent group whose first child is the content.
 */
package breedscreens;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.BreedActivity;
import com.quarinex.scanner.activities.DatabaseListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adapters.BreedListAdapter;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the breed screen tests: the encyclopedia server, waiting, reading the cards. */
final class BreedScreens {
    private BreedScreens() {}

    /** Starts the encyclopedia's loopback replacement (once per JVM) and points the app's setting at it. */
    static void useWikiServer() throws Exception {
        // The URL is kept in a JVM system property, so the server is started once and every later
        // test class reuses it.
        String url = System.getProperty("breedscreens.wiki.url");
        if (url == null) {
            // Port 0 lets the system choose a free port, which is then read back from the server's
            // address.
            url = "http://127.0.0.1:" + servers.wiki.WikiServer.start(0).getAddress().getPort();
            System.setProperty("breedscreens.wiki.url", url);
        }
        // Set on every call, since a test may have pointed the setting elsewhere.
        System.setProperty(util.Urls.WIKI_URL_SETTING, url);
    }

    /**
     * Polls up to 1000 times: it runs what was posted to the main looper, then sleeps 10 ms, so it
     * gives up after roughly ten seconds plus the work itself. Running the looper lets results
     * posted from background threads reach the views.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Taps the row of the breed with the key in a breed list. */
    static void tapBreed(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BreedListAdapter.BreedItem) list.getAdapter().getItem(i)).getBreed().getKey().equals(key)) {
                // Position and id are both i.
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no row for " + key);
    }

    /** Opens the breed's page as the breed database tab does, and waits until its cards are complete. */
    static ActivityController<BreedActivity> openBreedPage(String key) throws InterruptedException {
        DatabaseListActivity list = Robolectric.buildActivity(DatabaseListActivity.class).setup().get();
        tapBreed(list.findViewById(R.id.breedList), key);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Building from the started intent carries the breed key exactly as the list set it.
        ActivityController<BreedActivity> page = Robolectric.buildActivity(BreedActivity.class, intent).setup();
        waitUntil(() -> isLoaded(page.get()));
        return page;
    }

    static boolean isLoaded(Activity page) {
        // A page counts as loaded once its progress bar is gone.
        return page.findViewById(R.id.progressBar).getVisibility() == View.GONE;
    }

    static List<String> cardTitles(Activity page) {
        ViewGroup cards = page.findViewById(R.id.containerDynamicCards);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++)
            titles.add(((TextView) cards.getChildAt(i).findViewById(R.id.cardTitle)).getText().toString());
        return titles;
    }

    /** The content view of the card with the title. */
    static View card(Activity page, String title) {
        ViewGroup cards = page.findViewById(R.id.containerDynamicCards);
        // With duplicate titles, the first card wins.
        int i = cardTitles(page).indexOf(title);
        if (i < 0) fail("no card " + title + " in " + cardTitles(page));
        // The card's content is the first child of its cardContent group.
        return ((ViewGroup) cards.getChildAt(i).findViewById(R.id.cardContent)).getChildAt(0);
    }

    /**
     * Throws ClassCastException if the card's content is not a TextView.
     */
    static String cardText(Activity page, String title) {
        return ((TextView) card(page, title)).getText().toString();
    }

    static String text(Activity page, int id) {
        return text(page.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
