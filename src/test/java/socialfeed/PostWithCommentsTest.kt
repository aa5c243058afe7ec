/*
 * Robolectric tests of the post-with-comments screen, which lists the post and then its comments
 * as cards and sends the text field's content when the send button is tapped. annsPost seeds a
 * post with one comment and leaves the commenter signed in. Each test drives the screen through
 * the SocialScreens helpers and compares the author-and-text lines read off the cards. The tests
 * also check the stored comments.
 */
package socialfeed

import profiles.*
import android.net.Uri
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.PostWithCommentsActivity
import intents.DeepLinkIntents
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import social.NewComment
import java.util.concurrent.TimeUnit

class PostWithCommentsTest : SocialScreens() {
    /** Ann's post with Bob's comment; Bob is signed in. */
    private fun annsPost() = post(signIn(name("ann")), "Ann's stallion").also { signIn(name("bob")); blocking { it.answer(NewComment("Nice!")) } }

    /**
     * Sets the field's text before the tap, so each call replaces whatever the field held instead
     * of adding to it.
     */
    private fun PostWithCommentsActivity<*>.send(text: String) {
        findViewById<EditText>(R.id.userPostText).setText(text)
        root.click(R.id.sendCommentButton)
    }

    @Test
    fun aLinkedPostShowsItsCommentsAndTakesOneFromASignedInUserWhoAcceptedTheGuidelines() {
        val post = annsPost()
        val bob = me.displayName
        // Signing out after reading the commenter's name makes the deep-linked screen open for a
        // guest, which is why the first send leads to a sign-in.
        signIn(null)
        val link = DeepLinkIntents.intentFor(app, Uri.parse("https://scanner.quarinex.com/posts/${post.id}")) // EXTRA_POST_ID
        val screen = open(PostWithCommentsActivity::class.java, link)
        // The post comes first, then its comments, each as author name, colon and text.
        until { lines(screen) == listOf("${nameOf(post.authorId)}: Ann's stallion", "$bob: Nice!") }
        screen.send("Lovely horse")
        completeSignIn(screen) // a guest signs in first

        screen.send("   ") // refused: nothing asked, nothing sent
        until { true }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        screen.send("Lovely horse")
        acceptDialog() // the guidelines
        until { lines(screen).size == 3 }
        // The guest signed in this way has no display name, so the new third line carries the
        // unknown-user string, and the emptied field shows that the send went through.
        assertEquals(str(R.string.social_unknown_user) + ": Lovely horse", lines(screen)[2])
        assertEquals("", screen.findViewById<EditText>(R.id.userPostText).text.toString())

        screen.send("And another thing") // too soon after the last one
        until { shadowOf(dialog()).title == str(R.string.post_to_wait_title) }
        // The stored comments are the seeded one plus the one just sent, so the refused second
        // comment never reached the store.
        assertEquals(listOf("Nice!", "Lovely horse"), comments(post))
    }

    @Test
    fun aLinkToAPostThatIsGoneOpensAnEmptyScreen() {
        val screen = open(PostWithCommentsActivity::class.java, DeepLinkIntents.intentFor(app, Uri.parse("https://scanner.quarinex.com/posts/deleted")))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) // the store answers: no such post
        assertEquals(emptyList<String>(), lines(screen))
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("CrashLog"))
    }

    @Test
    fun theCardCountsTheCommentsListedAfterEachCommentAndDeletion() {
        val screen = postScreen(post(signIn(name("ann")), "Ann's mare"))
        // Expects n + 1 lines (the post card plus n comments) and the post card's count from the
        // plural resource for n. For example, after the first comment it expects 2 lines and the
        // quantity string for 1.
        fun counted(n: Int) = until { lines(screen).size == n + 1 &&
            card(screen, 0).text(R.id.postComments) == app.resources.getQuantityString(R.plurals.social_comment_count, n, n) }
        // i + 1 is the running total: 1 after the first user's comment and 2 after the second.
        listOf("bob", "cy").forEachIndexed { i, who -> // one comment each: a user waits between two
            signIn(name(who))
            screen.send("Hello from $who")
            acceptDialog() // the guidelines
            counted(i + 1)
        }
        // Index 2 is the third card: the post, the first comment, then the second comment, whose
        // author is still signed in.
        card(screen, 2).click(R.id.postDelete) // Cy's own
        accept()
        counted(1)
    }

    @Test
    fun pullToRefreshReloadsTheComments() {
        val screen = postScreen(annsPost())
        until { lines(screen).size == 2 }
        assertFalse(screen.findViewById<SwipeRefreshLayout>(R.id.refreshContainer).isRefreshing) // the first load is over
        // The rename must reach the second line, which is the seeded comment under the post.
        me.displayName = name("robert")
        blocking { me.save() } // changes no post or comment: only a reload shows it
        pull(screen.findViewById(R.id.refreshContainer))
        until { lines(screen)[1] == "${me.displayName}: Nice!" }
    }
}
