/*
 * Shows the detail screen for one breed, which onCreate resolves from either a serialized breed or
 * a breed key in the launching intent. A coroutine on the lifecycle scope draws the header and
 * then picks a way to reach wiki text. It requests the extract directly when the breed's stored
 * wiki language matches the device language. Otherwise it uses a title from BreedRepository, or
 * translates the stored title through a language-links request. Three AsyncTask subclasses do the
 * network and history work off the main thread, hold the activity only through weak references,
 * and feed their results into containerDynamicCards, where both the wiki-card path and the
 * fallback path end in displayBreedSections. The three task instances are the shared state
 * cancelled in onDestroy, while onStart and onStop pair app-indexing view actions, and the share
 * and vote handlers act on the same breed.
 */
package com.quarinex.scanner.activities

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ShareCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.Indexable
import com.google.firebase.appindexing.builders.Actions
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.BreedItemView
import com.quarinex.scanner.gui.BreedStandardCardFactory
import com.quarinex.scanner.gui.CardViewFactory
import com.quarinex.scanner.gui.NavigationSection
import com.quarinex.scanner.gui.WikiSection
import com.quarinex.scanner.history.HistoryEntry
import com.quarinex.scanner.history.HistoryRepository

import af.ImageLoaders

import df.BreedLookup

import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.LinkedList

import kotlinx.coroutines.launch

import mf.DynamicLinkFactory
import mf.LocaleUtils
import util.Logger
import util.NetworkUtils
import util.Urls
import mf.JsonFetcher
import mf.DateFormatter
import mf.ResourceUtils

import org.json.JSONException
import org.json.JSONObject

import pe.NetworkConstants

import breeds.Breed
import breeds.BreedRepository

import base.BaseActivity
import base.LogTagProvider

import le.AdConfig

import auth.AuthSession

import ne.BreedVotes

import settings.AppSettings

class BreedActivity : BaseActivityWithAds(R.layout.activity_inner_breed) {

    companion object {
        /**
         * Builds the launch intent with only the breed key, so the breed object itself is not
         * serialized into the intent; onCreate turns the key back into a Breed through
         * BreedLookup. As a side effect the breed is stored on the caller's analytics object as
         * detailBreed before the intent is built.
         */
        fun createIntent(
            breed: Breed,
            activity: BaseActivity,
            preSelectedBottomNavItem: NavigationSection?
        ): Intent {
            val tracker = activity.analytics
            tracker.detailBreed = breed
            return Intent(activity, BreedActivity::class.java).apply {
                putExtra("com.quarinex.horsescanner.EXTRA_BREED_KEY", breed.key)
                // The navigation item travels as its itemId, and the extra is written only when an
                // item is given, so null leaves the intent without it.
                preSelectedBottomNavItem?.let { putExtra("com.quarinex.horsescanner.BOTTOM_NAVIGATION_ITEM", it.itemId) }
            }
        }

        @JvmStatic
        fun launch(
            breed: Breed,
            activity: BaseActivity,
            preSelectedBottomNavItem: NavigationSection? = null
        ) {
            activity.startActivity(createIntent(breed, activity, preSelectedBottomNavItem))
        }
    }


    /**
     * Assigned once at the start of onCreate and readable from outside but writable only here;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var breed: Breed
        private set
    /**
     * Custom getters, so every access runs findViewById again instead of caching the view; they
     * only resolve once the activity's view hierarchy contains these ids.
     */
    private val containerDynamicCards: LinearLayout get() = findViewById(R.id.containerDynamicCards)
    private val headerBreedImageView: ImageView get() = findViewById(R.id.headerBreedImageView)
    /**
     * Device language captured in onCreate; it selects the wiki API URL in fetchWikiContent and is
     * compared with the breed's stored wiki language in prepareBreedData, and both places read it
     * with !!, relying on onCreate having set it first.
     */
    private var wikiLanguage: String? = null
    /**
     * Holds the same three task instances as the fields below so onDestroy can cancel them in one
     * loop; an AsyncTask instance executes only once, so these are rebuilt each time the activity
     * is created.
     */
    private lateinit var asyncTasks: List<AsyncTask<*, *, *>>

    /**
     * onDestroy compares asyncTasks against this count before cancelling, so adding a task without
     * updating the number makes onDestroy throw.
     */
    private val expectedTaskCount: Int = 3
    private lateinit var wikiContentTask: WikiContentTask
    private lateinit var wikiTitleSearchTask: WikiTitleSearchTask
    private lateinit var latestResultsTask: LatestResultsTask


    override val themeStyle: Int? = R.style.AppThemeWhite

    /**
     * Bolds the whole breed name with one span from 0 to name.length; for a seven-character name
     * the span covers indices 0 through 6.
     */
    override fun getStyledTitle(): SpannableString {
        val name = this.breed.name
        val titleText = SpannableString(name)
        titleText.setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return titleText
    }

    override val isAdsEnabled = true

    override val outerLayoutResId: Int = R.layout.activity_outer_base_rd2020

    override fun createAdController(): AdConfig = AdConfig(this, "ca-app-pub-0000000000000000/0000000000")


