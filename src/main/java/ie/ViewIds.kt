package ie

import com.quarinex.horsescanner.R

/** View ids the screens look up through this holder; each is the R.id of the same name. */
object ViewIds {
    @JvmField val historyEntriesRecycler = R.id.historyEntriesRecycler
    @JvmField val noHistoryAvailable = R.id.noHistoryAvailable
    @JvmField val mainImage = R.id.mainImage
    @JvmField val textDescription = R.id.textDescription
    @JvmField val recyclerView = R.id.recyclerView
    @JvmField val swipeRefreshLayout = R.id.swipeRefreshLayout
}
