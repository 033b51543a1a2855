/*
 * Turns a raw saved-scan record and its id into a ScanReport, taking vehicle fields and the date
 * from metadata and the health check and modules from value.
 */
package com.sybedor.miravik.reports.model.saved_scans.firebase

import kotlinx.datetime.Instant as ReportInstant

import app.reports.ReportModelBuilder

import com.sybedor.miravik.reports.model.saved_scans.ScanReport

import java.text.ParseException

class SavedScanReportReportModelBuilder : ReportModelBuilder<RawFirebaseSavedScanReport, ScanReport>() {
    @Throws(ParseException::class)
    override fun buildFromFirebase(
        id: String,
        input: RawFirebaseSavedScanReport
    ): ScanReport {
        // buildInstant receives null when metadata or its date is missing.
        val instant: ReportInstant? = buildInstant(input.metadata?.date)

        // A missing value, data or module list yields an empty list, never null.
        return ScanReport(
            id,
            input.metadata?.year,
            input.metadata?.make,
            input.metadata?.model,
            instant,
            input.metadata?.vin,
            input.metadata?.odometer,
            input.value?.healthCheckId,
            input.value?.data?.module ?: listOf()
        )
    }
}
