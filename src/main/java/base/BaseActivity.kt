package base

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.quarinex.horsescanner.R
import com.quarinex.scanner.gui.BottomNavigationView
import com.quarinex.scanner.gui.NavigationSection
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Base of the app's screens: puts the screen's inner layout into its outer layout (toolbar,
 * content, bottom navigation), applies its theme and wires the bottom navigation. Screens choose
 * these by overriding the open members below.
 */
abstract class BaseActivity(@LayoutRes private val innerLayoutId: Int) : AppCompatActivity() {

    // The outer layout; 0 means "not chosen here".
    protected open val outerLayoutResId: Int get() = 0

    // The theme; null keeps the manifest's.
    open val themeStyle: Int? get() = null

    open val hasToolbar: Boolean get() = true
    open val titleResId: Int? get() = null
    open fun getStyledTitle(): SpannableString? = null

    open fun showsBackButton(): Boolean = false

    open fun hidesBottomNavigation(): Boolean = false

    open val navigationSection: NavigationSection? get() = null

    open val isAdsEnabled: Boolean get() = false

    val analytics: ScreenAnalytics by lazy { ScreenAnalytics(this) }
    val iapTracker: ScreenAnalytics.IapTracker by lazy { ScreenAnalytics.IapTracker(analytics) }

    override fun onCreate(savedInstanceState: Bundle?) {
        themeStyle?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        val outer = outerLayoutResId.takeIf { it != 0 } ?: R.layout.activity_outer_base_rd2020
        setContentView(outer)
        val container = findViewById<ViewGroup>(R.id.innerContainer)
        if (container != null) layoutInflater.inflate(innerLayoutId, container, true)
        setUpToolbar()
        setUpBottomNavigation()
        setFinishOnTouchOutside(isCloseOnTouch)
    }

