package com.quarinex.scanner.gui

import android.content.Context
import android.util.AttributeSet

import com.quarinex.horsescanner.R

import mf.NetworkMonitor.InternetState
import mf.get

/**
 * A banner that is shown at the top of the screen when there is no internet connection.
 *
 * It shows itself while the internet state is InternetState.Lost and hides itself while it is
 * InternetState.Available.
 */
class NoInternetBanner(context: Context, attrs: AttributeSet?) :
    BannerView(context, attrs) {

    /**
     * Resolved once when the banner is constructed.
     */
    override val bannerText: String =
        R.string.we_got_some_troubles_with_your_internet_connection.get()

    init {
        // Runs after bannerText is initialised, because subclass property initialisers come before
        // this init block.
        initViews()
    }

    /**
     * The initial value does not run the setter, so visibility stays as laid out until the first
     * assignment.
     */
    var internetState: InternetState = InternetState.Available
        set(value) {
            field = value
            // Any other state leaves visibility unchanged.
            when (value) {
                InternetState.Lost -> visibility = VISIBLE
                InternetState.Available -> visibility = GONE
                else -> {}
            }
        }
}
