/*
 * Reads a string resource through the app context, needing no activity.
 */
package mf

import androidx.annotation.StringRes
import com.quarinex.scanner.MainApp

object ResourceUtils {
    @JvmStatic
    fun getString(@StringRes id: Int): String = MainApp.getAppContext().getString(id)
}
