/*
 * Converts between kotlinx Instant and java.util.Date and formats them as English display strings
 * or as file-name timestamps. Display formatting and parsing use the same pattern, so a formatted
 * display string parses back to the same minute.
 */
package com.sybedor.miravik.utils

import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    fun formatDisplayDate(d: Instant?): String? {
        return toJavaDate(d)?.let { date ->
            SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH).format(date)
        }
    }

    /**
     * A string in any other shape makes SimpleDateFormat.parse throw ParseException. The 0L
     * fallback covers only a null result.
     */
    fun parseDateToMillis(dateString: String): Long {
        val format = SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.ENGLISH)
        return format.parse(dateString)?.time ?: 0L
    }

    /**
     * Uses only underscores and hyphens as separators, with no spaces, colons or commas, and
     * includes seconds.
     */
    fun formatFileTimestamp(date: Date): String {
        return SimpleDateFormat("MMM_dd_yyyy_hh-mm-ss-a", Locale.US).format(date)
    }

    fun toJavaDate(d: Instant?): Date? {
        // A null input gives a null result, and the conversion keeps millisecond precision.
        return d?.let { Date.from(it.toJavaInstant()) }
    }

    fun fromJavaDate(date: Date): Instant {
        return Instant.fromEpochMilliseconds(date.time)
    }
}
