/*
 * A nullable pairing of a saved scan's metadata with its value payload.
 */
package com.sybedor.miravik.reports.model.saved_scans.firebase

data class RawFirebaseSavedScanReport(
    val metadata: RawFirebaseSavedScanMetaData? = null,
    val value: RawFirebaseSavedScanReportValue? = null
)
