/*
 * Opens breed pages the way the breed list does, through BreedScreens.openBreedPage, and checks
 * the cards they build from the loopback encyclopedia and the stored breed data. It covers card
 * order and texts, the offline, error, unsupported, pattern and extinct notices, and the screens
 * that taps start. setUp points the app's encyclopedia setting at the server before every test.
 * Tests that change that setting or the default locale restore it in a finally block, so later
 * tests see the server and English texts.
 */
package breedscreens;

import static breedscreens.BreedScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.BreedActivity;
import com.quarinex.scanner.activities.BreedPopupActivity;
import com.quarinex.scanner.activities.ImageViewerActivity;
import com.quarinex.scanner.activities.ResultActivity;
import com.quarinex.scanner.ai.siwalu.ClassificationRecognition;
import com.quarinex.scanner.ai.siwalu.ClassificationResult2;
import com.quarinex.scanner.history.HistoryEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Locale;

import breeds.BreedImageLoader;
import breeds.BreedRepository;
import ne.BreedVotes;

@RunWith(RobolectricTestRunner.class)
public class BreedActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test because unreachableEncyclopediaShowsErrorNoticeAndStoredText
        // redirects the same system property.
        useWikiServer();
    }

    @Test
    public void breedPageShowsEncyclopediaCardsOpensHeaderImageAndSharesLink() throws Exception {
        BreedActivity page = openBreedPage("arabian").get();
        assertEquals("Arabian", page.getSupportActionBar().getTitle().toString());
        // The article's summary first; its "Description" section right after it; "History" is left out.
        assertEquals(Arrays.asList("Short description", "Accuracy", "Description", "Breed standard", "Also known as"), cardTitles(page));
        assertEquals("The Arabian is a horse breed from the Arabian Peninsula.", cardText(page, "Short description"));
        assertEquals("A wedge-shaped head and a high tail.", cardText(page, "Description"));
        assertEquals("The scanner recognises the Arabian in 93% of the test images.", cardText(page, "Accuracy"));
        assertEquals("Arabian horse\nArab\nPurebred Arabian", cardText(page, "Also known as"));
        // With the article loaded, the offline notice stays hidden.
        assertEquals(View.GONE, page.findViewById(R.id.containerNoInternetConnection).getVisibility());

        // The header image opens ImageViewerActivity with a BreedImageLoader extra that points at
        // the server's image for the breed.
        page.findViewById(R.id.headerBreedImageView).performClick();
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        BreedImageLoader image = viewer.getParcelableExtra("com.quarinex.horsescanner.EXTRA_IMAGE");
        assertTrue(image.getImageUrl().endsWith("/images/arabian.png"));

        page.findViewById(R.id.breedPageButton).performClick();
        // The share chooser is started after the click returns, so the test polls with peek, which
        // leaves the intent queued for the getNextStartedActivity call that follows.
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent itself travels inside the chooser as EXTRA_INTENT; its text is the
        // public breed page link built from the key.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://scanner.quarinex.com/breeds/arabian", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Arabian: "));
    }

    @Test
    public void articlesInOtherLanguagesAreFoundByKnownTitleOrLanguageLinks() throws Exception {
        // Stored in German only: the English title comes from the article's language links.
        BreedActivity haflinger = openBreedPage("haflinger").get();
        // The German article's section comes out as an "Appearance" card, where the English
        // article gives "Description".
        assertEquals(Arrays.asList("Short description", "Accuracy", "Appearance", "Also known as"), cardTitles(haflinger));
        assertEquals("The Haflinger is a small horse breed from Tyrol.", cardText(haflinger, "Short description"));

        // The default locale is process-wide, so it is saved here and restored in finally;
        // otherwise later tests would run in German.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        try { // The breed data knows the German title of the English article.
            BreedActivity arabian = openBreedPage("arabian").get();
            // Under the German locale, the section title itself is German.
            assertEquals("Kleiner Kopf, hoch getragener Schweif.", cardText(arabian, "Beschreibung"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void unreachableEncyclopediaShowsErrorNoticeAndStoredText() throws Exception {
        // A loopback address that the test expects to refuse the connection, so the page falls
        // back to its stored text.
        System.setProperty(util.Urls.WIKI_URL_SETTING, "http://127.0.0.1:9");
        BreedActivity page;
        try {
            page = openBreedPage("arabian").get();
        } finally {
            // Restores the server setting even when openBreedPage fails by timing out.
            useWikiServer();
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.containerNoInternetConnection).getVisibility());
        // This error text differs from the no-internet text checked in the offline test.
        assertEquals(page.getString(R.string.offline_mode_details_error), text(page, R.id.txtNoInternetConnection));
        // Without the article there is no "Description" card, the cards from stored data remain,
        // and the summary is the repository's own.
        assertEquals(Arrays.asList("Short description", "Accuracy", "Breed standard", "Also known as"), cardTitles(page));
        assertEquals(BreedRepository.getInstance().getBreed("arabian").getSummary(), cardText(page, "Short description"));
        // No click listener is set on the header image when the article could not be loaded.
        assertFalse(page.findViewById(R.id.headerBreedImageView).hasOnClickListeners());
    }

    @Test
    public void offlinePageShowsRelativesAndStoredTextAndReloadFetchesTheArticle() throws Exception {
        // Created while the device is still online, because it captures the current network info
        // for on() to restore.
        ShadowConnectivity net = new ShadowConnectivity();
        net.off();
        ActivityController<BreedActivity> controller = openBreedPage("hanoverian");
        BreedActivity page = controller.get();
        assertEquals(page.getString(R.string.offline_mode_details_no_internet), text(page, R.id.txtNoInternetConnection));
        // Offline, the stored relatives give a "Related breeds" card right after the summary.
        assertEquals(Arrays.asList("Short description", "Related breeds", "Accuracy", "Also known as"), cardTitles(page));
        assertEquals("A German warmblood used in dressage and show jumping.", cardText(page, "Short description"));
        ViewGroup relatives = (ViewGroup) card(page, "Related breeds");
        ViewGroup parent = relatives.findViewById(R.id.containerParentBreed), siblings = relatives.findViewById(R.id.containerSiblings);
        assertEquals("Warmblood", text(parent, R.id.txtBreedName));
        assertEquals("Parent breed", text(parent, R.id.txtBreedRelation));
        assertEquals("Trakehner", text(siblings, R.id.txtBreedName));
        // The children line is hidden for this breed.
        assertEquals(View.GONE, relatives.findViewById(R.id.txtHasChildren).getVisibility());
        // Tapping a sibling opens BreedPopupActivity with the sibling's key rather than its full
        // page.
        siblings.getChildAt(0).performClick();
        Intent popup = shadowOf(page).getNextStartedActivity();
        assertEquals(BreedPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("trakehner", popup.getStringExtra("com.quarinex.horsescanner.EXTRA_BREED_KEY"));

        net.on();
        page.findViewById(R.id.btnReload).performClick();
        // Reload gives the controller a new activity. Waiting for isLoaded alone would pass at
        // once on the old, already loaded page, hence the identity check.
        waitUntil(() -> controller.get() != page && isLoaded(controller.get()));
        assertEquals("The Hanoverian is a German warmblood.", cardText(controller.get(), "Short description"));
        assertEquals(View.GONE, controller.get().findViewById(R.id.containerNoInternetConnection).getVisibility());
    }

    @Test
    public void unsupportedBreedTakesOneVote() throws Exception {
        BreedActivity page = openBreedPage("trakehner").get();
        // Trakehner, which is not among BreedKeys' closed-world keys, gets the not-supported
        // notice and no "Accuracy" card.
        assertEquals(View.VISIBLE, page.findViewById(R.id.containerBreedNotSupported).getVisibility());
        assertEquals("The Trakehner is not supported by the scanner yet.", text(page, R.id.breedNotSupportedHeadline));
        assertFalse(cardTitles(page).contains("Accuracy"));
        // No article: the stored text without an offline notice.
        assertEquals(View.GONE, page.findViewById(R.id.containerNoInternetConnection).getVisibility());
        View vote = page.findViewById(R.id.breedNotSupportedVotingButton);
        vote.performClick();
        assertEquals(View.GONE, vote.getVisibility());
        assertEquals(page.getString(R.string.voted_successfully), text(page, R.id.breedNotSupportedVotingText));
        // The vote is recorded in BreedVotes, which then refuses a second vote for the breed.
        assertFalse(BreedVotes.get().canVote(BreedRepository.getInstance().getBreed("trakehner")));

        // A newly opened page for the same breed hides the vote button from the start, so the vote
        // outlives the activity.
        BreedActivity again = openBreedPage("trakehner").get();
        assertEquals(View.GONE, again.findViewById(R.id.breedNotSupportedVotingButton).getVisibility());
    }

    @Test
    public void patternAndExtinctBreedsGetTheirNotices() throws Exception {
        BreedActivity pinto = openBreedPage("pinto").get();
        // The pattern notice card sits between the summary and "Accuracy".
        assertEquals(Arrays.asList("Short description", "Is this an actual breed?", "Accuracy", "Also known as"), cardTitles(pinto));
        assertEquals("Technically, Pinto is not a breed but a common pattern.", cardText(pinto, "Is this an actual breed?"));

        BreedActivity tarpan = openBreedPage("tarpan").get();
        // An extinct breed shows its own notice instead of the not-supported one, and gets only
        // the summary and alias cards.
        assertEquals(View.VISIBLE, tarpan.findViewById(R.id.containerBreedExtinct).getVisibility());
        assertEquals(View.GONE, tarpan.findViewById(R.id.containerBreedNotSupported).getVisibility());
        assertEquals(Arrays.asList("Short description", "Also known as"), cardTitles(tarpan));
    }

    @Test
    public void pastResultsOfTheBreedOpenTheirResult() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        long newest = 0;
        // Twelve history entries, one second apart. i = 5 is a Friesian scan, so 11 include the
        // Arabian, and the last one (i = 11) carries the newest timestamp.
        for (int i = 0; i < 12; i++) { // 11 scans with the Arabian among the recognitions, one without
            String key = i == 5 ? "friesian" : "arabian";
            ClassificationResult2 result = new ClassificationResult2(Arrays.asList(
                    new ClassificationRecognition(key, 0.8734), new ClassificationRecognition("thoroughbred", 0.1)));
            newest = 1_700_000_000_000L + i * 1000L;
            new HistoryEntry(bitmap, bitmap, result, true, true, null, null, null, null, false, newest);
        }
        BreedActivity page = openBreedPage("arabian").get();
        String title = page.getString(R.string.latest_classification_results);
        // The results card can arrive after the page counts as loaded, so the test waits for its
        // title separately.
        waitUntil(() -> cardTitles(page).contains(title));
        View results = card(page, title);
        // Only 10 of the 11 matching results are listed as rows.
        assertEquals("This breed appears in 11 of your classification results. Here are 10 of them.", text(results, R.id.infoText));
        ViewGroup rows = results.findViewById(R.id.innerContainer);
        assertEquals(10, rows.getChildCount());
        // The Arabian's confidence of 0.8734 is shown with one decimal as 87.3%.
        assertEquals("87.3%", text(rows.getChildAt(0), R.id.confidence));

        // The first row is the newest entry: its image opens ResultActivity with that entry's
        // timestamp, the one from i = 11.
        rows.getChildAt(0).findViewById(R.id.image_frame).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(newest, next.getLongExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", 0));
    }

    @Test
    public void unknownOrMissingBreedKeyIsRefused() {
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), BreedActivity.class)
                .putExtra("com.quarinex.horsescanner.EXTRA_BREED_KEY", "unicorn");
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(BreedActivity.class, unknown).setup());
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(BreedActivity.class).setup());
        Intent popup = new Intent(RuntimeEnvironment.getApplication(), BreedPopupActivity.class)
                .putExtra("com.quarinex.horsescanner.EXTRA_BREED_KEY", "unicorn");
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(BreedPopupActivity.class, popup).setup());
    }

    /** Switches the device's network off and on again. */
    private static final class ShadowConnectivity {
        private final ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        /**
         * Captured at construction, while online, so that on() puts back the same network.
         */
        private final NetworkInfo connected = manager.getActiveNetworkInfo();
        /**
         * With a null active network, the page sees no connection.
         */
        void off() { shadowOf(manager).setActiveNetworkInfo(null); }
        void on() { shadowOf(manager).setActiveNetworkInfo(connected); }
    }
}
