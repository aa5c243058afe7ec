/*
 * Robolectric tests of reporting and deleting from the post screen, and of the report detail
 * screen for a post or a user. The report helper opens a card's report dialog, types a reason and
 * confirms it. The reports helper queries the Firestore reports collection by target id and
 * returns each report's text, so the tests check what was filed without going through a screen.
 */
package socialfeed

import profiles.*
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.PostWithCommentsActivity
import com.quarinex.scanner.activities.ReportDetailActivity
import com.quarinex.scanner.persisting.firestore.await
import df.Post
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import social.NewComment

class ReportsAndActionsTest : SocialScreens() {
    private fun report(screen: PostWithCommentsActivity<*>, reason: String) {
        card(screen, 0).click(R.id.postReport)
        until { dialog().isShowing }
        dialog().findViewById<EditText>(R.id.reportText).setText(reason)
        accept()
    }

    private fun reports(target: String) = blocking { db.firestore.collection("reports").whereEqualTo("target", target).get().await() }.documents.map { it.getString("text") }

    @Test
    fun reportsOnAPostOrAUserAreListedOnTheReportScreen() {
        val ann = signIn(name("ann"))
        val post = post(ann, "Ann's gelding")
        signIn(null)
        val guest = postScreen(post)
        card(guest, 0).click(R.id.postReport)
        // The report tap was made as a guest. After sign-in, report taps the button again and
        // fills in the dialog.
        completeSignIn(guest) // a guest signs in before reporting (and has no name)
        // The blank reason files nothing, so only the second report is in the store when the toast
        // shows.
        report(guest, "   ") // no reason: nothing filed
        report(guest, "Not a horse")
        until { ShadowToast.getTextOfLatestToast() == str(R.string.social_report_sent) }
        assertEquals(listOf("Not a horse"), reports(post.id))

        val screen = open(ReportDetailActivity::class.java, ReportDetailActivity.createPostIntent(host(), post))
        // A post's report screen lists the post first and then each report as reporter name and
        // reason. The guest's report carries the unknown-user name.
        until { lines(screen) == listOf("${ann.displayName}: Ann's gelding", str(R.string.social_unknown_user) + ": Not a horse") }
        assertFalse(screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) // the first load is over
        val cy = signIn(name("cy"))
        // Filed straight through the post, not through the screen, so the open list shows it only
        // after the pull.
        blocking { post.report(cy, "Spam") }
        pull(screen.findViewById(R.id.swipeRefreshLayout))
        until { lines(screen).size == 3 }
        assertEquals("${cy.displayName}: Spam", lines(screen)[1]) // newest first

        blocking { ann.reportThisUser(cy, "Rude answers") }
        val user = open(ReportDetailActivity::class.java, ReportDetailActivity.createUserIntent(host(), ann))
        // A user's report screen starts with the reported user's name and an empty text, then
        // lists the reports.
        until { lines(user) == listOf("${ann.displayName}: ", "${cy.displayName}: Rude answers") }
    }

    @Test
    fun authorsDeleteTheirCommentsAndPosts() {
        val post = post(signIn(name("ann")), "Ann's pony")
        signIn(name("bob"))
        blocking { post.answer(NewComment("Cute")) }
        val asBob = postScreen(post)
        // Card 1 is the comment under the post, written by the signed-in user.
        card(asBob, 1).click(R.id.postDelete)
        assertEquals(str(R.string.social_delete_comment_question), shadowOf(dialog()).message)
        accept()
        until { lines(asBob).size == 1 }
        // Pairs the stored comment count with the stored comments, so one assertion checks both:
        // zero and an empty list once the only comment is gone.
        assertEquals(0 to emptyList<String>(), blocking { db.post(post.id) }!!.commentCount to comments(post))

        val own = postScreen(post(me, "Bob's colt"))
        card(own, 0).click(R.id.postDelete)
        assertEquals(str(R.string.social_delete_post_question), shadowOf(dialog()).message)
        accept()
        // Deleting the post itself, unlike a comment, finishes the screen. The deleted toast
        // follows, and the store then holds no posts by this author.
        until { own.isFinishing }
        assertEquals(str(R.string.social_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Post>(), blocking { db.postsOf(me.id, null, 5) })
    }
}
