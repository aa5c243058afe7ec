/*
 * Robolectric tests of the feed screen. They cover its tabs and post cards and what a tap on a
 * card or its author starts. They also cover the offline banner driven by connectivity callbacks
 * and the dialog that previews one post. The last test follows the new-post flow from gallery or
 * camera through cropping and the post screen back to a refreshed feed. Several steps block a user
 * straight through the store and then check that only a reload, by pull or by the new-post result,
 * drops that user's posts.
 */
package socialfeed

import profiles.*
import android.app.Activity.RESULT_OK
import android.content.*
import android.content.pm.*
import android.net.*
import android.provider.MediaStore
import android.widget.*
import com.google.android.material.tabs.TabLayout
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.*
import com.theartofdev.edmodo.cropper.CropImageActivity
import gf.ResolvableReference
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

class SocialFeedTest : SocialScreens() {
    /** As the bottom navigation opens it. */
    private fun feed() = open(SocialFeedActivity::class.java)
    // Reads each tab's label by index, in the order the tabs appear.
    private fun SocialFeedActivity.tabs() = findViewById<TabLayout>(R.id.tabs).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    @Test
    fun feedTabsShowPostsThatOpenCommentsAndProfilesAndFollowTheNetworkAndPulls() {
        val ann = signIn(name("ann"))
        val post = post(ann, "First ride")
        val bob = signIn(name("bob"))
        val feed = feed()
        // The second user signed in before the feed opened, so the feed is seen as that user and
        // must show the first user's post as a card.
        until { card(feed.root, "First ride") != null }
        assertEquals(listOf(str(R.string.social_feed_latest), str(R.string.social_feed_following)), feed.tabs()) // Bob's feeds
        val card = card(feed.root, "First ride")!!
        assertEquals(ann.displayName, card.text(R.id.postAuthor))
        assertFalse(card.shown(R.id.postDelete)) // not Bob's post
        card.performClick() // its comments
        // The tap starts the post screen with the post's resolvable reference, under the same
        // extra that postScreen sets.
        assertEquals(post.asResolvable(), next(feed).getParcelableExtra<ResolvableReference<*>>("EXTRA_POST_RESOLVABLE"))
        card.click(R.id.postAuthor)
        assertEquals("ForeignUserProfileActivity", started(feed))

        // Robolectric's shadow connectivity manager keeps the callbacks the screen registered.
        // Calling onLost and then onAvailable on each plays the network dropping and coming back,
        // and the banner and the new-post button must follow both ways.
        val callbacks = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks
        val newPost = feed.findViewById<Button>(R.id.newPostButton)
        callbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        until { feed.root.shown(R.id.noInternetBanner) && !newPost.isEnabled }
        callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        until { !feed.root.shown(R.id.noInternetBanner) && newPost.isEnabled }

        blocking { bob.block(ann) } // changes no post: only a reload shows it
        pull(feed.findViewById(R.id.feedRefresh))
        until { card(feed.root, "First ride") == null }
    }

    @Test
    fun previewShowsThePostDialogOrSaysItIsGone() {
        val ann = signIn(name("ann"))
        val post = post(ann, "Ann's foal")
        signIn(name("bob"))
        // With a post reference in its intent, the feed shows that post in a dialog, and the card
        // is then found inside the dialog's own window.
        val feed = open(SocialFeedActivity::class.java, SocialFeedActivity.createIntent(app, post.asResolvable()))
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val card = card(dialog.window!!.decorView, "Ann's foal")!!
        // The author name is filled in after the card appears, hence the wait on it.
        until { card.text(R.id.postAuthor) == ann.displayName }
        card.click(R.id.postAuthor) // leaves the dialog for the profile
        assertEquals("ForeignUserProfileActivity", started(feed))
        assertFalse(dialog.isShowing)

        // A reference to an id with no post gives the not-found toast instead of a dialog.
        open(SocialFeedActivity::class.java, SocialFeedActivity.createIntent(app, ResolvableReference<df.Post>(ResolvableReference.POST, "gone")))
        until { ShadowToast.getTextOfLatestToast() == str(R.string.post_not_found_probably_deleted) }
    }

    @Test
    fun galleryPictureIsCroppedPostedAndTheFeedRefreshedAndACameraPhotoCropped() {
        val ann = signIn(name("ann"))
        post(ann, "Ann's mare")
        val bob = signIn(name("bob"))
        // The controller is kept because the camera part recreates the activity later. From then
        // on the current instance comes from controller.get().
        val controller = Robolectric.buildActivity(SocialFeedActivity::class.java).setup()
        val feed = controller.get()
        until { card(feed.root, "Ann's mare") != null }
        feed.root.click(R.id.newPostButton)
        // The gallery's result is delivered by hand, with a picture file that holds an object.
        shadowOf(dialog()).clickOnItem(0) // from the gallery
        val gallery = shadowOf(feed).nextStartedActivityForResult
        shadowOf(feed).receiveResult(gallery.intent, RESULT_OK, Intent().setData(pictureFile(true)))
        val crop = shadowOf(feed).nextStartedActivityForResult
        // The cropper runs as a real activity built from the crop intent. Its one visible button
        // is clicked, and its result code and intent go back to the feed unchanged.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        views(cropper.root, Button::class.java).single().performClick() // "Crop"
        shadowOf(feed).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        val create = shadowOf(feed).nextStartedActivityForResult
        assertEquals(545, create.requestCode)
        val screen = open(CreatePostActivity::class.java, create.intent)
        // Handles the detection request the post screen sent, so the picture's check has a result
        // before the text is entered.
        runDetector()
        screen.findViewById<EditText>(R.id.userPostText).setText("Bob's pony")
        screen.root.click(R.id.userPostButton)
        acceptDialog() // the guidelines
        until { screen.isFinishing }
        assertEquals(RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("Bob's pony", blocking { db.postsOf(bob.id, null, 1) }.single().text)

        blocking { bob.block(ann) } // seen only when the feed loads again
        // Delivering the post screen's result under its own intent makes the feed load again. The
        // wait expects the new post present and the blocked user's post gone.
        shadowOf(feed).receiveResult(create.intent, RESULT_OK, null)
        until { card(feed.root, "Bob's pony") != null && card(feed.root, "Ann's mare") == null }

        // Registering an activity for the image capture intent lets the camera choice resolve
        // under Robolectric.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        controller.get().root.click(R.id.newPostButton)
        shadowOf(dialog()).clickOnItem(1) // take a photo
        val camera = shadowOf(controller.get()).nextStartedActivityForResult
        // The crop request must take its source from the same uri the camera was told to write to,
        // even across the recreation in between.
        controller.recreate() // the photo's place survives
        shadowOf(controller.get()).receiveResult(camera.intent, RESULT_OK, null)
        val cropPhoto = shadowOf(controller.get()).nextStartedActivityForResult.intent
        assertEquals(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT), cropPhoto.getParcelableExtra<Uri>("CROP_IMAGE_EXTRA_SOURCE"))
    }
}
