// Stand-in for com.moxun:tagcloudlib (TagCloudView), which Maven Central does not serve: a small view that lays the
// adapter's tags out on a sphere (front tags large and opaque, back tags small and faded) that a drag turns.
package com.moxun.tagcloudlib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class TagCloudView extends ViewGroup {
    private TagsAdapter adapter;
    private float[][] points = new float[0][];
    private double angle;
    private float lastX;

    public TagCloudView(Context context) { super(context); }

    public TagCloudView(Context context, AttributeSet attrs) { super(context, attrs); }

    public TagsAdapter getAdapter() { return adapter; }

    /** Adds one child per tag and places them evenly on a sphere (Fibonacci lattice). */
    public void setAdapter(TagsAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        int n = adapter == null ? 0 : adapter.getCount();
        points = new float[n][];
        for (int i = 0; i < n; i++) {
            View v = adapter.getView(getContext(), i, this);
            adapter.onThemeColorChanged(v, Color.DKGRAY);
            addView(v);
            double y = n == 1 ? 0 : 1 - 2.0 * i / (n - 1), r = Math.sqrt(1 - y * y), phi = i * Math.PI * (3 - Math.sqrt(5));
            points[i] = new float[]{(float) (Math.cos(phi) * r), (float) y, (float) (Math.sin(phi) * r)};
        }
        requestLayout();
    }

    /** A horizontal drag turns the sphere around its vertical axis. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE && getWidth() > 0) {
            angle += (e.getX() - lastX) / getWidth() * Math.PI;
            requestLayout();
        }
        lastX = e.getX();
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float cx = (r - l) / 2f, cy = (b - t) / 2f, radius = Math.min(cx, cy) * 0.8f;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (int i = 0; i < getChildCount() && i < points.length; i++) {
            View v = getChildAt(i);
            float[] p = points[i];
            float x = (float) (p[0] * cos + p[2] * sin), z = (float) (p[2] * cos - p[0] * sin);
            float depth = (z + 2) / 3f; // 1/3 at the back, 1 at the front
            v.setScaleX(depth);
            v.setScaleY(depth);
            v.setAlpha(depth);
            int left = Math.round(cx + x * radius - v.getMeasuredWidth() / 2f), top = Math.round(cy + p[1] * radius - v.getMeasuredHeight() / 2f);
            v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
        }
    }
}
