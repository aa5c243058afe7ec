/*
 * Checks the More tab's list. find() gives the position of an entry by its enum value. tap()
 * clicks a position and returns the next started intent, and name() shortens that intent to a
 * class name or to its action and data. The tests check where each entry leads for a guest. They
 * check that log-out must be confirmed, is cancelled by back and works only online. They also
 * check that ending ad-free shows the ads again without adding consent watchers.
 */
package app;

import static adapters.MoreMenuAdapter.MoreMenuItem.*;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.KickoffActivity;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.*;
import com.quarinex.scanner.ads.AdsInitializer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

import adapters.MoreMenuAdapter.*;
import auth.AuthSession;
import billing.BillingManager;
import kotlinx.coroutines.flow.StateFlow;
import settings.AppSettings;

/** The "More" tab, opened from the scanner's and the profile's menu. */
public class MoreTabsActivityTest extends AppScreens {
    private static int find(ListView list, MoreMenuItem item) {
        // Returns -1 when the entry is not listed, which the log-out test expects after signing
        // out.
        for (int i = 0; i < list.getCount(); i++) if (((MenuEntry) list.getItemAtPosition(i)).getButtonEnum() == item) return i;
        return -1;
    }

    private static Intent tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
        return started();
    }

    private static String name(Intent intent) {
        // Intents without a component, such as plain web links, are named by their action and data
        // instead.
        return intent.getComponent() != null ? intent.getComponent().getClassName().replace("com.quarinex.scanner.activities.", "")
                : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void everyEntryOpensWhatItNames() {
        ListView list = open(MoreTabsActivity.class).findViewById(R.id.moretabslistView);
        Map<MoreMenuItem, Intent> opened = new EnumMap<>(MoreMenuItem.class);
        // Taps every row in turn, keyed by its enum value. A row that starts nothing would map to
        // null.
        for (int i = 0; i < list.getCount(); i++) opened.put(((MenuEntry) list.getItemAtPosition(i)).getButtonEnum(), tap(list, i));

        // A guest sees every entry except log-out and the other flavour.
        assertEquals(EnumSet.complementOf(EnumSet.of(LOG_OUT, OTHER_APP_FLAVOR)), opened.keySet()); // guest, no other flavour
        assertEquals("SettingsActivity", name(opened.get(SETTINGS)));
        assertEquals("ShoppingActivity", name(opened.get(BUY_PREMIUM)));
        assertEquals("TipsActivity", name(opened.get(TIPS)));
        assertEquals("InfoActivity", name(opened.get(ABOUT_THIS_APP)));
        assertEquals(ACTION_VIEW + " " + app.getString(R.string.url_instagram_page), name(opened.get(INSTAGRAM)));
        assertEquals(ACTION_VIEW + " " + app.getString(R.string.url_facebook_page), name(opened.get(FACEBOOK)));
        assertEquals(ACTION_VIEW + " https://translations.example/engage/scanner/", name(opened.get(TRANSLATE)));
        assertEquals("ContactFormActivity", name(opened.get(CONTACT_US)));
        assertEquals("GENERAL", opened.get(CONTACT_US).getStringExtra(ContactFormActivity.EXTRA_USER_FEEDBACK_SUBJECT_KEY));
        // The share intent is unwrapped from EXTRA_INTENT and must carry the app's download link
        // as its text.
        Intent share = opened.get(SHARE_APP_DOWNLOAD_LINK).getParcelableExtra(EXTRA_INTENT); // in a chooser
        assertEquals(AppSettings.get().getDownloadLink(), share.getStringExtra(EXTRA_TEXT));
    }

    private String confirmLogout(ListView list) {
        tap(list, find(list, LOG_OUT));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.really_wanna_logout_data_cant_be_saved), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Returns null if no new dialog followed the confirmation. Otherwise it returns the newer
        // dialog's message, such as the online-only notice.
        return ShadowDialog.getLatestDialog() == confirm ? null : message((AlertDialog) ShadowDialog.getLatestDialog());
    }

    private static String message(AlertDialog dialog) {
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void logOutIsConfirmedAndOnlyDoneOnline() {
        Robolectric.buildActivity(KickoffActivity.class).create(); // the sign-in screen signs the guest in
        MoreTabsActivity screen = open(MoreTabsActivity.class);
        ListView list = screen.findViewById(R.id.moretabslistView);
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Counted before the log-out tap, so the count after back shows that nothing was left over
        // in the content view.
        int views = content.getChildCount();
        tap(list, find(list, LOG_OUT));
        // Back is sent as a key-down event followed by a key-up event, the way a real key press
        // arrives.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(views, content.getChildCount()); // back dismissed the dialog and ended the loading
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network makes the app see itself as offline. The original network
        // info is kept so it can be restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.logout_only_availabe_while_online), confirmLogout(list));
        // Offline, the confirmed log-out is refused and the user stays signed in.
        assertFalse(AuthSession.getCurrentUser().isAnonymous());
        shadowOf(cm).setActiveNetworkInfo(online);
        assertNull(confirmLogout(list));
        assertTrue(AuthSession.getCurrentUser().isAnonymous());
        // After logging out, the log-out entry disappears from the list.
        assertEquals(-1, find(list, LOG_OUT));
    }

    @Test
    public void adsShownAgainAfterAdFreeEndedWatchTheConsentAgain() {
        // Subscriber count of the consent flow, used to check that no extra collectors are left
        // behind.
        StateFlow<Integer> watching = AdsInitializer.getInstance().getConsentFlow().getSubscriptionCount();
        ActivityController<MoreTabsActivity> screen = Robolectric.buildActivity(MoreTabsActivity.class).setup();
        idle();
        int watched = watching.getValue();
        BillingManager.getInstance().onPurchaseConfirmed(true); // this test's own purchase hides the ads
        screen.pause().stop().restart().start().resume(); // the user leaves and comes back
        idle();
        BillingManager.getInstance().onPurchaseConfirmed(false); // ad-free ended: ads again
        idle();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.adContainer).getVisibility());
        // Once ad-free has ended, the number of consent collectors is back to its first value, so
        // the pause and resume left no extra subscription.
        assertEquals(watched, (int) watching.getValue());
    }
}
