/*
 * Builds the app's info screen from the inflated layout and fills it with the app version, the
 * premium state, a list of translators and a list of third-party licenses. onCreate fills the
 * inner list containers with generated TextViews while they are still in the inflated layout.
 * setupCards then detaches several layout blocks and re-adds them as sections inside cards in a
 * single dynamic container. The two inner classes only carry display data and sort themselves by
 * name. Last, an activity-scoped flow is started and runs for as long as the activity's lifecycle
 * scope.
 */
package com.quarinex.scanner.activities

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import billing.BillingManager
import com.quarinex.horsescanner.R
import com.quarinex.scanner.ai.siwalu.AccuracyDescription
import com.quarinex.scanner.gui.CardViewFactory
import flows.ActivityFlows
import kotlinx.coroutines.flow.launchIn
import util.AppInfo
import java.util.LinkedList
import java.util.Locale

class InfoActivity : BaseActivity(R.layout.activity_inner_info) {

    /**
     * Pairs a contributor's display name with a language code, and orders contributors by name
     * without regard to case.
     */
    private inner class Translator(val name: String, languageIso: String) :
        Comparable<Translator> {

        /**
         * Built from a bare language code with no country, so only the language part is known when
         * it is shown.
         */
        private val locale = Locale(languageIso)

        override fun compareTo(other: Translator): Int {
            // Both names are lowercased with the device locale before comparing, so the order
            // ignores case; "Bela" and "bela" compare equal (0).
            return name.lowercase(Locale.getDefault()).compareTo(other.name.lowercase(Locale.getDefault()))
        }

        fun getLanguageName(): String {
            // Shows the language name in the device's current language, so "fr" reads "French" on
            // an English device and "Französisch" on a German one.
            return locale.getDisplayLanguage(Locale.getDefault())
        }
    }

    /**
     * Holds one library entry; the url is rendered as a link, and the ordering uses the same
     * case-insensitive name rule as Translator.
     */
    private inner class License(val name: String, val licenseName: String, val url: String) :
        Comparable<License> {

        override fun compareTo(other: License): Int {
            return name.lowercase(Locale.getDefault()).compareTo(other.name.lowercase(Locale.getDefault()))
        }
    }

    override val outerLayoutResId = R.layout.activity_outer_base_rd2020
    override var themeStyle: Int? = R.style.AppThemeGray
    override var hasToolbar: Boolean = true

