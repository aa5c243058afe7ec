/*
 * Tests the account rules of the Firestore-backed database under Robolectric: the username check,
 * following and blocking, the posting limits, and the errors a guest or an offline device gets.
 * Each test makes its users with signIn and runs store calls through blocking, so the main looper
 * turns while they wait. It switches the connection with online. Thrown errors are caught by fails
 * and compared by type, and user lists are cut down to their ids.
 */
package profiles

import android.graphics.Bitmap
import auth.AuthCheck
import com.quarinex.horsescanner.R
import com.quarinex.scanner.persisting.database.*
import com.quarinex.scanner.persisting.firestore.database.FirestoreDatabase.Companion.MAX_POSTS_PER_DAY
import gf.ResolvableReference
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import resolving.Resolvable
import social.PostState

/** Issue 6 rules: username check, follows and blocks, posting, offline and guest errors. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    /**
     * Returns what the block throws, or null when it finishes. Only Exception is caught, so an
     * Error still ends the test.
     */
    private fun fails(block: suspend () -> Any?): Throwable? = blocking { try { block(); null } catch (e: Exception) { e } }
    /**
     * Each element is cast to ResolvableReference, so a list that holds any other kind of
     * Resolvable fails with a ClassCastException rather than a mismatch.
     */
    private fun ids(list: suspend () -> List<Resolvable<*>>) = blocking { list().map { (it as ResolvableReference<*>).id } }

    @Test
    fun usernameCheckRefusesShortOddAndTakenNames() {
        val taken = signIn(name("Bo")).displayName!!
        val mine = signIn(name("al"))
        // Turns a candidate name into the check's message as text, or null when the name is
        // allowed.
        val problem = { n: String -> blocking { db.usernameAllowed(n) }.message()?.toString() }
        assertEquals(str(R.string.username_too_short), problem("ab"))
        assertEquals(str(R.string.username_invalid_characters), problem("al ice!"))
        // The taken name differs here only in case, and it still counts as taken.
        assertEquals(str(R.string.username_taken), problem(taken.lowercase()))
        assertNull(problem(mine.displayName!!))
        mine.displayName = taken
        // Saving checks the name again, so a taken name set straight on the user is refused at
        // save.
        assertTrue(fails { mine.save() } is InvalidUsernameChoice)
        online(false)
        assertTrue(fails { db.usernameAllowed(name("cy")) } is IsOfflineError)
    }

    @Test
    fun followingAndBlockingNeedTheSignedInUserAndBlockingEndsFollowing() {
        val al = signIn(name("al"))
        val guest = signIn(null)
        assertTrue(fails { guest.follow(al) } is LoginOnlyFeature)
        val bo = signIn(name("bo"))
        // bo signed in last, so al is not the current user and cannot follow. bo cannot follow bo
        // either.
        assertTrue(fails { al.follow(bo) } is InvalidPermissionForUpdate)
        assertTrue(fails { bo.follow(bo) } is InvalidPermissionForUpdate)
        blocking { bo.follow(al) }
        assertEquals(listOf(bo.id), ids { al.followers() })
        assertEquals(listOf(al.id), ids { bo.following() })
        online(false)
        assertTrue(fails { bo.unfollow(al) } is IsOfflineError)
        online(true)
        blocking { bo.block(al) }
        // bo was following al, so blocking al also removes bo from al's followers.
        assertEquals(listOf<String>(), ids { al.followers() })
        assertEquals(listOf(al.id), ids { bo.blockedUsers() })
        blocking { bo.unblock(al) }
        assertEquals(listOf<String>(), ids { bo.blockedUsers() })
    }

    @Test
    fun postingNeedsASignedInUserAndKeepsItsLimits() {
        val picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val guest = signIn(null)
        assertTrue(fails { db.sendPost(guest, "hi", picture, listOf()) } is LoginOnlyFeature)
        val host = host()
        assertFalse(blocking { AuthCheck.canPost(host, guest) })
        // canPost refuses the guest and starts an activity for result with request code 9833.
        assertEquals(9833, shadowOf(host).nextStartedActivityForResult.requestCode)

        val al = signIn(name("al"))
        val refusal = { block: suspend () -> Any? -> (fails(block) as InvalidPostChoice).result.message }
        // A text of 1001 characters is refused, and the message is built with the limit 1000.
        assertEquals(str(R.string.post_text_too_long, 1000), refusal { db.sendPost(al, "x".repeat(1001), picture, listOf()) })
        // After MAX_POSTS_PER_DAY posts, the post state turns Blocked and the next post is
        // refused.
        repeat(MAX_POSTS_PER_DAY) { blocking { db.sendPost(al, "more", picture, listOf()) } }
        assertTrue(blocking { me.loadPostState() } is PostState.Blocked)
        assertEquals(str(R.string.post_limit_reached), refusal { db.sendPost(al, "six", picture, listOf()) })
    }
}
