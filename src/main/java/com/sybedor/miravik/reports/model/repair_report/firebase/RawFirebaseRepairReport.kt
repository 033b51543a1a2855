/*
 * Holds a stored repair report as optional metadata and value parts.
 */
package com.sybedor.miravik.reports.model.repair_report.firebase

data class RawFirebaseRepairReport(
    val metadata: RepairReportMetadata? = null,
    val value: RepairReportValue? = null,
)
