package scan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.InferenceActivity;
import com.quarinex.scanner.activities.MainActivity;
import com.quarinex.scanner.activities.TipsActivity;
import com.quarinex.scanner.camera.device.VirtualCamera;
import com.quarinex.scanner.gui.BottomNavigationView;
import com.quarinex.scanner.gui.NavigationSection;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.history.HistoryRepository;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import input.ImageInput;
import input.InputImageOrVideo;
import input.InputSource;

/** The main screen's ways into a scan: capture, gallery, shared images, a failed prediction; and the bottom navigation. */
public class ScanMainScreenTest extends ScanKit {
    private static final String EMPTY = "com.quarinex.horsescanner.EXTRA_EMPTY_RESULT_FOR_HISTORY_ENTRY_TIMESTAMP";

    private MainActivity main(Intent intent) {
        return open(MainActivity.class, intent.setClass(app, MainActivity.class));
    }

    /** The entry of the InferenceActivity just started (as MainActivity starts it: by the entry's timestamp). */
    private HistoryEntry scanStarted() {
        Intent inference = started(InferenceActivity.class);
        assertNotNull("InferenceActivity not started", inference);
        return HistoryRepository.getInstance().getEntry(inference.getLongExtra(TS, -1));
    }

    private static void assertMedia(HistoryEntry entry, InputSource source, int count) {
        assertEquals(count, entry.getOriginalInputMedia().length);
        for (InputImageOrVideo media : entry.getOriginalInputMedia()) assertEquals(source, media.getSource());
    }

