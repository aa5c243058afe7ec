/*
 * Displays the classification result of one history record. onCreate starts a coroutine running
 * onCreateAsync, which resolves historyRecord and historyResolver from the launching intent and
 * then fills the summary, header image, pie chart, recognition rows and hint cards. Nearly every
 * helper reads the record through recognitions() or historyRecord and returns early when it or its
 * owned entry is null. Views are reached through findCachedView, which memoizes them in viewCache.
 * Sharing runs through prepareSharableImage, then the AsyncCreateSharedImage task, then
 * shareSharableImage. An interstitial loaded in loadAdIfNeeded waits in interstitialAd until
 * onStop, and most in-app navigations clear it first.
 */
package com.quarinex.scanner.activities

import le.AdConfig
import adhelpers.AdLoadCallbackHelper
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import breeds.Breed
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.ads.AdsInitializer
import com.quarinex.scanner.ai.siwalu.ResultTextHelper
import com.quarinex.scanner.ai.siwalu.ResultType
import com.quarinex.scanner.exceptions.NoValidHistoryEntryIntentException
import com.quarinex.scanner.feedback.FeedbackPromptHelper
import com.quarinex.scanner.feedback.ResultFeedback
import com.quarinex.scanner.gui.CardViewFactory
import com.quarinex.scanner.gui.RecognitionBadgeIcon
import com.quarinex.scanner.gui.ResultBadgeIcon
import com.quarinex.scanner.gui.ResultPieChart
import com.quarinex.scanner.history.HistoryEntryIntents
import com.quarinex.scanner.history.HistoryEntry
import com.quarinex.scanner.persisting.database.DatabaseError
import com.quarinex.scanner.persisting.database.IsOfflineError
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase
import com.quarinex.scanner.persisting.firestore.extensions.resolvableHistoryEntryFromFilesystem
import base.LogTagProvider
import common.UserImages
import flavors.BreedDetails
import images.ImageBindingHelper
import images.SharableImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import media.ImageMimeTypes
import advertising.AdsController
import records.LocalHistoryRecords
import resolving.Resolvable
import results.FeedbackVariant
import results.HistoryRecord
import data.RecognitionList
import auth.AuthSession
import utils.BitmapUtils.getBitmapFromView
import util.Logger
import utils.PlayStore
import util.Preconditions
import utils.StringResources

/**
 * Shows the classification result of a history entry.
 */
class ResultActivity : BaseActivityWithAds(R.layout.activity_inner_result) {

    /**
     * Holds the three ways to open this screen. start sends only a timestamp; startWithResolvable
     * and launch send a parcelable Resolvable. onCreateAsync reads whichever extra is present.
     */
    companion object {
        private val TAG = ResultActivity::class.java.simpleName

        /**
         * Because only the timestamp is sent, onCreateAsync takes its timestamp branch and builds
         * both the record and the resolver from the local history entry.
         */
        fun start(context: Context, entry: HistoryEntry) {
            val intent = Intent(context, ResultActivity::class.java)
            // The same key is read by HistoryEntryIntents.parseHistoryEntryFromIntent in onCreateAsync
            // and reused by openResultFeedback.
            intent.putExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", entry.getTimestamp())
            context.startActivity(intent)
        }

        /**
         * The Resolvable is wrapped in a Bundle under "item". onCreateAsync reads it back from the
         * same extra and key. It checks this extra before the timestamp extra, so this one wins
         * when both are present.
         */
        fun startWithResolvable(
            context: Context,
            entry: Resolvable<out HistoryRecord>
        ) {
            val bundle = Bundle()
            bundle.putParcelable("item", entry)
            val intent = Intent(context, ResultActivity::class.java)
            intent.putExtra("com.quarinex.horsescanner.HISTORY_RESOLVER", bundle)
            context.startActivity(intent)
        }

        /**
         * Converts the record to a Resolvable so that onResume can resolve it again later through
         * historyResolver.
         */
        fun launch(context: Context, entry: HistoryRecord) {
            startWithResolvable(context, entry.asResolvable())
        }
    }

    /**
     * Built in prepareSharableImage. It stays null when there is no best-guess breed, and it is
     * set back to null after any failed share attempt.
     */
    private var sharableImage: SharableImage? = null
    /**
     * Created in onCreateAsync before anything can trigger sharing. An AsyncTask executes only
     * once, so createSharableImageIfNeeded swaps in a fresh task after a finished run.
     */
    private var shareTask: AsyncCreateSharedImage? = null
    /**
     * Set by the Glide target in showHeaderImage. When present, createSharableImageIfNeeded uses
     * it instead of loading the breed image itself.
     */
    private var sharedBitmap: Bitmap? = null

