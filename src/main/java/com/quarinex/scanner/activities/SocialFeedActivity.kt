/*
 * Shows the social feed as tabs in a ViewPager2, opens a single post in a dialog when launched
 * with a post reference, and runs the image-post flow of gallery or camera result, then a square
 * crop, then CreatePostActivity, then a feed refresh. onActivityResult routes each step by request
 * code. Two fields carry state between steps: photoUri holds the camera target across a possible
 * activity recreation, and pendingImageRequest holds the picked image until the crop returns.
 * Default feeds are shown at once and replaced by loaded feeds if loading finishes within the
 * download timeout.
 */
package com.quarinex.scanner.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.NavigationSection
import com.quarinex.scanner.gui.NoInternetBanner
import com.quarinex.scanner.gui.PostScrollView
import com.quarinex.scanner.gui.socialfeed.post.PostActionListener
import com.theartofdev.edmodo.cropper.CropImage
import database.AppDatabase
import df.Post
import gf.ResolvableReference
import base.BaseActivity
import base.LogTagProvider
import je.PostActionListeners
import ke.PostArguments
import ke.PostDialogFactories
import ke.PostDialogFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import le.AdConfig
import auth.AuthService
import mf.CropResults
import mf.DialogHelper
import util.Logger
import mf.NetworkMonitor
import pe.NetworkConstants
import ye.defaultFeeds
import ye.feedTitle
import ye.loadFeeds
import input.ImageInput
import input.InputSource

class SocialFeedActivity : BaseActivityWithAds(R.layout.activity_inner_social_feed), PostActionListener {

    /**
     * Builds the launch intent. The preview reference is stored under the "postToPreview" extra,
     * which handlePreviewIntent reads in onCreate to resolve and show that post.
     */
    companion object Launcher {
        fun start(activity: Activity, preview: ResolvableReference<out Post>) {
            activity.startActivity(createIntent(activity, preview))
        }

        private fun buildIntent(context: Context): Intent {
            return Intent(context, SocialFeedActivity::class.java)
        }

        fun createIntent(activity: Context, preview: ResolvableReference<out Post>): Intent {
            val intent = buildIntent(activity)
            intent.putExtra("postToPreview", preview)
            return intent
        }
    }

    override val navigationSection = NavigationSection.SOCIAL_FEED

    override val outerLayoutResId: Int = R.layout.activity_outer_base_rd2020

    /**
     * Set by onGalleryResult or onCameraResult just before the cropper starts. onCropResult reads
     * it and clears it in every branch.
     */
    private var pendingImageRequest: PendingImageRequest? = null
    /**
     * Camera output location, set through updatePhotoUri before the camera app starts. It is
     * written to and read from the saved instance state, so it survives if this activity is
     * recreated while the camera app is in front.
     */
    private var photoUri: Uri? = null

    val postDialogFactory: PostDialogFactory = PostDialogFactories.DEFAULT

    private lateinit var feedFragmentsAdapter: FeedFragmentsAdapter
    private var currentFeeds: List<String>? = null
    private var tabLayoutMediator: TabLayoutMediator? = null

    /**
     * True only while NetworkMonitor reports InternetState.Available. onStart first emits the
     * current connectivity, so a collector gets a value before any change arrives. If observe
     * returns null, the flow is a constant true. Being lazy, the flow is built on first access.
     */
    val postButtonEnabledFlow: Flow<Boolean> by lazy {
        NetworkMonitor.observe(this, null)
            ?.map { (_, state) -> state == NetworkMonitor.InternetState.Available }
            ?.onStart { emit(NetworkMonitor.isConnected(this@SocialFeedActivity)) }
            ?: flowOf(true)
    }

    /** Emits whenever the feeds should be refreshed, e.g. after a new post was created. */
    val feedRefreshSignal = ConflatedBroadcastChannel<Unit>()

    /**
     * Reads the app's database on every access rather than caching it.
     */
    val feedSource: AppDatabase get() = MainApp.getApp().database

    fun updatePhotoUri(uri: Uri?) {
        photoUri = uri
    }

    override fun createAdController(): AdConfig {
        return AdConfig(this, "ca-app-pub-0000000000000000/0000000000")
    }

    override fun getActivity(): BaseActivity {
        return this
    }

