package dates

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dates written as "yyyy-MM-dd HH:mm:ss" in the device's time zone. */
object DateUtils {
    @JvmStatic
    fun parseDate(text: String): Date? = try {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text)
    } catch (e: ParseException) {
        null
    }

    @JvmStatic
    fun now() = Date()
}
