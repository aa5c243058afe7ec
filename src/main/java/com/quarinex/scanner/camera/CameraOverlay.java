/*
 * Darkens the camera preview everywhere except a rounded, horizontally padded square centred on
 * the display, which marks the part of the photo that is kept for classification. The square is
 * computed once, in the constructor, from the full display size. The overlay bitmap is built on
 * the first draw and reused for every later draw. Touches outside the square are consumed, while
 * touches inside it go to the default View handling.
 */
package com.quarinex.scanner.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.quarinex.horsescanner.R;

/**
 * 
 * The CameraOverlay displays also the square to make a foto that get cutted to classify the picture
 * 
 *
 */
public class CameraOverlay extends View {

    /**
     * In full-display pixels, for example (48, 468, 1032, 1452) on a 1080×1920 display with 48 px
     * padding.
     */
    private RectF centeredSquare;
    /**
     * Null until the first onDraw, which then fills it at the view's size.
     */
    private Bitmap overlayBitmap;

    public CameraOverlay (Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, because computeCenteredSquare casts it to one.
        centeredSquare = computeCenteredSquare();
    }

    private RectF computeCenteredSquare() {
        // Use the real metrics to get the actual screen size, including a visible navigation bar.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        int deviceWidth = dm.widthPixels;
        int deviceHeight = dm.heightPixels;

        float squareSidePadding = getResources().getDimension(R.dimen.activity_padding);
        // The side is the display width minus the padding on both sides, for example 1080 − 2·48 =
        // 984.
        float squareSide = deviceWidth - (2 * squareSidePadding);
        // Centres the square vertically, for example (1920 − 984) / 2 = 468 from the top.
        float centeredVerticalOffset = (deviceHeight - squareSide) / 2; // get the offset from top
        return new RectF(squareSidePadding, centeredVerticalOffset,
                squareSidePadding + squareSide, centeredVerticalOffset + squareSide);
    }

    private void createOverlayBitmap() {
        overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.colorCameraOverlay));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        paint.setColor(Color.TRANSPARENT);
        // SRC_OUT with a transparent source clears the destination wherever the round rect is
        // drawn, punching a see-through hole in the filled overlay.
        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_OUT));
        float cornerRadius = getResources().getDimension(R.dimen.corner_radius_default);
        canvas.drawRoundRect(centeredSquare, cornerRadius, cornerRadius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (overlayBitmap == null) {
            createOverlayBitmap();
        }
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returns true, consuming the event, when the raw screen point lies outside the square.
        // Otherwise it falls back to View's handling.
        return !centeredSquare.contains(e.getRawX(), e.getRawY()) || super.onTouchEvent(e);
    }

    public RectF getCenteredSquare() {
        return centeredSquare;
    }

}