    override fun onCreate(savedInstanceState: Bundle?) {
        // A full serialized breed extra takes precedence over a key; with neither extra the
        // activity fails immediately with IllegalArgumentException rather than showing an empty
        // screen.
        breed = if (intent.hasExtra("com.quarinex.horsescanner.EXTRA_BREED")) {
            intent.getSerializableExtra("com.quarinex.horsescanner.EXTRA_BREED") as Breed
        } else if (intent.hasExtra("com.quarinex.horsescanner.EXTRA_BREED_KEY")) {
            // getStringExtra returns null when the key extra is not a string, and the !! then
            // throws.
            BreedLookup.find(intent.getStringExtra("com.quarinex.horsescanner.EXTRA_BREED_KEY")!!)
        } else {
            throw IllegalArgumentException("Missing breed information.")
        }
        // breed is assigned before super.onCreate. getStyledTitle and the other members read this
        // lateinit property, which throws if it is read before assignment.
        super.onCreate(savedInstanceState)

        // Set before the coroutine below is launched, because prepareBreedData and
        // fetchWikiContent read it with !!.
        wikiLanguage = LocaleUtils.getDeviceLanguage()

        wikiContentTask = WikiContentTask(this)
        wikiTitleSearchTask = WikiTitleSearchTask(this)
        latestResultsTask = LatestResultsTask(this)
        // All three instances are created together here so the size check and cancel loop in
        // onDestroy see each of them, even when only some are ever executed.
        asyncTasks = listOf(wikiContentTask, wikiTitleSearchTask, latestResultsTask)

        // lifecycleScope runs this on the main thread and cancels it when the activity is
        // destroyed. hideLoading runs as soon as prepareBreedData returns, which is before any
        // started task has delivered, and the progressBar view is hidden separately at the end of
        // displayBreedSections.
        lifecycleScope.launch {
            showLoading(false)
            prepareBreedData()
            hideLoading()
        }

        AuthSession.getCurrentUser()?.voteSynchronizer?.attach(this)
    }


    /**
     * Offline, or without both a stored wiki language and page title, it goes straight to the
     * fallback content. With a matching language it requests the extract for the stored title.
     * Otherwise it asks BreedRepository for a title in the device language and, when that yields
     * null, starts WikiTitleSearchTask to translate the stored title through language links.
     */
    private suspend fun prepareBreedData() {
        displayBaseData()
        if (NetworkUtils.isInternetAvailable(this)) {
            try {
                val favoriteLanguage = breed.wikiLanguage
                val favoritePageTitle = breed.favoritePageTitle
                if (favoriteLanguage != null && favoritePageTitle != null) {
                    if (wikiLanguage == favoriteLanguage) {
                        fetchWikiContent(favoritePageTitle)
                    } else {
                        // also returns its receiver, so a non-null title is fetched and the elvis
                        // branch is skipped; only a null result starts the title search.
                        BreedRepository.getInstance().findWikiTitle(breed, wikiLanguage!!)
                            ?.also(::fetchWikiContent)
                            ?: wikiTitleSearchTask.execute(breed)
                    }
                } else {
                    Logger.warn(LogTagProvider.tagFor(this), "Can't load any Wikipedia information, because the current breed (${breed.key}) doesn't provide any.")
                    showFallbackInfo()
                }
            } catch (ex: Exception) {
                // Any exception while starting the lookups or tasks lands here and still produces
                // the fallback content.
                val msg = "Could not even start the json request: $ex"
                Logger.error(LogTagProvider.tagFor(this), msg)
                Logger.logException(ex)
                showFallbackInfo()
            }
        } else {
            showFallbackInfo()
        }
    }

    /**
     * Cancels each task with interruption before the base teardown, so a cancelled task gets
     * onCancelled instead of delivering onPostExecute to a destroyed activity. Cancelling a task
     * that never ran only marks it cancelled.
     */
    override fun onDestroy() {
        Logger.debug(LogTagProvider.tagFor(this), "BreedActivity onDestroy", false)
        if (asyncTasks.size != expectedTaskCount)
            throw RuntimeException("Found an invalid number of asynchronous tasks (${asyncTasks.size} instead of $expectedTaskCount).")
        Logger.debug(LogTagProvider.tagFor(this), "stop ${asyncTasks.size} async tasks", false)
        for (task in asyncTasks)
            task.cancel(true)
        super.onDestroy()
        Logger.debug(LogTagProvider.tagFor(this), "BreedActivity destroyed", false)
    }

    /**
     * Each start registers the breed page with app indexing and opens a view action that onStop
     * ends, so the pair brackets the time the page is visible; both are skipped when the breed has
     * no detail page URL.
     */
    override fun onStart() {
        super.onStart()
        indexBreedPage()
        getBreedPageLink()?.also { FirebaseUserActions.getInstance(this).start(it) }
    }

    override fun onStop() {
        getBreedPageLink()?.also { FirebaseUserActions.getInstance(this).end(it) }
        super.onStop()
    }

    /**
     * Requests a dynamic share link asynchronously and shows loading until a listener fires; the
     * success and failure listeners both hide it again. The sender parameter is unused.
     */
    fun shareBreedLink(@Suppress("UNUSED_PARAMETER") sender: View?) {
        Logger.info(LogTagProvider.tagFor(this), "The user wants to share the current breed (link).")
        analytics.lastBreed = breed
        showLoading(false, true)
        DynamicLinkFactory
                .createShareLink(breed)
                .addOnSuccessListener {
                    Logger.info(LogTagProvider.tagFor(this@BreedActivity), "Successfully received a dynamic link for the current breed.")
                    // The chooser gets the link as plain text and a subject of the breed name, ':
                    // ' and the share text from AppSettings.
                    ShareCompat.IntentBuilder.from(this@BreedActivity)
                            .setType("text/plain")
                            .setChooserTitle(R.string.share_breed_link)
                            .setSubject(breed.name + ": " + AppSettings.getInstance().textForShare)
                            .setText(it.toString())
                            .startChooser()
                    hideLoading()
                }
                .addOnFailureListener { error ->
                    Logger.error(LogTagProvider.tagFor(this), "Failed to create dynamic breed link: ${error.message}")
                    Logger.logException(error)
                    hideLoading()
                    Toast.makeText(MainApp.getApp(), R.string.an_error_occurred_please_try_again_later, Toast.LENGTH_SHORT).show()
                }
    }