    /**
     * Set only by the load callback and shown in onStop. Navigation handlers set it to null, so
     * the onStop caused by opening another screen of this app does not show it.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Kept only so that onPause can pause the prompt started in onCreateAsync. It is null before
     * that point.
     */
    private var resultFeedbackHelper: FeedbackPromptHelper? = null
    /**
     * Source for resolving the record again in onResume when its feedback state is missing.
     */
    private var historyResolver: Resolvable<out HistoryRecord>? = null

    /**
     * The record on display. It is null until onCreateAsync resolves it and may be replaced in
     * onResume.
     */
    private var historyRecord: HistoryRecord? = null

    /**
     * Returns early without an owned entry or a result. Otherwise it picks a bitmap and captures
     * the pie chart when needed, then runs shareTask. The task's onPostExecute shares the image
     * once it is ready, so one tap both creates and shares.
     */
    private fun createSharableImageIfNeeded() {
        val historyEntry = historyRecord?.owned()?.historyEntry() ?: return
        val classificationResult = historyEntry.getResult() ?: return

        Logger.info(LogTagProvider.tagFor(this), "Sharable image needs to get created first.")
        try {
            // The header bitmap from the Glide target is preferred. The breed image is loaded here
            // only when that target has not delivered a bitmap yet.
            var bitmap = sharedBitmap
            if (bitmap == null) {
                val breedImageLoader = classificationResult.getMostSimilarClosedWorldForHumanOrBestGuess().getBreed().image
                bitmap = breedImageLoader!!.load(false)
            }

            // The pie chart image is only needed for these result types.
            if (!historyEntry.bitmapChartExists()) {
                val type = classificationResult.type
                if (type == ResultType.CW_PURE_BREED_ALMOST || type == ResultType.CW_MIXED_BREED_WITHOUT_MAJOR) {
                    saveResultPieChart()
                }
            }

            // An AsyncTask instance runs only once: a finished one is replaced by a new one. A
            // second execute while it is still running throws IllegalStateException, which is
            // caught below.
            if (shareTask!!.status == AsyncTask.Status.FINISHED) shareTask = AsyncCreateSharedImage()
            // The bitmap becomes params[0] in doInBackground. A null bitmap skips creation, and
            // then nothing is shared.
            shareTask!!.execute(bitmap)
        } catch (e: IllegalStateException) {
            // A second start of the already running task is ignored.
            if (!e.message!!.contains("the task is already running")) {
                throw e
            }
            Logger.verbose(
                LogTagProvider.tagFor(this), "Preventing start of second concurrent sharable image creation run. " +
                        "Usually, this is very unlikely and can be ignored: $e"
            )
        }
    }

