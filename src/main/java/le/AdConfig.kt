package le

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

/**
 * A banner ad for one screen. The ad network is a service that is not rebuilt here: the banner
 * is a plain placeholder view that names its ad unit.
 */
open class AdConfig(activity: Activity, val adUnitId: String) {
    val rootView: View = TextView(activity).apply {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
        contentDescription = adUnitId
    }

    var resumed = false
        private set

    fun resume() {
        resumed = true
    }
}
