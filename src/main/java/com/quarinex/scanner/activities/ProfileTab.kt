package com.quarinex.scanner.activities

import android.content.Context
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import social.SocialUser

/** One tab of a user's profile: its view, its tab label and whether it shows for a user. */
interface ProfileTab {
    /** Pager pages the tab takes. */
    val pages: Int
    fun createView(parent: ViewGroup): View
    fun configureTab(tab: TabLayout.Tab, context: Context)
    suspend fun shouldShow(user: SocialUser?): Boolean
    suspend fun setupView(view: View, user: SocialUser)
}

/** The pages of the profile's pager: the tabs that show for the loaded user, each set up for that user. */
class ProfileViewModel(
    private val tabs: List<ProfileTab>,
    private val scope: LifecycleCoroutineScope,
) : RecyclerView.Adapter<ProfileViewModel.Page>() {
    class Page(val tab: ProfileTab, view: View) : RecyclerView.ViewHolder(view)

    private var shown: List<ProfileTab> = emptyList()
    private var user: SocialUser? = null

    suspend fun load(user: SocialUser) {
        shown = tabs.filter { it.shouldShow(user) }.flatMap { tab -> List(tab.pages) { tab } }
        this.user = user
        notifyDataSetChanged()
    }

    fun tabAt(position: Int): ProfileTab = shown[position]

    override fun getItemCount() = shown.size
    override fun getItemViewType(position: Int) = tabs.indexOf(shown[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = tabs[viewType].let { tab ->
        Page(tab, tab.createView(parent).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })
    }

    override fun onBindViewHolder(holder: Page, position: Int) {
        val user = user ?: return
        scope.launch { holder.tab.setupView(holder.itemView, user) }
    }
}

object ViewUtils {
    /** Makes web addresses in the text tappable. */
    fun enableLinks(textView: TextView) {
        Linkify.addLinks(textView, Linkify.WEB_URLS)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Keeps every page of [adapter] alive, so switching tabs does not set the pages up again. */
    fun setupWithAdapter(pager: ViewPager2, adapter: ProfileViewModel) {
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                pager.offscreenPageLimit = maxOf(1, adapter.itemCount)
            }
        })
    }
}
