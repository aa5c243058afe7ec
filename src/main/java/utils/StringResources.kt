/*
 * Looks up string resource text, either through a given Context or through MainApp's application
 * context.
 */
package utils

import android.content.Context
import androidx.annotation.StringRes
import com.quarinex.scanner.MainApp

/** Text of string resources. */
object StringResources {
    @JvmStatic
    fun get(@StringRes id: Int, context: Context): String = context.getString(id)

    /**
     * Same lookup as get; both simply call Context.getString.
     */
    @JvmStatic
    fun resolve(@StringRes id: Int, context: Context): String = context.getString(id)

    @JvmStatic
    fun getString(@StringRes id: Int): String = MainApp.getAppContext().getString(id)
}
