/*
 * Checks three screens reached from the More tab. The about screen shows the version, the premium
 * state, the translator and licence lists, and the cards. The tips screen fills in its question
 * and hides two parts. The settings switches persist to AppSettings, and offline mode is unlocked
 * only while a purchase is confirmed.
 */
package app;

import static org.junit.Assert.*;

import android.view.*;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.*;

import org.junit.Test;

import billing.BillingManager;
import settings.AppSettings;

/** About, tips and settings, opened from the "More" tab. */
public class InfoTipsSettingsTest extends AppScreens {
    /**
     * Reads the text of the child at index i, which must be a TextView.
     */
    private static String child(ViewGroup group, int i) {
        return ((TextView) group.getChildAt(i)).getText().toString();
    }

    @Test
    public void aboutShowsVersionPremiumStateTranslatorsLicencesAndCards() {
        InfoActivity info = open(InfoActivity.class);
        assertEquals("1.0 (1)", text(info, R.id.txtAppVersion));
        assertEquals(app.getString(R.string.free_version_with_ads), text(info, R.id.txtPremiumState));
        ViewGroup translators = info.findViewById(R.id.containerTranslationContributionsInner);
        // Eleven translator rows, checked at the first, ninth and last positions.
        assertEquals(11, translators.getChildCount());
        assertEquals("Ana Exemplu (Romanian)", child(translators, 0));
        assertEquals("minta janos (Hungarian)", child(translators, 8)); // case-insensitive order
        assertEquals("王小明 (Chinese)", child(translators, 10));
        ViewGroup licences = info.findViewById(R.id.containerInnerThirdParty);
        assertEquals(40, licences.getChildCount());
        assertEquals("aFileChooser (Apache License 2.0)", child(licences, 0));
        assertTrue(text(info, R.id.txtPrivacyPolicyLink).contains("\nhttps://scanner.appmaker.example/privacy-policy"));
        assertEquals(6, ((ViewGroup) info.findViewById(R.id.containerDynamicCards)).getChildCount());
    }

    @Test
    public void tipsFillTheQuestionAndHideTailTipAndRetry() {
        TipsActivity tips = open(TipsActivity.class);
        assertTrue(text(tips, R.id.txtTipAmIRight).contains(app.getString(R.string.am_i_right)));
        assertEquals(View.GONE, tips.findViewById(R.id.containerTailTip).getVisibility());
        assertEquals(View.GONE, tips.findViewById(R.id.btnRetry).getVisibility());
    }

    @Test
    public void settingsAreStoredAndOfflineModeWaitsForPremium() {
        SettingsActivity settings = open(SettingsActivity.class);
        // Without a purchase, the offline switch is disabled and the locked notice is shown.
        assertFalse(settings.findViewById(R.id.switchOfflineMode).isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.txtOfflineModeLocked).getVisibility());
        // One click turns show-all-breeds on. The settings screen opened later still shows it
        // checked, so the setting outlives the activity.
        settings.findViewById(R.id.switchShowAllBreeds).performClick();
        assertTrue(AppSettings.getInstance().isShowAllBreeds());

        BillingManager.getInstance().onPurchaseConfirmed(true); // this test's own purchase
        try {
            settings = open(SettingsActivity.class);
            assertEquals(View.GONE, settings.findViewById(R.id.txtOfflineModeLocked).getVisibility());
            assertTrue(((SwitchCompat) settings.findViewById(R.id.switchShowAllBreeds)).isChecked());
            settings.findViewById(R.id.switchOfflineMode).performClick();
            assertTrue(AppSettings.getInstance().isOfflineModeEnabled());
        } finally {
            // Withdrawing the purchase in finally keeps later tests on the free version, even if
            // an assertion above fails.
            BillingManager.getInstance().onPurchaseConfirmed(false);
        }
        // Offline mode reads as off once the purchase is withdrawn, although the switch had been
        // turned on.
        assertFalse(AppSettings.getInstance().isOfflineModeEnabled());
    }
}
