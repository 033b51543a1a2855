/*
 * Copies a legacy MILReport into the MilReport model one field at a time. It converts the report's
 * two Java dates and derives make, model, year and the numeric id from the VIN. The MIL status,
 * icon, time and distance counters and the pdf value pass through unchanged.
 */
package app.report.converter

import com.sybedor.miravik.reports.legacy.MILReport
import com.sybedor.miravik.reports.model.mil.MilReport
import com.sybedor.miravik.utils.DateUtils
import conversion.LegacyReportConverter

class MilConverter : LegacyReportConverter() {
    override fun convert(legacyReport: Any, filename: String): Any {
        return toMilReport(legacyReport as MILReport, filename)
    }

    fun toMilReport(
        legacyReport: MILReport,
        filename: String
    ): MilReport {
        // The arguments are positional, so their order must match the MilReport constructor. Both
        // getDate() and timeStamp go through fromJavaDate.
        return MilReport(
            filename,
            DateUtils.fromJavaDate(legacyReport.getDate()),
            legacyReport.VIN,
            DateUtils.fromJavaDate(legacyReport.timeStamp),
            legacyReport.Odometer,
            legacyReport.VIN.getMake(),
            legacyReport.VIN.getModel(),
            legacyReport.VIN.getYear(),
            legacyReport.milstatus,
            legacyReport.milicon,
            legacyReport.timelighton,
            legacyReport.distancelighton,
            legacyReport.timesinceclear,
            legacyReport.distancesinceclear,
            legacyReport.runtime,
            legacyReport.pdf,
            legacyReport.VIN.vinStringToFirebaseNumeric()?.toLong()
        )
    }
}
