package base

/** A breed list to pick from: a search only filters, it offers no unknown breed. */
abstract class BaseSearchActivity : BaseListActivity() {
    override val offersUnknownBreeds: Boolean get() = false
}
