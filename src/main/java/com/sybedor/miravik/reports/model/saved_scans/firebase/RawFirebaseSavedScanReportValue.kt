/*
 * Holds the saved-scan value payload; because every field defaults to null, the class can be built
 * without arguments.
 */
package com.sybedor.miravik.reports.model.saved_scans.firebase

data class RawFirebaseSavedScanReportValue(
    val accessKey: String? = null,
    val data: RawFirebaseSavedScanReportValueData? = null,
    val outputName: String? = null,
    val templateName: String? = null,
    val healthCheckId: String? = null
)
