/*
 * Drives MainActivity through each way into a scan: a VirtualCamera photo or video clip, the
 * gallery picker, images shared by other apps, and the dialogs shown for a scan that gave no
 * result. scanStarted takes the next started InferenceActivity, finds the stored entry by its TS
 * timestamp and checks the source and count of its media. With no premium, more than three images
 * are cut to three and a toast names the limit; five or four images give three. The last test
 * walks the bottom navigation to each section and back.
 */
package scan

import android.app.*
import android.content.*
import android.graphics.*
import android.graphics.drawable.*
import android.os.*
import android.view.*
import android.widget.*
import camera.*
import com.quarinex.horsescanner.R
import com.quarinex.scanner.activities.*
import com.quarinex.scanner.camera.device.*
import com.quarinex.scanner.gui.*
import com.quarinex.scanner.history.*
import com.theartofdev.edmodo.cropper.*
import input.*
import java.util.concurrent.*
import org.junit.*
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.*

/** The main screen's ways into a scan, and its bottom navigation. */
class ScanMainScreenTest : ScanKit() {
    // setClass keeps the action, type and extras of a share intent while aiming it at
    // MainActivity.
    private fun main(intent: Intent) = start(MainActivity::class.java, intent.setClass(app, MainActivity::class.java))

    // Checks one source per image and exactly the given number of images.
    private fun scanStarted(source: InputSource, images: Int) = stored(started(InferenceActivity::class.java)!!.getLongExtra(TS, -1))!!.also {
        assertEquals(List(images) { source }, it.originalInputMedia.map { media -> media.source })
    }

    // Samples the preview at x percent along both axes; for x = 50 on a 240x180 bitmap that is
    // pixel (120, 90), using integer division.
    private fun pixel(main: Activity, x: Int) = (main.findViewById<ImageView>(R.id.cameraPreview).drawable as BitmapDrawable).bitmap.let {
        it.getPixel(x * it.width / 100, x * it.height / 100)
    }

    // The toast text is formatted with the limit of 3.
    private fun assertTooManyToast() =
        assertEquals(s(R.string.too_many_images_selected_non_premium_user, 3), ShadowToast.getTextOfLatestToast())

    @Test
    fun captureStartsAScan() {
        val main = main(Intent())
        // Corner and centre are read before the flash and camera toggles so that each toggle shows
        // as a changed pixel.
        val corner = pixel(main, 2)
        val centre = pixel(main, 50)
        main.click(R.id.btnToggleFlash)
        assertNotEquals(centre, pixel(main, 50))
        main.click(R.id.btnToggleCamera)
        assertNotEquals(corner, pixel(main, 2))
        // Later captures deliver this 64x64 frame; the width check on the saved file below traces
        // the photo back to it.
        VirtualCamera.feed(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        try {
            main.click(R.id.buttonCapture)
            val photo = scanStarted(InputSource.CAMERA, 1)
            assertEquals(64, BitmapFactory.decodeFile(photo.representingInputImageOrVideo.uri.path).width)
            main.click(R.id.btnToggleVideoMode)
            main.click(R.id.buttonCapture) // a clip starts
            main.click(R.id.buttonCapture) // a second tap cancels it
            // Advances the main looper clock by 4 s; the cancelled clip must have started no scan
            // by then.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
            assertNull(started(InferenceActivity::class.java))
            main.click(R.id.buttonCapture) // this clip ends by itself
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
            assertTrue(scanStarted(InputSource.CAMERA, 1).representingInputImageOrVideo.isVideo)
        } finally {
            // Runs even when an assertion fails, so the next test gets no frame and photo mode
            // again.
            VirtualCamera.feed(null)
            if (CameraController.state.isVideoMode) main.click(R.id.btnToggleVideoMode)
        }
    }

    @Test
    fun galleryPicksOneOrSeveralImages() {
        val main = main(Intent())
        main.click(R.id.btnOpenGallery)
        val picker = shadowOf(main).nextStartedActivityForResult
        // The picker is started for result under request code 101, which is checked again after
        // the permission grant below.
        assertEquals(101, picker.requestCode)
        // The started intent wraps the actual request in EXTRA_INTENT, and that request asks for
        // image types.
        assertEquals("image/*", picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // A single pick comes back as the result's data URI.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo(BLACK)))
        scanStarted(InputSource.GALLERY, 1)
        // One item plus four added makes five images; the scan gets three and the toast appears.
        val five = ClipData.newRawUri("", photo(BLACK)).apply { repeat(4) { addItem(ClipData.Item(photo(BLACK))) } }
        main.click(R.id.btnOpenGallery)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = five })
        scanStarted(InputSource.GALLERY, 3)
        assertTooManyToast()
    }

