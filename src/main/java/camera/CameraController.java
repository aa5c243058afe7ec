/*
 * Connects a VirtualCamera to the main activity's views. The constructor checks the camera
 * permission: if it is granted, the camera opens; otherwise the denied view is shown and the
 * permissions are requested. takePicture either takes a photo or, in video mode, starts a clip and
 * stops it on a second tap or after CLIP_MS. Each capture is written to the cache's camera folder
 * and handed to the activity as a new history entry. pause, resume and release follow the
 * activity's lifecycle, and the static state carries the video mode and recording flags.
 */
package camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.activities.MainActivity;
import com.quarinex.scanner.camera.CameraException;
import com.quarinex.scanner.camera.device.VirtualCamera;

import java.io.File;
import java.io.IOException;

import input.ImageInput;
import input.InputImageOrVideo;
import input.InputSource;
import input.InputVideo;
import util.Logger;

/**
 * Drives the camera of the main screen: permissions, preview, photo and video capture, flash and
 * camera switching. A captured photo or video becomes a new history entry of the main screen.
 */
public class CameraController {
    private static final String TAG = "CameraController";
    /**
     * The permission result reaches the activity under this request code.
     */
    private static final int REQ_CODE_START_CAMERA_PREVIEW = 103;

    /** What the camera is doing, shared with the main screen. */
    public static final State state = new State();

    private final MainActivity activity;
    private final VirtualCamera camera = new VirtualCamera();
    private int facing = VirtualCamera.FACING_BACK;
    private File videoFile;
    /** A video clip ends by itself after CLIP_MS (a second tap on capture cancels it before). */
    private static final long CLIP_MS = 3000;
    /**
     * Runs on the main looper, so the clip's automatic stop calls takePicture on the main thread.
     */
    private final Handler clipEnd = new Handler(Looper.getMainLooper());

    public static class State {
        private boolean videoMode;
        private boolean videoRecording;

        public boolean isVideoMode() {
            return videoMode;
        }

        public boolean isVideoRecording() {
            return videoRecording;
        }
    }

    public CameraController(MainActivity activity) {
        this.activity = activity;
        if (hasPermissions()) {
            onPermissionsGranted();
        } else {
            // On API 28 and lower, write storage is requested together with the camera permission.
            String[] permissions = Build.VERSION.SDK_INT <= 28
                    ? new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    : new String[]{Manifest.permission.CAMERA};
            showState(R.id.containerPermissionDenied);
            activity.onGuiChanged(false);
            ActivityCompat.requestPermissions(activity, permissions, REQ_CODE_START_CAMERA_PREVIEW);
        }
    }

