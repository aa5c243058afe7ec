package com.quarinex.scanner.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.gauravk.bubblenavigation.BubbleNavigationLinearView;
import com.gauravk.bubblenavigation.BubbleToggleView;
import com.gauravk.bubblenavigation.listener.BubbleNavigationChangeListener;

/**
 * Bottom navigation that also reports taps on the already active item.
 */
public class BottomNavigationView extends BubbleNavigationLinearView {

    private BubbleNavigationChangeListener navigationChangeListener;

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
            navigationChangeListener.onNavigationChanged(v, getCurrentActiveItemPosition());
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
    public void setNavigationChangeListener(BubbleNavigationChangeListener navigationChangeListener) {
        super.setNavigationChangeListener(navigationChangeListener);
        // Kept locally so onClick can call it for taps on the active item.
        this.navigationChangeListener = navigationChangeListener;
    }
}
