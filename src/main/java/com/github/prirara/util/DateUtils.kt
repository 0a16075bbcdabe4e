/*
 * Formats epoch milliseconds with the given pattern, in the US locale and the default time zone.
 */
package com.github.prirara.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    fun longToString(time: Long, format: String): String =
        SimpleDateFormat(format, Locale.US).format(Date(time))
}
