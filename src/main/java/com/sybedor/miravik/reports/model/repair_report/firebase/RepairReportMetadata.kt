/*
 * Vehicle details and timing of a repair report, with every field nullable and defaulting to null
 * when not supplied.
 */
package com.sybedor.miravik.reports.model.repair_report.firebase

data class RepairReportMetadata(
    val date: String? = null,
    val engine: String? = null,
    val isIosLegacy: Boolean? = null,
    val make: String? = null,
    val model: String? = null,
    val odometer: Double? = null,
    val timestamp: Long? = null,
    val vin: String? = null,
    val year: Long? = null,
)
