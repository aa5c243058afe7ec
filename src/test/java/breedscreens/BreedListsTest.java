/*
 * Checks the stored breed data and the screens that list breeds: the database list with its search
 * and missing-breed suggestion, the selection screen that returns a breed to its caller, the breed
 * popup and the multiple-choice list. Each screen is started by the one before it. The test reads
 * the intent the caller started from its Robolectric shadow and builds the next activity from that
 * intent, so extras and request codes pass through as in the app.
 */
package breedscreens;

import static breedscreens.BreedScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.BreedActivity;
import com.quarinex.scanner.activities.BreedPopupActivity;
import com.quarinex.scanner.activities.BreedSelectionActivity;
import com.quarinex.scanner.activities.ContactFormActivity;
import com.quarinex.scanner.activities.DatabaseListActivity;
import com.quarinex.scanner.activities.MultipleBreedChoseActivity;
import com.quarinex.scanner.ai.siwalu.BreedKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import breeds.Breed;
import breeds.BreedRepository;
import df.BreedLookup;

@RunWith(RobolectricTestRunner.class)
public class BreedListsTest {
    /**
     * The extra that the breed page and the popup use for the breed key.
     */
    private static final String BREED_KEY = "com.quarinex.horsescanner.EXTRA_BREED_KEY";

    private static Breed breed(String key) { return BreedRepository.getInstance().getBreed(key); }

    /**
     * Consumes the caller's next started intent, so each call needs its own start.
     */
    private static void assertOpensBreedPage(Activity from, String key) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(BreedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(key, next.getStringExtra(BREED_KEY));
    }

    @Test
    public void breedDataTellsSupportedBreedsAliasesAndRelatives() {
        // Supported: closed-world breeds the classifier knows; not the unsupported, extinct or open-world ones.
        assertEquals(Arrays.asList("arabian", "thoroughbred", "friesian", "haflinger", "shetland_pony", "warmblood",
                "hanoverian", "pinto"), BreedKeys.getClosedWorldBreedKeys());
        // A name as stored in the database resolves to its breed, here "hannoveraner" to
        // hanoverian.
        assertEquals("hanoverian", BreedLookup.getBreedByDatabaseRepresentation("hannoveraner").getKey());
        // Relatives come back in a fixed order. Siblings exclude the breed itself, so trakehner's
        // only sibling is hanoverian.
        assertEquals(Arrays.asList(breed("hanoverian"), breed("trakehner")), breed("warmblood").getChildren());
        assertEquals(Arrays.asList(breed("hanoverian")), breed("trakehner").getSiblings());
        // An unknown name gives null rather than throwing.
        assertNull(BreedRepository.getInstance().findByName("Unicorn"));
    }

