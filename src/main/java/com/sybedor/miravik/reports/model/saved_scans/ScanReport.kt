/*
 * Models one saved vehicle scan and hands its id and timestamp up to the shared Report type.
 */
package com.sybedor.miravik.reports.model.saved_scans

import com.sybedor.miravik.reports.model.Report
import com.sybedor.miravik.reports.model.saved_scans.firebase.Module
import kotlinx.datetime.Instant as ReportInstant

/**
 * A missing date becomes 0L epoch milliseconds in the Report constructor, so the base type always
 * gets a number.
 */
data class ScanReport(
    override val id: String,
    val year: Long?,
    val make: String?,
    val model: String?,
    val date: ReportInstant?,
    val vin: String?,
    val odometer: Long?,
    val healthCheckId: String?,
    val modules: List<Module>
) : Report(
    id,
    date?.toEpochMilliseconds() ?: 0L
)
