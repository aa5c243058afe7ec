package com.quarinex.scanner.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * AppBarLayout behavior whose reaction to nested scrolling can be switched off.
 */
public class DisableableAppBarLayoutBehavior extends AppBarLayout.Behavior {

    private boolean enabled = true;

    public DisableableAppBarLayoutBehavior() {}

    /**
     * This signature lets CoordinatorLayout create the behavior when it is named in a layout file.
     */
    public DisableableAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Workaround for enabling or disabling {@code AppbarLayout}'s {@code NestedScrolling} behavior.
     * Only if {@code enabled} is set to {@code true}, the superclass is consulted.
     * */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // Returning false declines the nested scroll, so the app bar ignores the scrolling
        // content.
        return enabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }
}