    private fun populateThirdPartyLicenses() {
        // The order of insertion does not matter, because the list is sorted before any view is
        // built.
        val thirdPartyLicenses = LinkedList<License>()
        thirdPartyLicenses.add(License("CameraView", "MIT License", "https://github.com/natario1/CameraView"))
        thirdPartyLicenses.add(License("Android SQLiteAssetHelper", "Apache License 2.0", "https://github.com/ranaparamveer/android-sqlite-asset-helper"))
        thirdPartyLicenses.add(License("Android Image Cropper", "Apache License 2.0", "https://github.com/ArthurHub/Android-Image-Cropper"))
        thirdPartyLicenses.add(License("Glide", "BSD, part MIT and Apache 2.0", "https://github.com/bumptech/glide"))
        thirdPartyLicenses.add(License("GestureViews", "Apache License 2.0", "https://github.com/alexvasilkov/GestureViews"))
        thirdPartyLicenses.add(License("TagCloudView", "MIT License", "https://github.com/misakuo/3dTagCloudAndroid"))
        thirdPartyLicenses.add(License("MPAndroidChart", "Apache License 2.0", "https://github.com/PhilJay/MPAndroidChart"))
        thirdPartyLicenses.add(License("TensorFlow", "Apache License 2.0", "https://github.com/tensorflow/tensorflow"))
        thirdPartyLicenses.add(License("Checkout (Android In-App Billing Library)", "Apache License 2.0", "https://github.com/serso/android-checkout"))
        thirdPartyLicenses.add(License("aFileChooser", "Apache License 2.0", "https://github.com/iPaulPro/aFileChooser"))
        thirdPartyLicenses.add(License("volley", "Apache License 2.0", "https://github.com/google/volley"))
        thirdPartyLicenses.add(License("pinned-section-listview", "Apache License 2.0", "https://github.com/beworker/pinned-section-listview"))
        thirdPartyLicenses.add(License("Templarian/MaterialDesign (Community Icons)", "SIL Open Font License 1.1", "https://github.com/Templarian/MaterialDesign"))
        thirdPartyLicenses.add(License("Retrofit", "Apache License 2.0", "http://square.github.io/retrofit/"))
        thirdPartyLicenses.add(License("Butter Knife", "Apache License 2.0", "http://jakewharton.github.io/butterknife/"))
        thirdPartyLicenses.add(License("PRDownloader", "Apache License 2.0", "https://github.com/MindorksOpenSource/PRDownloader"))
        thirdPartyLicenses.add(License("Zip4j", "Apache License 2.0", "http://www.lingala.net/zip4j/"))
        thirdPartyLicenses.add(License("BubbleSeekBar", "Apache License 2.0", "https://github.com/woxingxiao/BubbleSeekBar"))
        thirdPartyLicenses.add(License("Glide Transformations", "Apache License 2.0", "https://github.com/wasabeef/glide-transformations"))
        thirdPartyLicenses.add(License("prettytime", "Apache License 2.0", "https://github.com/ocpsoft/prettytime"))

        // Without the lowercasing in compareTo, "volley" would sort after "Zip4j", since lowercase
        // letters come after uppercase ones; with it, "volley" sorts before "zip4j".
        thirdPartyLicenses.sort()
        // The cast throws if the view with this id is missing or is not a ViewGroup.
        val containerThirdParty = findViewById<View>(R.id.containerInnerThirdParty) as ViewGroup
        for (license in thirdPartyLicenses) {
            val txtLicenseName = TextView(this)
            // Each entry becomes two TextViews: the name with its license in parentheses, then a
            // second view for the link.
            txtLicenseName.text = license.name + " (" + license.licenseName + ")"
            // Converts 8 dp of top padding to pixels and rounds to nearest: at density 2.75, 8 ×
            // 2.75 + 0.5 = 22.5, which becomes 22 px.
            txtLicenseName.setPadding(0, (8 * resources.displayMetrics.density + 0.5f).toInt(), 0, 0)
            containerThirdParty.addView(txtLicenseName)

            val txtLicenseURL = TextView(this)
            val htmlEncoded = "<a href=\"" + license.url + "\">" + license.url + "</a>"
            // From API 24 on, fromHtml needs a mode flag, and the one-argument form is deprecated;
            // the older branch keeps the same output on earlier versions.
            if (Build.VERSION.SDK_INT >= 24) {
                txtLicenseURL.text = Html.fromHtml(
                    htmlEncoded,
                    Html.FROM_HTML_MODE_COMPACT
                )
            } else {
                @Suppress("DEPRECATION")
                txtLicenseURL.text = Html.fromHtml(htmlEncoded)
            }
            // Without a LinkMovementMethod the anchor would be drawn as a link, but tapping it
            // would not open it.
            txtLicenseURL.movementMethod = LinkMovementMethod.getInstance()

            containerThirdParty.addView(txtLicenseURL)
        }
    }

    private fun populateTranslators() {
        // Entries that share a language each get their own line; nothing groups or merges them.
        val translators = LinkedList<Translator>()
        translators.add(Translator("Jean Exemple", "fr"))
        translators.add(Translator("Marco Esempio", "it"))
        translators.add(Translator("Ewa123", "pl"))
        translators.add(Translator("minta janos", "hu"))
        translators.add(Translator("Eva Voorbeeld", "nl"))
        translators.add(Translator("Joao Exemplo Silva", "pt"))
        translators.add(Translator("Pedro Modelo", "pt"))
        translators.add(Translator("Ivan555", "ru"))
        translators.add(Translator("Bela Minta", "hu"))
        translators.add(Translator("王小明", "zh"))
        translators.add(Translator("Ana Exemplu", "ro"))

        // Same case-insensitive name order as the licenses; equal names keep their insertion
        // order, because the list sort is stable.
        translators.sort()
        val containerTranslationContributions = findViewById<ViewGroup>(R.id.containerTranslationContributionsInner)
        for (translator in translators) {
            val txtTranslatorName = TextView(this)
            // Shown as the name followed by the localized language name in parentheses.
            txtTranslatorName.text = translator.name + " (" + translator.getLanguageName() + ")"
            txtTranslatorName.setPadding(0, (8 * resources.displayMetrics.density + 0.5f).toInt(), 0, 0)
            containerTranslationContributions.addView(txtTranslatorName)
        }
    }

