/*
 * Shows a tips screen. onCreate fills a placeholder in one tip text, hides the tail-tip block in
 * the image quality section and the retry button, and then starts the activity's flows in
 * lifecycleScope. hideTailTip is static, so it works on any parent view that holds
 * containerTailTip.
 */
package com.quarinex.scanner.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.quarinex.horsescanner.R
import base.BaseActivity
import kotlinx.coroutines.flow.launchIn
import flows.ActivityFlows

class TipsActivity : BaseActivity(R.layout.activity_inner_tips) {
    companion object Launcher {
        @JvmStatic
        fun hideTailTip(context: Context, parentView: ViewGroup) {
            // parentView must contain containerTailTip, or the visibility assignment below fails
            // on a null view.
            val container = parentView.findViewById<ViewGroup>(R.id.containerTailTip)
            val txtTailTip = parentView.findViewById<TextView>(R.id.txtTailTip)
            container.visibility = View.GONE
        }
    }

    override val outerLayoutResId: Int
        get() = R.layout.activity_outer_base_rd2020

    override val themeStyle: Int?
        get() = R.style.AppThemeGray

    override val isAdsEnabled: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout text acts as a format string. For example, "Tap %s" becomes "Tap " followed
        // by the am_i_right string.
        val tip = findViewById<TextView>(R.id.txtTipAmIRight).text.toString()
        findViewById<TextView>(R.id.txtTipAmIRight).text =
            String.format(tip, getString(R.string.am_i_right))

        hideTailTip(this, findViewById<LinearLayout>(R.id.containerTipImageQualityContent))
        findViewById<Button>(R.id.btnRetry).visibility = View.GONE

        // Collection is tied to lifecycleScope and stops when the activity is destroyed.
        ActivityFlows.forActivity(this)
            .launchIn(lifecycleScope)
    }
}
