/*
 * Runs the main scanner screen, which takes images from the camera, the gallery or other apps'
 * share intents, wraps them in a HistoryEntry and opens InferenceActivity with that entry's
 * timestamp. A failed prediction comes back here through an intent extra: the screen shows a
 * dialog and may send a single gallery image through a 1:1 crop step before it classifies the
 * image again. The suppressCameraLifecycle flag is set just before another activity takes over, so
 * the next onPause/onResume leaves the CameraController alone, and onPause clears it again. The
 * static foreignAppUris keeps shared URIs across activity instances until handleIncomingImages
 * consumes them, and pendingCropEntry links a crop launch to its result.
 */
package com.quarinex.scanner.activities;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.quarinex.horsescanner.R;
import com.quarinex.scanner.MainApp;
import com.quarinex.scanner.gui.NavigationSection;
import com.quarinex.scanner.history.History;
import com.quarinex.scanner.history.HistoryEntry;
import com.quarinex.scanner.services.ClassificationService;
import com.quarinex.scanner.services.LazyPendingRequestSenderService;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import account.UserStatus;
import le.AdConfig;
import advertising.AdsController;
import auth.AuthSession;
import camera.CameraController;
import breeds.BreedRepository;
import input.ImageInput;
import input.InputImageOrVideo;
import input.InputSource;
import input.InputVideo;
import pe.NetworkConstants;
import util.AdsState;
import util.AppInfo;
import util.ColorUtils;
import util.Logger;
import util.PermissionHelper;
import util.Preconditions;

public class MainActivity extends BaseActivityWithAds {
    /**
     * Log tag passed to every Logger call in this class.
     */
    public static String TAG = "MainActivity";

    /**
     * onActivityResult routes results with this code to handleGalleryResult.
     */
    private static final int REQ_CODE_GALLERY = 101;
    /**
     * onRequestPermissionsResult matches this code to the camera-preview permission request.
     */
    private static final int REQ_CODE_START_CAMERA_PREVIEW = 103;
    /**
     * onRequestPermissionsResult matches this code to the gallery permission request, and
     * openGallery passes it to PermissionHelper.
     */
    private static final int REQ_CODE_START_GALLERY = 104;
    /**
     * Reuses the cropper library's own request code, so onActivityResult can send the crop
     * activity's result to onCropResult.
     */
    private static final int REQ_CODE_CROP_PICTURE = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;

	/**
	 * A single worker thread, so the database preload steps queued by initDatabase run one after
	 * another and off the main thread.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();


    /**
     * Set to true right before another activity takes over (crop, classification, intro, duplicate
     * finish), so the next onPause skips pausing the camera; onPause resets it, which means it
     * covers one pause only.
     */
    private boolean suppressCameraLifecycle;

    /**
     * Bundle key under which awaitingDialogAction is saved, read back in onCreate after
     * recreation.
     */
    private final static String STATE_AWAITING_DIALOG_ACTION = "STATE_AWAITING_DIALOG_ACTION";

    /**
     * Static so shared URIs outlive a recreated activity; onCreate parses the intent only while
     * this is null, and handleIncomingImages sets it back to null after use. Null means nothing is
     * pending.
     */
    private static ArrayList<Uri> foreignAppUris;
    /**
     * Holds the most recent failed-prediction dialog so onDestroy can cancel it.
     */
    private AlertDialog dialog;
    /**
     * True from the moment the failed-prediction dialog is shown until one of its buttons is
     * pressed; saved in the instance state so that a recreated activity does not show an answered
     * dialog again.
     */
    private boolean awaitingDialogAction;
    /**
     * The entry whose image is out for cropping; startHistoryEntry sets it before it launches the
     * cropper, and onCropResult reads it and then clears it.
     */
    private HistoryEntry pendingCropEntry = null;


    /**
     * Created in onCreate, so it is null before that; onBackPressed and onRequestPermissionsResult
     * check for that.
     */
    private CameraController cameraController;
    /**
     * Buttons that are enabled and disabled together. The list stays empty from onCreate until
     * onGuiChanged fills it, and entries may be null when a view is not in the current layout.
     */
    private List<View> controlViews;
    private View btnToggleFlash;
    private View btnOpenGallery;
    private View buttonCapture;
    private View btnToggleCamera;
    private View btnToggleVideoMode;

