// Stand-in for AppIntro 6.x (com.github.appintro, served only by JitPack, not by Maven Central): the members the
// app calls. The slides sit in a real ViewPager; below it a bar holds the skip and the next/done buttons.
// Permissions asked for a slide are requested when the user leaves that slide forwards.
package com.github.appintro

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

abstract class AppIntro2 : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    /** 0-based slide index -> (permissions, required) */
    private val permissionSlides = mutableMapOf<Int, Pair<Array<String>, Boolean>>()
    private var backLocked = false
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button
    lateinit var pager: ViewPager
        private set

    private val adapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int) = slides[position]
            override fun getCount() = slides.size
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // a framework id keeps the pager's id (and so its fragments' tags) stable across recreation
        pager = ViewPager(this).apply { id = android.R.id.primary }
        skipButton = Button(this).apply { text = "Skip"; setOnClickListener { onSkipPressed(currentSlide()) } }
        nextButton = Button(this).apply { setOnClickListener { goNext() } }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(skipButton)
            addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            addView(nextButton)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bar)
        })
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // swiping past a slide whose required permissions are missing leads back to it
                val blocked = (0 until position).firstOrNull { permissionSlides[it]?.second == true && missing(it).isNotEmpty() }
                if (blocked != null) pager.currentItem = blocked
                updateButtons()
            }
        })
        updateButtons()
    }

    fun addSlide(fragment: Fragment) {
        slides += fragment
        adapter.notifyDataSetChanged()
        updateButtons()
    }

    /** [slideNumber] counts from 1, as in the library. */
    fun askForPermissions(permissions: Array<String>, slideNumber: Int, required: Boolean = true) {
        // Any slide number is stored as given, while the library rejects a slide number below 1
        // with IllegalArgumentException.
        permissionSlides[slideNumber - 1] = permissions to required
    }

    fun setTransformer(type: AppIntroPageTransformerType) = pager.setPageTransformer(true, type)

    fun setSkipButtonEnabled(enabled: Boolean) {
        skipButton.visibility = if (enabled) View.VISIBLE else View.INVISIBLE
    }

    fun setSystemBackButtonLocked(locked: Boolean) {
        backLocked = locked
    }

    open fun onDonePressed(currentFragment: Fragment?) {}
    open fun onSkipPressed(currentFragment: Fragment?) {}
    open fun onUserDeniedPermission(permissionName: String) {}
    open fun onUserDisabledPermission(permissionName: String) {}

    private fun currentSlide() = slides.getOrNull(pager.currentItem)

    private fun missing(index: Int) = permissionSlides[index]?.first.orEmpty()
        .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

    private fun updateButtons() {
        if (::nextButton.isInitialized) nextButton.text = if (pager.currentItem >= slides.size - 1) "Done" else "Next"
    }

    /**
     * A slide implementing SlidePolicy is not consulted here, while the library keeps the user on
     * it until isPolicyRespected returns true.
     */
    private fun goNext() {
        val index = pager.currentItem
        val missing = missing(index)
        when {
            missing.isNotEmpty() -> ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSIONS_REQUEST)
            index >= slides.size - 1 -> onDonePressed(currentSlide())
            else -> pager.currentItem = index + 1
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSIONS_REQUEST || grantResults.isEmpty()) return
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        for (permission in denied) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) onUserDeniedPermission(permission)
            else onUserDisabledPermission(permission)
        }
        val required = permissionSlides[pager.currentItem]?.second ?: false
        if (denied.isEmpty() || !required) {
            permissionSlides.remove(pager.currentItem)
            goNext()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            backLocked -> return
            pager.currentItem > 0 -> pager.currentItem = pager.currentItem - 1
            else -> super.onBackPressed()
        }
    }

    private companion object {
        const val PERMISSIONS_REQUEST = 1
    }
}
