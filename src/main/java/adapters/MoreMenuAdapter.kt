/*
 * Turns MoreMenuItem into list rows once, in init, and keeps them in entries. Each row pairs its
 * item with a resolved title, and flavor rows also carry the flavor to open. getView shows those
 * titles as single text views, and removeItem is the only later change to the rows.
 */
package adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.annotation.StringRes
import auth.AuthSession
import com.quarinex.horsescanner.R
import iap.InAppPurchaseManager
import utils.AppFlavor

/**
 * The entries of the "More" tab: premium only for users without it (where the store sells), one entry per other
 * app flavor installed, log-out only for a signed-in, non-anonymous user.
 */
class MoreMenuAdapter(private val activity: Activity) : BaseAdapter() {

    /**
     * Declaration order is the row order, since init walks values() in sequence.
     */
    enum class MoreMenuItem(@StringRes val title: Int) {
        SETTINGS(R.string.more_settings), BUY_PREMIUM(R.string.more_buy_premium), TIPS(R.string.more_tips),
        INSTAGRAM(R.string.more_instagram), FACEBOOK(R.string.more_facebook), TRANSLATE(R.string.more_translate),
        CONTACT_US(R.string.more_contact_us), ABOUT_THIS_APP(R.string.more_about_this_app),
        SHARE_APP_DOWNLOAD_LINK(R.string.more_share_app_download_link), OTHER_APP_FLAVOR(R.string.more_open_other_app_flavor),
        LOG_OUT(R.string.more_log_out)
    }

    class MenuEntry(val buttonEnum: MoreMenuItem?, val title: String, val appFlavorThatCanBeLaunched: AppFlavor? = null)

    private val entries = mutableListOf<MenuEntry>()

    init {
        val iap = InAppPurchaseManager.getInstance()
        for (item in MoreMenuItem.values()) {
            when (item) {
                MoreMenuItem.BUY_PREMIUM -> if (iap.isIapSupported() && !iap.hasPremium()) add(item)
                MoreMenuItem.OTHER_APP_FLAVOR -> AppFlavor.values().filter { it.isInstalled(activity) }.forEach {
                    // The flavor's own title is the format argument of the item's title string, so
                    // each installed flavor gets a row naming it.
                    entries += MenuEntry(item, activity.getString(item.title, activity.getString(it.title)), it)
                }
                // Comparing with false skips LOG_OUT both for an anonymous user and when there is
                // no current user, since null?.isAnonymous is null.
                MoreMenuItem.LOG_OUT -> if (AuthSession.getCurrentUser()?.isAnonymous == false) add(item)
                else -> add(item)
            }
        }
    }

    private fun add(item: MoreMenuItem) {
        entries += MenuEntry(item, activity.getString(item.title))
    }

    fun removeItem(entry: MenuEntry) {
        // MenuEntry defines no equals, so removal matches the same object, and the list is redrawn
        // only when something was removed.
        if (entries.remove(entry)) notifyDataSetChanged()
    }

    override fun getCount() = entries.size

    override fun getItem(position: Int): Any? = entries.getOrNull(position)

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused only when it is a TextView, which is what simple_list_item_1
        // inflates to.
        val view = convertView as? TextView
            ?: LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        view.text = entries[position].title
        return view
    }
}