    /**
     * @return the card with a hint to another app, or null if no such card is needed.
     */
    private fun createRelativesCard(root: ViewGroup, breed: Breed): ViewGroup? {
        // Returns null without an owned entry, because the click listener sends that entry's
        // images.
        val historyEntry = historyRecord?.owned()?.historyEntry() ?: return null

        Preconditions.checkNotNull(root, "Can't add the relatives container to a null parent.")

        // A card needs three things: an open-world class, BreedDetails known for the breed, and
        // the other app not installed. Any other case gives null.
        if (!breed.isOpenWorldClass()) {
            return null
        }
        val otherApp = BreedDetails.of(breed)
        if (otherApp == null || otherApp.isInstalled()) {
            return null
        }

        // Inflated with attachToRoot false. CardViewFactory wraps the layout, and addCardViews
        // inserts the resulting card.
        val newlyAddedLayout =
            (root.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(
                    R.layout.other_closed_world_classifier_app,
                    root,
                    false
                ) as ViewGroup

        val appLogo = newlyAddedLayout.findViewById<ImageView>(R.id.imgOtherAppLogo)
        val btnStartApp = newlyAddedLayout.findViewById<Button>(R.id.btnUseOtherApp)
        btnStartApp.text = MainApp.getAppContext().getString(
            R.string.use_the_xy_app, otherApp.appName()
        )
        ImageBindingHelper.load(appLogo, otherApp.logoUrl())

        // Shared by the button and the logo. It clears the pending ad, then sends the entry's HQ
        // classifiable images when the other app can receive them, and otherwise opens that app's
        // store page.
        val otherAppClickListener = View.OnClickListener {
            interstitialAd = null
            if (otherApp.canReceiveImages(this)) {
                val publicUris = historyEntry.getPublicUrisForHQClassifiableImages(this)
                // check throws IllegalStateException when no public Uri could be made, so no empty
                // send intent is started.
                check(publicUris.isNotEmpty()) {
                    "Can not send images to another flavor, because no public image Uris could be created."
                }
                Logger.info(
                    LogTagProvider.tagFor(this),
                    "Sending " + publicUris.size + " image(s) to the following flavor: " + otherApp.packageName()
                )
                // ACTION_SEND_MULTIPLE carries the Uri collection in EXTRA_STREAM. setPackage
                // limits the intent to the other app's package.
                val intent = Intent()
                intent.action = Intent.ACTION_SEND_MULTIPLE
                intent.putExtra(Intent.EXTRA_STREAM, publicUris)
                intent.type = ImageMimeTypes.get()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setPackage(otherApp.packageName())
                startActivity(intent)
            } else {
                PlayStore.getInstance().openAppPage(otherApp.packageName(), this)
            }
        }
        btnStartApp.setOnClickListener(otherAppClickListener)
        appLogo.setOnClickListener(otherAppClickListener)

        return CardViewFactory.create(
            MainApp.getAppContext().getString(R.string.want_to_know_the_actual_breed),
            newlyAddedLayout,
            root,
            true
        )
    }

    /**
     * Returns null for every breed, so addAccuracyCards never adds a card.
     */
    private fun createAccuracyCard(root: ViewGroup, breed: Breed): ViewGroup? {
        return null
    }

    /**
     * Rows are inflated unattached. addRecognitionRows adds them to root in list order.
     */
    private fun createRecognitionRow(
        recognitionIndex: Int, recognitions: RecognitionList,
        root: ViewGroup, clickListener: View.OnClickListener
    ): View {
        // Valid indexes run from 0 to size - 1. With 3 recognitions, 0..2 pass and 3 fails. An
        // empty list accepts no index, and require throws IllegalArgumentException.
        require(recognitionIndex in 0..(recognitions.size - 1)) { "The given recognitionIndex is invalid." }

        val recognition = recognitions.get(recognitionIndex)

        val breed = recognition.breed()
        val rowView: View = (root.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.recognition_row, root, false)

        val title = rowView.findViewById<TextView>(R.id.title)
        val confidence = rowView.findViewById<TextView>(R.id.caption)
        val icon = rowView.findViewById<RecognitionBadgeIcon>(R.id.icon)

        title.text = breed.name()
        confidence.text = recognition.getConfidenceStringExtended()

        // The badge gets both the index and the whole list, not just the single recognition.
        icon.setRecognition(recognitionIndex, recognitions, true)

        // The row and its icon share one listener, so a tap on either opens the same breed.
        rowView.setOnClickListener(clickListener)
        icon.setOnClickListener(clickListener)

        return rowView
    }

    /**
     * Loads an interstitial ad if certain conditions are met. It is shown in [onStop].
     */
    private fun loadAdIfNeeded() {
        // Nothing loads while AdsInitializer reports ads as disabled. interstitialAd then stays
        // null, and onStop only records that no ad was visible.
        if (!AdsInitializer.getInstance().isEnabled) {
            return
        }
        val currentUser = AuthSession.getCurrent()

        var showAd = true
        if (currentUser != null) {
            val coins = currentUser.getUser().coins()
            val threshold = AdsController.getInstance().minThreshold()
            val maxThreshold = AdsController.getInstance().maxThreshold()

            // For example, with min 5, max 10 and 11 coins an ad loads, but with 10 coins it does
            // not. Without a logged-in user showAd stays true.
            showAd = !FeedbackPromptHelper.isBlocked()
                    && coins > threshold
                    && coins > maxThreshold
        } else {
            Logger.verbose(
                LogTagProvider.tagFor(this),
                "No user is logged in (yet), so we skip the ad check."
            )
        }
        if (showAd) {
            // Loading is asynchronous. interstitialAd is set only when onAdLoaded runs, so an
            // onStop before that finds null and shows nothing.
            val request: AdRequest = AdsInitializer.getInstance().newAdRequest(this)
            InterstitialAd.load(
                this,
                "ca-app-pub-0000000000000000/0000000001",
                request,
                object : InterstitialAdLoadCallback() {
                    private val adLoadCallbackHelper = AdLoadCallbackHelper(this@ResultActivity)

                    override fun onAdLoaded(ad: InterstitialAd) {
                        adLoadCallbackHelper.onAdLoaded()
                        interstitialAd = ad
                    }

                    // A failed load clears any earlier ad, so onStop never shows a stale one.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        adLoadCallbackHelper.onAdFailedToLoad(adError)
                        interstitialAd = null
                    }
                }
            )
        }
    }

