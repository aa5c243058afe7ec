/*
 * Robolectric tests for the result screen, the image viewer, the licence page and the
 * classification result model. Screen tests make real scans through Scans.scan against the local
 * replacement servers and open screens with the entry's timestamp. A tap is checked through the
 * intent it started, which Scans.click also matches against the expected screen. The model tests
 * build ClassificationResult2 objects from "key confidence" strings and check merging, confidence
 * bounds and how the result type is chosen. One test points the wiki URL property elsewhere and
 * restores it afterwards, because Scans.server sets that property only on its first call.
 */
package result;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static result.Scans.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.*;
import android.view.*;
import android.widget.*;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.*;
import com.quarinex.scanner.ai.siwalu.*;
import com.quarinex.scanner.feedback.ResultFeedbackFalse;
import com.quarinex.scanner.gui.*;
import com.quarinex.scanner.history.HistoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;

import java.util.*;

import af.Image;
import breeds.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultScreensTest {

  /**
   * Waits until the viewer's image view holds a BitmapDrawable, then returns its width so it can
   * be compared with a stored bitmap.
   */
  private static int shownWidth(ImageViewerActivity viewer) throws Exception {
    ImageView image = viewer.findViewById(R.id.mainImage);
    await(() -> image.getDrawable() instanceof BitmapDrawable);
    return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
  }

  /** The licence page that the viewer's caption opens. */
  private static LicenseActivity licencePage(Intent viewerIntent) throws Exception {
    // The caption is tapped only after the viewer's image has loaded, so the licence page is
    // opened from a finished screen.
    ImageViewerActivity viewer = open(ImageViewerActivity.class, viewerIntent);
    shownWidth(viewer);
    return open(LicenseActivity.class, click(viewer, R.id.textDescription, LicenseActivity.class));
  }

  /** The colour in the middle of what the view shows. */
  private static int middle(ImageView view) {
    // The drawable is scaled into an 8x8 bitmap and pixel (4, 4) is read, so a picture of one
    // colour yields that colour whatever its real size.
    Drawable drawable = view.getDrawable();
    Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    drawable.setBounds(0, 0, 8, 8);
    drawable.draw(new Canvas(bitmap));
    return bitmap.getPixel(4, 4);
  }

  /**
   * Sums the absolute red, green and blue differences and ignores alpha; DARK (20,18,16) against
   * (30,20,16) gives 10+2+0 = 12, under 30, so small drift such as JPEG compression causes still
   * counts as the same colour.
   */
  private static boolean near(int a, int b) {
    return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
  }

  /** A result from "key confidence ...". */
  private static ClassificationResult2 model(String recognitions) {
    // Tokens are read in pairs, so "arabian 0.8 pinto 0.2" becomes two recognitions; an odd token
    // count runs past the array and throws.
    List<ClassificationRecognition> list = new ArrayList<>();
    String[] parts = recognitions.split(" ");
    for (int i = 0; i < parts.length; i += 2) list.add(new ClassificationRecognition(parts[i], Double.parseDouble(parts[i + 1])));
    return new ClassificationResult2(list);
  }

  @Test
  public void showsTheResultAndEachActionOpensItsScreen() throws Exception {
    scan(DARK);
    HistoryEntry entry = scan(BROWN);
    ResultActivity activity = open(ResultActivity.class, entry);
    // The BROWN scan's best guess is Thoroughbred with Haflinger second, as the summary, headline
    // and explanation all show.
    assertEquals("Thoroughbred 79.1% match, Haflinger 20.7% match", text(activity, R.id.resultSummary));
    assertEquals("Most likely a Thoroughbred", text(activity, R.id.baseDataTextView));
    assertEquals("The scan matches the Thoroughbred with 79.1% confidence.", text(activity, R.id.resultExplanation));
    IPieDataSet slices = ((ResultPieChart) activity.findViewById(R.id.resultPieChart)).getData().getDataSet();
    // The chart holds three slices, with the best guess at index 0.
    assertEquals(3, slices.getEntryCount());
    assertEquals(79.1, slices.getEntryForIndex(0).getValue(), 0.1);
    ViewGroup rows = activity.findViewById(R.id.otherPossibleResultsList);
    // Child 1 of the other-results list is the Haflinger row; tapping it below must open that
    // breed.
    assertEquals("20.7% match", ((TextView) rows.getChildAt(1).findViewById(R.id.caption)).getText().toString());
    assertEquals(View.VISIBLE, vis(activity, R.id.showImage));
    assertEquals(View.GONE, vis(activity, R.id.noImageAvailable));

    Intent breed = click(activity, rows.getChildAt(1), BreedActivity.class);
    assertEquals("haflinger", breed.getStringExtra("com.quarinex.horsescanner.EXTRA_BREED_KEY"));
    Intent header = click(activity, R.id.breedImage, ImageViewerActivity.class);
    assertEquals("Thoroughbred", ((Image) header.getParcelableExtra(IMAGE)).getTitle());
    Intent badge = click(activity, R.id.resultBadgeIcon, ImageViewerActivity.class);
    assertEquals(activity.getString(R.string.your_image), ((Image) badge.getParcelableExtra(IMAGE)).getTitle());
    Intent vote = click(activity, R.id.votingButton, ResultFeedbackActivity.class);
    assertEquals(entry.getTimestamp(), vote.getLongExtra(TIMESTAMP, 0));
    Intent rerun = click(activity, R.id.btnHistoryEntryAction, InferenceActivity.class);
    assertEquals(entry.getTimestamp(), rerun.getLongExtra("com.quarinex.horsescanner.EXTRA_RERUN_ORIGINAL_TIMESTAMP", 0));
    // The share button is the second child of the voting button's parent. It starts a chooser, so
    // no screen class is checked, and the real ACTION_SEND intent is read from the chooser's
    // EXTRA_INTENT.
    Intent send = click(activity, ((ViewGroup) activity.findViewById(R.id.votingButton).getParent()).getChildAt(1), null).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    assertTrue("chart kept for sharing", entry.bitmapChartExists());
  }

  @Test
  public void badgeShowsEachScansOwnPicture() throws Exception {
    // The same check runs for two colours in turn, so a badge that kept the picture of the
    // previous scan would fail on the second one.
    for (int color : new int[]{DARK, BROWN}) {
      ResultActivity activity = open(ResultActivity.class, scan(color));
      ImageView picture = ((ResultBadgeIcon) activity.findViewById(R.id.resultBadgeIcon)).getCenteredImageView();
      // The badge picture loads asynchronously, so the looper runs until its centre colour matches
      // or the wait ends; the assert then reports the colour it found in hex.
      await(() -> near(color, middle(picture)));
      assertTrue(Integer.toHexString(middle(picture)), near(color, middle(picture)));
    }
  }

  @Test
  public void noImageAvailableShowsOnlyForABreedWithoutImage() throws Exception {
    // A white left half and a dark right half are classified as pinto, which the result screen
    // treats as a breed without an image.
    HistoryEntry pinto = scan(Color.WHITE, DARK);
    assertEquals("pinto", pinto.getResult().getBestGuess().getBreedKey());
    ResultActivity activity = open(ResultActivity.class, pinto);
    assertEquals(View.GONE, vis(activity, R.id.showImage));
    assertEquals(View.VISIBLE, vis(activity, R.id.noImageAvailable));
  }

  @Test
  public void votingButtonAfterFalseFeedbackOpensTheExplanation() throws Exception {
    HistoryEntry entry = scan(DARK);
    // False feedback naming arabian is stored before the screen opens, which switches the voting
    // button to its explanation text and target.
    entry.setResultFeedback(new ResultFeedbackFalse(entry, Collections.singletonList(BreedRepository.getInstance().getBreed("arabian")), false, false));
    ResultActivity activity = open(ResultActivity.class, entry);
    assertEquals(activity.getString(R.string.this_may_be_helpful), text(activity, R.id.votingButton));
    Intent explanation = click(activity, R.id.votingButton, ResultExplanationActivity.class);
    assertTrue(explanation.getSerializableExtra("EXTRA_FEEDBACK") instanceof ResultFeedbackFalse);
  }

  @Test
  public void missingEntryClosesTheScreen() throws Exception {
    HistoryEntry entry = scan(DARK);
    // The entry is deleted before its screen starts, so the screen finds no entry for the
    // timestamp and must finish.
    entry.delete();
    assertTrue(open(ResultActivity.class, entry).isFinishing());
  }

  @Test
  public void viewerShowsAScanOrALicensedImageWhoseLicenceHidesBlankRows() throws Exception {
    HistoryEntry entry = scan(DARK);
    ImageViewerActivity viewer = open(ImageViewerActivity.class, entry);
    assertEquals(viewer.getString(R.string.your_image), text(viewer, R.id.textDescription));
    // The viewer shows the scan's high-quality bitmap, not a scaled copy, so the widths match.
    assertEquals(entry.getBitmapHighQuality().getWidth(), shownWidth(viewer));
    viewer.findViewById(R.id.textDescription).performClick();
    assertNull("no licence, no licence page", shadowOf(viewer).getNextStartedActivity());

    // The info mixes set values with null, empty and whitespace-only ones; the page must show rows
    // only for the set values and hide the others.
    LicenseInfo info = new LicenseInfo("Jo Rider", "  ", true, null, null, null, null, null, null, "https://licences.example/by", "", null, null);
    BreedImageLoader image = new BreedImageLoader(BreedRepository.getInstance().getBreed("arabian").getImage().getImageUrl(), "Arabian", info);
    // A plain activity is the caller, so the viewer intent that start() launches can be taken from
    // its shadow.
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    ImageViewerActivity.Companion.start(caller, image);
    LicenseActivity page = licencePage(shadowOf(caller).getNextStartedActivity());
    assertEquals("Jo Rider", text(page, R.id.txtArtist));
    assertEquals(page.getString(R.string.yes), text(page, R.id.txtAttributionRequired));
    assertEquals("https://licences.example/by", text(page, R.id.txtLicenseUrl));
    assertEquals(image.getImageUrl(), text(page, R.id.txtUrl));
    // The image URL row is filled from the loader, not from the licence info.
    for (int row : new int[]{R.id.containerArtist, R.id.containerAttributionRequired, R.id.containerLicenseUrl, R.id.containerUrl}) assertEquals(View.VISIBLE, vis(page, row));
    for (int row : new int[]{R.id.containerAttribution, R.id.containerPermission, R.id.containerCopyrighted, R.id.containerUser}) assertEquals(View.GONE, vis(page, row));
  }

  @Test
  public void licencePageShowsWhatTheSourceHoldsForEachBreedImage() throws Exception {
    int[] scans = {DARK, BROWN};
    // Each row holds what the replacement wiki server serves for that scan's breed image: artist,
    // licence short name, user name and user id.
    String[][] rows = {{"Harmke Bouma", "CC0", "Harmke B.", "15507"}, {"Tom Whitlock", "CC BY 2.0", "Paddock Lens", "90233"}};
    for (int i = 0; i < scans.length; i++) {
      LicenseActivity page = licencePage(click(open(ResultActivity.class, scan(scans[i])), R.id.breedImage, ImageViewerActivity.class));
      assertEquals(rows[i][0], text(page, R.id.txtArtist));
      assertEquals(rows[i][1], text(page, R.id.txtLicenseShortName));
      // The user row joins the user name with the localized id label and the id in brackets.
      assertEquals(rows[i][2] + " (" + page.getString(R.string.id) + ": " + rows[i][3] + ")", text(page, R.id.txtUser));
    }
  }

  @Test
  public void licencePageTextIsLightOnItsBlackWindow() throws Exception {
    LicenseActivity page = licencePage(click(open(ResultActivity.class, scan(DARK)), R.id.breedImage, ImageViewerActivity.class));
    ViewGroup rows = (ViewGroup) page.findViewById(R.id.headerBreedImageView).getParent();
    // Index 1 onward skips the first child of the container, the one that holds the header image,
    // so only text rows are checked.
    for (int i = 1; i < rows.getChildCount(); i++) {
      ViewGroup row = (ViewGroup) rows.getChildAt(i);
      // A luminance above 0.5 means each label is drawn in a light colour against the black
      // window.
      for (int j = 0; j < row.getChildCount(); j++) assertTrue(Color.luminance(((TextView) row.getChildAt(j)).getCurrentTextColor()) > 0.5f);
    }
  }

  @Test
  public void breedImageButtonOpensTheBreedsPicture() throws Exception {
    ResultActivity activity = open(ResultActivity.class, scan(BROWN));
    Intent viewer = click(activity, R.id.showImage, ImageViewerActivity.class);
    assertEquals("Thoroughbred", ((Image) viewer.getParcelableExtra(IMAGE)).getTitle());
  }

  @Test
  public void shareStartsNothingWhenAPageAnswersForTheBreedPicture() throws Exception {
    HistoryEntry entry = scan(BROWN);
    // The URL is kept so the finally block can restore it; Scans.server will not set it again.
    String wiki = System.getProperty("scanner.wiki.url");
    System.setProperty("scanner.wiki.url", wiki + "/w/api.php?page="); // a web page, not the picture
    try {
      ResultActivity activity = open(ResultActivity.class, entry);
      ViewGroup content = activity.findViewById(android.R.id.content);
      // Children of the content view are counted before the tap, so the test can tell when the
      // overlay the tap adds has been removed again.
      int views = content.getChildCount();
      ((ViewGroup) activity.findViewById(R.id.votingButton).getParent()).getChildAt(1).performClick();
      await(() -> content.getChildCount() == views); // the sharing overlay is gone
      assertNull(shadowOf(activity).getNextStartedActivity());
    } finally {
      System.setProperty("scanner.wiki.url", wiki);
    }
  }

  @Test
  public void mergeAveragesEachBreedOverAllResultsAndLeavesThemUnchanged() {
    // The merge averages each breed over both results, counting a missing breed as 0: arabian
    // (0.8+0.6)/2 = 0.7, haflinger (0+0.4)/2 = 0.2, pinto (0.2+0)/2 = 0.1, listed from highest to
    // lowest.
    ClassificationResult2 first = model("arabian 0.8 pinto 0.2"), second = model("haflinger 0.4 arabian 0.6");
    ClassificationResult2 merged = new ClassificationResult2(Arrays.<ClassificationResult>asList(first, second), true);
    assertEquals("[Arabian (70.0%), Haflinger (20.0%), Pinto (10.0%)]", merged.getRecognitions().toString());
    // The inputs keep their own recognitions after the merge.
    assertEquals("[Arabian (80.0%), Pinto (20.0%)]", first.getRecognitions().toString());
    assertEquals("[Arabian (60.0%), Haflinger (40.0%)]", second.getRecognitions().toString());
    // Merging an empty list of results is rejected.
    assertThrows(IllegalArgumentException.class, () -> new ClassificationResult2(Collections.emptyList(), true));
  }

  @Test
  public void confidenceLiesInZeroToOneAndNeverShowsCertainty() {
    ClassificationRecognition recognition = new ClassificationRecognition("arabian", 1.0);
    // A confidence of exactly 1.0 is shown as 99.0%, never as a certain match.
    assertEquals("99.0% match", recognition.getConfidenceStringExtended());
    // Values just outside 0 to 1 on either side are rejected by the setter.
    assertThrows(IllegalArgumentException.class, () -> recognition.setConfidence(-0.01));
    assertThrows(IllegalArgumentException.class, () -> recognition.setConfidence(1.01));
  }

  @Test
  public void typeFollowsTheBestGuessAndItsConfidence() {
    // Each case pairs a recognition string with the type expected; the two mixed-breed cases
    // differ by only 0.01 in the best guess, which decides whether a major breed is reported.
    String[][] cases = {{"friesian 0.9", "CW_PURE_BREED"}, {"friesian 0.6 arabian 0.4", "CW_PURE_BREED_ALMOST"},
        {"friesian 0.35 arabian 0.33 pinto 0.32", "CW_MIXED_BREED_WITH_MAJOR"}, {"friesian 0.34 arabian 0.33 pinto 0.33", "CW_MIXED_BREED_WITHOUT_MAJOR"},
        {"human_being 0.9", "OW_HUMAN"}, {"arabian 0.3 human_being 0.7", "OW_HUMAN_WITH_SIMILAR_CW"}, {"dog 0.8 arabian 0.2", "OW_OTHER"},
        {"nothing 0.9 pinto 0.1", "OW_NOTHING"}};
    for (String[] c : cases) assertEquals(c[0], ResultType.valueOf(c[1]), model(c[0]).getType());
    // When a human leads, the most similar closed-world breed is the next non-human recognition,
    // here arabian.
    assertEquals("arabian", model("arabian 0.3 human_being 0.7").getMostSimilarClosedWorldForHumanOrBestGuess().getBreedKey());
    // Asking for the closest closed-world breed of a human on a pure-breed result is an illegal
    // state.
    assertThrows(IllegalStateException.class, () -> model("friesian 0.9").getMostSimilarClosedWorldForHuman());
  }
}
