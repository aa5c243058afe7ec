// Stand-in for the phone's camera (a device, not rebuilt here). It "sees" the image it is fed
// (feed(), or the image file named by the system property scanner.camera.image), else a plain
// test scene, and writes photos as JPEG and videos as a motion-JPEG stream of its frames.
package com.quarinex.scanner.camera.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VirtualCamera {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    private static Bitmap fed;

    private int facing = FACING_BACK;
    private boolean flash;
    private boolean open;
    private OutputStream recording;

    /** What the camera sees from now on. */
    public static synchronized void feed(Bitmap scene) {
        fed = scene;
    }

    public void open(int facing) {
        this.facing = facing;
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public int getFacing() {
        return facing;
    }

    public void setFlash(boolean on) {
        flash = on;
    }

    public boolean isFlashOn() {
        return flash;
    }

    /** The current frame. */
    public synchronized Bitmap frame() {
        if (!open) {
            throw new IllegalStateException("Camera is not open");
        }
        if (fed != null) {
            return fed;
        }
        String path = System.getProperty("scanner.camera.image");
        if (path != null && new File(path).exists()) {
            return BitmapFactory.decodeFile(path);
        }
        Bitmap scene = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(facing == FACING_BACK ? Color.rgb(120, 170, 90) : Color.rgb(200, 180, 160));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(flash ? Color.rgb(150, 100, 60) : Color.rgb(110, 70, 40));
        canvas.drawOval(120, 160, 360, 320, paint);
        return scene;
    }

    public void takePhoto(File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            frame().compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
    }

    public void startRecording(File target) throws IOException {
        recording = new FileOutputStream(target);
        recordFrame();
    }

    /** Adds the current frame to the running recording. */
    public void recordFrame() throws IOException {
        if (recording != null) {
            frame().compress(Bitmap.CompressFormat.JPEG, 80, recording);
        }
    }

    public boolean isRecording() {
        return recording != null;
    }

    public void stopRecording() throws IOException {
        if (recording != null) {
            recordFrame();
            recording.close();
            recording = null;
        }
    }
}
