/*
 * Rebuilds a MilReport from its raw Firebase form, reading vehicle details from the metadata and
 * MIL readings from the value data. If the metadata or value section is missing, the fields it
 * would supply are left null instead of failing.
 */
package com.sybedor.miravik.reports.model.mil.firebase

import app.reports.ReportModelBuilder
import com.sybedor.miravik.reports.model.mil.MilReport
import java.text.ParseException

class MilReportReportModelBuilder : ReportModelBuilder<RawFirebaseMilReport, MilReport>() {
    @Throws(ParseException::class)
    override fun buildFromFirebase(
        id: String,
        input: RawFirebaseMilReport
    ): MilReport {
        // One parsed instant fills both date slots of the report.
        val reportDate = buildInstant(input.metadata?.date)
        val milData = input.value?.data
        // The argument before year is always passed as null.
        return MilReport(
            id,
            reportDate,
            input.metadata?.vin,
            reportDate,
            input.metadata?.odometer,
            input.metadata?.make,
            input.metadata?.model,
            input.metadata?.engine,
            milData?.milstatus,
            milData?.milicon,
            milData?.timelighton,
            milData?.distancelighton,
            milData?.timesinceclear,
            milData?.distancesinceclear,
            milData?.runtime,
            null,
            input.metadata?.year
        )
    }
}
