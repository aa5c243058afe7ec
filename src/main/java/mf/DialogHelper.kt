package mf

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.view.Window

/** Dialogs built around a view. */
object DialogHelper {
    /** A dialog without a title that shows [content] as wide as the screen allows. */
    @JvmStatic
    fun createDialog(content: View, activity: Activity): Dialog = Dialog(activity).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(content)
        setCanceledOnTouchOutside(true)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
