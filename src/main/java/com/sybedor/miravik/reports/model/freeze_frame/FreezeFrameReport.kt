package com.sybedor.miravik.reports.model.freeze_frame

import com.sybedor.miravik.reports.model.Report
import kotlinx.datetime.Instant as ReportInstant

/**
 * A missing date gives the base Report a time of 0.
 */
data class FreezeFrameReport(
    override val id: String,
    val year: Long?,
    val make: String?,
    val date: ReportInstant?,
    val vin: String?,
    val ffData: List<FfData>,
    val accessKey: String?,
    val outputName: String?,
    val templateName: String?,
    val odometer: Double?,
    val vehicleInfo: String?,
) : Report(
    id,
    date?.toEpochMilliseconds() ?: 0L
)
