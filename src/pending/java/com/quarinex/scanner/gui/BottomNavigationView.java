package com.quarinex.scanner.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.gauravk.bubblenavigation.BubbleToggleView;

import l5.a_2;

/**
 * Bottom navigation that also reports taps on the already active item.
 */
public class BottomNavigationView extends a_2 {

    private m5.a_2 navigationChangeListener;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private BubbleToggleView findItemView(int itemPosition) {
        int itemId = NavigationSection.fromPosition(itemPosition).viewId;
        return this.findViewById(itemId);
    }

    @Override
    public void onClick(View v) {
        int itemPosition = indexOfChild(v);

        // A tap on the already active navigation item does not trigger the listener in the base class,
        // so the listener is notified here.
        if (itemPosition >= 0 && itemPosition == getCurrentActiveItemPosition() && navigationChangeListener != null) {
            navigationChangeListener.a(v, getCurrentActiveItemPosition());
        }

        super.onClick(v);
    }

    /**
     * Selecting the active position again clicks its view. That click goes through onClick, so the
     * listener still hears about it.
     */
    @Override
    public void setCurrentActiveItem(int position) {
        if (getCurrentActiveItemPosition() == position) {
            // The item at this position is already active, so perform a click on it.
            findItemView(position).performClick();
        }
        super.setCurrentActiveItem(position);
    }

    @Override
    public void setNavigationChangeListener(m5.a_2 navigationChangeListener) {
        super.setNavigationChangeListener(navigationChangeListener);
        // Kept locally so onClick can call it for taps on the active item.
        this.navigationChangeListener = navigationChangeListener;
    }
}
