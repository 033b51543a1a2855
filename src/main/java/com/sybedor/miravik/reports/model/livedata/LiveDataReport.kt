/*
 * Holds one live data recording's vehicle details and raw CSV text, and passes the recording date
 * to Report as its timestamp.
 */
package com.sybedor.miravik.reports.model.livedata

import kotlinx.datetime.Instant as ReportInstant
import com.sybedor.miravik.reports.model.Report

/**
 * A null date gives Report a timestampMillis of 0.
 */
data class LiveDataReport(
    override val id: String,
    val year: Long?,
    val make: String?,
    val model: String?,
    val engine: String?,
    val date: ReportInstant?,
    val vin: String?,
    val odometer: Long?,
    /**
     * The raw CSV data of the live data recording.
     * */
    val rawCsvData: String?,
): Report(
    timestampMillis = date?.toEpochMilliseconds() ?: 0,
    id = id,
)
