package com.quarinex.scanner.services;

import imaging.ExifOrientation;
import imaging.BitmapUtils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.metrics.Trace;
import com.quarinex.scanner.MainApp;
import com.quarinex.scanner.ai.siwalu.CropType;
import com.quarinex.scanner.ai.siwalu.CropCandidate;
import com.quarinex.scanner.ai.siwalu.DetectionResult;
import com.quarinex.scanner.ai.siwalu.ObjectDetector;
import com.quarinex.scanner.ai.siwalu.Recognition;
import com.quarinex.scanner.exceptions.BitmapLoadingFailed;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.history.HistoryEntryIntents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.Logger;
import util.BitmapLoader;
import util.Preconditions;
import util.VideoFrames;

import perf.Performance;

import input.ImageInput;
import input.InputImageOrVideo;
import input.InputVideo;

import pe.NetworkConstants;

import settings.Settings;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests on
 * a service on a separate handler thread.
 */
public class ImageSaverService extends IntentService {

    private static final String TAG = ImageSaverService.class.getSimpleName();
    private ObjectDetector detector = null;

    public ImageSaverService() {
        super(TAG);
    }

    /**
     * Starts this service to process the images of the given history entry. If
     * the service is already performing a task this action will be queued.
     *
     * @param entry the instance to process the images from
     */
    public static void startForEntry(HistoryEntry entry) {
        // The application context is used so the service can be started without a caller's
        // context.
        Context context = MainApp.getAppContext();
        Preconditions.checkNotNull(context, "The given context must not be null");

        Logger.info(TAG, "Starting image service for the following history entry: " + entry.getTimestamp());
        Intent intent = new Intent(context, ImageSaverService.class);

        // Only the entry's timestamp travels in the intent, not the entry object itself.
        intent.putExtra("com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", entry.getTimestamp());

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Trace trace = Performance.startTrace("imageSaverServiceOneEntry");
        try {
            HistoryEntry entry = HistoryEntryIntents.parseHistoryEntryFromIntent(intent);

            InputImageOrVideo[] originals = entry.getOriginalInputMedia();
            Preconditions.checkNotNull(originals, "Can not load a null array");
            // Every element is checked before any of them is processed, so a null element fails
            // the run before any bitmap is stored.
            for (InputImageOrVideo input : originals) {
                Preconditions.checkNotNull(input, "Can not load a null InputImageOrVideo");
            }

            Logger.info(TAG, "Running image service for " + originals.length
                    + " InputImageOrVideo objects of the following history entry: " + entry.getTimestamp());


            // The detector is created only when NetworkConstants is enabled; processBitmapVariants
            // uses it only when it was created, so one read of the flag holds for the whole run.
            if (NetworkConstants.getInstance().isEnabled()) {
                Logger.info(TAG, "Initializing the detector.");
                detector = new ObjectDetector();
            }
            for (InputImageOrVideo inputImageOrVideo : originals) {
                if (inputImageOrVideo.isVideo()) {
                    processInputVideo(entry, (InputVideo) inputImageOrVideo);
                } else {
                    processInputImage(entry, (ImageInput) inputImageOrVideo);
                }
            }

            // This is checked after processing because the success broadcast needs the
            // representative's URI.
            if (entry.getRepresentingInputImageOrVideo() == null) {
                IllegalArgumentException e = new IllegalArgumentException("inputImageOrVideo must not be null for this history entry");
                trace.stop();
                throw e;
            }
            broadcastSuccess(entry.getRepresentingInputImageOrVideo().getUri());

        } catch (BitmapLoadingFailed | IllegalArgumentException e) {
            Logger.error(TAG, "Could not save bitmap(s) for history entry: " + e);
            Logger.logException(e);
            broadcastFailure();
        } finally {
            // This runs for every exit path, including the IllegalArgumentException and
            // RuntimeException not caught above, so the detector is always closed and reset before
            // the next intent.
            if (detector != null) {
                detector.close();
                detector = null;
            }
            trace.stop();
        }
    }

