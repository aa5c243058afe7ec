package com.quarinex.scanner.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Version of {@link AppCompatCheckBox} that allows for programs checking
 * or unchecking it without notifying the set {@link CompoundButton.OnCheckedChangeListener}.
 */
public class SiwaluCheckBox extends AppCompatCheckBox {

    /**
     * CompoundButton offers no getter for its listener, so it is kept here to restore it after
     * silent changes.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public SiwaluCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Sets the checked state of the widget,
     * maybe notifying the {@link CompoundButton.OnCheckedChangeListener} (if there is one set).
     *
     * @param notifyListener Boolean value, that if false, allows the method to suppress calling
     *                       the {@link CompoundButton.OnCheckedChangeListener},
     *                       and if true will lead to the listener being notified.
     */
    public void setCheckedMaybeNotify(boolean checked, boolean notifyListener) {
        // Detaching the listener around setChecked keeps this change silent. super is called so
        // the stored listener field stays intact.
        if (!notifyListener) {
            super.setOnCheckedChangeListener(null);
            super.setChecked(checked);
            super.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        else super.setChecked(checked);
    }

    /**
     * Same as in the default {@link AppCompatCheckBox}.
     */
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        // Stored first so that setCheckedMaybeNotify can put it back.
        this.onCheckedChangeListener = onCheckedChangeListener;
        super.setOnCheckedChangeListener(onCheckedChangeListener);
    }
}