    private static int pixel(Activity activity, int x, int y) {
        Bitmap frame = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.cameraPreview)).getDrawable()).getBitmap();
        return frame.getPixel(x * frame.getWidth() / 100, y * frame.getHeight() / 100);
    }

    private void assertTooManyToast() {
        assertEquals(app.getString(R.string.too_many_images_selected_non_premium_user, 3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureStoresAnEntryAndOpensTheInference() throws Exception {
        VirtualCamera.feed(null);
        MainActivity main = main(new Intent());
        int corner = pixel(main, 2, 2), centre = pixel(main, 50, 50);
        main.findViewById(R.id.btnToggleFlash).performClick();
        assertNotEquals(centre, pixel(main, 50, 50));
        main.findViewById(R.id.btnToggleCamera).performClick();
        assertNotEquals(corner, pixel(main, 2, 2));

        Bitmap scene = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        scene.eraseColor(BLACK);
        VirtualCamera.feed(scene);
        try {
            main.findViewById(R.id.buttonCapture).performClick();
            HistoryEntry photo = scanStarted();
            assertMedia(photo, InputSource.CAMERA, 1);
            assertEquals(64, BitmapFactory.decodeFile(photo.getRepresentingInputImageOrVideo().getUri().getPath()).getWidth()); // what the camera saw

            click(main.findViewById(R.id.btnToggleVideoMode));
            click(main.findViewById(R.id.buttonCapture)); // a clip starts
            click(main.findViewById(R.id.buttonCapture)); // a second tap cancels it
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            assertNull(started(InferenceActivity.class));
            click(main.findViewById(R.id.buttonCapture)); // this clip ends by itself
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            HistoryEntry video = scanStarted();
            assertMedia(video, InputSource.CAMERA, 1);
            assertTrue(video.getRepresentingInputImageOrVideo().isVideo());
        } finally {
            VirtualCamera.feed(null);
            if (camera.CameraController.state.isVideoMode()) main.findViewById(R.id.btnToggleVideoMode).performClick();
        }
    }

    @Test
    public void galleryPicksOneOrSeveralImages() throws Exception {
        MainActivity main = main(new Intent());
        main.findViewById(R.id.btnOpenGallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, picker.requestCode);
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo(BLACK)));
        assertMedia(scanStarted(), InputSource.GALLERY, 1);

        ClipData five = ClipData.newRawUri("", photo(BLACK));
        for (int i = 0; i < 4; i++) five.addItem(new ClipData.Item(photo(BLACK)));
        Intent several = new Intent();
        several.setClipData(five);
        main.findViewById(R.id.btnOpenGallery).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
        assertMedia(scanStarted(), InputSource.GALLERY, 3);
        assertTooManyToast();
    }

    /** On Android 9 and older the gallery needs the storage permission; its answer must open the picker. */
    @Test
    public void grantedStoragePermissionOpensThePicker() {
        MainActivity main = main(new Intent());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            main.findViewById(R.id.btnOpenGallery).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertEquals(request.requestCode, shadowOf(main).getNextStartedActivityForResult().requestCode); // the system's question
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(101, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.cameraPreview).getVisibility()); // the camera stays allowed
    }

    @Test
    public void sharedImagesAreClassified() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo(BLACK));
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        main(send);
        assertMedia(scanStarted(), InputSource.OTHER_APP, 1);

        ArrayList<Uri> four = new ArrayList<>();
        for (int i = 0; i < 4; i++) four.add(photo(BLACK));
        main(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, four));
        assertMedia(scanStarted(), InputSource.OTHER_APP, 3);
        assertTooManyToast();

        main(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, photo(BLACK)));
        assertNull(started(InferenceActivity.class));
    }

    @Test
    public void failedGalleryImageIsCroppedAndClassifiedAgain() throws Exception {
        HistoryEntry failed = new HistoryEntry(new InputImageOrVideo[]{new ImageInput(photo(MEADOW), InputSource.GALLERY)});
        MainActivity main = main(new Intent().putExtra(EMPTY, failed.getTimestamp()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.catch_the_whatever)));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(HistoryRepository.getInstance().getEntry(failed.getTimestamp()));

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        CropImageActivity cropper = open(CropImageActivity.class, crop.intent);
        ArrayList<View> buttons = new ArrayList<>();
        cropper.getWindow().getDecorView().findViewsWithText(buttons, "Crop", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        HistoryEntry again = scanStarted();
        ImageInput image = (ImageInput) again.getRepresentingInputImageOrVideo();
        assertTrue(image.isCropped());
        Bitmap cropped = BitmapFactory.decodeFile(image.getUri().getPath());
        assertEquals(180, cropped.getWidth());
        assertEquals(180, cropped.getHeight());
    }

    @Test
    public void failedPredictionOtherwiseExplainsWithTipsOrOk() throws Exception {
        HistoryEntry photo = cameraEntry(MEADOW);
        main(new Intent().putExtra(EMPTY, photo.getTimestamp()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.im_sorry)));
        click(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertNotNull(started(TipsActivity.class));
        assertNull(HistoryRepository.getInstance().getEntry(photo.getTimestamp()));

        HistoryEntry two = new HistoryEntry(new InputImageOrVideo[]{
                new ImageInput(photo(MEADOW), InputSource.GALLERY), new ImageInput(photo(MEADOW), InputSource.GALLERY)});
        main(new Intent().putExtra(EMPTY, two.getTimestamp()));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.im_sorry)));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        assertNull(HistoryRepository.getInstance().getEntry(two.getTimestamp()));
    }

    @Test
    public void bottomNavigationSwitchesSections() throws Exception {
        MainActivity main = main(new Intent());
        for (NavigationSection section : NavigationSection.values()) {
            if (section == NavigationSection.MAIN_SCANNER) continue;
            main.findViewById(section.viewId).performClick();
            Intent next = started(Class.forName(section.activityClassName));
            assertNotNull(section.name(), next);
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<? extends Activity>) Class.forName(section.activityClassName), next);
            BottomNavigationView navigation = screen.findViewById(R.id.bottomNavigation);
            assertEquals(section.ordinal(), navigation.getCurrentActiveItemPosition());
            screen.findViewById(R.id.navigationScanner).performClick();
            assertNotNull(section.name(), started(MainActivity.class));
        }
    }
}
