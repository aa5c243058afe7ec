/*
 * Shows the social feed as pager pages, one FeedFragment for each feed key. A fragment gets its
 * key through newInstance and its arguments. It builds a FeedAdapter over a source made from the
 * hosting SocialFeedActivity's feed source and reloads that adapter on a pull to refresh or on the
 * activity's refresh signal. The new-post button follows the activity's enabled flow and starts
 * the gallery or camera through the activity, so the results arrive there, told apart by the two
 * request codes.
 */
package com.quarinex.scanner.activities

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.quarinex.horsescanner.R
import feed.FeedAdapter
import ke.FeedVariety
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import util.Logger
import utils.refreshes
import ye.FeedSourceImpl
import ye.withAutoRefresh

/** The pages of the social feed: one [FeedFragment] per feed key. */
class FeedFragmentsAdapter(activity: FragmentActivity, private val feeds: List<String>) : FragmentStateAdapter(activity) {
    override fun getItemCount() = feeds.size
    override fun createFragment(position: Int): Fragment = FeedFragment.newInstance(feeds[position])
}

/**
 * The posts of one feed in the social feed screen: pull to refresh, reloads after a new post and on changes,
 * and the button that starts a new post from the gallery (request 541) or the camera (request 547).
 */
class FeedFragment : Fragment() {
    /**
     * The load job returned by FeedAdapter.create is kept so onDestroyView can cancel it.
     */
    private var loadJob: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_social_feed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fragment must be hosted by SocialFeedActivity, or this cast throws.
        val activity = requireActivity() as SocialFeedActivity
        // The key is stored only by newInstance, so a fragment created any other way fails here.
        val key = requireArguments().getString(ARG_FEED)!!
        val source = FeedSourceImpl(activity.feedSource, activity, FeedVariety(FeedVariety.Style.default()), key).withAutoRefresh(true)
        val (adapter, job) = FeedAdapter.create(activity, source)
        loadJob = job
        val empty = view.findViewById<View>(R.id.feedEmpty)
        // After each change, the empty hint shows only while the adapter has no items.
        adapter.onChanged = { empty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE }
        view.findViewById<RecyclerView>(R.id.feedRecycler).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.feedRefresh)
        // Each pull reloads the feed and then hides the spinner. Collection runs in the view's
        // lifecycle scope, so it stops when the view is destroyed.
        refresh.refreshes().onEach {
            adapter.reload()
            refresh.isRefreshing = false
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        // Every view takes its own subscription to the activity's refresh signal, so a signal
        // reloads this page too.
        @Suppress("DEPRECATION")
        activity.feedRefreshSignal.openSubscription().consumeAsFlow().onEach { adapter.reload() }.launchIn(viewLifecycleOwner.lifecycleScope)
        val newPost = view.findViewById<Button>(R.id.newPostButton)
        activity.postButtonEnabledFlow.onEach { newPost.isEnabled = it }.launchIn(viewLifecycleOwner.lifecycleScope)
        newPost.setOnClickListener { chooseImageSource(activity) }
    }

    override fun onDestroyView() {
        // The load job is not tied to the view's lifecycle scope, so it is cancelled here with the
        // view.
        loadJob?.cancel()
        super.onDestroyView()
    }

    /**
     * Item 0 is the gallery and any other item is the camera, in the order of the array below.
     */
    private fun chooseImageSource(activity: SocialFeedActivity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.social_new_post)
            .setItems(arrayOf(getString(R.string.social_from_gallery), getString(R.string.social_from_camera))) { _, which ->
                if (which == 0) {
                    @Suppress("DEPRECATION")
                    activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY)
                } else {
                    takePhoto(activity)
                }
            }
            .show()
    }

    /** The camera app writes the photo to a new gallery entry, whose uri the feed screen keeps for the result. */
    private fun takePhoto(activity: SocialFeedActivity) {
        // If creating the gallery entry fails, the uri becomes null, which is handled below like a
        // missing camera app.
        val uri = try {
            activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        } catch (e: Exception) {
            Logger.logException("FeedFragment", e)
            null
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // With no entry to write to, or no app that can take the photo, the user gets a message
        // and nothing starts.
        if (uri == null || intent.resolveActivity(activity.packageManager) == null) {
            Toast.makeText(activity, R.string.social_no_camera, Toast.LENGTH_LONG).show()
            return
        }
        // The uri is handed to the activity before the camera starts, because the camera's result
        // refers to the photo only through this entry.
        activity.updatePhotoUri(uri)
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, REQUEST_CAMERA)
    }

    companion object {
        private const val ARG_FEED = "feed"
        /**
         * These codes are passed to startActivityForResult, so the activity can tell a gallery
         * result from a camera result.
         */
        const val REQUEST_GALLERY = 541
        const val REQUEST_CAMERA = 547

        fun newInstance(feed: String) = FeedFragment().apply { arguments = Bundle().apply { putString(ARG_FEED, feed) } }
    }
}