    private fun setUpToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar) ?: return
        if (!hasToolbar) {
            toolbar.visibility = View.GONE
            return
        }
        setSupportActionBar(toolbar)
        val title: CharSequence? = getStyledTitle() ?: titleResId?.let { getString(it) }
            ?: navigationSection?.let { getString(it.titleResId) }
        title?.let { supportActionBar?.title = it }
        supportActionBar?.setDisplayHomeAsUpEnabled(showsBackButton())
    }

    private fun setUpBottomNavigation() {
        val navigation = findViewById<BottomNavigationView>(R.id.bottomNavigation) ?: return
        if (hidesBottomNavigation()) {
            navigation.visibility = View.GONE
            return
        }
        navigationSection?.let { navigation.setCurrentActiveItem(it.ordinal) }
        navigation.setNavigationChangeListener { _, position -> openSection(NavigationSection.fromPosition(position)) }
    }

    /** Opens the screen of [target], or brings it to the front if it is already running. */
    protected open fun openSection(target: NavigationSection) {
        if (target == navigationSection) return
        startActivity(Intent().setClassName(this, target.activityClassName)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        overridePendingTransition(0, 0)
    }

    /** Called when the user's premium state becomes known. */
    open fun onPremiumStateInitialized2() {}

    open fun findCachedView(i: Int): View? = findViewById(i)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Dialog-styled screens: closing on a touch outside.
    open val isCloseOnTouch: Boolean get() = true

    private var loadingView: View? = null

    /**
     * Covers the screen with a spinner (and [text] below it): [opaque] hides the content, else it
     * shows through; a [cancelable] one goes away on a tap.
     */
    fun showLoading(opaque: Boolean, cancelable: Boolean = false, text: String? = null) {
        hideLoading()
        val overlay = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(if (opaque) android.graphics.Color.WHITE else 0x66000000)
            isClickable = true
            if (cancelable) setOnClickListener { hideLoading() }
            addView(android.widget.ProgressBar(context))
            (text ?: getLoadingText())?.let { addView(android.widget.TextView(context).apply { this.text = it }) }
        }
        findViewById<ViewGroup>(android.R.id.content).addView(overlay, ViewGroup.LayoutParams(-1, -1))
        loadingView = overlay
    }

    /** The loading overlay's text when the caller gives none. */
    open fun getLoadingText(): SpannableString? = null

    /** Brings the bottom navigation back to this screen's section. */
    fun getNavigationHelper() = NavigationHelper()

    inner class NavigationHelper {
        fun refresh() = setUpBottomNavigation()
    }

    fun hideLoading() {
        loadingView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        loadingView = null
    }

    /** A full-screen screen hides the status bar. */
    open val isFullscreen: Boolean get() = false

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (isFullscreen) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /** Shows the toolbar's up arrow ([showBack]), on a see-through bar ([transparent]), with [title] when given. */
    fun initToolbar(showBack: Boolean, transparent: Boolean, title: CharSequence?) {
        supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
        if (transparent) findViewById<Toolbar>(R.id.toolbar)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        title?.let { supportActionBar?.title = it }
    }

    /** Asks the user to sign in; the result comes back to this screen. */
    fun requestLogin() = auth.AuthService.instance.requestLogin(this)

    private var backNavigationEnabled = true
    private var backBlockedMessage: String? = null
    private var restoreBackNavigation: () -> Unit = {}

    /**
     * Ignores back (and the toolbar's up) until [enableBackNavigation]: with [showLoading] under the loading overlay,
     * with [showToolbarBack] false without the up arrow, and telling [message] when the user tries.
     */
    fun disableBackNavigation(showLoading: Boolean = false, showToolbarBack: Boolean = true, message: String? = null) {
        if (!backNavigationEnabled) enableBackNavigation()
        backNavigationEnabled = false
        backBlockedMessage = message
        if (showLoading) showLoading(false, false, message)
        val upShown = (supportActionBar?.displayOptions ?: 0) and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0
        if (!showToolbarBack) supportActionBar?.setDisplayHomeAsUpEnabled(false)
        restoreBackNavigation = {
            if (showLoading) hideLoading()
            if (!showToolbarBack) supportActionBar?.setDisplayHomeAsUpEnabled(upShown)
        }
    }

    fun enableBackNavigation() {
        if (backNavigationEnabled) return
        backNavigationEnabled = true
        restoreBackNavigation()
        restoreBackNavigation = {}
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!backNavigationEnabled) {
            backBlockedMessage?.let { android.widget.Toast.makeText(this, it, android.widget.Toast.LENGTH_SHORT).show() }
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    /** Opens the system's picker for one or more images; the result comes back under [requestCode]. */
    @JvmOverloads
    protected fun launchGalleryPicker(requestCode: Int = 101) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(Intent.createChooser(intent, null), requestCode)
    }

    // The "More" screen's toolbar helper.
    val primaryToolbar: PrimaryToolbar by lazy { PrimaryToolbar() }

    inner class PrimaryToolbar {
        /** Names the signed-in (not anonymous) user under the title. */
        fun updateAccountFocusedInfo() {
            supportActionBar?.subtitle = auth.AuthSession.getCurrentUser()?.takeUnless { it.isAnonymous }?.displayName
        }

        fun sendPageImpressionToGoogleAnalyticsAsync() =
            tracking.AnalyticsTracker(this@BaseActivity).trackScreenView(this@BaseActivity.javaClass.simpleName)
    }

    /** Logs what the user does on a screen to the app's analytics. */
    class ScreenAnalytics(private val activity: BaseActivity) {
        private fun log(event: String, param: String? = null) {
            val bundle = Bundle().apply { putString("screen", activity.javaClass.simpleName); param?.let { putString("value", it) } }
            FirebaseAnalytics.getInstance(activity).logEvent(event, bundle)
        }

        fun logManualCropOffered() = log("manual_crop_offered")
        fun logImageSource(source: String) = log("image_source", source)
        fun logCameraPermissionGranted() = log("camera_permission_granted")
        fun logCameraPermissionDenied() = log("camera_permission_denied")
        fun logWritePermissionGranted() = log("write_permission_granted")
        fun logWritePermissionDenied() = log("write_permission_denied")
        fun trackAdNotVisible(adMissing: Boolean, adLoaded: Boolean) = log("ad_not_visible", "missing=$adMissing loaded=$adLoaded")
        fun setBreed(breed: Any) = log("breed", breed.toString())
        fun trackImageViewerOpened(ownImage: Boolean) = log("image_viewer_opened", if (ownImage) "own" else "breed")
        fun trackRecognitionClicked() = log("recognition_clicked")
        fun trackRemoveAll() = log("history_remove_all")
        fun trackRemoveEntry() = log("history_remove_entry")
        fun trackRemoveSelected() = log("history_remove_selected")
        var detailBreed: breeds.Breed? = null
            set(value) { field = value; value?.let { log("breed_opened", it.key) } }
        var lastBreed: breeds.Breed? = null
            set(value) { field = value; value?.let { log("breed_shared", it.key) } }
        fun setImageNavigation(fromResult: Boolean) = log("image_opened", if (fromResult) "result" else "breed")
        fun setOfflineMode(becauseOfError: Boolean) = log("offline_mode", if (becauseOfError) "error" else "no_internet")
        fun showResultFromHistory() = log("result_from_history")

        /** The in-app purchase funnel of the shopping screen. */
        class IapTracker(private val analytics: ScreenAnalytics) {
            fun logOpened() = analytics.log("iap_opened")
            fun logConfirmed() = analytics.log("iap_confirmed")
            fun logLeft() = analytics.log("iap_left")
        }
    }
}
