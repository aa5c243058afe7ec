package mf

import java.util.Locale

object LocaleUtils {
    /** Two-letter language code of the device, e.g. "en". */
    @JvmStatic
    fun getDeviceLanguage(): String = Locale.getDefault().language.ifEmpty { "en" }
}
