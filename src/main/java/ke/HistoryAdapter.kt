/*
 * Keeps its own copy of the history entries, sorted newest first, and binds each one to a row
 * showing its best guess, relative date and badge. Each entry's timestamp is both the row's stable
 * id and its selection key, so the selection tracker and EntryDetailsLookup both work in
 * timestamps. The tracker is set from outside after construction. Until it is set, a tap can only
 * open a result and a long press does nothing.
 */
package ke

import android.graphics.Color
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.HistoryActivity
import com.quarinex.scanner.activities.ResultActivity
import com.quarinex.scanner.gui.ResultBadgeIcon
import com.quarinex.scanner.history.HistoryEntry

/**
 * The rows of the history list, newest first. A tap opens the result (or toggles the row while a
 * selection is open), a long press starts a selection, the menu button opens the row's popup.
 */
class HistoryAdapter(private val activity: HistoryActivity, entries: ArrayList<HistoryEntry>) :
    RecyclerView.Adapter<HistoryAdapter.EntryHolder>() {

    /**
     * Cleared and refilled in place by updateEntries. removeAt and removeFromList change only this
     * list and send no notification.
     */
    val entries = ArrayList<HistoryEntry>()
    var selectionTracker: SelectionTracker<Long>? = null

    /** False while an entry still waits for its result, so the list is read again later. */
    val isLoaded: Boolean
        get() = entries.all { it.hasResult() }

    /**
     * Stable ids are switched on before the first data arrive. Since getItemId returns timestamps,
     * every entry needs a distinct timestamp.
     */
    init {
        setHasStableIds(true)
        updateEntries(entries)
    }

    /**
     * Copies and sorts instead of keeping the caller's list. For example, timestamps 100, 300, 200
     * become 300, 200, 100. Then every row is rebound.
     */
    fun updateEntries(newEntries: ArrayList<HistoryEntry>) {
        entries.clear()
        entries.addAll(newEntries.sortedByDescending { it.timestamp })
        notifyDataSetChanged()
    }

    fun getItem(position: Int): HistoryEntry? = entries.getOrNull(position)

    fun removeAt(position: Int) {
        entries.removeAt(position)
    }

    /**
     * Throws NoSuchElementException when no entry has that timestamp.
     */
    fun getEntryById(timestamp: Long): HistoryEntry = entries.first { it.timestamp == timestamp }

    fun removeFromList(entry: HistoryEntry) {
        entries.remove(entry)
    }

    override fun getItemCount() = entries.size

    override fun getItemId(position: Int) = entries[position].timestamp

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EntryHolder(LayoutInflater.from(parent.context).inflate(R.layout.history_entry_row, parent, false))

    override fun onBindViewHolder(holder: EntryHolder, position: Int) {
        val entry = entries[position]
        val result = entry.result
        holder.title.text = result?.bestGuess?.toString() ?: activity.getString(R.string.no_result_yet)
        holder.date.text = DateUtils.getRelativeTimeSpanString(entry.timestamp)
        holder.badge.showHistoryEntry(entry, false)
        // A missing tracker counts as not selected. Rows are recycled, so both states are set
        // again on every bind.
        val selected = selectionTracker?.isSelected(entry.timestamp) == true
        holder.itemView.isActivated = selected
        holder.itemView.setBackgroundColor(if (selected) activity.getColor(R.color.historySelectedRow) else Color.TRANSPARENT)
        holder.itemView.setOnClickListener {
            val tracker = selectionTracker
            when {
                // While a selection is open, a tap toggles the row: deselect returns false for a
                // row that is not selected, so that row gets selected. With no selection, an entry
                // still waiting for its result opens nothing.
                tracker != null && tracker.hasSelection() ->
                    if (!tracker.deselect(entry.timestamp)) tracker.select(entry.timestamp)
                entry.hasResult() -> ResultActivity.start(activity, entry)
            }
        }
        // Returns whether the tracker accepted the selection, so with no tracker the long press is
        // not consumed.
        holder.itemView.setOnLongClickListener { selectionTracker?.select(entry.timestamp) ?: false }
        holder.menu.setOnClickListener { activity.showEntryPopupMenu(it, holder.adapterPosition) }
    }

    class EntryHolder(view: View) : RecyclerView.ViewHolder(view) {
        val badge: ResultBadgeIcon = view.findViewById(R.id.historyEntryBadge)
        val title: TextView = view.findViewById(R.id.historyEntryTitle)
        val date: TextView = view.findViewById(R.id.historyEntryDate)
        val menu: View = view.findViewById(R.id.historyEntryMenu)
    }

    /** The row under a touch, keyed by its entry's timestamp. */
    class EntryDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Long>() {
        /**
         * Null when the touch is not over a row. The key is the holder's stable id, which
         * getItemId set to the entry's timestamp.
         */
        override fun getItemDetails(e: MotionEvent): ItemDetails<Long>? {
            val view = recyclerView.findChildViewUnder(e.x, e.y) ?: return null
            val holder = recyclerView.getChildViewHolder(view)
            return object : ItemDetails<Long>() {
                override fun getPosition() = holder.adapterPosition
                override fun getSelectionKey() = holder.itemId
            }
        }
    }
}
