/*
 * Tests the profile screens on a phone-sized screen: the user's own profile and another user's
 * profile, the follow list, the posts grid, and the editor for name, picture and account deletion.
 * Users come from signIn. completeSignIn answers the sign-in activity an activity started, and a
 * started activity's intent is launched to follow the app from screen to screen. Every check that
 * waits on the store or the UI goes through until, which turns the main looper a frame at a time.
 * Tests that need real drawing run in native graphics mode, some inside drawnFrames so animations
 * end.
 */
package profiles

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.*
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.firebase.ui.auth.AuthUI
import com.google.android.material.tabs.TabLayout
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.*
import com.quarinex.scanner.ai.siwalu.BreedKeys
import com.quarinex.scanner.persisting.firestore.await
import com.theartofdev.edmodo.cropper.CropImageActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import social.SocialUser

/** Issue 8, on a phone-sized screen: the profile's pager needs room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class ProfileScreensTest {
    /**
     * Extra key under which a post reference travels to the posts screen.
     */
    private val post = "com.quarinex.horsescanner.EXTRA_POST"
    /**
     * createIntent picks the activity for the given user. For someone other than the signed-in
     * user it must pick the foreign profile.
     */
    private fun foreign(user: SocialUser): ForeignUserProfileActivity {
        val intent = blocking { UserProfileActivity.createIntent(host(), user.asResolvable()) }
        assertEquals(ForeignUserProfileActivity::class.java.name, intent.component!!.className)
        return launch(intent)
    }

    @Test
    fun ownProfileSignsInThroughItsButtonsAndShowsTheUser() {
        signIn(null)
        val a = launch<CurrentlyLoggedInUserProfileActivity>()
        // A guest sees the sign-in buttons and no edit button.
        until { a.shown(R.id.login_with_email_buttons_container) }
        assertFalse(a.shown(R.id.edit_profile_button))
        a.v<View>(R.id.login_with_email_button).performClick()
        completeSignIn(a)
        until { a.shown(R.id.edit_profile_button) && !a.shown(R.id.login_with_email_buttons_container) }
        // A new account shows 0 discovered out of all closed-world breeds, 0 treats, 0 followers
        // and four tabs.
        assertEquals(str(R.string.x_x_discovered_breeds, "0", "${BreedKeys.getClosedWorldBreedKeys().size}"), a.text(R.id.discoveredBreedsText))
        assertEquals(str(R.string.x_treats, "0"), a.text(R.id.treatsText))
        assertEquals("0", a.text(R.id.followersCountText))
        assertEquals(4, a.v<TabLayout>(R.id.tabLayout).tabCount)
        a.v<View>(R.id.edit_profile_button).performClick()
        opened(a, UserProfileEditorActivity::class.java)
        a.menuItem(R.id.action_show_more_tabs)!!.click()
        opened(a, MoreTabsActivity::class.java)
    }

    @Test
    fun offlineWithoutAccountShowsARetryThatWorks() {
        online(false)
        // Unlike signIn(null), this leaves no guest user behind, and with the device offline the
        // profile can only show its error.
        AuthUI.getInstance().signOut(app)
        val a = launch<CurrentlyLoggedInUserProfileActivity>()
        until { a.shown(R.id.error_container) }
        online(true)
        a.v<View>(R.id.error_retry_button).performClick()
        // Once back online, retry loads the guest view with its sign-in buttons.
        until { a.shown(R.id.login_with_email_buttons_container) && !a.shown(R.id.error_container) }
    }

    @Test
    fun guestSignsInFromAForeignProfileThenFollowsAndUnfollows() {
        val other = signIn(name("bo"), "Rides at https://example.org")
        signIn(null)
        val a = foreign(other)
        val follow = a.v<TextView>(R.id.followButton)
        until { follow.isShown && a.supportActionBar?.title.toString() == other.displayName }
        // The description contains a link, so the shown text carries at least one URLSpan. The
        // range 0 to 99 covers the whole short description.
        assertTrue((a.v<TextView>(R.id.userDescriptionText).text as Spanned).getSpans(0, 99, URLSpan::class.java).isNotEmpty())
        follow.performClick()
        // A guest's tap on follow leads to sign-in, and the tap itself does not follow.
        completeSignIn(a)
        assertFalse(blocking { me.isFollowing(other) })

        follow.performClick()
        until { follow.text == str(R.string.following) && a.text(R.id.followersCountText) == "1" }
        // Lets 600 ms of main looper time pass between the follow tap and the unfollow tap.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        follow.performClick()
        until { follow.text == str(R.string.follow) && a.text(R.id.followersCountText) == "0" }
    }

    @Test
    fun foreignProfileMenuReportsBlocksAndUnblocksAndTheFollowButtonFollowsSuit() {
        val other = signIn(name("bo"))
        signIn(name("al"))
        blocking { me.follow(other) }
        val a = foreign(other)
        val block = str(R.string.action_block_other_user)
        // The menu fills only after the profile has loaded, so the test waits for the block item.
        until { a.menuItem(block) != null }
        a.menuItem(str(R.string.report_user))!!.click()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.reportText).setText("spam")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == str(R.string.thanks_for_reporting_the_issue) }
        // Reporting with the text spam stores exactly one document in the reports collection whose
        // target is the other user's id.
        assertEquals(1, blocking { db.firestore.collection("reports").whereEqualTo("target", other.id).get().await() }.size())

        val follow = a.v<TextView>(R.id.followButton)
        until { follow.text == str(R.string.following) && a.text(R.id.followersCountText) == "1" }
        a.menuItem(block)!!.click()
        // Blocking shows the blocked layout and swaps the menu item for an enabled unblock item.
        until { a.shown(R.id.blockedLayout) && a.menuItem(str(R.string.action_unblock_other_user))?.isEnabled == true }
        // Blocking also ends the following that was set up earlier, and the button and counter
        // follow.
        assertFalse(blocking { me.isFollowing(other) })
        until { follow.text == str(R.string.follow) && a.text(R.id.followersCountText) == "0" }
        a.v<View>(R.id.unblockButton).performClick()
        until { !a.shown(R.id.blockedLayout) && a.menuItem(block)?.isEnabled == true }
        // After unblocking, following works again from the button.
        follow.performClick()
        until { follow.text == str(R.string.following) && a.text(R.id.followersCountText) == "1" }
        assertTrue(blocking { me.isFollowing(other) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun followListShowsFollowersOpensARowKeepsThemOfflineAndRefreshesToThePlaceholder() = drawnFrames {
        val other = signIn(name("bo"))
        val mine = signIn(name("al"))
        blocking { me.follow(other) }
        val profile = foreign(other)
        until { profile.text(R.id.followersCountText) == "1" }
        profile.v<View>(R.id.followersLayout).performClick()
        val a = launch<UserFollowListActivity>(next(profile))
        val tabs = a.v<TabLayout>(R.id.tabLayout)
        assertEquals(listOf(str(R.string.followers), str(R.string.following)), (0 until tabs.tabCount).map { "${tabs.getTabAt(it)!!.text}" })
        // The pager's fragment for the first tab, the followers, is found under the tag f0.
        val page = { a.supportFragmentManager.findFragmentByTag("f0")?.view }
        val row = { page()?.findViewById<RecyclerView>(R.id.userList)?.getChildAt(0) }
        until { row()?.findViewById<TextView>(R.id.userRowName)?.text == mine.displayName }
        row()!!.performClick()
        // al is signed in, so tapping his row opens the own-profile screen.
        until { shadowOf(a).peekNextStartedActivity() != null }
        opened(a, CurrentlyLoggedInUserProfileActivity::class.java)

        val swipe = page()!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        online(false)
        // A pull to refresh while offline must end its spinner, log nothing under CrashLog, and
        // keep the rows already shown.
        drag(swipe)
        until { !swipe.isRefreshing }
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("CrashLog"))
        assertEquals(mine.displayName, row()?.findViewById<TextView>(R.id.userRowName)?.text)
        online(true)
        blocking { me.unfollow(other) }
        drag(swipe)
        // After the unfollow, a refresh empties the list and shows the placeholder for another
        // user's followers.
        until { page()!!.findViewById<TextView>(R.id.emptyPlaceholder).let { it.isShown && it.text == str(R.string.no_follower_placeholder_other) } }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun postsTabShowsQuarterTilesAsPostsComeAndAVisibleShowAllAndOpensThem() {
        val al = signIn(name("al"))
        // send waits 2 ms after each post, so consecutive posts get different sending times.
        fun send() = blocking { db.sendPost(al, "hello", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), listOf("arabian")) }.also { Thread.sleep(2) }
        val sent = List(3) { send() }
        val a = launch<CurrentlyLoggedInUserProfileActivity>()
        val grid = { a.window.decorView.find(UserPostImageTab.UserPostView::class.java) }
        until { grid()?.recyclerView?.adapter?.itemCount == 3 }
        // The second tab shows the post grid.
        a.v<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view.performClick()
        val showAll = grid()!!.showAllButton
        // Gap of 4 dp in pixels. Each tile must be square and tiles.width / 4 - 2 * space wide,
        // within 1 px. For example, a 360 px list at density 1 gives tiles 360 / 4 - 8 = 82 px
        // wide.
        val space = (4 * app.resources.displayMetrics.density).toInt()
        for (count in listOf(3, 5)) {
            if (count == 5) repeat(2) { send() }
            val tiles = grid()!!.recyclerView
            // The test waits until all tiles are laid out and the show-all button is on screen at
            // its full height.
            until { tiles.childCount == count && Rect().let { showAll.getGlobalVisibleRect(it) && it.height() == showAll.height } }
            assertEquals(1, tiles.itemDecorationCount)
            assertTrue((0 until count).map { tiles.getChildAt(it) }.all { it.width == it.height && Math.abs(it.width - (tiles.width / 4 - 2 * space)) <= 1 })
        }
        // The button is drawn into a bitmap. The pixel 2 px in from its left edge at half height
        // must be fully opaque, not pure white (-1 is 0xFFFFFFFF), and give a contrast above 4.5
        // with the button's text color.
        val drawn = Bitmap.createBitmap(showAll.width, showAll.height, Bitmap.Config.ARGB_8888).also { showAll.draw(android.graphics.Canvas(it)) }
        val back = drawn.getPixel(2, showAll.height / 2)
        assertTrue(back ushr 24 == 0xFF && back != -1 && androidx.core.graphics.ColorUtils.calculateContrast(showAll.currentTextColor, back) > 4.5) // opaque, not the white page, readable
        // With five posts, the fifth tile is the first post sent, so the grid puts the newest post
        // first. The tap hands that post to the posts screen.
        grid()!!.recyclerView.getChildAt(4).performClick()
        val opened = opened(a, UserPostsActivity::class.java)
        assertEquals(sent[0].id, opened.ref(post))
        showAll.performClick()
        // Show all passes no post.
        assertNull(next(a).ref(post))

        val posts = launch<UserPostsActivity>(opened)
        // The posts screen lists all five posts under a title that names the user.
        until { posts.v<RecyclerView>(R.id.userPostsList).adapter?.itemCount == 5 && posts.supportActionBar?.title == str(R.string.user_posts_of, al.displayName) }
    }

    @Test
    fun nameIsCheckedAndSavedWithTheDescription() {
        val taken = signIn(name("bo")).displayName!!
        val mine = signIn(name("al"))
        val a = launch<UserProfileEditorActivity>()
        val name = a.v<EditText>(R.id.usernameText)
        val error = a.v<TextView>(R.id.usernameErrorText)
        val save = { a.menuItem(R.id.action_save)!! }
        name.setText("x")
        a.v<EditText>(R.id.userDescription).setText("Trail rider")
        // Lets 400 ms of main looper time pass after typing, before save is pressed.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        save().click()
        until { error.isShown && error.text == str(R.string.username_too_short) }
        // A name that is too short is shown below the field and in a toast, and the editor stays
        // open.
        assertEquals(str(R.string.username_too_short), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)

        name.setText(taken.uppercase())
        // The check ignores case here as well, and save stays disabled while the name is taken.
        until { error.text == str(R.string.username_taken) }
        assertFalse(save().isEnabled)
        val chosen = name("cy")
        name.setText(chosen)
        until { !error.isShown && save().isEnabled }
        save().click()
        until { a.isFinishing }
        // Saving stores both the name and the description.
        assertEquals(listOf(chosen, "Trail rider"), user(mine.id)!!.run { listOf(displayName, userDescription) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedPictureIsCroppedSquareAndSaved() {
        val mine = signIn(name("al"))
        val a = launch<UserProfileEditorActivity>()
        a.v<Button>(R.id.changeImageButton).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        val file = File(a.cacheDir, "picked.png").apply { outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The picker is answered with a 40x20 PNG file, which makes the editor start the cropper
        // for result.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val crop = shadowOf(a).nextStartedActivityForResult
        val cropper = launch<CropImageActivity>(crop.intent)
        // find takes the first Button in depth-first order. The cropper's result is then fed back
        // to the editor.
        cropper.window.decorView.find(Button::class.java)!!.performClick()
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        until { a.menuItem(R.id.action_save)!!.isEnabled }
        a.menuItem(R.id.action_save)!!.click()
        until { a.isFinishing }
        val saved = File(Uri.parse(user(mine.id)!!.imageUri).path!!).inputStream().use { BitmapFactory.decodeStream(it) }
        // The saved picture is square at the shorter side of the 40x20 picked image.
        assertEquals(listOf(20, 20), listOf(saved.width, saved.height))
    }

    @Test
    fun backWithUnsavedChangesAsksBeforeLeaving() {
        val mine = signIn(name("al"))
        val a = launch<UserProfileEditorActivity>()
        a.v<EditText>(R.id.userDescription).setText("Unsaved words")
        a.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(str(R.string.unsaved_changes_text), shadowOf(dialog).message)
        // The negative button leaves the editor without saving, so no description is stored.
        dialog.getButton(BUTTON_NEGATIVE).performClick()
        until { a.isFinishing }
        assertNull(user(mine.id)!!.userDescription)
    }

    @Test
    fun deletingTheAccountNeedsTheWordAndAConnection() {
        val mine = signIn(name("al"))
        val a = launch<UserProfileEditorActivity>()
        // Opens the delete dialog only when none is showing, types the given word, presses the
        // positive button, and returns the field.
        val confirm = { typed: String ->
            if (ShadowDialog.getLatestDialog()?.isShowing != true) a.menuItem(R.id.action_delete)!!.click()
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            dialog.window!!.decorView.find(EditText::class.java)!!.apply { setText(typed) }.also { dialog.getButton(BUTTON_POSITIVE).performClick() }
        }
        // A wrong word marks the field with an error and leaves the dialog open.
        assertNotNull(confirm("no").error)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        online(false)
        // The upper-cased word gets past the word check. Offline, the dialog then shows the
        // connection message and the account stays.
        confirm(str(R.string.yes).uppercase())
        assertEquals(str(R.string.delete_profile_needs_internet_connection), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        online(true)
        assertNotNull(user(mine.id))
        ShadowDialog.getLatestDialog().dismiss()
        confirm(str(R.string.yes))
        until { a.isFinishing }
        // Deletion removes the stored user and leaves an anonymous session.
        assertNull(user(mine.id))
        assertTrue(me.isAnonymous)
    }

    @Test
    fun aDeletionThatFailsLeavesTheEditorOpen() {
        val mine = signIn(name("al"))
        val a = launch<UserProfileEditorActivity>()
        a.menuItem(R.id.action_delete)!!.click()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // With the session ended, deletion fails with the general error toast, and the editor and
        // the stored user both stay.
        AuthUI.getInstance().signOut(app) // the session ends while the dialog is open
        until { db.currentLoggedinUser()?.id != mine.id }
        dialog.window!!.decorView.find(EditText::class.java)!!.setText(str(R.string.yes))
        dialog.getButton(BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == str(R.string.an_unexpected_error_occurred) }
        assertFalse(a.isFinishing)
        assertNotNull(user(mine.id))
    }
}