    /**
     * Wraps the post view in a transparent PostScrollView that is full width and wraps its content
     * height. The action listener is created with both this activity and the dialog, and it is
     * attached before show().
     */
    override fun showPostDialog(post: Post) {
        val dialog = postDialogFactory.create(this, PostArguments.of(post))
        val sv = PostScrollView(this)
        sv.setBackgroundColor(Color.TRANSPARENT)
        val lp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        sv.layoutParams = lp
        sv.addView(dialog)

        val postDialog = DialogHelper.createDialog(sv, this)
        postDialog.window?.setBackgroundDrawable(
            ColorDrawable(ContextCompat.getColor(this, R.color.colorTransparent))
        )
        dialog.setPostActionListener(PostActionListeners.create(this, postDialog))
        postDialog.show()
    }

    /**
     * super runs first, then exactly one branch handles the result by request code. Codes that
     * match no branch are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.debug(LogTagProvider.tagFor(this), "Receiving activity result")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FeedFragment.REQUEST_GALLERY) {
            // image picked from the gallery
            onGalleryResult(resultCode, data)
        } else if (requestCode == FeedFragment.REQUEST_CAMERA) {
            // photo taken with a camera app
            onCameraResult(resultCode)
        } else if (requestCode == 545) {
            // post created
            if (resultCode == Activity.RESULT_OK) {
                // 545 is the request code onCropResult passes to CreatePostActivity. send
                // suspends, so it runs in lifecycleScope. The channel is conflated, so collectors
                // see only the latest pending signal.
                lifecycleScope.launch { feedRefreshSignal.send(Unit) }
            }
        } else if (requestCode == AuthService.LOGIN_REQUEST_CODE) {
            AuthService.instance.handleActivityResult(this, requestCode, resultCode, data)
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // image cropped
            onCropResult(resultCode, data)
        }
    }

    /**
     * applyFeeds(defaultFeeds()) runs synchronously, so the pager has tabs before anything loads.
     * The loaded list replaces it only if loadFeeds finishes within MAX_DOWNLOAD_TIME_IN_MS. On
     * timeout the defaults stay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyFeeds(defaultFeeds())

        lifecycleScope.launch {
            // withTimeoutOrNull cancels the load and returns null when time runs out, so
            // applyFeeds is skipped instead of an exception being thrown.
            withTimeoutOrNull(NetworkConstants.MAX_DOWNLOAD_TIME_IN_MS.toLong()) {
                applyFeeds(loadFeeds(feedSource))
            }
        }

        handlePreviewIntent()

        lifecycleScope.launch {
            // distinctUntilChanged drops repeated (network, state) pairs. The banner update
            // switches to the main dispatcher because it touches a view. If observe returns null,
            // no banner updates happen.
            NetworkMonitor.observe(this@SocialFeedActivity, null)
                ?.distinctUntilChanged()
                ?.onEach { (network, state) ->
                    withContext(Dispatchers.Main) {
                        updateInternetBanner(network, state)
                    }
                }
                ?.launchIn(this)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the camera target saved in onSaveInstanceState. onCameraResult depends on it
        // after recreation.
        photoUri = savedInstanceState.getParcelable("photoUri")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("photoUri", photoUri)
    }

    private fun applyFeeds(feeds: List<String>) {
        // Skips identical lists so the adapter is not rebuilt. A new list detaches the previous
        // TabLayoutMediator before its own is attached to the same tabs and pager.
        if (feeds == currentFeeds) return
        // Each tab is titled by feedTitle of the feed at its position. For example, feeds ["a",
        // "b"] give two tabs titled feedTitle("a") and feedTitle("b").
        feedFragmentsAdapter = FeedFragmentsAdapter(this, feeds)
        val viewPager = findViewById<ViewPager2>(R.id.pager)
        viewPager.adapter = feedFragmentsAdapter
        tabLayoutMediator?.detach()
        tabLayoutMediator = TabLayoutMediator(
            findViewById(R.id.tabs),
            findViewById(R.id.pager)
        ) { tab, position ->
            tab.text = feedTitle(feeds[position])
        }.apply { attach() }
        // Stored last, so that a later call with an equal list, such as loaded feeds matching the
        // defaults, returns early.
        currentFeeds = feeds
    }

    /**
     * Shows the loading view, then resolves the reference in a coroutine and hides the loading
     * view before either outcome. A missing extra value or a resolve that returns null both lead
     * to the "not found" toast.
     */
    private fun handlePreviewIntent() {
        if (intent.hasExtra("postToPreview")) {
            val postReference: ResolvableReference<Post>? = intent.getParcelableExtra("postToPreview")
            showLoading(false, true)

            lifecycleScope.launch {
                val post = postReference?.resolve()
                hideLoading()

                if (post != null) {
                    showPostDialog(post)
                } else {
                    Toast.makeText(
                        this@SocialFeedActivity,
                        R.string.post_not_found_probably_deleted,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * On RESULT_OK with a URI, records a GALLERY request and opens the cropper locked to a 1:1
     * aspect ratio. A missing URI is only logged, so no crop starts and pendingImageRequest stays
     * unchanged.
     */
    private fun onGalleryResult(resultCode: Int, data: Intent?) {

        Logger.info(LogTagProvider.tagFor(this), "User selected an image from the gallery.")
        when (resultCode) {
            Activity.RESULT_OK -> {
                val selectedPhotoUri = data?.data
                if (selectedPhotoUri != null) {

                    Logger.info(LogTagProvider.tagFor(this), "Let the user crop the given image manually.")
                    pendingImageRequest = PendingImageRequest(
                        InputSource.GALLERY,
                        selectedPhotoUri
                    )
                    CropImage.activity(selectedPhotoUri)
                            .setFixAspectRatio(true)
                            .setAspectRatio(1, 1)
                            .start(this)

                } else {
                    Logger.error(LogTagProvider.tagFor(this), "Did not receive an image uri.")
                }
            }
            Activity.RESULT_CANCELED -> {
                Logger.verbose(LogTagProvider.tagFor(this), "User cancelled gallery image selection.")
            }
            else -> {
                val msg = "Failed to get gallery intent data, result code is $resultCode"
                Logger.error(LogTagProvider.tagFor(this), msg)
            }
        }
    }

    /**
     * The result intent is not read. The image location comes from photoUri, which was set before
     * the camera app was started. If photoUri is null despite RESULT_OK, an IllegalStateException
     * is logged but not thrown.
     */
    private fun onCameraResult(resultCode: Int) {

        Logger.info(LogTagProvider.tagFor(this), "User returned from a third-party camera app.")
        when (resultCode) {
            Activity.RESULT_OK -> {

                photoUri?.let { selectedPhotoUri ->

                    Logger.info(LogTagProvider.tagFor(this), "Let the user crop the given image manually.")
                    pendingImageRequest = PendingImageRequest(
                        InputSource.CAMERA,
                        selectedPhotoUri
                    )
                    CropImage.activity(selectedPhotoUri)
                            .setFixAspectRatio(true)
                            .setAspectRatio(1, 1)
                            .start(this)

                } ?: run {
                    val msg = "photo uri was null although result code was RESULT_OK."
                    val exception = IllegalStateException(msg)
                    Logger.error(LogTagProvider.tagFor(this), msg)
                    Logger.logException(exception)
                }
            }
            Activity.RESULT_CANCELED -> {
                Logger.verbose(LogTagProvider.tagFor(this), "User cancelled third-party camera app.")
            }
            else -> {
                val msg = "Failed to get valid third-party camera intent, result code is $resultCode"
                Logger.error(LogTagProvider.tagFor(this), msg)
            }
        }
    }

    /**
     * On RESULT_OK, needs both the cropped URI and the pending request. The original URI and
     * source plus the cropped URI form the ImageInput handed to CreatePostActivity under request
     * code 545. If either is missing, only an error is logged.
     */
    private fun onCropResult(resultCode: Int, data: Intent?) {

        Logger.info(LogTagProvider.tagFor(this), "User returned from cropping an image.")
        when (resultCode) {
            Activity.RESULT_OK -> {
                val request = pendingImageRequest
                val uri = data?.let { CropResults.getUri(it) }
                if (uri != null && request != null) {
                    val img = ImageInput(request.uri, request.source)
                    img.setCroppedUri(uri)
                    CreatePostActivity.startForResult(this, img, 545)
                } else {
                    Logger.error(LogTagProvider.tagFor(this), "onImageCropped() was called but did not receive an image uri.")
                }
            }
            Activity.RESULT_CANCELED -> {
                Logger.verbose(LogTagProvider.tagFor(this), "User cancelled image cropping.")
            }
            else -> {
                val msg = "Failed to get CropImage intent data, result code is $resultCode"
                Logger.error(LogTagProvider.tagFor(this), msg)
            }
        }

        // Runs after every branch, including cancel and failure, so a later crop result cannot
        // reuse a stale pick.
        pendingImageRequest = null
    }

    /**
     * Only the state reaches the banner. The network argument is not used.
     */
    private fun updateInternetBanner(network: Network, state: NetworkMonitor.InternetState) {
        findViewById<NoInternetBanner>(R.id.noInternetBanner).internetState = state
    }
}
