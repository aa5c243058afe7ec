// Replacement for the bubble-navigation library (not served on Maven Central): one item, a label
// with its icon above, drawn opaque while active and faded while not.
package com.gauravk.bubblenavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class BubbleToggleView extends AppCompatTextView {
    private boolean active;

    public BubbleToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setActive(false);
    }

    public void setActive(boolean active) {
        this.active = active;
        setAlpha(active ? 1f : 0.55f);
    }

    public boolean isActive() {
        return active;
    }
}
