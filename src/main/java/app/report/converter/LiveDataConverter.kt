/*
 * Maps a legacy LogFileReport onto a LiveDataReport field by field, with no parsing and no error
 * handling. Make, model, year and the numeric id all come from the VIN string.
 */
package app.report.converter

import com.sybedor.miravik.reports.model.livedata.LiveDataReport
import com.sybedor.miravik.utils.DateUtils
import com.sybedor.miravik.utils.LogFileReport
import conversion.LegacyReportConverter

class LiveDataConverter : LegacyReportConverter() {
    override fun convert(legacyReport: Any, filename: String): Any {
        return toLiveDataReport(legacyReport as LogFileReport, filename)
    }

    fun toLiveDataReport(
        legacyReport: LogFileReport,
        filename: String
    ): LiveDataReport {

        // A null result from the VIN conversion is passed on as a null id, and the odometer is
        // widened to Long.
        return LiveDataReport(
            filename,
            legacyReport.vin.vinStringToFirebaseNumeric()?.toLong(),
            legacyReport.vin.getMake(),
            legacyReport.vin.getModel(),
            legacyReport.vin.getYear(),
            DateUtils.fromJavaDate(legacyReport.timestamp),
            legacyReport.vin,
            legacyReport.odometer.toLong(),
            legacyReport.getContent()
        )
    }
}