    private fun setupCards() {
        // The cards appear in the order of the addView calls below.
        val cardContainer = findViewById<View>(R.id.containerDynamicCards) as LinearLayout
        cardContainer.addView(CardViewFactory.createCard(
            getString(R.string.how_accurate_is_this_app_in_general),
            getString(R.string.general_app_performance),
            cardContainer,
            true
        ))
        // The body of this card comes from AccuracyDescription.create() rather than from a string
        // resource.
        cardContainer.addView(
            CardViewFactory.createCard(
                getString(R.string.how_accurate_is_this_app_exactly),
                AccuracyDescription.create(),
                cardContainer,
                true
            )
        )
        // Each section view is looked up through the activity while it is still in the inflated
        // layout, and only then detached and handed to the factory.
        cardContainer.addView(CardViewFactory.createSection(
            getString(R.string.general),
            findViewById<View>(R.id.containerGeneral).also {
                (it.parent as ViewGroup).removeView(it) // The view still belongs to the inflated layout and must be detached before it is added to the card
            },
            cardContainer,
            true
        ))
        cardContainer.addView(CardViewFactory.createSection(
            getString(R.string.translators),
            findViewById<View>(R.id.containerTranslationContributionsOuter).also {
                (it.parent as ViewGroup).removeView(it) // The view still belongs to the inflated layout and must be detached before it is added to the card
            },
            cardContainer,
            true
        ))
        cardContainer.addView(CardViewFactory.createSection(
            getString(R.string.third_party_information_headline),
            findViewById<View>(R.id.containerOutterThirdParty).also {
                (it.parent as ViewGroup).removeView(it) // The view still belongs to the inflated layout and must be detached before it is added to the card
            },
            cardContainer,
            false
        ))
        cardContainer.addView(CardViewFactory.createSection(
            getString(R.string.privacy_policy),
            findViewById<View>(R.id.containerPrivacyPolicy).also {
                // The privacy link is set inside the block before it is detached, while
                // findViewById on the activity can still reach it; the string resource takes the
                // address, with a leading newline, through a format placeholder.
                with (findViewById<TextView>(R.id.txtPrivacyPolicyLink)) {
                    text = String.format(getString(R.string.privacy_policy_link), "\nhttps://scanner.appmaker.example/privacy-policy")
                }
                (it.parent as ViewGroup).removeView(it) // The view still belongs to the inflated layout and must be detached before it is added to the card
            },
            cardContainer,
            false
        ))
    }

    private fun showAppVersion() {
        // Shown as the version name, then the version code in parentheses.
        findViewById<TextView>(R.id.txtAppVersion).text = AppInfo.instance.getVersionName() + " (" + AppInfo.instance.getVersionCode() + ")"
    }

    private fun showPremiumState() {
        // isPremium is read once, so this label does not change while the screen stays open.
        findViewById<TextView>(R.id.txtPremiumState).text = if (BillingManager.instance.isPremium)
            this.getString(R.string.premium_version_without_ads)
        else
            this.getString(R.string.free_version_with_ads)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The translator and license containers are filled before setupCards moves their outer
        // blocks into cards.
        showAppVersion()
        showPremiumState()
        populateTranslators()
        populateThirdPartyLicenses()
        setupCards()

        // The flow is collected in lifecycleScope, so its collection is cancelled when the
        // activity is destroyed.
        ActivityFlows.forActivity(this).launchIn(lifecycleScope)
    }
}
