/*
 * Measures its children in a frame whose height gets the same constraint as its width.
 */
package com.quarinex.scanner.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SquareLayout(ctx: Context, attrs: AttributeSet) : FrameLayout(ctx, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec is reused as the height spec, so an exact 300px width also fixes the
        // height at 300px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
