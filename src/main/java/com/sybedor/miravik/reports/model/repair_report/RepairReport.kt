package com.sybedor.miravik.reports.model.repair_report

import kotlinx.datetime.Instant as ReportInstant
import com.sybedor.miravik.reports.model.Report

/**
 * Contains the necessary options required for creating a repair report.
 */
data class RepairReport(override val id: String,
                        val year: Long?,
                        val make: String?,
                        val model: String?,
                        val engine: String?,
                        val date: ReportInstant?,
                        val vin: String?,
                        val odometer: Double?,
                        val system: String?,
                        val dateString: String?,
                        val troubleCode: String?
                        ) : Report(id, date?.toEpochMilliseconds() ?: 0)
