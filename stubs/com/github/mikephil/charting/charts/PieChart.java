// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not on Maven Central): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

/** A ring (or disc) of slices drawn on a Canvas; slice angles follow the entry values. */
public class PieChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private ChartData<IPieDataSet> data;
    private float offLeft, offTop, offRight, offBottom;
    private int holeColor = Color.WHITE, centerTextColor = Color.BLACK, entryLabelColor = Color.WHITE;
    /**
     * Stored but never drawn, whereas the library draws a translucent circle just outside the
     * hole.
     */
    private int transparentCircleColor = Color.WHITE, transparentCircleAlpha = 100;
    /**
     * rotationEnabled and highlightPerTap are only stored: there is no touch handling here,
     * whereas the library rotates on drag and highlights a tapped slice.
     */
    private boolean drawHole = true, drawCenterText = true, rotationEnabled = true, highlightPerTap = true;
    private boolean drawEntryLabels = true;
    private float centerTextSize = 12f, holeRadius = 50f, transparentCircleRadius = 55f, entryLabelTextSize = 13f;
    private float rotationAngle = 270f;
    private CharSequence centerText = "";
    private float phaseY = 1f;

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        // Used as raw pixels; the library converts extra offsets from dp.
        offLeft = left; offTop = top; offRight = right; offBottom = bottom;
    }
    public void setHoleColor(int color) { holeColor = color; }
    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }
    public void setCenterTextColor(int color) { centerTextColor = color; }
    public void setCenterTextSize(float size) { centerTextSize = size; }
    public void setCenterText(CharSequence text) { centerText = text == null ? "" : text; }
    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }
    public void setHoleRadius(float percent) { holeRadius = percent; }
    public void setTransparentCircleColor(int color) { transparentCircleColor = color; }
    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }
    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }
    public void setRotationAngle(float angle) { rotationAngle = angle; }
    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }
    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }
    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; }
    public void setEntryLabelColor(int color) { entryLabelColor = color; }
    public void setEntryLabelTextSize(float size) { entryLabelTextSize = size; }
    public void setData(ChartData<IPieDataSet> data) { this.data = data; }
    public ChartData<IPieDataSet> getData() { return data; }
    /**
     * Redraws at once, whereas the library's notifyDataSetChanged only recomputes and needs an
     * invalidate() to redraw.
     */
    public void notifyDataSetChanged() { invalidate(); }
    /** Drops the data; the chart draws nothing until new data is set. */
    public void clear() { data = null; invalidate(); }

    /** Grows the slices from 0 to their full angle over the given time. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = easing.getInterpolation((float) a.getAnimatedValue());
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data the library draws its no-data text, while this stub leaves the view blank.
        if (data == null || data.getDataSet() == null) return;
        IPieDataSet set = data.getDataSet();
        float w = getWidth() - offLeft - offRight, h = getHeight() - offTop - offBottom;
        float radius = Math.min(w, h) / 2f;
        if (radius <= 0) return;
        float cx = offLeft + w / 2f, cy = offTop + h / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) total += set.getEntryForIndex(i).getValue();
        if (total <= 0f) return;

        // With a hole the slices are drawn as a ring (a stroked arc), so a transparent hole stays see-through.
        float ringWidth = drawHole ? radius * (1f - holeRadius / 100f) : 0f;
        if (drawHole) {
            float r = radius - ringWidth / 2f;
            oval.set(cx - r, cy - r, cx + r, cy + r);
            slicePaint.setStyle(Paint.Style.STROKE);
            slicePaint.setStrokeWidth(ringWidth);
        } else {
            slicePaint.setStyle(Paint.Style.FILL);
        }
        float angle = rotationAngle;
        // Slice space is taken as degrees of arc here, whereas the library treats it as a dp
        // distance between slices.
        float gap = set.getEntryCount() > 1 ? set.getSliceSpace() : 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getValue() / total * 360f * phaseY;
            slicePaint.setColor(set.getColor(i));
            if (Color.alpha(set.getColor(i)) != 0 && sweep > gap) {
                canvas.drawArc(oval, angle + gap / 2f, sweep - gap, !drawHole, slicePaint);
            }
            angle += sweep;
        }
        if (drawHole && Color.alpha(holeColor) != 0) {
            slicePaint.setStyle(Paint.Style.FILL);
            slicePaint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius - ringWidth, slicePaint);
        }
        if (drawHole && drawCenterText && centerText.length() > 0) {
            textPaint.setColor(centerTextColor);
            // Scaled by scaledDensity, so the font scale applies, whereas the library converts the
            // center text size with the plain dp density.
            textPaint.setTextSize(centerTextSize * getResources().getDisplayMetrics().scaledDensity);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(centerText.toString(), cx, cy + textPaint.getTextSize() / 3f, textPaint);
        }
    }
}
