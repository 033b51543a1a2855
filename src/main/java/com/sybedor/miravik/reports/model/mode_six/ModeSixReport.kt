/*
 * Describes a mode six report made of vehicle fields and its info rows, and feeds the id and a
 * timestamp to the Report base.
 */
package com.sybedor.miravik.reports.model.mode_six

import kotlinx.datetime.Instant as ReportInstant
import com.sybedor.miravik.reports.model.Report

/**
 * The base timestamp is date in epoch milliseconds, or 0 when date is null.
 */
data class ModeSixReport(
    override val id : String,
    val date : ReportInstant?,
    val engine : String?,
    val make : String?,
    val model : String?,
    val odometer : Double?,
    val vin : String?,
    val year : Long?,
    val outputName : String?,
    val templateName : String?,
    val modeSixInfo : List<ModeSixInfo>
): Report(
    id = id,
    timestampMillis = date?.toEpochMilliseconds() ?: 0
)
