package mf

import java.text.DateFormat
import java.util.Date

object DateFormatter {
    /** Date and time in the device's short style. */
    @JvmStatic
    fun format(date: Date): String = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
}
