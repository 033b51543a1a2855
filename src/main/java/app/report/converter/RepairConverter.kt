/*
 * Maps a legacy RepairReport onto the newer repair-report model. Vehicle identity comes from the
 * VIN, and the odometer, system and DTC data are carried over.
 */
package app.report.converter

import com.sybedor.miravik.reports.legacy.RepairReport
import com.sybedor.miravik.utils.DateUtils
import conversion.LegacyReportConverter

class RepairConverter : LegacyReportConverter() {
    override fun convert(legacyReport: Any, filename: String): Any {
        return toRepairReport(legacyReport as RepairReport, filename)
    }

    fun toRepairReport(
        legacyReport: RepairReport,
        filename: String
    ): com.sybedor.miravik.reports.model.repair_report.RepairReport {

        // The date is converted once, so the stored creation date and the display string formatted
        // from it come from the same value.
        val creationDateMs = DateUtils.fromJavaDate(legacyReport.getDate())
        // A null result from the VIN conversion is passed on as a null id.
        return com.sybedor.miravik.reports.model.repair_report.RepairReport(
            filename,
            legacyReport.getVin().vinStringToFirebaseNumeric()?.toLong(),
            legacyReport.getVin().getMake(),
            legacyReport.getVin().getModel(),
            legacyReport.getVin().getYear(),
            creationDateMs,
            legacyReport.getVin(),
            legacyReport.odometer,
            legacyReport.system,
            DateUtils.formatDisplayDate(creationDateMs),
            legacyReport.getDTC()
        )
    }
}