    /**
     * Votes only while BreedVotes allows it and then refreshes the button, which is disabled and
     * hidden once canVote turns false. A repeat vote is logged together with an exception for
     * reporting but nothing is thrown, so the screen keeps working.
     */
    fun voteForCurrentBreed(@Suppress("UNUSED_PARAMETER") sender: View?) {
        if (BreedVotes.get().canVote(breed)) {
            BreedVotes.get().vote(breed, this)
            updateVotingButton()
        } else {
            val msg = "The user tried to vote again for a breed that was already up-voted: ${breed.key}"
            val exception = IllegalArgumentException(msg)
            Logger.error(LogTagProvider.tagFor(this), msg)
            Logger.logException(exception)
        }
    }

    /**
     * recreate runs onDestroy and then a fresh onCreate, which builds new task instances; the
     * finished ones could not be executed again anyway.
     */
    fun reloadActivityButtonClicked(view: View) {
        recreate()
    }

    /**
     * Returns a view action named after the breed for its detail page URL, or null when there is
     * none; each call builds a new Action from the same breed fields.
     */
    private fun getBreedPageLink(): Action? {
        val breedInfoPageUrl = breed.urlForBreedDetailPage
        return if(breedInfoPageUrl != null) {
            Actions.newView(breed.name, breedInfoPageUrl)
        } else null
    }

    /**
     * Adds one card per wiki section in list order, which WikiContentTask arranged with the
     * summary first, then completes the screen through displayBreedSections. An empty list is
     * rejected, and WikiContentTask.onPostExecute sends empty results to showFallbackInfo instead.
     */
    private fun addCardViews(contentCardViewList: List<WikiSection>) {
        if (contentCardViewList.isEmpty()) throw IllegalArgumentException("The given online card view list is empty!")
        for (onlineCardView in contentCardViewList) {
            val card: ViewGroup = CardViewFactory.createCard(onlineCardView)
            containerDynamicCards.addView(card)
        }
        displayBreedSections()
    }

