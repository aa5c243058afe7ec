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
 * these through the open members below, each under the name its screens override.
 */
abstract class BaseActivity(@LayoutRes private val innerLayoutId: Int) : AppCompatActivity() {

    // The outer layout; 0 means "not chosen here".
    protected open val outerLayoutId: Int get() = 0
    protected open val outerLayoutResId: Int get() = 0
    protected open val layoutResId: Int get() = 0
    protected open val layoutId: Int get() = 0
    protected open val outerLayout: Int get() = 0
    protected open val outerLayoutRes: Int get() = 0

    // The theme; null keeps the manifest's.
    open val themeResId: Int? get() = null
    open val themeStyle: Int? get() = null
    open val themeStyleRes: Int? get() = null
    open val themeId: Int? get() = null

    open var toolbarEnabled: Boolean = true
    open val hasToolbar: Boolean get() = true
    open val usesActionBar: Boolean get() = true
    open val titleResId: Int? get() = null
    open fun getStyledTitle(): SpannableString? = null
    open fun toolbarTitle(): SpannableString? = null

    open fun showsBackButton(): Boolean = false
    open val isBackEnabled: Boolean get() = false

    open fun hidesBottomNavigation(): Boolean = false
    open val isBottomBarHidden: Boolean get() = false
    open fun shouldHideNavigation(): Boolean = false
    open val isNavigationBarShown: Boolean get() = true

    open val navigationSection: NavigationSection? get() = null
    open val navigationItem: NavigationSection? get() = null
    open val screenType: NavigationSection? get() = null

    open val isAdsEnabled: Boolean get() = false
    open val areAdsEnabled: Boolean get() = false

    val analytics: ScreenAnalytics by lazy { ScreenAnalytics(this) }
    val iapTracker: ScreenAnalytics.IapTracker by lazy { ScreenAnalytics.IapTracker(analytics) }

    private val section: NavigationSection?
        get() = navigationSection ?: navigationItem ?: screenType

    override fun onCreate(savedInstanceState: Bundle?) {
        (themeResId ?: themeStyle ?: themeStyleRes ?: themeId)?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        val outer = listOf(outerLayoutId, outerLayoutResId, layoutResId, layoutId, outerLayout, outerLayoutRes)
            .firstOrNull { it != 0 } ?: R.layout.activity_outer_base_rd2020
        setContentView(outer)
        val container = findViewById<ViewGroup>(R.id.innerContainer)
        if (container != null) layoutInflater.inflate(innerLayoutId, container, true)
        setUpToolbar()
        setUpBottomNavigation()
    }

    private fun setUpToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar) ?: return
        if (!(toolbarEnabled && hasToolbar && usesActionBar)) {
            toolbar.visibility = View.GONE
            return
        }
        setSupportActionBar(toolbar)
        val title: CharSequence? = getStyledTitle() ?: toolbarTitle() ?: titleResId?.let { getString(it) }
            ?: section?.let { getString(it.titleResId) }
        title?.let { supportActionBar?.title = it }
        supportActionBar?.setDisplayHomeAsUpEnabled(showsBackButton() || isBackEnabled)
    }

    private fun setUpBottomNavigation() {
        val navigation = findViewById<BottomNavigationView>(R.id.bottomNavigation) ?: return
        if (hidesBottomNavigation() || isBottomBarHidden || shouldHideNavigation() || !isNavigationBarShown) {
            navigation.visibility = View.GONE
            return
        }
        section?.let { navigation.setCurrentActiveItem(it.ordinal) }
        navigation.setNavigationChangeListener { _, position -> openSection(NavigationSection.fromPosition(position)) }
    }

    /** Opens the screen of [target], or brings it to the front if it is already running. */
    protected open fun openSection(target: NavigationSection) {
        if (target == section) return
        startActivity(Intent().setClassName(this, target.activityClassName)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        overridePendingTransition(0, 0)
    }

    override fun onStart() {
        super.onStart()
        onStart2()
    }

    open fun onStart2() {}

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
            text?.let { addView(android.widget.TextView(context).apply { this.text = it }) }
        }
        findViewById<ViewGroup>(android.R.id.content).addView(overlay, ViewGroup.LayoutParams(-1, -1))
        loadingView = overlay
    }

    fun hideLoading() {
        loadingView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        loadingView = null
    }

    fun showLoadingIndicator(opaque: Boolean, cancelable: Boolean, text: String?) = showLoading(opaque, cancelable, text)
    fun hideLoadingIndicator() = hideLoading()

    /** The screen's analytics under the names the result and history screens use. */
    fun analyticsTracker() = analytics
    val tracker: ScreenAnalytics get() = analytics

    /** Opens the system's picker for one or more images; the result comes back under [requestCode]. */
    protected fun launchGalleryPicker(requestCode: Int = 101) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(Intent.createChooser(intent, null), requestCode)
    }

    // The "More" screen's names for the loading overlay and its toolbar helper.
    fun showLoadingDialog(opaque: Boolean, cancelable: Boolean, text: String?) = showLoading(opaque, cancelable, text)
    fun dismissLoadingDialog() = hideLoading()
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

        /** The in-app purchase funnel of the shopping screen. */
        class IapTracker(private val analytics: ScreenAnalytics) {
            fun logOpened() = analytics.log("iap_opened")
            fun logConfirmed() = analytics.log("iap_confirmed")
            fun logLeft() = analytics.log("iap_left")
        }
    }
}
