package mf

import com.quarinex.scanner.MainApp

/** The text of this string resource id. */
fun Int.get(): String = MainApp.getAppContext().getString(this)