    private void broadcastFailure() {
        Logger.error(TAG, "cropped image service is done, but didn't succeed.");
        Intent broadcastIntent = new Intent("com.quarinex.horsescanner.BROADCAST_IMAGES_SAVING_FAILED");
        broadcastIntent.putExtra("com.quarinex.horsescanner.EXTRA_INTENT_ID",
                "com.quarinex.horsescanner.BROADCAST_IMAGES_SAVING_FAILED" + UUID.randomUUID().toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void broadcastSuccess(Uri uri) {
        Logger.info(TAG, "image service is done: " + uri);
        Intent broadcastIntent = new Intent("com.quarinex.horsescanner.BROADCAST_IMAGES_SAVED_SUCCESSFULLY");
        broadcastIntent.putExtra("com.quarinex.horsescanner.EXTRA_INTENT_ID",
                "com.quarinex.horsescanner.BROADCAST_IMAGES_SAVED_SUCCESSFULLY" + UUID.randomUUID().toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void processInputImage(HistoryEntry entry, ImageInput imageInput) throws BitmapLoadingFailed {
        Trace trace = Performance.startTrace("imageSaverServiceProcessInputImage");
        Logger.debug(TAG, "Processing one individual input image for the history entry.", false);
        Uri inputUri = imageInput.getUri();
        Preconditions.checkImageUri(inputUri);
        Bitmap original;
        try {
            original = BitmapLoader.load(inputUri);
        } catch (BitmapLoadingFailed e) {
            IllegalArgumentException newE = new IllegalArgumentException("The original image could not be loaded. Cancelling Cropping and further actions.", e);
            trace.stop();
            throw newE;
        }

        if (entry.getRepresentingInputImageOrVideo() == null) {
            IllegalArgumentException e = new IllegalArgumentException("inputImageOrVideo must not be null for this history entry");
            trace.stop();
            throw e;
        }
        // Only the representative input stores the cropped and high-quality bitmaps; every input
        // adds a classifiable one.
        boolean isRepresentative = entry.getRepresentingInputImageOrVideo().equals(imageInput);
        processBitmapVariants(original, entry, imageInput, isRepresentative, imageInput.shouldSkipDetection());

        // Recycle the bitmap if it is no longer needed.
        if (entry.getBitmapCropped() != original) {
            // The stored cropped bitmap can be this very object when no resize, crop or rotation
            // made a copy, so recycling it then would break the stored one.
            original.recycle();
        }
        trace.stop();
    }

    /**
     * Frame 0 is the primary frame and is required, while later frames that fail are logged and
     * skipped. Detection is never skipped for video frames.
     */
    private void processInputVideo(HistoryEntry entry, InputVideo inputVideo) throws BitmapLoadingFailed {
        Trace trace = Performance.startTrace("imageSaverServiceProcessInputVideo");
        Uri inputUri = inputVideo.getUri();
        Preconditions.checkVideoUri(inputUri);
        Settings settings = Settings.getInstance();

        int maxFrames = settings.getMaxFrames();
        ArrayList<Bitmap> frames = VideoFrames.extract(inputUri, maxFrames, 6_000_000);
        for (int i = 0; i < maxFrames; i++) {
            Bitmap bitmap = frames.get(i);
            if (bitmap == null) {
                // Without the first frame there is no cropped or high-quality bitmap for this
                // input, so the whole run fails.
                if (i == 0) {
                    BitmapLoadingFailed e = new BitmapLoadingFailed("The main frame could not be loaded.");
                    trace.stop();
                    throw e;
                } else {
                    RuntimeException e = new RuntimeException("The video frame " + i + "/" + maxFrames + " could not be loaded.");
                    Logger.error(TAG, e.getMessage());
                    Logger.logException(e);
                    continue;
                }
            }
            // Only the first frame stores the cropped and high-quality bitmaps.
            processBitmapVariants(bitmap, entry, inputVideo, i == 0, false);

            // Recycle the bitmap if it is no longer needed.
            if (entry.getBitmapCropped() != bitmap) {
                bitmap.recycle();
            }
        }
        trace.stop();
    }

    private void processBitmapVariants(Bitmap original, HistoryEntry entry, InputImageOrVideo inputImageOrVideo, boolean shouldStorePrimary, boolean skipDetection) {
        Trace trace = Performance.startTrace("imageSaverServiceDeriveAndPassBitmapVariants");
        final Bitmap classifiable;
        final Bitmap cropped;
        // With detection off or skipped, all three variants are the uncropped original.
        if (detector == null || skipDetection) {
            classifiable = original;
            cropped = original;
        } else {
            DetectionResult detectionResult = detector.detect(original);
            List<Recognition> recognitions = detectionResult.getRecognitions();
            Logger.info(TAG, "Object detection found " + recognitions.size() + " recognitions.");
            for (Recognition reco : recognitions) {
                Logger.info(TAG, reco.toString());
            }
            CropCandidate bestGuess = detectionResult.getBestGuess();
            if (bestGuess != null) {
                Logger.info(TAG, "Cropping the best guess for classification: " + bestGuess);
                // Full-body detections get a small margin of 1.175, and other crop types get 3.0.
                // For example, a 200-pixel square grows to about 235 or 600 pixels before it is
                // scaled to 299x299 with filtering.
                classifiable = Bitmap.createScaledBitmap(
                        bestGuess.getRegion()
                                .scaledTo(original)
                                .squared(true)
                                .enlarged((bestGuess.getDetection().getCropType() == CropType.FULL_BODY) ? 1.175 : 3.0, true)
                                .cropFrom(original),
                        299,
                        299,
                        true
                );
            } else {
                // Without a best guess, the whole frame is classified.
                classifiable = original;
            }
            CropCandidate croppedPreviewImageCropResult = detectionResult.getPreviewCandidate();
            if (croppedPreviewImageCropResult != null) {
                Logger.info(TAG, "Cropping the best guess for the cropped preview image: " + croppedPreviewImageCropResult);
                // The preview crop always uses a 1.25 margin and has no fixed size here;
                // storeCroppedBitmap limits it to 1280x1280.
                cropped = croppedPreviewImageCropResult.getRegion()
                        .scaledTo(original)
                        .squared(true)
                        .enlarged(1.25, true)
                        .cropFrom(original);
            } else {
                cropped = original;
            }
        }

        // Classifiable bitmaps are appended, so an entry gets one per image and one per stored
        // video frame.
        storeClassifiableBitmap(classifiable, entry, inputImageOrVideo);
        if (shouldStorePrimary) {
            storeCroppedBitmap(cropped, entry, inputImageOrVideo);
            // This must stay last, because storeHighQualityBitmap may recycle the original, which
            // classifiable and cropped can still be.
            storeHighQualityBitmap(original, entry, inputImageOrVideo);
        }
        trace.stop();
    }

    /**
     * Helper to add the given bitmap as a classifiable bitmap of the given history-entry.
     * <p>
     * A new bitmap will be created from this one, resized to 299x299 and rotated
     * according to the orientation of the input image.
     *
     * @param intermediate the bitmap that should be added as a {@link HistoryEntry#addBitmapClassifiable(Bitmap) classifiable bitmap}
     * @param entry        the {@link HistoryEntry} to save the classifiable bitmap in
     */
    private void storeClassifiableBitmap(Bitmap intermediate, HistoryEntry entry, InputImageOrVideo inputImageOrVideo) {
        Logger.debug(TAG, "process classifiable bitmap.", false);
        Bitmap classifiable = resizeAndFixOrientation(
                intermediate,
                inputImageOrVideo,
                299,
                299
        );
        Logger.debug(TAG, "Set and store classifiable bitmap.", false);
        entry.addBitmapClassifiable(classifiable);
    }

    /**
     * Helper to set a new primary (i.e. 'cropped') bitmap from the given 'intermediate' bitmap
     * to the given history-entry.
     * <p>
     * A new bitmap will be created from the intermediate bitmap, resized to at most 1280x1280 and
     * rotated according to the orientation of the input image.
     *
     * @param intermediate the bitmap that should be set as the {@link HistoryEntry#setBitmapCropped(Bitmap) cropped bitmap}
     * @param entry        the {@link HistoryEntry} to save the cropped bitmap in
     */
    private void storeCroppedBitmap(Bitmap intermediate, HistoryEntry entry, InputImageOrVideo inputImageOrVideo) {
        Logger.debug(TAG, "process cropped bitmap.", false);
        Bitmap cropped = resizeAndFixOrientation(
                intermediate,
                inputImageOrVideo,
                1280,
                1280
        );
        Logger.debug(TAG, "Set and store cropped bitmap.", false);
        entry.setBitmapCropped(cropped);
    }

    private void storeHighQualityBitmap(Bitmap original, HistoryEntry entry, InputImageOrVideo inputImageOrVideo) {
        // When normalize returns a new bitmap, the original is recycled here, so callers must not
        // draw from it afterwards.
        Bitmap hqBitmap = BitmapUtils.normalize(original);
        if (hqBitmap != original) {
            original.recycle();
        }

        boolean isVideo = inputImageOrVideo.isVideo();
        // The source URI is used here, unlike resizeAndFixOrientation, which reads getUri.
        Uri inputUri = inputImageOrVideo.getSourceUri();
        // EXIF orientation exists only for image files, so video frames are stored as they are.
        if (!isVideo) {
            try {
                Bitmap copy = ExifOrientation.applyOrientation(hqBitmap, inputUri, false);
                if (copy != hqBitmap) {
                    hqBitmap.recycle();
                    hqBitmap = copy;
                }
            } catch (IOException e) {
                // On a read failure the normalized bitmap is stored without rotation.
                Logger.error(TAG, "Could not read orientation in the original image.");
            }
        }
        Logger.debug(TAG, "Set and store hq bitmap.", false);
        entry.setBitmapHighQuality(hqBitmap);
    }

    /**
     * Create a new {@link Bitmap bitmap} from the given intermediate representation of the history entries image,
     * by resizing it to the given size and, for images, applying the orientation of the input image.
     *
     * @param intermediate  the intermediate bitmap to use for creating the new bitmap from. Must not be recycled
     * @param desiredWidth  the desired width of the new resized image
     * @param desiredHeight the desired height of the new resized image
     * @return the prepared bitmap
     */
    private Bitmap resizeAndFixOrientation(Bitmap intermediate, InputImageOrVideo inputImageOrVideo, int desiredWidth, int desiredHeight) {
        // The intermediate bitmap is never recycled here; only copies made inside this method are,
        // and only when they are not returned.
        Uri inputUri = inputImageOrVideo.getUri();

        Preconditions.checkNotNull(intermediate, "The given bitmap must not be null");
        Preconditions.checkNotNull(inputUri, "The given inputUri must not be null");
        if (intermediate.isRecycled())
            throw new IllegalArgumentException("The given bitmap is recycled");

        Bitmap prepared = BitmapUtils.prepare(intermediate, false);
        Bitmap resizedPrepared = BitmapUtils.resize(prepared, desiredWidth, desiredHeight);
        // prepared is recycled only when it is a separate copy that resize did not pass through.
        if (prepared != intermediate && prepared != resizedPrepared) {
            prepared.recycle();
        }
        try {
            Bitmap copy = inputImageOrVideo.isVideo()
                    ? resizedPrepared
                    : ExifOrientation.applyOrientation(resizedPrepared, inputUri, resizedPrepared != intermediate);
            if (resizedPrepared != intermediate && resizedPrepared != copy) {
                resizedPrepared.recycle();
            }
            resizedPrepared = copy;
        } catch (IOException e) {
            // If the orientation cannot be read, the resized bitmap is returned unrotated.
            Logger.error(TAG, "Could not read orientation in the original image.");
        }
        return resizedPrepared;
    }

}
