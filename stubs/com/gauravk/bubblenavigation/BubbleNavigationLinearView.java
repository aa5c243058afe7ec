// Replacement for the bubble-navigation library (not served on Maven Central): a row of
// BubbleToggleViews of which one is active; a tap on another item activates it and tells the
// listener.
package com.gauravk.bubblenavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.gauravk.bubblenavigation.listener.BubbleNavigationChangeListener;

public class BubbleNavigationLinearView extends LinearLayout implements View.OnClickListener {
    private BubbleNavigationChangeListener listener;
    private int currentActiveItemPosition = 0;

    public BubbleNavigationLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this);
        }
        updateActive();
    }

    private void updateActive() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BubbleToggleView) {
                ((BubbleToggleView) getChildAt(i)).setActive(i == currentActiveItemPosition);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int position = indexOfChild(v);
        if (position < 0 || position == currentActiveItemPosition) {
            return;
        }
        currentActiveItemPosition = position;
        updateActive();
        if (listener != null) {
            listener.onNavigationChanged(v, position);
        }
    }

    public void setCurrentActiveItem(int position) {
        currentActiveItemPosition = position;
        updateActive();
    }

    public int getCurrentActiveItemPosition() {
        return currentActiveItemPosition;
    }

    public void setNavigationChangeListener(BubbleNavigationChangeListener listener) {
        this.listener = listener;
    }
}
