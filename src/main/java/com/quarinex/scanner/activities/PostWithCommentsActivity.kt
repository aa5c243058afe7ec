/*
 * Shows one post with its comment thread in a scrolling list, lets a logged-in, non-anonymous user
 * send new comments, and keeps the list current. onCreate takes the post from the intent, either
 * as a parcelled resolvable or as an ID looked up in the database, and builds the FeedVariety from
 * it. A coroutine then resolves the post, sets up pull-to-refresh and the adapter, and only
 * afterwards starts watching the logged-in user to arm or disarm the input bar. A second coroutine
 * follows network state to drive the banner and the send button. Sending runs in
 * sendingCommentJob, and every touch passes through a gesture detector before normal dispatch.
 */
package com.quarinex.scanner.activities

import le.AdConfig
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Network
import android.os.Bundle
import android.os.Parcelable
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import androidx.annotation.UiThread
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import base.limitPosition
import base.logTag
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import com.quarinex.scanner.gui.CommentListDecoration
import com.quarinex.scanner.gui.socialfeed.post.PostActionListener
import com.quarinex.scanner.persisting.database.InvalidPostChoice
import com.quarinex.scanner.persisting.database.LoginOnlyFeature
import comments.PostDetailStyle
import comments.PostWithCommentsAdapter
import pe.NetworkConstants
import ke.FeedVariety
import feed.PostingRequirements
import android.view.View
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quarinex.scanner.gui.NoInternetBanner
import com.quarinex.scanner.gui.UserBadgeIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import auth.AuthService
import resolving.Resolvable
import social.NewComment
import df.Post
import social.PostReaction
import social.SocialUser
import database.AppDatabase
import mf.NetworkMonitor
import util.configureForActivity
import util.createMessageBox
import util.hideKeyboardOnOutsideTouch
import util.Logger
import util.refreshFlow
import util.restoreScrollPosition
import util.saveScrollPosition
import util.stringFromRes
import kotlin.properties.Delegates

/**
 * An activity that displays a post with its comments and allows the user to send new comments.
 *
 * @param T The type of post reaction
 */
