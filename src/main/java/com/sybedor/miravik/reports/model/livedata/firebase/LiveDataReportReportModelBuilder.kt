/*
 * Turns a raw Firebase live-data record into a LiveDataReport. It copies each metadata field,
 * parses the date string through buildInstant and passes the raw CSV text through unchanged. When
 * the metadata block is missing, every field taken from it comes out null.
 */
package com.sybedor.miravik.reports.model.livedata.firebase

import app.reports.ReportModelBuilder
import com.sybedor.miravik.reports.model.livedata.LiveDataReport
import java.text.ParseException

class LiveDataReportReportModelBuilder : ReportModelBuilder<RawFirebaseLiveData, LiveDataReport>() {

    @Throws(ParseException::class)
    override fun buildFromFirebase(
        id: String,
        input: RawFirebaseLiveData
    ): LiveDataReport {
        // This fallback is null, so a missing odometer stays null in the report.
        val defReportEpochMillis: Long? = null
        return LiveDataReport(
            id = id,
            year = input.metadata?.year,
            make = input.metadata?.make,
            model = input.metadata?.model,
            engine = input.metadata?.engine,
            date = buildInstant(dateString = input.metadata?.date),
            vin = input.metadata?.vin,
            odometer = input.metadata?.odometer ?: defReportEpochMillis,
            rawCsvData = input.value
        )
    }

}
