package ie

import com.quarinex.horsescanner.R

/** View ids the screens look up through this holder; each is the R.id of the same name. */
object ViewIds {
    @JvmField val historyEntriesRecycler = R.id.historyEntriesRecycler
    @JvmField val noHistoryAvailable = R.id.noHistoryAvailable
    @JvmField val mainImage = R.id.mainImage
    @JvmField val textDescription = R.id.textDescription
    // inference error screen
    @JvmField val retryLaterButtonOne = R.id.retryLaterButtonOne
    @JvmField val tryNowButtonOne = R.id.tryNowButtonOne
    @JvmField val btn_settings_androidrejection = R.id.btn_settings_androidrejection
    @JvmField val btn_settings_nointernet = R.id.btn_settings_nointernet
    @JvmField val imageView = R.id.imageView
    @JvmField val layoutTryNow = R.id.layoutTryNow
    @JvmField val textViewTitle = R.id.textViewTitle
    @JvmField val textViewDescription = R.id.textViewDescription
    @JvmField val btn_update_layout = R.id.btn_update_layout
    @JvmField val layoutRetry = R.id.layoutRetry
    @JvmField val layoutOfflineMode = R.id.layoutOfflineMode
}