    /**
     * Passes the inner layout to the base class; getOuterLayoutResId supplies the outer one.
     */
    public MainActivity() {
        super(R.layout.activity_inner_main);
    }

    @Override
    protected AdConfig createAdController() {
        return new AdConfig(this,
                "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * On RESULT_OK it stores the cropped URI on the entry's representing ImageInput, persists the
     * entry and starts classification. On the cropper's error code it rethrows the cropper's error
     * into the local catch. Any other code, such as a cancel, does nothing. No exception leaves
     * this method; every one is only logged.
     */
    private void onCropResult(int resultCode, Intent data) {
        try {
            // Read before the branch because the success path needs its URI and the error path
            // needs its error.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (pendingCropEntry == null) {
                    // Thrown into the catch below, so a result that arrives without a pending
                    // entry is logged, not fatal.
                    throw new IllegalStateException("Coming back from image cropping, but do not have the required historyEntryBeingCropped attribute.");
                }
                // The image has been cropped and we got a path
                Uri croppedUri = result.getUri();
                Preconditions.checkNotNull(croppedUri, "We've just cropped an image, so we must have the path by now.");

                ((ImageInput) pendingCropEntry.getRepresentingInputImageOrVideo()).setCroppedUri(croppedUri);
                // Persisted before classification starts, because the classification screen gets
                // only the entry's timestamp and not the object carrying the new cropped URI.
                pendingCropEntry.persist();
                // Keeps the camera running while InferenceActivity covers this screen.
                suppressCameraLifecycle = true;
                startClassification(pendingCropEntry);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The crop activity reported an error
                throw result.getError();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to receive cropped image:" + e);
            Logger.logException(e);
        }
        // Cleared on every path (success, cancel, error), so a later crop result can never reuse a
        // stale entry.
        pendingCropEntry = null;
    }

    /**
     * Accepts only intents whose MIME type starts with "image/". ACTION_SEND gives a one-element
     * list from EXTRA_STREAM, and ACTION_SEND_MULTIPLE gives the extra's list as it is. A missing
     * type, a "text/plain" share or any other action gives null, which callers treat as nothing to
     * import.
     */
    private ArrayList<Uri> parseSharedUris(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (type == null || !type.startsWith("image/")) {
            return null;
        }

        if (Intent.ACTION_SEND.equals(action)) {
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
            return uris;
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        return null;
    }

    /**
     * Passes only the entry's timestamp to InferenceActivity. A launch failure is logged and
     * swallowed, so callers carry on as if it had started.
     */
    private void startClassification(HistoryEntry historyEntry) {
        try {
            Logger.info(TAG, "Sending images or video for classification to the InferenceActivity.");
            Intent classificationActivityLaunchIntent = new Intent(this, InferenceActivity.class);
            classificationActivityLaunchIntent.putExtra(
                    "com.quarinex.horsescanner.EXTRA_HISTORY_ENTRY_TIMESTAMP", historyEntry.getTimestamp());
            startActivity(classificationActivityLaunchIntent);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to send pictures or video to the classifier.");
            Logger.logException(e);
        }
    }

    /**
     * Layout flags let the content draw behind the status and navigation bars. Two inset listeners
     * then push the toolbar down and the bottom container up by the inset sizes. With a 24px
     * status bar, for example, the toolbar's topMargin becomes 24.
     */
    private void setupInsets() {
        ConstraintLayout mainContainer = findViewById(R.id.activityContainer);
        int flags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Without these flags the system bars take their own space, and the inset margins below
        // would add a second gap.
        mainContainer.setSystemUiVisibility(flags);

        // Add margin to the top of the toolbar to avoid overlapping with the status bar
        AppBarLayout toolbar = findViewById(R.id.activity_head);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> applyTopInset(toolbar, view, insets));
        // Add margin to the bottom of the bottomContainer to avoid overlapping with the nav bar
        LinearLayout bottomContainer = findViewById(R.id.bottomContainer);
        ViewCompat.setOnApplyWindowInsetsListener(bottomContainer, (view, insets) -> applyBottomInset(bottomContainer, view, insets));
        applyToolbarColor();
    }

    /**
     * Null entries are skipped because findViewById can return null for buttons missing from the
     * current layout.
     */
    private void disableControls() {
        Logger.debug(TAG, "Disabling control elements");
        for (View view : controlViews) {
            if (view != null) {
                view.setEnabled(false);
            }
        }
    }

    /**
     * Offers manual cropping only for a single, uncropped gallery image that is not a video.
     * There, OK deletes the failed entry and restarts from the same original media in crop mode.
     * Any other case gets a plain apology, where both Tips and OK delete the entry. For example,
     * two gallery images or one camera photo lead to the plain dialog.
     */
    private void showFailedPredictionDialog(final HistoryEntry historyEntry) {
        // Set before either dialog is built; each button handler clears it, and
        // onSaveInstanceState stores it.
        awaitingDialogAction = true;

        // Let the user crop the image himself
        InputImageOrVideo representingInput = historyEntry.getRepresentingInputImageOrVideo();
        // A gallery image that has already been cropped fails the isCropped check, so a second
        // failure on it gets the plain dialog and no new crop offer.
        if (representingInput != null &&
                historyEntry.getOriginalInputMedia() != null &&
                representingInput.getSource() == InputSource.GALLERY &&
                historyEntry.getOriginalInputMedia().length == 1 &&
                !representingInput.isVideo() && !((ImageInput) representingInput).isCropped()) {
            Logger.info(TAG, "inform the user about failure, and let him/her crop the image manually");
            getAnalytics().logManualCropOffered();

            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
            // Kept in the field rather than a local so onDestroy can cancel it if the activity
            // dies while it is showing.
            dialog = alertDialogBuilder.create();

            dialog.setTitle(getString(R.string.catch_the_whatever));
            dialog.setMessage(getString(R.string.whatever_seems_to_be_hiding_could_you_catch_it_please));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    awaitingDialogAction = false;
                    // The failed entry is deleted before startHistoryEntry builds a fresh one from
                    // the same original media.
                    historyEntry.delete();
                    // false sends the new entry to the crop screen instead of straight to
                    // classification.
                    MainActivity.this.startHistoryEntry(historyEntry.getOriginalInputMedia(), false);
                }
            });
            dialog.show();
        } else {
            // Purely inform the user
            Logger.info(TAG, "inform the user about the total failure and ask for another image");

            String explanationMessage =
                    getString(R.string.i_just_cant_find_whatever) + " " +
                            getString(R.string.could_you_show_me_another_picture_please);

            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
            dialog = alertDialogBuilder.create();

            dialog.setTitle(getString(R.string.im_sorry));
            dialog.setMessage(explanationMessage);
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.tips), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.info(TAG, "User wants to see some tips.");
                    dialog.dismiss();
                    awaitingDialogAction = false;
                    historyEntry.delete();
                    // The entry is deleted before leaving for the tips screen, just like with OK.
                    openTips();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    awaitingDialogAction = false;
                    historyEntry.delete();
                }
            });
            dialog.show();
        }
    }

    /**
     * Opens the repository on the calling thread; the three preload steps run later on the
     * single-thread executor. A repository that is already initialized skips both.
     */
    private void initDatabase() {
        // Open the database right away, then pre-load the data in the background
        if (!BreedRepository.isInitialized()) {
            Logger.info(TAG, "Opening database.");
            try {
                // getInstance is called for its side effect of opening the database; the return
                // value is not needed here.
                BreedRepository.getInstance();
                Logger.info(TAG, "Database loading finished.");
            } catch (Exception e) {
                Logger.error(TAG, "Could not open database.");
                Logger.logException(e);
            }

            // The worker calls getInstance again, and the three preloads run in the order shown,
            // on one thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, "Pre-loading all closed-world breeds.");
                    BreedRepository.getInstance().preloadClosedWorldBreeds();
                    Logger.info(TAG, "Pre-loading official breeds.");
                    BreedRepository.getInstance().preloadOfficialBreeds();
                    Logger.info(TAG, "Pre-loading all aliases.");
                    BreedRepository.getInstance().preloadAliases();
                    Logger.info(TAG, "Finished dataset pre-loading.");
                }
            });
        } else {
            Logger.info(TAG, "Database is already initialized. Skipping further actions.");
        }
    }


    /**
     * Sets the toolbar's top margin to the status-bar inset and returns the insets unchanged. The
     * cast requires the toolbar's parent to be a LinearLayout.
     */
    private static WindowInsetsCompat applyTopInset(AppBarLayout toolbar, View v, WindowInsetsCompat insets) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        lp.topMargin = insets.getSystemWindowInsetTop();
        toolbar.setLayoutParams(lp);
        return insets;
    }

    /**
     * Same as the top inset, but for the bottom bar: the cast requires the bottom container's
     * parent to be a ConstraintLayout.
     */
    private static WindowInsetsCompat applyBottomInset(LinearLayout bottomContainer, View v, WindowInsetsCompat insets) {
        ViewGroup.MarginLayoutParams lp = (ConstraintLayout.LayoutParams) bottomContainer.getLayoutParams();
        lp.bottomMargin = insets.getSystemWindowInsetBottom();
        bottomContainer.setLayoutParams(lp);
        return insets;
    }

    /**
     * Gives the toolbar and the bottom navigation the same theme color attribute, so both bars
     * over the full-screen content match.
     */
    private void applyToolbarColor() {
        int color = ColorUtils.getThemeColor(this, R.attr.colorPrimaryTransparent);
        findViewById(R.id.activity_head).setBackgroundColor(color);
        findViewById(R.id.bottomNavigation).setBackgroundColor(color);
    }

    /**
     * Refreshes app info and, when ads are enabled, starts the service without classification.
     * Pending shared URIs are capped at the network image limit, tagged OTHER_APP and sent
     * straight to classification. With nothing pending, the lazy sender is asked to process its
     * queued requests instead.
     */
    private void handleIncomingImages() {
        AppInfo.update();
        if (AdsState.getInstance().isEnabled()) {
            ClassificationService.startWithoutClassification();
        }

        // Callers include onCreate and both permission-result paths, so this check is what keeps
        // one share from being imported twice.
        if (foreignAppUris != null) {
            suppressCameraLifecycle = true;
            getAnalytics().logImageSource("foreign_app_uri");
            int maxImageCount = NetworkConstants.getMaxImageCount();
            InputImageOrVideo[] images;
            // Example: seven shared images with a limit of five gives an array of five. The loop
            // below takes the first five URIs and drops the other two, and a toast explains why.
            if (foreignAppUris.size() > maxImageCount) {
                images = new ImageInput[maxImageCount];
                String message;
                if (UserStatus.getInstance().isPremiumUser()) {
                    message = String.format(getString(R.string.too_many_images_selected_premium_user),
                            maxImageCount);
                } else {
                    // Premium users and users who are neither premium nor free get the premium
                    // text; only free users see the other message.
                    if (UserStatus.getInstance().isFreeUser()) {
                        message = String.format(getString(R.string.too_many_images_selected_non_premium_user),
                                maxImageCount);
                    } else {
                        // Fall back to the same text as for premium users
                        message = String.format(getString(R.string.too_many_images_selected_premium_user),
                                maxImageCount);
                    }
                }
                Toast.makeText(MainApp.getAppContext(), message, Toast.LENGTH_LONG).show();
            } else {
                images = new InputImageOrVideo[foreignAppUris.size()];
            }
            // Loops over the array length, not the list size, so the cap above also limits which
            // URIs are read.
            for (int i = 0; i < images.length; i++) {
                images[i] = new ImageInput(foreignAppUris.get(i), InputSource.OTHER_APP);
            }
            startHistoryEntry(images, true);
            // Cleared only after startHistoryEntry has taken the images; later calls then skip the
            // import.
            foreignAppUris = null; // reset the incoming uris
            Logger.logEvent(TAG, "Reset " + "STATE_FOREIGN_APP_URIS", false);
        } else {
            LazyPendingRequestSenderService.requestProcessing();
        }
    }

    /**
     * A non-null getData means a single pick; otherwise the items come from the ClipData, capped
     * at the network image limit like shared images. For example, twelve picked with a limit of
     * ten keeps the first ten. Any exception during processing is logged and the selection is
     * dropped. Cancel and other result codes are only logged.
     */
    private void handleGalleryResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                Logger.info(TAG, "User selected one or more images from gallery");
                // Refreshes the signed-in user's data, if any, before the images are processed.
                if (AuthSession.getCurrent() != null) {
                    AuthSession.getCurrent().getUser().refresh(this);
                }

                InputImageOrVideo[] selectedInputImagesOrVideos;
                Uri singleImageUri = data.getData();
                if (singleImageUri != null) {
                    // Single image selected
                    selectedInputImagesOrVideos = new InputImageOrVideo[]{
                            new ImageInput(data.getData(), InputSource.GALLERY)
                    };
                } else {
                    // Multiple images selected
                    ClipData clipData = data.getClipData();
                    int itemCount = clipData.getItemCount();
                    int maxImageCount = NetworkConstants.getMaxImageCount();
                    if (itemCount > maxImageCount) {
                        selectedInputImagesOrVideos = new ImageInput[maxImageCount];

                        String message;
                        // Unlike handleIncomingImages, any user who is not premium gets the
                        // non-premium message here.
                        if (UserStatus.getInstance().isPremiumUser()) {
                            message = String.format(getString(R.string.too_many_images_selected_premium_user),
                                    maxImageCount);
                        } else {
                            message = String.format(getString(R.string.too_many_images_selected_non_premium_user),
                                    maxImageCount);
                        }

                        Toast.makeText(MainApp.getAppContext(), message, Toast.LENGTH_LONG).show();

                    } else {
                        selectedInputImagesOrVideos = new ImageInput[itemCount];
                    }
                    for (int i = 0; i < selectedInputImagesOrVideos.length; i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        selectedInputImagesOrVideos[i] = new ImageInput(item.getUri(), InputSource.GALLERY);
                    }
                }

                // Set before the launch so the camera keeps running while InferenceActivity covers
                // this screen.
                suppressCameraLifecycle = true;
                startHistoryEntry(selectedInputImagesOrVideos, true);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to process selected gallery image(s): " + e);
                Logger.logException(e);
            }
        } else if (resultCode == RESULT_CANCELED) {
            Logger.warn(TAG, "User cancelled gallery image selection.");
        } else {
            Logger.error(TAG, "Failed to get gallery intent data, result code is " + resultCode);
        }
    }


    /**
     * Starts the intro once, until the ads controller reports it completed; the flag keeps the
     * camera from being paused for it.
     */
    public void openIntroIfNeeded() {
        if (!AdsController.getInstance().isIntroCompleted()) {
            Logger.info(TAG, "Opening the app intro activity");
            suppressCameraLifecycle = true;
            startActivity(new Intent(this, IntroActivity.class));
        }
    }

    public void openTips() {
        Logger.info(TAG, "Opening the tips activity");
        startActivity(new Intent(this, TipsActivity.class));
    }

    /**
     * Wraps the media in a new entry and returns silently if it has no representing input. The
     * source is logged as "gallery" for gallery or other-app input, "camcorder" for a camera
     * video, "camera" for a camera image, and "" otherwise. Then it either classifies directly or
     * stores the entry as pendingCropEntry and opens the cropper.
     */
    public void startHistoryEntry(InputImageOrVideo[] inputMedia, boolean triggerClassification) {
        Logger.info(TAG, "Creating a brand-new history entry.");
        HistoryEntry historyEntry = new HistoryEntry(inputMedia);

        InputImageOrVideo representingInput = historyEntry.getRepresentingInputImageOrVideo();
        if (representingInput == null) {
            return;
        }

        InputSource inputSource = representingInput.getSource();
        String source = "";

        if (inputSource == InputSource.GALLERY || inputSource == InputSource.OTHER_APP) {
            source = "gallery";
        } else if (inputSource == InputSource.CAMERA && representingInput instanceof InputVideo) {
            source = "camcorder";
        } else if (inputSource == InputSource.CAMERA && representingInput instanceof ImageInput) {
            source = "camera";
        }

        Logger.setCustomKey("LAST_IMG_SRC", source);

        if (triggerClassification) {
            startClassification(historyEntry);
        } else {
            // Must be set before the cropper starts, because onCropResult throws (and logs) if it
            // finds this field null.
            pendingCropEntry = historyEntry;
            Uri croppableUri = representingInput.getUri();

            // Let the user crop the image himself
            Logger.info(TAG, "Let the user crop the given image manually");
            // A 1:1 fixed crop; the result comes back through onActivityResult under
            // REQ_CODE_CROP_PICTURE.
            CropImage.activity(croppableUri)
                    .setFixAspectRatio(true)
                    .setAspectRatio(1, 1)
                    .setActivityTitle(getString(R.string.catch_the_whatever))
                    .start(this);
        }
    }

    @Override
    protected void initAds() {
        // The ad container is present only once the inner layout is in place; otherwise this call
        // does nothing but log.
        if (getAdContainer() != null) {
            super.initAds();
        } else {
            // The inner container does not exist, so the ads are not initialized.
            Logger.warn(TAG, "Skipping ad initialization in the main activity, because the inner " +
                    "container does not exist (yet). This is the expected behavior if permissions have " +
                    "not yet been granted.");
        }
    }

    /**
     * Sends each request code to its own handler. An unknown code builds an exception only to log
     * it; nothing is thrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "Receiving activity result");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_GALLERY) {
            handleGalleryResult(resultCode, data);
        } else if (requestCode == REQ_CODE_CROP_PICTURE) {
            onCropResult(resultCode, data);
        } else {
            String message = "Received result for unknown request code " +
                    requestCode + ". Associated result code: " + resultCode;
            IllegalArgumentException e = new IllegalArgumentException(message);
            Logger.error(TAG, message);
            Logger.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // While a capture is in progress, Back cancels the capture instead of leaving the screen.
        if (cameraController != null && cameraController.isTakingPicture()) {
            cameraController.cancelCapture(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The same button both starts a capture and cancels one already in progress. Controls are
     * disabled before capture starts so a second tap cannot start another capture; enableControls
     * is public for turning them back on.
     */
    public void onCaptureClick(View view) {
        if (cameraController.isTakingPicture()) {
            // Cancel picture taking
            cameraController.cancelCapture(false);
        } else {
            // Start taking a picture.
            disableControls();
            cameraController.takePicture();
        }
    }

    /**
     * The order matters: insets and state reset come first, then the database, the
     * failed-prediction check, the camera controller, shared-URI parsing, a permission-gated
     * import, the duplicate-instance check and finally the intro.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupInsets();
        suppressCameraLifecycle = false;
        dialog = null;
        awaitingDialogAction = false;
        controlViews = new LinkedList<>();

        initDatabase();

        Intent inputIntent = getIntent();
        boolean failedPredictionReceived
                = inputIntent.hasExtra("com.quarinex.horsescanner.EXTRA_EMPTY_RESULT_FOR_HISTORY_ENTRY_TIMESTAMP");
        // After recreation the same intent arrives again. If the dialog had already been answered
        // (saved flag false) it is skipped; if the activity was recreated while the dialog was
        // open, it is shown again.
        if (failedPredictionReceived && savedInstanceState != null) {
            boolean awaitingDialogBefore = savedInstanceState.getBoolean(STATE_AWAITING_DIALOG_ACTION);
            if (!awaitingDialogBefore) {
                // We have recreated the activity and the remaining dialog had been completed before
                Logger.info(TAG, "Re-received an old failedPredictionIntent after activity " +
                        "recreation. Skipping it.");
                failedPredictionReceived = false;
            }
        }
        Logger.setCustomFlag("received_failed_prediction_in_main_activity", failedPredictionReceived);
        if (failedPredictionReceived) {
            HistoryEntry historyEntry = History.getEntryFromIntent(inputIntent,
                    "com.quarinex.horsescanner.EXTRA_EMPTY_RESULT_FOR_HISTORY_ENTRY_TIMESTAMP");
            showFailedPredictionDialog(historyEntry);
        }

        cameraController = new CameraController(this);

        // Parses the intent only when no earlier instance left URIs pending in the static field.
        if (foreignAppUris == null) {
            Logger.logEvent(TAG, "Parsing " + "STATE_FOREIGN_APP_URI", false);
            foreignAppUris =
                    parseSharedUris(inputIntent);
        }
        Logger.setCustomFlag("received_foreign_app_uri", foreignAppUris != null);


        // The following block is used to handle processing images shared from other apps.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // no write permissions granted yet
            Logger.warn(TAG, "no write permissions granted yet");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            handleIncomingImages();
        } else {
            // permissions already granted
            handleIncomingImages();
        }

        // A launcher start that lands on top of an existing task is a duplicate, so it finishes.
        // The flag keeps its onPause from pausing the camera.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            suppressCameraLifecycle = true;
            Logger.warn(TAG,"Finish MainActivity duplicate.");
            finish();
        }

        openIntroIfNeeded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_more_tabs_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "MainActivity onDestroy");
        // Cancels any open dialog so it does not outlive its window.
        if (dialog != null) {
            dialog.cancel();
        }
        super.onDestroy();
        cameraController.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_show_more_tabs) {
            Intent showMoreTabsIntent = new Intent(this, MoreTabsActivity.class);
            startActivity(showMoreTabsIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Logger.info(TAG, this.getClass().getName() + " onPause");
        // Skipped once right after a hand-off to another activity; the reset below makes that
        // apply to this single pause.
        if (!suppressCameraLifecycle) {
            cameraController.pause();
        }
        suppressCameraLifecycle = false; // Always reset this in onPause()
        super.onPause();
    }

    /**
     * For the camera-preview request, API 28 and lower need two granted results (camera and write)
     * and API 29 and up need one. If the camera is denied on API 28 or lower, the write grant is
     * looked up by name, since permissions and grantResults are parallel arrays. For the gallery
     * request, a grant imports pending shares and then opens the gallery again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // onRequestPermissionsResult may be called before onCreate,
        // so cameraController could still be null
        if (cameraController != null) {
            if (requestCode == REQ_CODE_START_CAMERA_PREVIEW) {
                boolean cameraPermissionsGranted =
                        (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                // From API 29 on, write permissions are not requested
                boolean writePermissionsGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                if (cameraPermissionsGranted) {
                    Logger.info(TAG, "User granted camera and write permissions");
                    getAnalytics().logCameraPermissionGranted();
                    getAnalytics().logWritePermissionGranted();
                    handleIncomingImages();
                    cameraController.onPermissionsGranted();
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        // Write permissions need to be queried explicitly
                        int i = 0;
                        for (; i < permissions.length; i++) {
                            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                    grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                writePermissionsGranted = true;
                                break;
                            }
                        }
                    }
                    if (writePermissionsGranted) {
                        Logger.warn(TAG, "User granted write permissions, but denied camera permissions");
                        getAnalytics().logCameraPermissionDenied();
                        getAnalytics().logWritePermissionGranted();
                        handleIncomingImages();
                    } else {
                        Logger.error(TAG, "User denied write permissions");
                        getAnalytics().logWritePermissionDenied();
                    }
                    // The second argument is false because this branch is reached only when the
                    // camera permission was not granted.
                    cameraController.updatePermissionState(writePermissionsGranted, false);
                }
            } else if (requestCode == REQ_CODE_START_GALLERY) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted write permission
                    Logger.info(TAG, "User granted write permissions");
                    getAnalytics().logWritePermissionGranted();
                    handleIncomingImages();
                    cameraController.updatePermissionState(true, false);
                    // null is passed for the view; openGallery does not use its parameter.
                    openGallery(null);
                } else {
                    Logger.error(TAG, "User denied write permissions");
                    getAnalytics().logWritePermissionDenied();
                    cameraController.updatePermissionState(false, false);
                }
            }
        } else {
            Logger.error(TAG, "cameraController has not been initialized yet, but is required in " +
                    "onRequestPermissionsResult");
        }
    }

    @Override
    protected void onResume() {
        Logger.info(TAG, this.getClass().getName() + " onResume");
        super.onResume();
        // The flag is not reset here, so a hand-off that started during creation also stops the
        // following onPause from pausing the camera.
        if (!suppressCameraLifecycle) {
            cameraController.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets onCreate tell, after recreation, whether the failed-prediction dialog was still
        // unanswered.
        outState.putBoolean(STATE_AWAITING_DIALOG_ACTION, awaitingDialogAction);
        super.onSaveInstanceState(outState);
    }

    public void onToggleCameraClick(View view) {
        Logger.info(TAG, "toggling the camera");
        // Controls stay disabled while the camera switches, so taps cannot reach a half-switched
        // camera.
        disableControls();
        cameraController.toggleCamera();
    }

    public void onToggleFlashClick(View view) {
        Logger.info(TAG, "toggling flash");
        cameraController.toggleFlash();
    }

    public void onToggleVideoModeClick(View view) {
        // Controls are disabled only when no recording is running, so a recording in progress
        // keeps its buttons usable.
        if(!CameraController.state.isVideoRecording()) {
            disableControls();
        }
        cameraController.toggleVideoMode();
    }

    /**
     * Controls are disabled first. When permission is missing, the helper requests it under
     * REQ_CODE_START_GALLERY, and a grant comes back through onRequestPermissionsResult, which
     * calls this method again.
     */
    public void openGallery(View view) {
        disableControls();
        if (PermissionHelper.INSTANCE.checkGalleryPermissions(this, true, REQ_CODE_START_GALLERY)) {
            launchGalleryPicker();
        }
    }

    /**
     * Null entries are skipped, the same as in disableControls.
     */
    public void enableControls() {
        Logger.debug(TAG, "Enabling control elements");
        for (View view : controlViews) {
            if (view != null) {
                view.setEnabled(true);
            }
        }
    }

    /**
     * Shows a hint if the permissions can no longer be requested and recreates the activity.
     *
     * @param view Layout element which called this method.
     */
    public void retryPermissionRequest(View view) {
        // shouldShowRequestPermissionRationale returns false after a "don't ask again" denial. The
        // hint appears on API 23 and up when the camera rationale is false and, above API 28, the
        // write rationale is false as well. On API 28 and lower only the camera rationale is
        // checked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ||
                        !(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                && !(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))) {
            Toast.makeText(MainApp.getAppContext(), R.string.denied_permissions_never_ask_again, Toast.LENGTH_LONG).show();
        }
        // Recreating runs onCreate again, which reruns the permission-dependent setup.
        recreate();
    }

    /**
     * Runs when the layout is swapped. Views from the old layout are gone, so the buttons are
     * looked up again and the list is rebuilt before they are enabled or disabled according to the
     * permission state.
     */
    public void onGuiChanged(boolean permissionsConfirmed) {
        Logger.debug(TAG, "MainActivity GUI changed");
        // Ads are set up here too, because the ad container may exist only after this layout
        // change.
        initAds();
        btnToggleFlash = findViewById(R.id.btnToggleFlash);
        btnOpenGallery = findViewById(R.id.btnOpenGallery);
        buttonCapture = findViewById(R.id.buttonCapture);
        btnToggleCamera = findViewById(R.id.btnToggleCamera);
        btnToggleVideoMode = findViewById(R.id.btnToggleVideoMode);
        controlViews = new LinkedList<>();
        controlViews.add(btnToggleFlash);
        controlViews.add(buttonCapture);
        controlViews.add(btnOpenGallery);
        controlViews.add(btnToggleCamera);
        controlViews.add(btnToggleVideoMode);
        if (permissionsConfirmed) {
            enableControls();
        } else {
            disableControls();
        }
    }

    @Override
    public NavigationSection getNavigationSection() {
        return NavigationSection.MAIN_SCANNER;
    }

    @Override
    protected int getOuterLayoutResId() {
        return R.layout.activity_outer_main;
    }

    /**
     * Recreating runs onCreate again, which builds a new CameraController.
     */
    public void retryCameraLoading(View view) {
        recreate();
    }
}