    @Test
    public void databaseListOpensKnownBreedsAndSuggestsMissingOnes() {
        DatabaseListActivity list = Robolectric.buildActivity(DatabaseListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.breedList);
        // All breeds but the "human" and "nothing" classes.
        assertEquals(BreedRepository.getInstance().getAllBreeds().size() - 2, rows.getAdapter().getCount());
        tapBreed(rows, "arabian");
        assertOpensBreedPage(list, "arabian");

        ((EditText) list.findViewById(R.id.searchField)).setText("Frisian");
        // The misspelled query still yields Friesian, as the first of two rows.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Friesian", text(rows.getAdapter().getView(0, null, rows), R.id.txtBreedName));
        ((EditText) list.findViewById(R.id.searchField)).setText("Appaloosa");
        // With no match, the list holds a single suggestion row that offers the typed name.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Suggest \"Appaloosa\" as a missing breed", text(rows.getAdapter().getView(0, null, rows), R.id.txtBreedName));
        // Tapping it opens ContactFormActivity for a result, with request code 232, the subject
        // key SUGGEST_MISSING_BREED and a message that names the breed.
        rows.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult form = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ContactFormActivity.class.getName(), form.intent.getComponent().getClassName());
        assertEquals(232, form.requestCode);
        assertEquals("SUGGEST_MISSING_BREED", form.intent.getStringExtra(ContactFormActivity.EXTRA_USER_FEEDBACK_SUBJECT_KEY));
        assertEquals("Please add the breed \"Appaloosa\".", form.intent.getStringExtra(ContactFormActivity.EXTRA_DEFAULT_MSG_TEXT));
    }

    @Test
    public void breedSelectionSearchesAndReturnsTheChosenBreed() {
        DatabaseListActivity caller = Robolectric.buildActivity(DatabaseListActivity.class).setup().get();
        // Index 2 is the caller's selector slot; it comes back unchanged in the result.
        BreedSelectionActivity.Launcher.startForResult(caller, 2);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        // Selection requests use request code 612, which parseSelectedBreed checks below.
        assertEquals(612, request.requestCode);
        BreedSelectionActivity selection = Robolectric.buildActivity(BreedSelectionActivity.class, request.intent).setup().get();
        ListView rows = selection.findViewById(R.id.breedList);
        EditText search = selection.findViewById(R.id.searchField);
        int all = rows.getAdapter().getCount();
        // A search of only spaces counts as empty.
        search.setText("   "); // an empty search keeps every breed
        assertEquals(all, rows.getAdapter().getCount());
        // Unlike the database list, this screen adds no suggestion row when nothing matches.
        search.setText("zebra"); // nothing found, and no unknown breed is offered here
        assertEquals(0, rows.getAdapter().getCount());
        search.setText("frisian");
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);

        // Choosing a row finishes the screen with RESULT_OK.
        assertTrue(selection.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        Intent result = shadowOf(selection).getResultIntent();
        assertEquals(2, result.getIntExtra("EXTRA_SELECTOR_INDEX", -1));
        // parseSelectedBreed returns the key only for request code 612 with RESULT_OK; a cancel or
        // another code gives null.
        assertEquals("friesian", BreedSelectionActivity.Launcher.parseSelectedBreed(612, Activity.RESULT_OK, result));
        assertNull(BreedSelectionActivity.Launcher.parseSelectedBreed(612, Activity.RESULT_CANCELED, result));
        assertNull(BreedSelectionActivity.Launcher.parseSelectedBreed(611, Activity.RESULT_OK, result));

        // A negative selector index is refused during setup.
        Intent negative = new Intent(caller, BreedSelectionActivity.class).putExtra("EXTRA_SELECTOR_INDEX", -1);
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(BreedSelectionActivity.class, negative).setup());
    }

    @Test
    public void breedPopupShowsTheBreedAndOpensItsPage() {
        DatabaseListActivity caller = Robolectric.buildActivity(DatabaseListActivity.class).setup().get();
        // showPopup starts BreedPopupActivity from the caller, and the test builds the popup from
        // that intent.
        breed("friesian").showPopup(caller);
        BreedPopupActivity popup = Robolectric.buildActivity(BreedPopupActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals("Friesian", text(popup, R.id.txtBreedName));
        assertEquals(breed("friesian").getSummary(), text(popup, R.id.txtBreedSummary));
        popup.findViewById(R.id.btnShowBreed).performClick();
        assertOpensBreedPage(popup, "friesian");
        // Opening the full page leaves the popup running.
        assertFalse(popup.isFinishing());

        breed("dog").showPopup(caller); // no summary: heading and text are hidden
        BreedPopupActivity dog = Robolectric.buildActivity(BreedPopupActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, dog.findViewById(R.id.txtBreedSummary).getVisibility());
        assertEquals(View.GONE, dog.findViewById(R.id.txtBreedSummaryHeading).getVisibility());
    }

    @Test
    public void multipleBreedChoiceListsTheGivenBreedsAndOpensOne() {
        DatabaseListActivity caller = Robolectric.buildActivity(DatabaseListActivity.class).setup().get();
        MultipleBreedChoseActivity.Companion.startWithBreeds(caller, Arrays.asList(breed("friesian"), breed("haflinger")));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        MultipleBreedChoseActivity screen = Robolectric.buildActivity(MultipleBreedChoseActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.breed_me_list);
        // Robolectric does no layout pass here, so the RecyclerView is measured and laid out by
        // hand at 720 by 1280 pixels to create its row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // One row per given breed, in the given order.
        assertEquals(2, list.getChildCount());
        assertEquals("Friesian", text(list.getChildAt(0), R.id.txtBreedName));
        assertEquals("Haflinger", text(list.getChildAt(1), R.id.txtBreedName));
        list.getChildAt(1).performClick();
        assertOpensBreedPage(screen, "haflinger");
    }
}
