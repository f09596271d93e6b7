package com.welderio.android.foundation.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Sentinel day value for an unknown time. */
const val UNKNOWN_DAY = Long.MIN_VALUE

/** Parse an RFC3339 [s] to epoch millis, or null if blank/unparseable. */
fun parseIso(s: String?): Long? = if (s.isNullOrBlank()) null else try {
    Instant.parse(s).toEpochMilli()
} catch (e: Exception) {
    // Any parse failure gives null, the same as blank input, so callers cannot tell the two apart.
    null
}

/** Epoch millis of the start of the device-local day containing [epochMillis]. */
fun startOfDay(epochMillis: Long): Long {
    // Group by the device-local calendar day.
    val zone = ZoneId.systemDefault()
    return Instant.ofEpochMilli(epochMillis)
        .atZone(zone).toLocalDate()
        .atStartOfDay(zone).toInstant().toEpochMilli()
}

/** Format epoch millis with [pattern] in the device-local zone. */
fun formatEpoch(epochMillis: Long, pattern: String): String =
    DateTimeFormatter.ofPattern(pattern)
        // Render in the device-local zone.
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(epochMillis))

/** "HH:mm" for epoch millis. */
fun hhmm(epochMillis: Long): String = formatEpoch(epochMillis, "HH:mm")

/** "HH:mm:ss" for epoch millis. */
fun clock(epochMillis: Long): String = formatEpoch(epochMillis, "HH:mm:ss")

/** Day section label: "Today" / "Yesterday" / "Mon D" / unknown. */
fun dayLabel(day: Long): String {
    // Checked first so the sentinel shows the unknown label instead of a far-past date.
    if (day == UNKNOWN_DAY) return tr("common.time_unknown")
    val zone = ZoneId.systemDefault()
    val d = Instant.ofEpochMilli(day).atZone(zone).toLocalDate()
    // Today is taken in the same zone as d. The result depends on the current date, so a stored
    // label goes stale after midnight.
    val today = LocalDate.now(zone)
    // Compares calendar dates, so any millis within a day match, not only startOfDay output.
    return when (d) {
        today -> tr("common.today")
        today.minusDays(1) -> tr("common.yesterday")
        else -> formatEpoch(day, "MMM d")
    }
}
