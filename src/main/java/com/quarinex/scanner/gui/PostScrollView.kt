package com.quarinex.scanner.gui

import android.content.Context
import android.widget.ScrollView

/** Scrolls a post card that is taller than its dialog. */
class PostScrollView(context: Context) : ScrollView(context) {
    init {
        isFillViewport = true
    }
}
