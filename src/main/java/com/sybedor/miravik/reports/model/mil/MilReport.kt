/*
 * Holds one MIL report's vehicle details and readings as optional values, most of them kept as
 * strings.
 */
package com.sybedor.miravik.reports.model.mil

import com.sybedor.miravik.reports.model.Report
import kotlinx.datetime.Instant as ReportInstant

/**
 * The date goes to Report as epoch milliseconds, or as 0 when date is null, together with the id.
 */
data class MilReport(
    override val id: String,
    val date: ReportInstant?,
    val vin: String?,
    val timestamp: ReportInstant?,
    val odometer: Double?,
    val make: String?,
    val model: String?,
    val engine: String?,
    val milstatus: String?,
    val milicon: String?,
    val timelighton: String?,
    val distancelighton: String?,
    val timesinceclear: String?,
    val distancesinceclear: String?,
    val runtime: String?,
    val pdf: String?,
    val year: Long?
) : Report(id, date?.toEpochMilliseconds() ?: 0)
