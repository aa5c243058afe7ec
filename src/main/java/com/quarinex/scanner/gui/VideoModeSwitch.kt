/*
 * Styles a switch as a photo/video mode toggle: on creation it sets custom thumb and track
 * drawables, then loads the photo and video thumb icons from the application context and tints
 * both black. If either getDrawable call returns null, the non-null assertions throw during
 * construction.
 */
package com.quarinex.scanner.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp

class VideoModeSwitch(context: Context, attrs: AttributeSet) : SwitchCompat(context, attrs) {

    init {
        setThumbResource(R.drawable.switch_toggle_video_mode_thumb)
        setTrackResource(R.drawable.switch_toggle_video_mode_track)

        // Tint the thumb icons black
        val photoThumbDrawable = ContextCompat.getDrawable(
            MainApp.getAppContext(),
            R.drawable.switch_toggle_video_mode_thumb_icon_photo
        )!!
        val videoThumbDrawable = ContextCompat.getDrawable(
            MainApp.getAppContext(),
            R.drawable.switch_toggle_video_mode_thumb_icon_video
        )!!

        photoThumbDrawable.setTint(ContextCompat.getColor(context, R.color.colorBlack))
        videoThumbDrawable.setTint(ContextCompat.getColor(context, R.color.colorBlack))
    }
}
