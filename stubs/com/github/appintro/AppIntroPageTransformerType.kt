// Stand-in for AppIntro 6.x's AppIntroPageTransformerType (com.github.appintro, not served by Maven Central):
// the Parallax transformer only. Each child of a slide moves at its own speed while the slide scrolls.
package com.github.appintro

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager

sealed class AppIntroPageTransformerType : ViewPager.PageTransformer {
    class Parallax(private val factor: Float = 0.5f) : AppIntroPageTransformerType() {
        override fun transformPage(page: View, position: Float) {
            val group = page as? ViewGroup ?: return
            val offset = if (position > -1f && position < 1f) position * page.width * factor else 0f
            for (i in 0 until group.childCount) group.getChildAt(i).translationX = offset * (i + 1) / group.childCount
        }
    }
}