    private boolean hasPermissions() {
        // Only the camera permission decides whether the camera may open; storage does not.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** Shows one of the preview, permission-denied and camera-error views and hides the others. */
    private void showState(int visibleId) {
        // Views missing from the layout are skipped.
        for (int id : new int[]{R.id.cameraPreview, R.id.containerPermissionDenied, R.id.containerCameraError}) {
            View view = activity.findViewById(id);
            if (view != null) {
                view.setVisibility(id == visibleId ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Opens the camera with the current facing. A RuntimeException switches to the error view
     * instead of propagating.
     */
    public void onPermissionsGranted() {
        try {
            camera.open(facing);
            showPreview();
            activity.onGuiChanged(true);
        } catch (RuntimeException e) {
            Logger.error(TAG, "Could not open the camera: " + e);
            showState(R.id.containerCameraError);
            activity.onGuiChanged(false);
        }
    }

    /** The camera is denied; the gallery stays usable when storage may be written. */
    public void updatePermissionState(boolean writePermissionsGranted, boolean cameraPermissionsGranted) {
        // Either flag opens the camera; the write flag only decides whether the gallery button is
        // enabled.
        if (cameraPermissionsGranted || hasPermissions()) {
            onPermissionsGranted();
            return;
        }
        showState(R.id.containerPermissionDenied);
        activity.onGuiChanged(false);
        View gallery = activity.findViewById(R.id.btnOpenGallery);
        if (gallery != null) {
            gallery.setEnabled(writePermissionsGranted);
        }
    }

    private void showPreview() {
        showState(R.id.cameraPreview);
        ImageView preview = activity.findViewById(R.id.cameraPreview);
        if (preview != null) {
            // The preview shows one frame, taken each time showPreview runs, that is after opening
            // the camera and after toggling the flash.
            preview.setImageBitmap(camera.frame());
        }
    }

    public boolean isTakingPicture() {
        // Only a running video counts; a photo capture never sets this flag.
        return state.videoRecording;
    }

    /** Takes a photo, or starts or finishes a video in video mode. */
    public void takePicture() {
        try {
            if (state.videoMode) {
                if (!state.videoRecording) {
                    videoFile = newMediaFile("mjpeg");
                    camera.startRecording(videoFile);
                    state.videoRecording = true;
                    File clip = videoFile;
                    // The clip is checked by identity so that an old timer does nothing. For
                    // example, a clip A started at 0 s and stopped by hand at 1 s leaves its timer
                    // pending; if clip B starts at 2 s, A's timer fires at 3 s, sees videoFile is
                    // B and does nothing.
                    clipEnd.postDelayed(() -> { if (state.videoRecording && videoFile == clip) takePicture(); }, CLIP_MS);
                    // Keeps the capture button usable so that a second tap can stop the clip.
                    activity.findViewById(R.id.buttonCapture).setEnabled(true);
                    return;
                }
                // A second tap while recording stops the clip and hands it on.
                camera.stopRecording();
                state.videoRecording = false;
                deliver(new InputVideo(Uri.fromFile(videoFile), InputSource.CAMERA));
            } else {
                File photo = newMediaFile("jpg");
                camera.takePhoto(photo);
                deliver(new ImageInput(Uri.fromFile(photo), InputSource.CAMERA));
            }
        } catch (IOException | RuntimeException e) {
            // On any failure the recording flag is cleared and the controls are re-enabled, so the
            // next tap starts fresh.
            Logger.logException(new CameraException.PhotoTakingException(e));
            state.videoRecording = false;
            activity.enableControls();
        }
    }

    private File newMediaFile(String extension) {
        File dir = new File(activity.getCacheDir(), "camera");
        dir.mkdirs();
        return new File(dir, "capture_" + System.currentTimeMillis() + "." + extension);
    }

    private void deliver(InputImageOrVideo input) {
        activity.enableControls();
        activity.startHistoryEntry(new InputImageOrVideo[]{input}, true);
    }

    /** Stops a running video without using it. */
    public void cancelCapture(boolean notify) {
        // Drops the pending automatic stop so that a cancelled clip is never stopped and delivered
        // later.
        clipEnd.removeCallbacksAndMessages(null);
        try {
            camera.stopRecording();
        } catch (IOException e) {
            Logger.logException(e);
        }
        if (videoFile != null) {
            // Removes the cancelled clip's file from the cache.
            videoFile.delete();
        }
        state.videoRecording = false;
        activity.enableControls();
    }

    public void toggleCamera() {
        // Closes the camera and reopens it facing the other way; if opening fails, the error view
        // is shown.
        facing = facing == VirtualCamera.FACING_BACK ? VirtualCamera.FACING_FRONT : VirtualCamera.FACING_BACK;
        camera.close();
        onPermissionsGranted();
    }

    public void toggleFlash() {
        // The flash setting changes even while the camera is closed; the preview is refreshed only
        // when it is open.
        camera.setFlash(!camera.isFlashOn());
        if (camera.isOpen()) {
            showPreview();
        }
    }

    public boolean isFlashOn() {
        return camera.isFlashOn();
    }

    public int getFacing() {
        return facing;
    }

    public void toggleVideoMode() {
        // The mode cannot change during a recording; the attempt is logged, not thrown.
        if (state.videoRecording) {
            Logger.logException(new CameraException.CannotChangeDuringCapturing("toggle video mode"));
            return;
        }
        state.videoMode = !state.videoMode;
        activity.enableControls();
    }

    public void pause() {
        // Pausing discards a running clip rather than delivering it.
        if (state.videoRecording) {
            cancelCapture(false);
        }
        camera.close();
    }

    public void resume() {
        // Reopens only with the camera permission and only if the camera is not already open.
        if (hasPermissions() && !camera.isOpen()) {
            onPermissionsGranted();
        }
    }

    public void release() {
        pause();
    }
}
