package base

import android.widget.AdapterView

/** A breed list to pick from: a search only filters, it offers no unknown breed. */
abstract class BaseSearchActivity : BaseListActivity() {
    override val offersUnknownBreeds: Boolean get() = false

    open fun createItemClickListener(): AdapterView.OnItemClickListener? = null
    override fun getOnItemClickListener(): AdapterView.OnItemClickListener? = createItemClickListener()
}