    /**
     * Builds the related-breeds card from three optional groups: parent breed, siblings and child
     * breeds. The parent header follows hasParentBreedKey, while the parent row is added only when
     * hasParentBreed holds. Returns null when the breed has no relatives at all, so the caller
     * adds nothing.
     */
    private fun createRelativesCard(parent: ViewGroup): ViewGroup? {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.breed_relatives, parent, false) as ViewGroup
        if (breed.hasRelatives()) {
            contentView.findViewById<TextView>(R.id.txtHasParentBreedKey).visibility =
                if (breed.hasParentBreedKey()) View.VISIBLE else View.GONE
            if (breed.hasParentBreed()) {
                val container = contentView.findViewById<ViewGroup>(R.id.containerParentBreed)
                val parentBreed = breed.parentBreed!!
                val itemView: View = BreedItemView(this, parentBreed, container, false, true)
                // The relation label is overwritten for this use and the info line hidden; the
                // sibling and child loops below do the same with their own label strings.
                itemView.findViewById<TextView>(R.id.txtBreedRelation).text = getString(R.string.parent_breed)
                itemView.findViewById<TextView>(R.id.txtBreedInfo).visibility = View.GONE
                val params = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                // setMargins takes left, top, right and bottom in pixels, so each row only gets a
                // 1 pixel gap below it.
                params.setMargins(0, 0, 0, 1)
                itemView.layoutParams = params
                container.addView(itemView)
            }
            contentView.findViewById<TextView>(R.id.txtSiblings).visibility =
                if (breed.hasSiblings()) View.VISIBLE else View.GONE
            if (breed.hasSiblings()) {
                val container = contentView.findViewById<ViewGroup>(R.id.containerSiblings)
                for (sibling in breed.siblings) {
                    val itemView: View = BreedItemView(this, sibling, container, true, true)
                    itemView.findViewById<TextView>(R.id.txtBreedRelation).text = getString(R.string.has_the_same_parent_breed)
                    itemView.findViewById<TextView>(R.id.txtBreedInfo).visibility = View.GONE
                    val params = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.setMargins(0, 0, 0, 1)
                    itemView.layoutParams = params
                    container.addView(itemView)
                }
            }
            contentView.findViewById<TextView>(R.id.txtHasChildren).visibility =
                if (breed.hasChildren()) View.VISIBLE else View.GONE
            if (breed.hasChildren()) {
                val container = contentView.findViewById<ViewGroup>(R.id.containerChildren)
                for (child in breed.children) {
                    val itemView: View = BreedItemView(this, child, container, true, true)
                    itemView.findViewById<TextView>(R.id.txtBreedRelation).text = getString(R.string.sub_breed)
                    itemView.findViewById<TextView>(R.id.txtBreedInfo).visibility = View.GONE
                    val params = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.setMargins(0, 0, 0, 1)
                    itemView.layoutParams = params
                    container.addView(itemView)
                }
            }
            return CardViewFactory.createCustomCard(
                MainApp.getApp().getString(R.string.related_breeds),
                contentView, parent, true, -1
            )
        }
        return null
    }

    private fun addRelativesCard() {
        val relativesCard = this.createRelativesCard(containerDynamicCards)
        if (relativesCard != null) {
            // minOf(childCount, 1) inserts directly after the first card, or at index 0 when the
            // container is empty, as in the fallback path when the breed has no short description.
            containerDynamicCards.addView(relativesCard, minOf(containerDynamicCards.childCount, 1))
        }
    }

    /**
     * Only for breeds flagged isNotActualBreed; the description string is formatted with the breed
     * name, and the card goes in at index 1 like the other inserted cards.
     */
    private fun addNotActualBreedCard() {
        if (breed.isNotActualBreed) {
            val description = getString(R.string.technically_not_a_breed_but_a_common_pattern, breed.name)
            val position = minOf(containerDynamicCards.childCount, 1)
            containerDynamicCards.addView(
                CardViewFactory.createNotActualBreedCard(getString(R.string.is_this_an_actual_breed),
                    description, containerDynamicCards, true, R.drawable.ic_report_problem_primary_24dp),
                position
            )
        }
    }

    /**
     * Requires both isSupported and isClosedWorldClass; the accuracy card is built by
     * CardViewFactory from the breed.
     */
    private fun addClosedWorldCards() {
        if (breed.isSupported && breed.isClosedWorldClass) {
            val accuracyCard = createAccuracyCard(containerDynamicCards)
            containerDynamicCards.addView(accuracyCard, minOf(containerDynamicCards.childCount, 1))
        }
    }

    private fun createAccuracyCard(parent: LinearLayout): ViewGroup = CardViewFactory.createAccuracyCard(parent, breed)

    /**
     * Joins the alias texts with newlines into a single card appended at the end of the container.
     */
    private fun addAliases() {
        if (breed.aliases.isNotEmpty()) {
            var names = ""
            // For 25 aliases the loop stops after the 20th (i = 19), giving 20 lines plus a
            // '[...]' line; for exactly 20 the size check fails, so no marker is added.
            for ((i, alias) in breed.aliases.withIndex()) {
                if (names != "") {
                    names += "\n"
                }
                names += alias.text
                // Show at most 20 aliases.
                if (i + 1 >= 20 && breed.aliases.size > 20) {
                    names += "\n[...]"
                    break
                }
            }
            containerDynamicCards.addView(CardViewFactory.createAliasesCard(getString(R.string.also_known_as), names, containerDynamicCards))
        }
    }

    /**
     * Only closed-world classes look up past classification results. The single task instance can
     * execute once, so a second call on the same activity would throw IllegalStateException.
     */
    private fun fetchLatestClassifications() {
        if (breed.isClosedWorldClass) {
            latestResultsTask.execute()
        }
    }

    /**
     * Scans the history off the main thread for entries whose result mentions this breed, then on
     * the main thread adds a card with up to 10 previews. The breed is copied when the task is
     * constructed, so construction must follow its assignment in onCreate, as it does.
     */
    private class LatestResultsTask(context: BreedActivity) : AsyncTask<Void, Void, ArrayList<HistoryEntry>>() {


        /**
         * A WeakReference keeps a pending task from holding a destroyed activity alive;
         * onPostExecute re-checks it and isFinishing before touching any view.
         */
        private val activityRef: WeakReference<BreedActivity> = WeakReference(context)
        private val breed = context.breed

        /**
         * The whole history read and filter run on the background thread; all view work waits for
         * onPostExecute.
         */
        override fun doInBackground(vararg voids: Void): ArrayList<HistoryEntry> = HistoryRepository
                .getInstance()
                .allEntries
                .filterEntriesForBreed()

        /**
         * Nothing is added when no entry matched or the activity is gone. Otherwise each preview
         * shows the date, this breed's confidence and a Glide-loaded cropped image, and tapping
         * the image frame opens ResultActivity for that entry.
         */
        override fun onPostExecute(latestClassificationResultsEntries: ArrayList<HistoryEntry>) {
            super.onPostExecute(latestClassificationResultsEntries)
            if (latestClassificationResultsEntries.isNotEmpty()) {
                val activity = activityRef.get()
                if (activity != null && !activity.isFinishing) {
                    val container = activity.findViewById<ViewGroup>(R.id.containerDynamicCards)
                    val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val contentView = inflater.inflate(R.layout.breed_latest_classification_results, container, false) as ViewGroup
                    val innerContainer = contentView.findViewById<LinearLayout>(R.id.innerContainer)

                    var i = 0
                    val entryViews = mutableListOf<View>()

                    // Create a preview view for each entry (at most 10).
                    for (entry in latestClassificationResultsEntries) {
                        // Entries reaching here passed hasResult in filterEntriesForBreed.
                        val result = entry.result!!
                        val recognitions = result.recognitions

                        val entryInflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val entryContentView = entryInflater.inflate(R.layout.breed_latest_classification_results_entry, innerContainer, false) as ViewGroup

                        val image = entryContentView.findViewById<ImageView>(R.id.image)
                        val date = entryContentView.findViewById<TextView>(R.id.date)
                        val confidence = entryContentView.findViewById<TextView>(R.id.confidence)
                        val timestamp = entry.timestampAsDate
                        date.text = DateFormatter.format(timestamp)

                        // The confidence comes from the first recognition with a matching key and
                        // stays 0.0 if none matches. A confidence of 0.873 is shown as 87.3%, with
                        // one decimal in the default locale's format.
                        var probability = 0.0
                        for (rec in recognitions) {
                            if (rec.breedKey == breed.key) {
                                probability = rec.confidence
                                break
                            }
                        }
                        confidence.text = String.format("%.1f%%", probability * 100)
                        Glide.with(activity)
                            .load(entry.bitmapCroppedPath)
                            .into(image)

                        entryContentView.findViewById<FrameLayout>(R.id.image_frame).setOnClickListener {
                            Logger.info(LogTagProvider.tagFor(this), "Just showing an other classification result of this breed.")
                            activity.analytics.showResultFromHistory()
                            ResultActivity.start(activity, entry)
                        }

                        entryViews.add(entryContentView)
                        i++
                        if (i == 10) {
                            break
                        }
                    }
                    // The text reports the full matched count, and above 10 it appends the
                    // here_are_x_of_them sentence formatted with 10; with 14 matches it states 14
                    // and then that sentence.
                    contentView.findViewById<TextView>(R.id.infoText).text = String.format(activity.getString(R.string.this_breed_appears_in_xy_of_your_classification_results), latestClassificationResultsEntries.size).let {
                        if(latestClassificationResultsEntries.size > 10) "$it ${String.format(activity.getString(R.string.here_are_x_of_them), 10)}"
                        else it
                    }
                    // Add the created views.
                    for (entryView in entryViews) {
                        innerContainer.addView(entryView)
                    }
                    // The card is appended at the end of the container, after the cards
                    // displayBreedSections already added.
                    container.addView(CardViewFactory.createLatestResultsCard(activity.getString(R.string.latest_classification_results), contentView, container, true))
                }
            }
        }

        // An entry is added once for every recognition that matches the breed.
        private fun ArrayList<HistoryEntry>.filterEntriesForBreed(): ArrayList<HistoryEntry> {
            val matchingEntries = ArrayList<HistoryEntry>()
            for (entry in this) {
                if (entry.hasResult()) {
                    val recognitions = entry.result!!.recognitions
                    for (recognition in recognitions) {
                        if (recognition.breedKey == breed.key) {
                            matchingEntries.add(entry)
                        }
                    }
                }
            }
            return matchingEntries
        }
    }

    /**
     * Records the offline state in analytics and reveals the no-connection container, with a
     * message that tells an error apart from missing internet.
     */
    private fun showOfflineMode(reasonIsAnError: Boolean) {
        analytics.setOfflineMode(reasonIsAnError)
        // Both background tasks call this from doInBackground, so the view changes are posted to
        // the UI thread. analytics.setOfflineMode still runs on the calling thread.
        runOnUiThread {
            val message = if (reasonIsAnError)
                getString(R.string.offline_mode_details_error)
            else
                getString(R.string.offline_mode_details_no_internet)
            findViewById<TextView>(R.id.txtNoInternetConnection).text = message
            findViewById<View>(R.id.containerNoInternetConnection).visibility = View.VISIBLE
        }
    }

    /**
     * Builds the extract query for a title in the device language and hands it to wikiContentTask.
     * URLEncoder encodes the title as form data, so 'Arabian horse' becomes 'Arabian+horse'.
     */
    private fun fetchWikiContent(wikiPageTitle: String) {
        try {
            val encodedWikiPageTitle = URLEncoder.encode(wikiPageTitle, "utf-8")
            // The query asks the wiki API for the page's plain-text extract; WikiContentTask
            // depends on that format when it splits sections on '== ' markers.
            val getJsonURL = Urls.wikiApiUrl(wikiLanguage!!) +
                "format=json" +
                "&action=query" +
                "&prop=extracts" +
                "&explaintext=" + // Return the content as plain text not as HTML.
                "&redirects" + // Auto-resolve redirects.
                "&titles=$encodedWikiPageTitle"
            Logger.verbose(LogTagProvider.tagFor(this), "Get JSON: $getJsonURL", false)
            // An AsyncTask runs only once, so a second call on this activity throws
            // IllegalStateException, which the catch below logs.
            wikiContentTask.execute(getJsonURL)
        } catch (ex: Exception) {
            Logger.error(LogTagProvider.tagFor(this), "Error while trying to start the online wiki content fetcher: $ex")
            Logger.logException(ex)
        }
    }

    /**
     * Requests language links for the stored title in the breed's stored wiki language and picks
     * the link whose lang equals the device language. A non-null title continues into
     * fetchWikiContent, while null falls back to the breed's own short description.
     */
    private class WikiTitleSearchTask(context: BreedActivity) : AsyncTask<Breed, String, String>() {

        private val activityRef: WeakReference<BreedActivity> = WeakReference(context)
        /**
         * Comes from the same LocaleUtils call that sets the activity's wikiLanguage in onCreate,
         * so the title found here is then queried in that same language.
         */
        private val deviceLanguage: String = LocaleUtils.getDeviceLanguage()


        /**
         * Expects the breed as the only argument. Returns null on cancellation, on a failed
         * request, when no matching link exists, or when the breed stores no wiki page; only the
         * failed request also shows the offline notice.
         */
        override fun doInBackground(vararg breed: Breed): String? {
            val favoriteLanguage = breed[0].wikiLanguage
            val favoritePageTitle = breed[0].favoritePageTitle
            if (favoriteLanguage != null && favoritePageTitle != null) {
                // Step 1: Fetch related page translations from the already known (favorite) one.
                val json = requestLanguageLinks(favoritePageTitle, favoriteLanguage)
                if (isCancelled) return null

                // Step 2: Parse the language links.
                return if (json != null) {
                    // The also block returns null from doInBackground if the task was cancelled
                    // while parsing, discarding any title it found.
                    parseLanguageTitle(json).also { if (isCancelled) return null }
                } else {
                    Logger.warn(LogTagProvider.tagFor(this), "An error occurred while trying to fetch languages from Wiki.")
                    activityRef.get()
                        ?.takeUnless { it.isFinishing }
                        ?.showOfflineMode(true)
                    null
                }
            } else {
                Logger.warn(LogTagProvider.tagFor(this), "Can't look for Wiki page title, because the given breed (${breed[0].key}) does not provide any favorite page.")
                return null
            }
        }

        /**
         * Runs on the main thread only for tasks that were not cancelled; a null title leads to
         * showFallbackInfo, so the screen still gets its local cards.
         */
        override fun onPostExecute(title: String?) {
            super.onPostExecute(title)
            val activity = activityRef.get()
            if (activity != null && !activity.isFinishing) {
                if (title != null) {
                    activity.fetchWikiContent(title)
                } else {
                    activity.showFallbackInfo()
                }
            }
        }

        /**
         * Any exception from encoding or JsonFetcher.fetch is logged and turned into null, which
         * doInBackground treats as a network error.
         */
        private fun requestLanguageLinks(wikiPageTitle: String, wikiLanguage: String): JSONObject? {
            try {
                val encodedWikiPageTitle = URLEncoder.encode(wikiPageTitle, "utf-8")
                val getJsonURL = Urls.wikiApiUrl(wikiLanguage) +
                    "format=json" +
                    "&action=query" +
                    "&prop=langlinks" +
                    "&redirects" + // Auto-resolve redirects.
                    "&titles=$encodedWikiPageTitle" +
                    "&lllang=$deviceLanguage" // Show only the requested language links.
                Logger.verbose(LogTagProvider.tagFor(this), "Get JSON: $getJsonURL", false)
                return JsonFetcher.fetch(getJsonURL, true)
            } catch (ex: Exception) {
                Logger.error(LogTagProvider.tagFor(this), "Could not fetch json: $ex")
                Logger.logException(ex)
            }
            return null
        }

        /**
         * Reads query.pages, takes the first page key, and scans its langlinks array for the first
         * entry whose lang equals the device language, returning that entry's '*' field as the
         * title. A malformed entry is logged and skipped, while a missing query or pages object,
         * or an empty pages map, ends in the outer catch and null.
         */
        private fun parseLanguageTitle(json: JSONObject): String? {
            try {
                val jPages = json
                        .getJSONObject("query")
                        .getJSONObject("pages")
                val pageId = jPages.keys().next()
                val jPage = jPages.getJSONObject(pageId)
                if (jPage.has("langlinks")) {
                    val jLanguages = jPage.getJSONArray("langlinks")
                    for (i in 0 until jLanguages.length()) {
                        // Try to parse the JSON data.
                        try {
                            val jRaw = jLanguages.getJSONObject(i)
                            // Take the first one.
                            if (jRaw.getString("lang") == deviceLanguage) {
                                return jRaw.getString("*")
                            }
                        } catch (ex: JSONException) {
                            Logger.error(LogTagProvider.tagFor(this), "Could not parse JSON data: $ex")
                            Logger.logException(ex)
                        }
                    }
                } else {
                    Logger.verbose(LogTagProvider.tagFor(this), "The requested page does not contain any translation (probably requested one only for the device language: $deviceLanguage).")
                }
            } catch (ex: Exception) {
                Logger.error(LogTagProvider.tagFor(this), "Could not parse json result: $ex")
            }
            return null
        }
    }

    /**
     * Fetches a page extract in the background and turns it into WikiSection cards. The first
     * chunk becomes the short-description card at index 0, later chunks are split into title and
     * body, and only the first few sections plus those with a desired title are kept. The activity
     * is read during parsing for strings and the card container, so a missing or finishing
     * activity yields null.
     */
    private class WikiContentTask(context: BreedActivity) : AsyncTask<String, String, List<WikiSection>?>() {

        private val activityRef: WeakReference<BreedActivity> = WeakReference(context)

        override fun doInBackground(vararg args: String): List<WikiSection>? {
            val getJsonURL = args[0]
            val jObject = JsonFetcher.fetch(getJsonURL, true)
            // Checked right after the blocking fetch, so a task cancelled in onDestroy stops
            // before parsing.
            if (isCancelled) return null
            val activity = activityRef.get()
            if (activity != null && !activity.isFinishing) { // The activity has to exist so that resource ids can be parsed.
                val cardViews = LinkedList<WikiSection>()
                if (jObject != null) {
                    try {
                        // Try to parse the JSON data.
                        val jPages = jObject
                                .getJSONObject("query")
                                .getJSONObject("pages")
                        // org.json's getJSONObject throws JSONException when a key is missing, so
                        // a response without query or pages ends up in the catch below.
                        if (jPages != null) {
                            val pageId = jPages.keys().next()
                            val jPage = jPages.getJSONObject(pageId)
                            val content = jPage
                                    .getString("extract")
                            // Splitting on '\n\n\n== ' leaves the text before the first marker in
                            // element 0 and starts every later element with its heading title
                            // followed by ' =='. A page without such a marker yields a single
                            // element.
                            val contentSections = content.split("\n\n\n== ").toTypedArray()
                            // Sections before this index are always shown.
                            val tooLongSummaryDividerIndex = minOf(maxOf(1, contentSections.size - 3), 3)
                            // Compared exactly after trimming: three literal titles plus the
                            // localized description string, so a section with one of these titles
                            // is kept even beyond the first sections.
                            val desiredSectionTitles = LinkedList<String>()
                            desiredSectionTitles.add("Description")
                            desiredSectionTitles.add("Appearance")
                            desiredSectionTitles.add("Beschreibung")
                            desiredSectionTitles.add(activity.getString(R.string.description))
                            // Parse all sections.
                            for (i in contentSections.indices) {
                                if (isCancelled) {
                                    return null
                                }
                                if (i == 0) {
                                    // The summary section -> for a short description card.
                                    val sectionContent = cleanSummaryText(contentSections[i])
                                    val sectionTitle = activity.getString(R.string.short_description)

                                    val cardView = WikiSection(
                                        sectionTitle,
                                        sectionContent,
                                        activity.containerDynamicCards,
                                        true
                                    )
                                    cardViews.add(0, cardView) // Always add EXACTLY ONE summary section AT THE START.
                                } else {
                                    var tmpSection = contentSections[i]
                                    // Edit the raw data for a proper section split.
                                    tmpSection = tmpSection.replace(activity.getString(R.string.edit_wikipedia_title_suffix) + " ==", " ==")
                                    // Removes the edit_wikipedia_title_suffix text before ' ==',
                                    // both as the activity resolves it and as ResourceUtils
                                    // resolves it, so a heading carrying that suffix still splits
                                    // at ' ==\n' into its bare title.
                                    tmpSection = tmpSection.replace(ResourceUtils.getString(R.string.edit_wikipedia_title_suffix) + " ==", " ==")

                                    // limit = 2 splits only at the first ' ==\n', keeping later
                                    // ones inside the body; a chunk without it is dropped.
                                    val titleAndContent = tmpSection.split(" ==\n", limit = 2) // Split the section into title and content.
                                    if (titleAndContent.size == 2) {
                                        // Removes any remaining '==' and trims characters up to
                                        // space at both ends before the desired-title lookup.
                                        val sectionTitle = titleAndContent[0].replace("==", "").trim { it <= ' ' }
                                        val sectionContent = titleAndContent[1]

                                        // ... and add only the desired sections and the first ones.
                                        val isDesiredSection = desiredSectionTitles.contains(sectionTitle)
                                        if (i < tooLongSummaryDividerIndex || isDesiredSection) {
                                            val cleanedContent = cleanSummaryText(sectionContent)
                                            // Desired sections go to index 1, right after the
                                            // summary added in the first iteration, while the
                                            // others are appended. In an eight-section page with
                                            // History (i = 1), Appearance (i = 2) and Description
                                            // (i = 3), the list becomes summary, Description,
                                            // Appearance, History.
                                            val posToInsert = if (isDesiredSection) 1 else cardViews.size
                                            val cardView = WikiSection(sectionTitle, cleanedContent, activity.containerDynamicCards, isDesiredSection)
                                            cardViews.add(posToInsert, cardView)
                                        }
                                    }
                                }
                            }
                        } else {
                            val exception = IllegalArgumentException("The received json object does not contain a page attribute.")
                            Logger.logException(LogTagProvider.tagFor(this), exception)
                        }
                    } catch (ex: Exception) {
                        Logger.error(LogTagProvider.tagFor(this), "Cannot parse json data containing page summary")
                        Logger.logException(ex)
                    }
                } else {
                    Logger.warn(LogTagProvider.tagFor(this), "The received json object is null. Skipping Wiki content parsing.")
                    // A null fetch result shows the offline notice and still returns the empty
                    // list, which onPostExecute turns into the fallback content.
                    activity.showOfflineMode(true)
                }
                // A parse error caught above also ends here, returning whatever sections were
                // collected before it, possibly only the summary.
                return cardViews
            }
            // null here means the activity was gone or finishing during the background step.
            return null
        }

        // Turns the wiki heading markers into HTML and limits consecutive line breaks.
        private fun cleanSummaryText(text: String): String {
            // The four-equals markers are replaced before the three-equals ones, because '=== '
            // would otherwise match inside '==== ' and leave a stray '='. '==== Coat ====' becomes
            // '<em>Coat</em>' and '=== Color ===' becomes '<strong>Color</strong>'.
            val trimmedText = text.trim { it <= ' ' }
            return trimmedText
                .replace("==== ", "<em>")
                .replace(" ====", "</em>")
                .replace("=== ", "<strong>")
                .replace(" ===", "</strong>")
                .replace("\n", "<br><br>").let {
                    // Each newline became two <br>, so one blank line gives four, which is cut
                    // back to three, and three newlines give six, which shrink through five and
                    // four to three. Runs after a closing heading tag are cut to two.
                    var intermediateText = it
                    while (intermediateText.contains("<br><br><br><br>")) {
                        intermediateText = intermediateText.replace("<br><br><br><br>", "<br><br><br>")
                    }
                    while (intermediateText.contains("</strong><br><br><br>")) {
                        intermediateText = intermediateText.replace("</strong><br><br><br>", "</strong><br><br>")
                    }
                    while (intermediateText.contains("</em><br><br><br>")) {
                        intermediateText = intermediateText.replace("</em><br><br><br>", "</em><br><br>")
                    }
                    intermediateText
                }
        }

        /**
         * Runs on the main thread only if the task was not cancelled; the activity check happens
         * before the !! on the list.
         */
        override fun onPostExecute(onlineCardViews: List<WikiSection>?) {
            super.onPostExecute(onlineCardViews)
            val activity = activityRef.get()
            if (activity != null && !activity.isFinishing) {
                if (!onlineCardViews!!.isEmpty()) {
                    activity.addCardViews(onlineCardViews)
                } else {
                    activity.showFallbackInfo()
                }
                Logger.debug(LogTagProvider.tagFor(this), "async GetOnlineWikiContentTask finished regularly", false)
            }
        }

        /**
         * Called instead of onPostExecute after cancel, so nothing reaches the activity's views.
         */
        override fun onCancelled(result: List<WikiSection>?) {
            Logger.debug(LogTagProvider.tagFor(this), "async GetOnlineWikiContentTask has been cancelled. You can safely ignore previous errors from the GetOnlineWikiContentTask.", false)
        }
    }

    /**
     * Shows the offline notice only without a connection and adds the breed's stored short
     * description when there is one. It then builds the remaining sections, and it is the path
     * taken when no wiki cards are available.
     */
    private fun showFallbackInfo() {
        if (!NetworkUtils.isInternetAvailable(this)) {
            showOfflineMode(false)
        }
        if (breed.shortDescription != null) {
            val sectionTitle = getString(R.string.short_description)
            val sectionContent = breed.shortDescription
            val card = CardViewFactory.createDescriptionCard(sectionTitle, sectionContent, containerDynamicCards, true)
            containerDynamicCards.addView(card)
        }
        displayBreedSections()
    }

    /**
     * Adds the locally known cards after the wiki or fallback content. Open-world classes skip the
     * support, relatives, not-actual and breed-standard parts, extinct breeds only reveal the
     * extinct container, and unsupported ones reveal the voting container with a message from
     * NetworkConstants. Aliases, history results, the breed page button and hiding the progress
     * bar run in every case.
     */
    private fun displayBreedSections() {
        val isOpenWorldClass = breed.isOpenWorldClass
        if (!isOpenWorldClass) {
            if (!breed.isExtinct) {
                if (breed.isSupported) {
                    addClosedWorldCards()
                } else {
                    updateVotingButton()
                    val container = findViewById<ViewGroup>(R.id.containerBreedNotSupported)
                    findViewById<TextView>(R.id.breedNotSupportedHeadline).text =
                        NetworkConstants.getInstance().getUnsupportedMessage(breed)
                    container.isVisible = true
                }
                // Both insert at index 1 after addClosedWorldCards did, so each later call lands
                // above the earlier one. With a summary present the order becomes summary,
                // not-actual notice, relatives, accuracy, then the other wiki sections, and the
                // breed-standard card is appended at the end.
                addRelativesCard()
                addNotActualBreedCard()
                val title = getString(R.string.breed_standard)
                val card = BreedStandardCardFactory.create(title, containerDynamicCards, breed)
                if (card != null)
                    containerDynamicCards.addView(card)
            } else {
                findViewById<View>(R.id.containerBreedExtinct).isVisible = true
            }
        }
        addAliases()
        fetchLatestClassifications()
        // The breed page button is hidden exactly when there is no detail page URL, the same case
        // in which getBreedPageLink and indexBreedPage do nothing.
        findViewById<Button>(R.id.breedPageButton).isGone = (breed.urlForBreedDetailPage == null)
        findViewById<ProgressBar>(R.id.progressBar).isGone = true
    }

    /**
     * Once the breed can no longer be voted for, the button is both disabled and hidden and the
     * text switches to the voted_successfully string.
     */
    private fun updateVotingButton() {
        val isCurrentBreedVotable = BreedVotes.get().canVote(breed)
        findViewById<ImageButton>(R.id.breedNotSupportedVotingButton).also {
            it.isEnabled = isCurrentBreedVotable
            it.isVisible = isCurrentBreedVotable
        }
        findViewById<TextView>(R.id.breedNotSupportedVotingText).also {
            it.setText(if (isCurrentBreedVotable) R.string.vote_feature_description else R.string.voted_successfully)
        }
    }

    /**
     * Sets the action bar title and loads the header image; the tap handler that opens
     * ImageViewerActivity is attached only when ImageLoaders.load reports success, so a failed
     * image stays unclickable. supportActionBar!! requires the theme to provide an action bar.
     */
    private suspend fun displayBaseData() {
        supportActionBar!!.setTitle(breed.name)
        breed.image?.also { breedImage ->
            val target = headerBreedImageView
            if (ImageLoaders.load(breedImage, target, this)) {
                // If the image was successfully loaded...
                headerBreedImageView.setOnClickListener {
                    analytics.setImageNavigation(false)
                    val intent = Intent(this, ImageViewerActivity::class.java).apply {
                        putExtra("com.quarinex.horsescanner.EXTRA_IMAGE", breed.image)
                    }
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Publishes a searchable entry for the breed page to Firebase App Indexing, only when a detail
     * page URL exists. Description, image URL and keywords are set only when present, and the
     * keywords are the alias names passed as varargs.
     */
    private fun indexBreedPage() {
        val breedInfoPageUrl = breed.urlForBreedDetailPage
        if (breedInfoPageUrl == null)
            return
        Indexable.Builder()
            .setName(breed.name)
            .setUrl(breedInfoPageUrl)
            .apply {
                breed.shortDescription?.also { setDescription(it) }
            }
            .apply {
                breed.image?.also { breedImage -> setImage(breedImage.imageUrl) }
            }
            .apply {
                val aliases = breed.aliases.map { it.name }.toTypedArray()
                if (aliases.isNotEmpty()) setKeywords(*aliases)
            }
            .build()
            .also { FirebaseAppIndex.getInstance(this).update(it) }
    }
}