class PostWithCommentsActivity<T : PostReaction> :
    BaseActivityWithAds(R.layout.activity_inner_post_with_comments), PostActionListener {

    override val outerLayoutResId: Int = R.layout.activity_outer_base_rd2020

    override val themeStyle: Int? = R.style.AppThemeColorFlavor1

    override val isAdsEnabled: Boolean = true

    /**
     * Assigned from commentRecycler in onCreate before initAdapter runs, which both
     * initSubcomments and the refresh collector rely on.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var postWithCommentsAdapter: PostWithCommentsAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Mirrors the last value given to setRefreshing; it starts true while the first load is
     * pending.
     */
    private var refreshing: Boolean = true
    private val userRepository: AppDatabase = MainApp.getApp().database
    /**
     * Set in onCreate before any coroutine starts, then resolved again in initAdapter and on each
     * comment send.
     */
    private lateinit var post: Resolvable<out Post>
    private lateinit var feedVariety: FeedVariety
    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    private val userPostBar: View get() = findViewById(R.id.userPostBar)
    private val userPostText: EditText get() = findViewById(R.id.userPostText)
    private val refreshContainer: SwipeRefreshLayout get() = findViewById(R.id.refreshContainer)
    private val commentRecycler: RecyclerView get() = findViewById(R.id.commentRecycler)
    private val noInternetBanner: NoInternetBanner get() = findViewById(R.id.noInternetBanner)
    private val sendCommentButton: View get() = findViewById(R.id.sendCommentButton)
    private val userBadgeIcon: UserBadgeIcon get() = findViewById(R.id.userBadgeIcon)

    // A newly started commenting job cancels the previous one
    private var sendingCommentJob: Job? by Delegates.observable<Job?>(null) { _, oldJob, _ ->
        oldJob?.cancel("New commenting job replaces this one")
    }

    /**
     * Built lazily on the first touch that reaches dispatchTouchEvent.
     */
    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                // Ignores every event except ACTION_UP and hands it to hideKeyboardOnOutsideTouch
                // together with userPostBar as the only listed view.
                fun onUserPostTap(event: MotionEvent?) {
                    if (event == null || event.action != MotionEvent.ACTION_UP) {
                        // Only handle the up action (i.e. when the user stops touching the screen)
                        return
                    }
                    hideKeyboardOnOutsideTouch(
                        this@PostWithCommentsActivity,
                        event,
                        arrayOf(userPostBar)
                    )
                }

                // Returning true marks the tap as handled for the detector only, because
                // dispatchTouchEvent discards that result and always forwards the event.
                override fun onSingleTapUp(ev: MotionEvent): Boolean {
                    onUserPostTap(ev)
                    return true
                }
            })
    }

    @MainThread
    private fun addCommentFromUser() {
        // A job that is still active means a send is in flight, so repeated taps are dropped here.
        if (sendingCommentJob?.isActive == true) {
            // In case the user clicks multiple times, we don't want to send multiple comments.
            return
        }
        // No user, or an anonymous one, goes to requestLogin in the else branch instead of
        // sending.
        val firebaseUser = userRepository.currentLoggedinUser()
        if (firebaseUser != null && !firebaseUser.isAnonymous) {
            // Whitespace-only input returns before any loading indicator is shown.
            val commentText = userPostText.text.toString().trim()
            if (commentText.trim().isEmpty()) {
                return
            }
            // The indicator is shown before launch so it appears at once; every exit from the job
            // below calls hideLoading, the early returns explicitly and the try path through
            // finally.
            showLoading(false, true)
            // Assigning here triggers the observable delegate, which cancels the previous job if
            // one is stored.
            sendingCommentJob = lifecycleScope.launch {
                val logTag = this@PostWithCommentsActivity.logTag
                // When ensureFulfilled returns false the send stops without further message from
                // this screen.
                if (!PostingRequirements.ensureFulfilled(this@PostWithCommentsActivity, firebaseUser)) {
                    hideLoading()
                    return@launch
                }
                // A non-null remainingWaitTime means the user is still inside the posting limit,
                // so an error dialog is shown and nothing is sent.
                if (firebaseUser.postingLimit().remainingWaitTime != null) {
                    showErrorSnackbar(
                        stringFromRes(R.string.post_to_wait_description, this@PostWithCommentsActivity),
                        R.string.post_to_wait_title
                    )
                    hideLoading()
                    return@launch
                }
                try {
                    val resolvedPost = post.resolve()
                    // Jumps to the last item before sending so the new comment lands in view.
                    recyclerView.scrollToPosition(postWithCommentsAdapter.itemCount - 1)
                    // If the call runs longer than MAX_DOWNLOAD_TIME_IN_MS, withTimeout throws
                    // TimeoutCancellationException, caught below; the safe calls skip sending when
                    // the post resolves to null or has no reaction form.
                    withTimeout(NetworkConstants.MAX_DOWNLOAD_TIME_IN_MS.toLong()) { // To catch long lasting requests
                        resolvedPost?.asPostReaction()?.answer(NewComment(commentText, null))
                    }
                    // Clear the input field after successfully sending the comment
                    userPostText.setText("")
                } catch (e: LoginOnlyFeature) {
                    // Login-only failures end in requestLogin; exceptions of other types are not
                    // caught here but still pass through finally.
                    Logger.info(logTag, "User tried to login without being login correctly: $e")
                    requestLogin()
                } catch (e: InvalidPostChoice) {
                    Logger.info(logTag, "User tried to create an invalid post: $e")
                    showErrorSnackbar(e.localizedMessage, R.string.invalid_content)
                } catch (e: TimeoutCancellationException) {
                    Logger.warn(logTag, "Timeout while trying to post a new comment")
                    showErrorSnackbar(
                        stringFromRes(
                            R.string.we_got_some_troubles_with_your_internet_connection,
                            this@PostWithCommentsActivity
                        )
                    )
                } finally {
                    // Also runs when the job is cancelled by a newer send.
                    hideLoading()
                }
            }
        } else {
            // Reached for a null or anonymous user.
            requestLogin()
        }
    }

    @UiThread
    private suspend fun initAdapter() {
        // Resolve the post
        val resolvedPost = post.resolve() ?: return
        // A post that resolves to null (deleted) or has no reaction form ends the setup here, and
        // the screen stays without it.
        val postReaction = resolvedPost.asPostReaction() ?: return

        // Initialize views
        initRefreshContainer(postReaction)
        // Creates postWithCommentsAdapter, which must exist before the refresh collector below
        // uses it.
        initSubcomments()
        hideLoading()

        // Refresh the post whenever its subcomments have to be refreshed
        lifecycleScope.launch(Dispatchers.IO) {
            // Collected on the IO dispatcher, while all view work is moved onto Main.
            postReaction.subcommentsShouldRefreshFlow().onEach {
                withContext(Dispatchers.Main) {
                    // The last visible position is read before the refresh and clamped by
                    // limitPosition against the new last index, since the list may have shrunk in
                    // between.
                    val visiblePosition =
                        (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()
                    refreshAdapterPost(postReaction)
                    if (visiblePosition != null) {
                        recyclerView.scrollToPosition(
                            limitPosition(visiblePosition, postWithCommentsAdapter.itemCount - 1)
                        )
                    }
                }
            }.launchIn(this)
        }
    }

    @UiThread
    private fun initRefreshContainer(postReaction: PostReaction) {
        // Captured once so the collector and the posted block act on the same view.
        val layout = refreshContainer
        lifecycleScope.launch {
            // Each pull-to-refresh emission wraps the subcomment reload between
            // setRefreshing(true) and setRefreshing(false).
            layout.refreshFlow().onEach {
                setRefreshing(true)
                refreshSubcommentsAfterManualUpdate(postReaction)
                setRefreshing(false)
            }.launchIn(this)
        }
        // Posted to the view's message queue, so the spinner is switched on in a later main-loop
        // pass rather than during setup.
        layout.post {
            layout.isRefreshing = true
        }
    }

    private suspend fun initSubcomments() {
        // create returns a pair; only the adapter is kept.
        val (initializedAdapter, _) = PostWithCommentsAdapter.create(this, feedVariety)
        postWithCommentsAdapter = initializedAdapter

        linearLayoutManager = LinearLayoutManager(this)
        with(recyclerView) {
            setHasFixedSize(true)
            layoutManager = linearLayoutManager
            adapter = initializedAdapter
            addItemDecoration(CommentListDecoration())
        }
        // Ends the spinner that was switched on for the first load.
        setRefreshing(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar(true, false, null)

        // The parcelled resolvable wins when present; without it EXTRA_POST_ID must be set,
        // otherwise the !! throws.
        if (intent.hasExtra("EXTRA_POST_RESOLVABLE")) {
            @Suppress("UNCHECKED_CAST")
            post = intent.getParcelableExtra<Parcelable>("EXTRA_POST_RESOLVABLE")!! as Resolvable<out Post>
        } else {
            // Get the post ID from the intent
            val postId = intent.getStringExtra("EXTRA_POST_ID")!!
            post = userRepository.postByID(postId)
        }

        // Built only after post is assigned, since it receives the post.
        feedVariety = FeedVariety(userRepository, this, PostDetailStyle, post)

        recyclerView = commentRecycler

        // The user flow starts only after initAdapter returns, and onStart emits the current user
        // first so the bar is set without waiting for a change.
        lifecycleScope.launch {
            initAdapter()
            userRepository.currentLoggedinUserFlow()
                .onStart { emit(userRepository.currentLoggedinUser()) }
                .onEach { updateUserBar(it) }
                .launchIn(this)
        }

        lifecycleScope.launch {
            // observe may return null, in which case no network updates arrive;
            // distinctUntilChanged drops repeated network and state pairs.
            NetworkMonitor.observe(this@PostWithCommentsActivity, null)
                ?.distinctUntilChanged()
                ?.onEach { networkState ->
                    withContext(Dispatchers.Main) {
                        onNetworkStateChanged(networkState.first, networkState.second)
                    }
                }
                ?.launchIn(this)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Pass the touch to the gesture detector
        gestureDetector.onTouchEvent(event)
        // super is always called, so the detector only observes touches and never blocks them.
        return super.dispatchTouchEvent(event)
    }

    @UiThread
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.debug(logTag, "Receiving activity result")
        super.onActivityResult(requestCode, resultCode, data)

        // Only this request code is forwarded to AuthService.
        if (requestCode == AuthService.LOGIN_REQUEST_CODE) {
            // Requests with other codes are left to the super call above.
            AuthService.instance.handleActivityResult(this, requestCode, resultCode, data)
        }
    }

    private fun onNetworkStateChanged(network: Network, state: NetworkMonitor.InternetState) {
        noInternetBanner.internetState = state
        // Any state other than Available disables sending, while the banner shows the state
        // itself.
        sendCommentButton.isEnabled = state == NetworkMonitor.InternetState.Available
    }

    private suspend fun refreshAdapterPost(postReaction: PostReaction) {
        postWithCommentsAdapter.refreshPost(postReaction.toFeedItem(), false, true)
    }

    private suspend fun refreshSubcommentsAfterManualUpdate(newPost: PostReaction) {
        val feedItem = newPost.toFeedItem()
        // The scroll position is saved before the subcomments are replaced and restored after, so
        // a manual refresh keeps the user's place.
        val layoutManagerPositions = linearLayoutManager.saveScrollPosition()
        postWithCommentsAdapter.refreshSubcomments(feedItem, false)
        linearLayoutManager.restoreScrollPosition(layoutManagerPositions)
    }

    private fun updateUserBar(user: SocialUser?) {
        // A logged-in user arms the send button and input; a null user clears the click listener
        // and disables the bar below.
        if (user != null) {
            userBadgeIcon.showSocialUserImage(user, lifecycle)
            sendCommentButton.setOnClickListener {
                addCommentFromUser()
            }
            userPostText.configureForActivity(this)
            // Caps the input at five visible lines.
            userPostText.maxLines = 5
        } else {
            sendCommentButton.setOnClickListener(null)
        }
        userPostBar.isEnabled = user != null
    }

    private fun setRefreshing(value: Boolean) {
        // Keeps the field and the widget's spinner in step.
        refreshing = value
        refreshContainer.isRefreshing = value
    }

    /**
     * The dialog title falls back to R.string.error when no title is given.
     */
    private fun showErrorSnackbar(text: String, @StringRes title: Int = R.string.error) {
        createMessageBox(stringFromRes(title, this), text).show()
    }

    override fun createAdController(): AdConfig {
        return AdConfig(this, "ca-app-pub-0000000000000000/0000000000")
    }

    override fun getActivity(): BaseActivity {
        return this
    }
}
