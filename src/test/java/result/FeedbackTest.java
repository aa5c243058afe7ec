/*
 * Tests the result feedback form and the explanation screen it leads to. Each test scans the DARK
 * sample, which the app reads as friesian, to get a history entry, then opens the form for that
 * entry. It checks what the history repository stores, which toast shows, whether the form closes,
 * and which explanation fragment opens. Feedback that goes out is checked by running the
 * queue-sending service directly and reading what the server recorded. scan, open, server, vis and
 * DARK come from the statically imported Scans.
 */
package result;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static result.Scans.*;

import android.app.Activity;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.*;
import com.quarinex.scanner.feedback.*;
import com.quarinex.scanner.history.*;
import com.quarinex.scanner.services.LazyPendingRequestSenderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.lang.reflect.Method;
import java.util.*;

import adapters.BreedListAdapter;
import breeds.*;
import ve.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {

  /** Picks the breed through a selector and BreedSelectionActivity. */
  private static void pick(ResultFeedbackActivity form, int selector, String key) throws Exception {
    ((ViewGroup) form.findViewById(R.id.breedSelectorsContainer)).getChildAt(selector).performClick();
    // Tapping a selector starts the breed list for result with request code 612.
    ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
    assertEquals(612, request.requestCode);
    BreedSelectionActivity selection = open(BreedSelectionActivity.class, request.intent);
    ListView list = selection.findViewById(R.id.breedList);
    // Every item whose breed key matches is clicked, and then the list's result is fed back to the
    // form.
    for (int i = 0; i < list.getCount(); i++) {
      if (((BreedListAdapter.BreedItem) list.getItemAtPosition(i)).getBreed().getKey().equals(key)) list.performItemClick(null, i, i);
    }
    shadowOf(form).receiveResult(request.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
  }

  private static void tap(Activity form, int text) {
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText matches text that contains the string, ignoring case, and the first match
    // is tapped. It throws when nothing matches.
    form.getWindow().getDecorView().findViewsWithText(found, form.getString(text), View.FIND_VIEWS_WITH_TEXT);
    found.get(0).performClick();
  }

  private static ResultFeedback stored(HistoryEntry entry) {
    // Stored feedback is looked up by the entry's timestamp, and it is null when none was saved.
    return HistoryRepository.getInstance().getEntry(entry.getTimestamp()).getResultFeedback();
  }

  private static List<Breed> breeds(String... keys) {
    return Arrays.stream(keys).map(BreedRepository.getInstance()::getBreed).collect(java.util.stream.Collectors.toList());
  }

  private static Class<?> shown(Intent intent) throws Exception {
    // The fragment in contentContainer tells which explanation is shown.
    return open(ResultExplanationActivity.class, intent).getSupportFragmentManager().findFragmentById(R.id.contentContainer).getClass();
  }

  private static Class<?> explained(ResultFeedback feedback) throws Exception {
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    ResultExplanationActivity.Launcher.start(caller, feedback);
    return shown(shadowOf(caller).getNextStartedActivity());
  }

  /** The app's LazyPendingRequestSenderService sends the queue. */
  private static void sendQueue() throws Exception {
    // onHandleWork is called by reflection on a created service, so the queue is sent right away
    // inside the test.
    Method work = LazyPendingRequestSenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
    work.setAccessible(true);
    work.invoke(Robolectric.buildService(LazyPendingRequestSenderService.class).create().get(), new Intent());
  }

  @Test
  public void correctFeedbackIsStoredAndSent() throws Exception {
    HistoryEntry entry = scan(DARK);
    ResultFeedbackActivity form = open(ResultFeedbackActivity.class, entry);
    form.findViewById(R.id.btnCorrect).performClick();
    assertTrue(stored(entry) instanceof CorrectFeedback);
    assertEquals(form.getString(R.string.thank_you_for_your_feedback), ShadowToast.getTextOfLatestToast());
    assertTrue(form.isFinishing());

    // The list is taken before sending, and its last body is the one this send added.
    List<String> received = server().feedback;
    sendQueue();
    String body = received.get(received.size() - 1);
    assertTrue(body, body.contains("\"kind\":\"CorrectFeedback\",\"history_entry\":" + entry.getTimestamp() + ",\"result\":\"friesian"));
  }

  @Test
  public void falseFeedbackWithChosenBreedsOpensItsExplanation() throws Exception {
    HistoryEntry entry = scan(DARK);
    ResultFeedbackActivity form = open(ResultFeedbackActivity.class, entry);
    form.findViewById(R.id.btnFalse).performClick();
    // False hides the correct button and shows the extra fields.
    assertEquals(View.GONE, vis(form, R.id.btnCorrect));
    assertEquals(View.VISIBLE, vis(form, R.id.containerAdditionalFalseFeedbackInfo));
    ViewGroup selectors = form.findViewById(R.id.breedSelectorsContainer);
    pick(form, 0, "arabian");
    // Picking a breed labels the first selector and reveals a second one.
    assertEquals("Arabian", ((TextView) selectors.getChildAt(0)).getText().toString());
    assertEquals(View.VISIBLE, selectors.getChildAt(1).getVisibility());
    pick(form, 1, "haflinger");
    tap(form, R.string.send_feedback);
    assertEquals(breeds("arabian", "haflinger"), ((ResultFeedbackFalse) stored(entry)).getPossibleBreeds());
    assertTrue(form.isFinishing());
    // Two chosen breeds open the explanation for multiple matches.
    assertEquals(MultipleMatchesFragment.class, shown(shadowOf(form).getNextStartedActivity()));
  }

  @Test
  public void theImageGoesWithFalseFeedbackOnlyWhenTheUserAllowsIt() throws Exception {
    List<java.awt.image.BufferedImage> images = server().feedbackImages;
    // Runs once without the upload switch and once with it. Only the second run adds an image, as
    // wide as the entry's high-quality bitmap.
    for (boolean upload : new boolean[]{false, true}) {
      int before = images.size();
      HistoryEntry entry = scan(DARK);
      ResultFeedbackActivity form = open(ResultFeedbackActivity.class, entry);
      form.findViewById(R.id.btnFalse).performClick();
      if (upload) form.findViewById(R.id.switchUploadImage).performClick();
      pick(form, 0, "arabian");
      tap(form, R.string.send_feedback);
      sendQueue();
      assertEquals(upload ? before + 1 : before, images.size());
      if (upload) assertEquals(entry.getBitmapHighQuality().getWidth(), images.get(before).getWidth());
    }
  }

  @Test
  public void falseFeedbackMistakesGetAHint() throws Exception {
    HistoryEntry entry = scan(DARK);
    ResultFeedbackActivity form = open(ResultFeedbackActivity.class, entry);
    form.findViewById(R.id.btnFalse).performClick();
    // The hints come in order: no breed picked, then friesian (the app's own result), then
    // friesian chosen twice.
    int[] hints = {R.string.please_select_at_least_one_breed, R.string.user_selected_same_result_as_the_app, R.string.youve_used_the_same_breed_at_least_twice};
    for (int i = 0; i < hints.length; i++) {
      if (i > 0) pick(form, i - 1, "friesian");
      tap(form, R.string.send_feedback);
      assertEquals(form.getString(hints[i]), ShadowToast.getTextOfLatestToast());
    }
    assertFalse(form.isFinishing());
    // None of the three refused sends stored anything.
    assertNull(stored(entry));

    // "The image shows a human": no breed selectors, the human is the answer.
    ((Spinner) form.findViewById(R.id.spinnerImageShows)).setSelection(3);
    // The spinner change takes effect only after the main looper runs.
    ShadowLooper.idleMainLooper();
    assertEquals(View.GONE, vis(form, R.id.breedSelectorsContainer));
    tap(form, R.string.send_feedback);
    assertEquals(breeds("human_being"), ((ResultFeedbackFalse) stored(entry)).getPossibleBreeds());
  }

  @Test
  public void aDogOrACatIsTheAnswerWhateverTheHiddenSelectorsHold() throws Exception {
    String[] animals = {"dog", "cat"};
    for (int i = 0; i < animals.length; i++) {
      HistoryEntry entry = scan(DARK);
      ResultFeedbackActivity form = open(ResultFeedbackActivity.class, entry);
      form.findViewById(R.id.btnFalse).performClick();
      // On the first pass a breed is picked first, yet the animal still replaces it.
      if (i == 0) pick(form, 0, "arabian");
      ((Spinner) form.findViewById(R.id.spinnerImageShows)).setSelection(i + 1);
      ShadowLooper.idleMainLooper();
      tap(form, R.string.send_feedback);
      // Spinner positions 1 and 2 store dog and cat.
      assertEquals(breeds(animals[i]), ((ResultFeedbackFalse) stored(entry)).getPossibleBreeds());
    }
  }

  @Test
  public void cancelStoresNothingUnknownExplains() throws Exception {
    HistoryEntry entry = scan(DARK);
    ResultFeedbackActivity form = open(ResultFeedbackActivity.class, entry);
    // Cancel closes the form and stores nothing.
    tap(form, R.string.cancel_feedback);
    assertTrue(form.isFinishing());
    assertNull(stored(entry));
    form = open(ResultFeedbackActivity.class, entry);
    form.findViewById(R.id.btnUnknown).performClick();
    // Unknown stores a TrueResultFeedback and opens its explanation.
    assertTrue(stored(entry) instanceof TrueResultFeedback);
    assertEquals(TrueFeedbackFragment.class, shown(shadowOf(form).getNextStartedActivity()));
  }

  @Test
  public void explanationShowsTheFragmentForEachFalseFeedback() throws Exception {
    HistoryEntry entry = scan(DARK);
    // With the last flag set, a breed gets the false-feedback explanation. Without it, a breed
    // gets the closed-world class fragment, and dog gets the closed-world explanation.
    assertEquals(FalseFeedbackExplanationFragment.class, explained(new ResultFeedbackFalse(entry, breeds("arabian"), false, true)));
    assertEquals(ClosedWorldClassFragment.class, explained(new ResultFeedbackFalse(entry, breeds("arabian"), false, false)));
    assertEquals(ClosedWorldExplanationFragment.class, explained(new ResultFeedbackFalse(entry, breeds("dog"), false, false)));
  }
}
