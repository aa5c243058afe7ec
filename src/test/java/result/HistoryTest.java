/*
 * Robolectric tests of the scan history list as users reach it from the camera screen. Scans are
 * made first with Scans.scan, which stores them in HistoryRepository. history() then starts
 * MainActivity, taps its history navigation item and opens HistoryActivity from the intent that
 * tap started. The tests check the newest-first order, opening a result from a row, and deleting
 * entries three ways: by row menu, by multi-selection and all at once. Each deletion must also
 * remove the entry's folder on disk.
 */
package result;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static result.Scans.*;

import android.app.Application;
import android.content.Intent;
import android.view.*;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.*;
import com.quarinex.scanner.history.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

  /** The history as the camera screen's bottom navigation opens it. */
  private static RecyclerView history() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The camera permission is granted before MainActivity is built, so the camera screen starts
    // with it already held.
    shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
    MainActivity main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    // Drops any activity MainActivity started during setup, so the navigation click below returns
    // the history screen and not something queued earlier.
    shadowOf(main).getNextStartedActivity();
    Intent intent = click(main, R.id.navigationHistory, HistoryActivity.class);
    RecyclerView list = open(HistoryActivity.class, intent).findViewById(R.id.historyEntriesRecycler);
    // The adapter is attached after the screen starts, so the looper runs until it is set, for
    // about 5 s at most.
    await(() -> list.getAdapter() != null);
    return list;
  }

  private static View row(RecyclerView list, int position) {
    // Without an explicit measure and a fixed 1080x2400 layout the RecyclerView binds no rows and
    // findViewHolderForAdapterPosition returns null; only rows that fit in that area can be
    // fetched.
    list.measure(0, 0);
    list.layout(0, 0, 1080, 2400);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String title(RecyclerView list, int position) {
    return ((android.widget.TextView) row(list, position).findViewById(R.id.historyEntryTitle)).getText().toString();
  }

  /**
   * Accepts the newest dialog and then runs the work its positive button posted, such as the
   * deletion and the list refresh, before the caller checks counts.
   */
  private static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void listsTheEntriesNewestFirstAndATapOpensTheResult() throws Exception {
    // Scanned first, so with newest-first ordering it sits at position 1, below the BROWN scan.
    HistoryEntry older = scan(DARK);
    scan(BROWN);
    RecyclerView list = history();
    HistoryActivity history = (HistoryActivity) list.getContext();
    assertTrue(title(list, 0).startsWith("Thoroughbred") && title(list, 1).startsWith("Friesian"));
    assertTrue("the banner of createAdController", ((ViewGroup) history.findViewById(R.id.adContainer)).getChildCount() > 0);
    Intent result = click(history, row(list, 1), ResultActivity.class);
    assertEquals(older.getTimestamp(), result.getLongExtra(TIMESTAMP, 0));
  }

  @Test
  public void rowMenuSelectionAndRemoveAllDeleteTheEntriesWithTheirFiles() throws Exception {
    // Four scans a, b, c, d; d is newest and so is row 0 when the list opens.
    File a = new File(scan(DARK).getRootDir()), b = new File(scan(BROWN).getRootDir());
    File c = new File(scan(LIGHT).getRootDir()), d = new File(scan(DARK).getRootDir());
    RecyclerView list = history();
    HistoryActivity history = (HistoryActivity) list.getContext();

    row(list, 0).findViewById(R.id.historyEntryMenu).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_remove_entry));
    confirm();
    assertEquals(3, list.getAdapter().getItemCount());
    assertFalse(d.exists());

    // After d is gone the rows are c then b; a long press starts selection on c and a plain tap
    // adds b, which gives the count of two in the title.
    row(list, 0).performLongClick();
    ShadowLooper.idleMainLooper();
    row(list, 1).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("2 " + history.getString(R.string.selected), history.getActionMode().getTitle().toString());
    history.getActionMode().getMenu().performIdentifierAction(R.id.action_remove_selected, 0);
    confirm();
    assertEquals(1, list.getAdapter().getItemCount());
    assertFalse(c.exists() || b.exists());

    shadowOf(history).clickMenuItem(R.id.action_remove_all);
    confirm();
    // The list may empty later than the dialog click, so its count is polled.
    await(() -> list.getAdapter().getItemCount() == 0);
    assertTrue(HistoryRepository.getInstance().getAllEntries().isEmpty() && !a.exists());
    assertEquals(View.VISIBLE, vis(history, R.id.noHistoryAvailable));
  }
}