    /** Android 9 and older: the storage answer, under the code asked with, opens the picker. */
    @Test
    fun grantedStoragePermissionOpensThePicker() {
        val main = main(Intent())
        // SDK_INT 28 sends the click down the path for older Android versions; the finally block
        // sets it to 35 even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            main.click(R.id.btnOpenGallery)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        val request = shadowOf(main).lastRequestedPermission
        // The first recorded start for result carries the permission request's code; taking it
        // leaves the picker's start next in the queue.
        assertEquals(request.requestCode, shadowOf(main).nextStartedActivityForResult.requestCode)
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals(101, shadowOf(main).nextStartedActivityForResult.requestCode)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cameraPreview).visibility) // the camera stays allowed
    }

    @Test
    fun sharedImagesAreClassified() {
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo(BLACK))
        // Checks that the manifest sends an image shared with ACTION_SEND to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(send, 0)!!.activityInfo.name)
        main(send)
        scanStarted(InputSource.OTHER_APP, 1)
        // Four shared URIs also yield three images and the toast.
        main(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(List(4) { photo(BLACK) })))
        scanStarted(InputSource.OTHER_APP, 3)
        assertTooManyToast()
        // A text type is ignored even with a stream attached, so no scan starts.
        main(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, photo(BLACK)))
        assertNull(started(InferenceActivity::class.java))
    }

    @Test
    fun failedGalleryImageIsCroppedAndScanned() {
        val failed = HistoryEntry(arrayOf<InputImageOrVideo>(ImageInput(photo(MEADOW), InputSource.GALLERY)))
        // Opening with EMPTY and a gallery entry shows the dialog whose positive button leads to
        // cropping.
        val main = main(Intent().putExtra(EMPTY, failed.timestamp))
        click(dialogSaying(R.string.catch_the_whatever).getButton(DialogInterface.BUTTON_POSITIVE))
        // Choosing to crop deletes the failed entry.
        assertNull(stored(failed.timestamp))
        val crop = shadowOf(main).nextStartedActivityForResult
        val cropper = start(CropImageActivity::class.java, crop.intent)
        // Presses the cropper's view labelled "Crop", then hands the cropper's result to
        // MainActivity as the answer to its request.
        click(ArrayList<View>().also { cropper.window.decorView.findViewsWithText(it, "Crop", View.FIND_VIEWS_WITH_TEXT) }[0])
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        val image = scanStarted(InputSource.GALLERY, 1).representingInputImageOrVideo as ImageInput
        assertTrue(image.isCropped)
        val cropped = BitmapFactory.decodeFile(image.uri.path)
        // The 240x180 photo becomes 180x180, a square as tall as the photo.
        assertEquals("180x180", "${cropped.width}x${cropped.height}")
    }

    @Test
    fun failedPredictionExplainsWithTipsOrOk() {
        val shot = cameraEntry(MEADOW)
        main(Intent().putExtra(EMPTY, shot.timestamp))
        // For a camera scan the neutral button opens TipsActivity, and the entry is deleted.
        click(dialogSaying(R.string.im_sorry).getButton(DialogInterface.BUTTON_NEUTRAL))
        assertNotNull(started(TipsActivity::class.java))
        assertNull(stored(shot.timestamp))
        // An entry with two gallery images gets the same dialog, whose positive button only closes
        // it.
        val two = HistoryEntry(Array<InputImageOrVideo>(2) { ImageInput(photo(MEADOW), InputSource.GALLERY) })
        main(Intent().putExtra(EMPTY, two.timestamp))
        val dialog = dialogSaying(R.string.im_sorry)
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertFalse(dialog.isShowing)
        // That path deletes the entry as well.
        assertNull(stored(two.timestamp))
    }

    @Test
    fun bottomNavigationSwitchesSections() {
        val main = main(Intent())
        // Every section except the scanner is opened from MainActivity; the scanner button then
        // has to lead back to it.
        for (section in NavigationSection.values().filter { it != NavigationSection.MAIN_SCANNER }) {
            main.click(section.viewId)
            @Suppress("UNCHECKED_CAST") val type = Class.forName(section.activityClassName) as Class<Activity>
            // The section's activity is built from the intent MainActivity started; the section
            // name marks a failure when none was started.
            val screen = start(type, started(type) ?: throw AssertionError(section.name))
            // The shown section's active item matches the enum's position, so the enum order has
            // to follow the bar's order.
            assertEquals(section.ordinal, screen.findViewById<BottomNavigationView>(R.id.bottomNavigation).currentActiveItemPosition)
            screen.click(R.id.navigationScanner)
            assertNotNull(section.name, started(MainActivity::class.java))
        }
    }
}
