package utils

import android.text.TextUtils
import com.quarinex.horsescanner.R
import com.quarinex.scanner.MainApp
import settings.AppSettings

/** Rich text of what the app shares. */
object ShareContent {
    /** A link to the app's download page, named after the app. */
    @JvmStatic
    fun htmlText(): String {
        val link = TextUtils.htmlEncode(AppSettings.get().downloadLink)
        return "<a href=\"$link\">" + TextUtils.htmlEncode(MainApp.getAppContext().getString(R.string.app_name)) + "</a>"
    }
}