    /**
     * Prepares the sharable image and updates the visibility of the buttons that depend on it.
     */
    private fun prepareSharableImage() {
        // requireNotNull throws if this runs before a record exists. onCreateAsync calls it only
        // after resolving one.
        val historyRecord = requireNotNull(this.historyRecord)

        // Without a best-guess breed nothing is prepared. sharableImage stays null, and both image
        // buttons keep their layout visibility.
        val bestGuessBreed = recognitions()
            ?.mostSimilarClosedWorldForHumanOrBestGuess()
            ?.breed()
            ?: return

        // Reuses the explanation text that displayBreedSections set earlier, so the shared image
        // carries the same text as the screen.
        val resultText = (findCachedView(R.id.resultExplanation) as TextView?)!!.text as String

        sharableImage = SharableImage(this, historyRecord, bestGuessBreed, resultText)

        // The button needs three things: an image, that image available, and an owned entry.
        // Exactly one of showImage and noImageAvailable ends up visible.
        val showImageButton = bestGuessBreed.image != null
                && bestGuessBreed.image!!.isAvailable()
                && !isEntryMissing()

        (findCachedView(R.id.showImage) as Button).visibility =
            if (showImageButton) View.VISIBLE else View.GONE
        (findCachedView(R.id.showImage) as Button).setOnClickListener { openBreedImage(bestGuessBreed) }
        (findCachedView(R.id.noImageAvailable) as Button).visibility =
            if (showImageButton) View.GONE else View.VISIBLE
    }

    /**
     * Tries a relatives card for each recognition. Each card found hides the visual result
     * container and is inserted at index 0. With cards for recognitions A and B, B ends up above
     * A.
     */
    private fun addCardViews() {
        val recognitions = recognitions() ?: return
        for (recognition in recognitions) {
            val relativesCard = createRelativesCard(
                (findCachedView(R.id.layCardViews) as LinearLayout?)!!,
                recognition.breed()
            )
            if (relativesCard != null) {
                (findViewById<View>(R.id.containerVisualResult) as CardView).visibility = View.GONE
                (findCachedView(R.id.layCardViews) as LinearLayout?)!!.addView(relativesCard, 0)
            }
        }
    }

    /**
     * Uses the same insert-at-top pattern as addCardViews, with accuracy cards instead of
     * relatives cards.
     */
    private fun addAccuracyCards() {
        val recognitions = recognitions() ?: return
        for (recognition in recognitions) {
            val accuracyCard = createAccuracyCard(
                (findCachedView(R.id.layCardViews) as LinearLayout?)!!,
                recognition.breed()
            )
            if (accuracyCard != null) {
                (findCachedView(R.id.layCardViews) as LinearLayout?)!!.addView(accuracyCard, 0)
            }
        }
    }

    /**
     * Clears the pending ad before leaving, so the onStop caused by opening the explanation does
     * not show it.
     */
    private fun openFeedbackResult(resultFeedback: ResultFeedback) {
        interstitialAd = null
        ResultExplanationActivity.start(this, resultFeedback)
    }

    /**
     * Renders the chart-and-rows container into a bitmap and stores it in the entry. It is called
     * before the share task runs, while those views are filled.
     */
    private fun saveResultPieChart() {
        val historyEntry: HistoryEntry = historyRecord?.owned()?.historyEntry() ?: return
        Logger.debug(LogTagProvider.tagFor(this), "saving the pie chart to an image file.")
        val bitmap: Bitmap =
            getBitmapFromView(findCachedView(R.id.containerPieChartAndRecognitionRows) as LinearLayout?)
        historyEntry.setBitmapChart(bitmap)
        // The bitmap is recycled right after setBitmapChart. That relies on the entry being done
        // with the pixels when that call returns.
        bitmap.recycle()
    }

    /**
     * Both callers check isReady before calling. The exception only covers a call made without
     * that check.
     */
    private fun shareSharableImage() {
        Logger.info(LogTagProvider.tagFor(this), "Sharing right now.")
        if (sharableImage?.isReady() != true) {
            throw IllegalArgumentException("The shared image must be created before trying to share it!")
        }

        // A single-item send with the image Uri and its own mime type. It is wrapped in a chooser
        // titled with the share string.
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(
            Intent.EXTRA_STREAM,
            sharableImage!!.uri()
        )
        intent.type = sharableImage!!.mimeType()

        startActivity(
            Intent.createChooser(
                intent,
                getString(R.string.share_your_result_with_a_friend)
            )
        )
    }

