/*
 * Shows items that each resolve to a social user, filling in a row's name and picture once its
 * item resolves in the given scope. Rows are recycled, so each bind cancels the job the holder
 * started before and blanks the row. This keeps a late result from landing in a reused row.
 * submitData replaces the whole list and rebinds every row.
 */
package ke

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quarinex.horsescanner.R
import com.quarinex.scanner.gui.UserBadgeIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import resolving.Resolvable
import social.SocialUser

/** Rows of users (picture and name), each resolved when shown; a tap on a row goes to [onUserClicked]. */
class UserListAdapter<T : Resolvable<SocialUser>>(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val onUserClicked: (T) -> Unit,
) : RecyclerView.Adapter<UserListAdapter.Row>() {
    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val badge: UserBadgeIcon = view.findViewById(R.id.userRowBadge)
        val name: TextView = view.findViewById(R.id.userRowName)
        /**
         * The resolve running for the row's current item, or null before the first bind.
         */
        var job: Job? = null
    }

    private var items: List<T> = emptyList()

    /** Shows this adapter's rows in [list]: sets its layout manager (returned) and the adapter. */
    fun createLayoutManager(list: RecyclerView, context: Context, scope: CoroutineScope): LinearLayoutManager =
        LinearLayoutManager(context).also {
            list.layoutManager = it
            list.adapter = this
        }

    fun submitData(data: List<T>) {
        items = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(activity).inflate(R.layout.user_list_row, parent, false))

    override fun onBindViewHolder(holder: Row, position: Int) {
        val item = items[position]
        // Cancel first, so that a slow resolve of the previous item can't overwrite this one.
        holder.job?.cancel()
        holder.badge.resetToPlaceholder()
        holder.name.text = ""
        holder.itemView.setOnClickListener { onUserClicked(item) }
        // A user that does not resolve shows the unknown-user text. The picture goes to the badge
        // with the adapter's scope rather than this job.
        holder.job = scope.launch {
            val user = item.resolve()
            holder.name.text = user?.displayName ?: activity.getString(R.string.unknown_user)
            user?.getImage(activity)?.let { holder.badge.showResolvable(it, scope) }
        }
    }
}
