/*
 * Shows, in a swipe-to-refresh list, the followers, the followed users or the blocked users of one
 * social user. The user and the list kind arrive as fragment arguments, and the user is resolved
 * in a coroutine during onCreate. Every path that loads the list goes through refresh: setting the
 * user, view creation, and each pull-to-refresh gesture. refresh waits until the fragment is
 * started, picks a data source by kind and submits it to the adapter. When the list comes back
 * empty, it shows a placeholder text instead.
 */
package com.quarinex.scanner.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quarinex.horsescanner.R
import social.SocialUser
import gf.ResolvableReference
import resolving.Resolvable
import ke.UserListAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import base.LogTagProvider
import util.Logger
import utils.refreshes
import ue.AdapterFactory
import kotlin.properties.Delegates

/**
 * A fragment showing the followers, the followed users or the blocked users of a social user.
 */
class FollowListFragment : Fragment() {

    /**
     * Built in onCreateView, so it stays null until a view exists, and refresh then submits
     * nothing.
     */
    private var adapter: UserListAdapter<Resolvable<SocialUser>>? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Replaced in onCreate by the kind from the arguments; FOLLOWING applies when that argument is
     * absent.
     */
    private var viewKind = FollowViewKind.FOLLOWING

    // A new refresh cancels the one still running.
    private var refreshJob by Delegates.observable<Job?>(null) { _, oldJob, _ -> oldJob?.cancel() }

    /**
     * Each assignment triggers refresh. If the user is resolved before the view exists, that
     * refresh returns early, and onViewCreated loads the list later.
     */
    private var user by Delegates.observable<SocialUser?>(null) { _, _, newUser ->
        refresh(newUser)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val userResolvable =
                it.getParcelable<ResolvableReference<out SocialUser>>(ARG_USER_RESOLVABLE)
            // A missing kind falls back to FOLLOWING before the cast, so only a value of another
            // type would make the cast fail.
            viewKind = (it.getSerializable(ARG_FOLLOW_VIEW_KIND) ?: FollowViewKind.FOLLOWING) as FollowViewKind
            if (userResolvable != null) {
                // Runs in the fragment's own scope, not the view's, so the resolution survives
                // view re-creation.
                lifecycleScope.launch {
                    user = userResolvable.resolve()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_follow_list_list, container, false)

        val list = view.findViewById<RecyclerView>(R.id.userList)
        adapter = AdapterFactory.createAdapter(activity as Activity, lifecycleScope)

        // The adapter supplies the layout manager that refresh later uses to scroll back to the
        // top.
        layoutManager = adapter?.createLayoutManager(list, list.context, lifecycleScope)

        val srRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        viewLifecycleOwner.lifecycleScope.launch {
            // Each pull refreshes with whatever user is set at that moment. The collector ends
            // with the view.
            srRefresh.refreshes().onEach {
                refresh(user)
            }.launchIn(this)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Covers the case where the user was resolved before the view existed.
        refresh(user)
    }

    private fun refresh(user: SocialUser?) {
        val rootView = view ?: return
        // launchWhenStarted suspends the body until the fragment is started. Assigning the new job
        // cancels any refresh still running.
        refreshJob = lifecycleScope.launchWhenStarted {
            try {
                rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
                view?.findViewById<TextView>(R.id.emptyPlaceholder)?.visibility = View.GONE
                val data = when (viewKind) {
                    FollowViewKind.FOLLOWER -> user?.followers()
                    FollowViewKind.FOLLOWING -> user?.following()
                    // Blocked users come only from an owning() result, so for a user where that is
                    // null the data stays null.
                    FollowViewKind.BLOCKED -> user?.owning()?.blockedUsers()
                }
                // With null data, nothing is submitted, and the finally block only stops the
                // spinner.
                if (data != null) {
                    adapter?.submitData(data)
                    // The placeholder appears only after submitData returns with zero items. For
                    // example, a FOLLOWER list of a user whose owning() is non-null shows the
                    // "you" text.
                    if (adapter?.itemCount == 0 && user != null) {
                        view?.findViewById<TextView>(R.id.emptyPlaceholder)?.let {
                            it.text = getString(
                                when (viewKind) {
                                    FollowViewKind.FOLLOWER -> {
                                        if (user.owning() != null) {
                                            R.string.no_follower_placeholder_you
                                        } else {
                                            R.string.no_follower_placeholder_other
                                        }
                                    }
                                    FollowViewKind.FOLLOWING -> {
                                        if (user.owning() != null) {
                                            R.string.no_following_placeholder_you
                                        } else {
                                            R.string.no_following_placeholder_other
                                        }
                                    }
                                    FollowViewKind.BLOCKED -> {
                                        R.string.no_blocked_user_placeholder
                                    }
                                }
                            )
                            it.visibility = View.VISIBLE
                        }
                    }
                    layoutManager?.scrollToPosition(0)
                }

            } catch (e: Exception) {
                // The exception is logged under the companion's tag and rethrown, so the job still
                // ends exceptionally.
                Logger.logException(LogTagProvider.tagFor(Companion), e)
                throw e
            } finally {
                // Runs on success, failure or cancellation, so the spinner never stays on.
                rootView.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }
        }


    }

    companion object {

        private const val ARG_FOLLOW_VIEW_KIND = "com.quarinex.horsescanner.EXTRA_FOLOW_VIEW_KIND"
        private const val ARG_USER_RESOLVABLE = "com.quarinex.horsescanner.EXTRA_USER_RESOLVABLE"

        /**
         * Puts the kind and the user reference into the arguments, which onCreate reads back by
         * the same keys.
         */
        fun newInstance(
            user: ResolvableReference<out SocialUser>,
            kind: FollowViewKind
        ): FollowListFragment {
            return FollowListFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_FOLLOW_VIEW_KIND, kind)
                    putParcelable(ARG_USER_RESOLVABLE, user)
                }
            }
        }

    }

    /**
     * Selects both the data source in refresh and the placeholder text for an empty list.
     */
    enum class FollowViewKind {
        FOLLOWER, FOLLOWING, BLOCKED
    }
}