    /**
     * A mixed breed without a major share gets a fixed header drawable and no click handler. Every
     * other type loads the best-guess breed image.
     */
    private suspend fun showHeaderImage() {
        if (recognitions()?.resultType() == ResultType.CW_MIXED_BREED_WITHOUT_MAJOR) {
            val breedImage = findCachedView(R.id.breedImage) as ImageView?
            breedImage!!.setImageResource(R.drawable.ic_mixed_breed_header)
            return
        }
        val headerBreed = recognitions()
            ?.mostSimilarClosedWorldForHumanOrBestGuess()
            ?.breed()
            ?: return
        // Remembers the loaded bitmap so that it can be used for the sharable image.
        val imageTarget = object : BitmapImageViewTarget(findCachedView(R.id.breedImage) as ImageView) {
            // The image view turns visible only once a bitmap arrives, so a failed or absent load
            // leaves its layout visibility.
            override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                super.onResourceReady(bitmap, transition)
                sharedBitmap = bitmap
                (findCachedView(R.id.breedImage) as ImageView).visibility = View.VISIBLE
            }
        }
        // When the breed has no image, no load happens and sharedBitmap stays null.
        headerBreed.image?.loadInto(this, imageTarget)

        // Allow opening the image in full-screen
        (findCachedView(R.id.breedImage) as ImageView?)!!
            .setOnClickListener { openBreedImage(headerBreed) }
    }

    /**
     * Clears the pending ad, tracks a breed-image (not user-image) viewer open, then opens the
     * viewer with the breed's image, which must not be null here.
     */
    private fun openBreedImage(breed: Breed) {
        interstitialAd = null
        analytics.trackImageViewerOpened(false)
        val breedImage = breed.image
        ImageViewerActivity.start(this, breedImage!!)
    }

    /**
     * Clearing the list first keeps a repeated call from duplicating rows. index follows the loop,
     * so each row gets its own position in recognitions.
     */
    private fun addRecognitionRows() = recognitions()?.let { recognitions ->
        (findCachedView(R.id.otherPossibleResultsList) as LinearLayout?)!!
            .removeAllViews()

        var index = 0
        for (recognition in recognitions) {
            // Each listener captures its own loop recognition. It clears the pending ad before
            // opening BreedActivity.
            val clickListener = View.OnClickListener {
                interstitialAd = null
                analytics.trackRecognitionClicked()
                BreedActivity.launch(recognition.breed(), this)
            }
            val row = createRecognitionRow(
                index,
                recognitions,
                (findCachedView(R.id.otherPossibleResultsList) as LinearLayout?)!!,
                clickListener
            )
            (findCachedView(R.id.otherPossibleResultsList) as LinearLayout?)!!.addView(row)
            index++
        }
    }

    /**
     * The view is hidden both when there are no recognitions and when ResultTextHelper gives no
     * headline.
     */
    private fun displayBaseData() {
        val explanation = recognitions()?.let { ResultTextHelper.headline(it) }
        val baseDataTextView = findCachedView(R.id.baseDataTextView) as TextView?
        if (explanation != null) {
            baseDataTextView!!.text = explanation
        } else {
            baseDataTextView!!.visibility = View.GONE
        }
    }

    /**
     * Shows the breed text in resultExplanation, or hides the view when there is none.
     * prepareSharableImage later reads this text.
     */
    private fun displayBreedSections() {
        if (recognitions() == null) {
            return
        }
        if (ResultTextHelper.breedText(recognitions()!!) != null) {
            (findCachedView(R.id.resultExplanation) as TextView?)!!.text =
                ResultTextHelper.breedText(recognitions()!!)
        } else {
            (findCachedView(R.id.resultExplanation) as TextView?)!!.visibility = View.GONE
        }
    }

    /**
     * Bold covers only the second sentence. With a 10-character wiki string, boldStart is 11,
     * skipping the joining space. A 20-character tap string then ends the span at 31, the end of
     * the spannable.
     */
    private fun showWikiSummaryHint() {
        val wiki = getString(R.string.would_you_like_more_information_about_each_breed)
        val tapWikiArticleLabels = getString(R.string.just_tap_on_one_of_the_breed_names_given_below)
        val spannable = SpannableString("$wiki $tapWikiArticleLabels")
        val boldStart = wiki.length + 1
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            boldStart,
            tapWikiArticleLabels.length + boldStart,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        (findCachedView(R.id.underTabsWikiSummaryText) as TextView)
            .text = spannable
    }

    /**
     * The button is hidden for open-world best guesses and missing entries. It is also hidden for
     * any variant outside the three handled ones. With a null feedbackState, showButton stays true
     * and the button keeps its layout text and handler; onResume then resolves the record again.
     */
    private fun updateVotingButton() {
        val owned = historyRecord?.owned()
        val historyEntry = owned?.historyEntry()
        var showButton = true
        if (owned != null && historyEntry != null
            && !owned.getRecognitions().bestGuess().isOpenWorldClass() && !isEntryMissing()
        ) {
            val feedbackState = owned.feedbackState()
            if (feedbackState != null) {
                // Positive adds a green thumb and opens ResultFeedbackActivity. Negative and
                // Neutral change the label and open ResultExplanationActivity with the entry's
                // stored result feedback.
                when (feedbackState.getVariant()) {
                    is FeedbackVariant.Positive -> {
                        (findCachedView(R.id.resultExplanation) as TextView?)!!
                            .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_thumb_up_green_24dp,
                                0,
                                0,
                                0
                            )
                        (findCachedView(R.id.votingButton) as Button)
                            .setOnClickListener { openResultFeedback(it) }
                    }

                    is FeedbackVariant.Negative -> {
                        (findCachedView(R.id.votingButton) as Button)
                            .setText(R.string.this_may_be_helpful)
                        (findCachedView(R.id.resultExplanation) as TextView?)!!
                            .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_thumb_down_red_24dp,
                                0,
                                0,
                                0
                            )
                        (findCachedView(R.id.votingButton) as Button)
                            .setOnClickListener { openFeedbackResult(historyEntry.getResultFeedback()!!) }
                    }

                    is FeedbackVariant.Neutral -> {
                        (findCachedView(R.id.votingButton) as Button)
                            .setText(R.string.how_likely_is_my_result)
                        (findCachedView(R.id.votingButton) as Button)
                            .setOnClickListener { openFeedbackResult(historyEntry.getResultFeedback()!!) }
                    }

                    else -> showButton = false
                }
            }
        } else {
            showButton = false
        }

        (findCachedView(R.id.votingButton) as Button).visibility =
            if (showButton) View.VISIBLE else View.GONE
    }

    /**
     * Loading stays visible for the whole of onCreateAsync. That includes its child launches,
     * which coroutineScope waits for before hideLoading runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            showLoading(true)
            onCreateAsync(savedInstanceState)
            hideLoading()
        }
    }

    override fun onDestroy() {
        (findCachedView(R.id.resultPieChart) as ResultPieChart).clear()
        super.onDestroy()
    }

    override fun onPause() {
        Logger.info(LogTagProvider.tagFor(this), "${ResultActivity::class.java.name} onPause")
        // Null when onCreateAsync has not yet created the helper, in which case nothing is paused.
        resultFeedbackHelper?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Nothing is refreshed while historyRecord is null or the record has no owned entry.
        val owned = historyRecord?.owned()
        // The feedback state is missing, so the history record gets resolved again.
        if (owned != null && owned.feedbackState() == null) {
            showLoading(false, false)
            lifecycleScope.launch(Dispatchers.Main) {
                try {
                    // A null historyResolver makes historyRecord null. updateVotingButton then
                    // hides the button.
                    historyRecord = historyResolver?.resolve()
                    updateVotingButton()
                    hideLoading()
                } catch (e: IllegalStateException) {
                    Logger.logException(
                        LogTagProvider.tagFor(this),
                        IllegalStateException(
                            "Can't resume the ResultActivity, because the history entry is gone after refreshing it.",
                            e
                        )
                    )
                    finish()
                } catch (e: DatabaseError) {
                    // Offline or a database error: the record already shown stays.
                    Logger.logException(LogTagProvider.tagFor(this), e)
                    hideLoading()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Configuration changes such as rotation are skipped, so the ad only shows when the
        // activity really stops.
        if (!isChangingConfigurations) {
            if (interstitialAd != null) {
                interstitialAd!!.show(this)
                // The ad shows only once; a later stop tracks that no ad is visible.
                interstitialAd = null
            } else {
                analytics.trackAdNotVisible(
                    interstitialAd == null,
                    interstitialAd != null
                )
            }
        }
    }

    /**
     * Has a single View parameter, matching the shape of a layout onClick handler. The Positive
     * voting button also calls it. It passes the record's timestamp under the same key that start
     * uses.
     */
    fun openResultFeedback(clickedButton: View) {
        if (historyRecord?.owned()?.historyEntry() == null) return

        interstitialAd = null
        val intent = Intent(this, ResultFeedbackActivity::class.java)
        intent.putExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", historyRecord!!.timestamp)
        startActivity(intent)
    }

    fun reRunCurrentHistoryEntry(clickedButton: View) {
        // Without an owned entry nothing happens. Otherwise inference reruns for the entry's
        // timestamp.
        val historyEntry = historyRecord?.owned()?.historyEntry() ?: return
        InferenceActivity.startRerun(this, historyEntry.timestamp)
    }

    /**
     * When the image is ready, a tap shares it directly. When it is not, the tap starts creation,
     * and the task shares when done. After any failure sharableImage stays null, so later creation
     * runs leave nothing to share.
     */
    fun userWantsToShareTheResultAsAnImage(clickedButton: View) {
        try {
            if (recognitions() == null) {
                return
            }
            Logger.info(LogTagProvider.tagFor(this), "User wants to share something.")

            // The best guess feeds analytics only. The shared image itself uses the breed chosen
            // in prepareSharableImage.
            val breed = recognitions()!!.bestGuess().breed()
            analytics.setBreed(breed)

            if (sharableImage?.isReady() == true) {
                shareSharableImage()
            } else {
                createSharableImageIfNeeded()
            }
        } catch (e: Exception) {
            Logger.error(
                LogTagProvider.tagFor(this),
                "Could not init image sharing: ${e.message}"
            )
            Logger.logException(e)
            sharableImage = null
        }
    }

    private fun createAccuracyCardsContainer(): Nothing? = null

    private fun firestoreDatabase(): FirestoreDatabase {
        // The cast throws ClassCastException when the app database is not a FirestoreDatabase.
        return MainApp.getApp().database as FirestoreDatabase
    }

    /**
     * Returns the recognitions made for the history record.
     */
    private fun recognitions(): RecognitionList? {
        // Null until a record is resolved. The display helpers treat null as "nothing to show" and
        // return early.
        return historyRecord?.getRecognitions()
    }

    private fun isEntryMissing(): Boolean {
        // True both when no record is resolved and when the record has no owned history entry.
        return historyRecord?.owned()?.historyEntry() == null
    }

    /**
     * Takes the resolver extra first and the timestamp extra second. With neither extra,
     * historyRecord stays null and require throws IllegalArgumentException. The later steps follow
     * a fixed order: shareTask exists before prepareSharableImage, and displayBreedSections sets
     * the explanation that prepareSharableImage reads.
     */
    private suspend fun onCreateAsync(savedInstanceState: Bundle?) {
        coroutineScope {
            try {
                if (intent.hasExtra("com.quarinex.horsescanner.HISTORY_RESOLVER")) {
                    val resolver = intent
                        .getBundleExtra("com.quarinex.horsescanner.HISTORY_RESOLVER")
                        ?.getParcelable<Resolvable<out HistoryRecord>>("item")
                    // The !! throws NullPointerException when the bundle or its "item" entry is
                    // missing.
                    historyResolver = resolver!!
                    historyRecord = resolver.resolve()
                } else if (intent.hasExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP")) {
                    val historyEntry = HistoryEntryIntents.parseHistoryEntryFromIntent(intent)
                    // The record is built from the local entry. A filesystem-based resolver is
                    // kept so that onResume can refresh it.
                    historyRecord = LocalHistoryRecords.from(historyEntry, firestoreDatabase())
                    historyResolver = resolvableHistoryEntryFromFilesystem(historyEntry, firestoreDatabase())
                }

                require(recognitions() != null) {
                    "Can't show an history entry which doesn't provide a result (yet). savedInstanceState==null: " +
                            (savedInstanceState == null)
                }

                (findCachedView(R.id.breedImage) as ImageView).clipToOutline = true
                showWikiSummaryHint()
                shareTask = AsyncCreateSharedImage()
                displayResultSummary()
                // These children run alongside the remaining setup. coroutineScope waits for them
                // before onCreateAsync returns.
                launch { showUserInputImageInResultBadgeIcon() }
                launch { showHeaderImage() }
                displayBreedSections()
                displayBaseData()
                (findCachedView(R.id.resultPieChart) as ResultPieChart)
                    .setRecognitions(recognitions()!!, false)
                addRecognitionRows()
                addAccuracyCards()
                addCardViews()
                val feedbackPromptHelper = FeedbackPromptHelper(this@ResultActivity)
                feedbackPromptHelper.start()
                resultFeedbackHelper = feedbackPromptHelper
                loadAdIfNeeded()
                prepareSharableImage()
                updateVotingButton()
                (findCachedView(R.id.btnHistoryEntryAction) as Button).visibility =
                    if (isEntryMissing()) View.GONE else View.VISIBLE
            } catch (e: NoValidHistoryEntryIntentException) {
                Logger.error(
                    LogTagProvider.tagFor(this),
                    "Cant't show the ResultActivity, because no valid history entry is provided: " + e.message
                )
                Logger.logException(e)
                finish()
            } catch (e: IsOfflineError) {
                Toast.makeText(
                    MainApp.getAppContext(),
                    R.string.we_got_some_troubles_with_your_internet_connection,
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            } catch (e: DatabaseError) {
                Logger.logException(LogTagProvider.tagFor(this), e)
                Toast.makeText(
                    MainApp.getAppContext(),
                    R.string.an_unexpected_error_occurred,
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    private fun displayResultSummary() {
        (findCachedView(R.id.resultSummary) as TextView?)!!.text =
            recognitions()?.let { ResultTextHelper.summary(it) } ?: ""
    }

    /**
     * Shows the record in the badge from a child coroutine. The click handler launches in
     * lifecycleScope, outside this scope, so its work is tied to the activity rather than to this
     * call.
     */
    private suspend fun showUserInputImageInResultBadgeIcon() {
        coroutineScope {
            launch {
                historyRecord?.let { record ->
                    (findCachedView(R.id.resultBadgeIcon) as ResultBadgeIcon?)!!
                        .showResult(record, true)
                }
            }
            (findCachedView(R.id.resultBadgeIcon) as ResultBadgeIcon?)!!.setOnClickListener {
                // Loading covers the lookup of the user image. It is hidden again even when
                // UserImages returns null and nothing opens.
                showLoading(false, false)
                lifecycleScope.launch {
                    historyRecord?.let { record ->
                        val userImage = UserImages.of(
                            record,
                            StringResources.get(R.string.your_image, this@ResultActivity)
                        )
                        if (userImage != null) {
                            interstitialAd = null
                            analytics.trackImageViewerOpened(true)
                            ImageViewerActivity.start(this@ResultActivity, userImage)
                        }
                    }
                    hideLoading()
                }
            }
        }
    }

    /**
     * Holds view references for the activity's lifetime. Ids are unique keys, so each lookup is
     * cached at most once.
     */
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Looks up a view by its id and caches it.
     */
    override fun findCachedView(viewId: Int): View? {
        var view = viewCache[viewId]
        // Misses are not cached, so an id absent from the layout hits findViewById on every call.
        if (view == null) {
            view = findViewById<View>(viewId)
            if (view != null) {
                viewCache[viewId] = view
            }
        }
        return view
    }

    override val isAdsEnabled: Boolean get() {
        return true
    }

    override val themeStyle: Int? get() {
        return R.style.AppThemeWhite
    }

    override val outerLayoutResId: Int get() {
        return R.layout.activity_outer_base_rd2020
    }

    override fun createAdController(): AdConfig {
        // Supplies the base class with its own ad configuration, separate from the interstitial
        // loaded in loadAdIfNeeded.
        return AdConfig(this, "ca-app-pub-0000000000000000/0000000002")
    }

    /**
     * Creates the sharable image in the background and shares it afterwards.
     */
    private inner class AsyncCreateSharedImage : AsyncTask<Bitmap, Void, Void>() {

        /**
         * Runs off the main thread. runBlocking bridges to the suspending create. With no
         * sharableImage, or a null bitmap, nothing is created.
         */
        override fun doInBackground(vararg params: Bitmap?): Void? {
            val bitmap = params[0]
            if (bitmap != null) {
                runBlocking {
                    sharableImage?.create(bitmap)
                }
            }
            return null
        }

        /**
         * onPostExecute runs on the main thread after creation, so the chooser can start from
         * here. Creation skipped for a null bitmap leaves nothing to share.
         */
        override fun onPostExecute(result: Void?) {
            hideLoading()
            if (sharableImage?.isReady() == true) shareSharableImage()
        }

        /**
         * A cancelled run still hides the loading state that onPreExecute showed.
         */
        override fun onCancelled(result: Void?) {
            hideLoading()
        }

        override fun onPreExecute() {
            // Runs on the main thread before doInBackground. It shows a labelled loading state
            // that onPostExecute or onCancelled hides.
            showLoading(false, true, getString(R.string.creating_sharable_image))
        }
    }
}
