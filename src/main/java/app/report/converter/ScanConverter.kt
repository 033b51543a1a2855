/*
 * Builds a ScanReport from legacy ScanData. The scan date becomes an Instant and the vehicle
 * fields come from the VIN. Each scanned module becomes a Module whose codes are rebuilt by
 * pairing its code, description and status lists by index.
 */
package app.report.converter

import com.sybedor.miravik.reports.model.saved_scans.ScanReport
import com.sybedor.miravik.reports.model.saved_scans.firebase.Code
import com.sybedor.miravik.reports.model.saved_scans.firebase.Module
import com.sybedor.miravik.vehicle.ScanData
import kotlinx.datetime.Instant as ReportInstant
import conversion.LegacyReportConverter

class ScanConverter : LegacyReportConverter() {
    override fun convert(legacyReport: Any, filename: String): Any {
        return toScanReport(legacyReport as ScanData, filename)
    }

    fun toScanReport(legacyReport: ScanData, filename: String): ScanReport {

        // Date.time is milliseconds since the epoch, which is what fromEpochMilliseconds expects.
        val scanDate = ReportInstant.fromEpochMilliseconds(legacyReport.scanDate.time)

        val scanReport = ScanReport(
            filename,
            legacyReport.vin.vinStringToFirebaseNumeric()?.toLong(),
            legacyReport.vin.getMake(),
            legacyReport.vin.getModel(),
            scanDate,
            legacyReport.vin,
            legacyReport.odometer.toLong(),
            null,
            legacyReport.data.map { module ->
                Module(
                    module.codeList.mapIndexed { index, _ ->
                        // Codes without a matching description or status are dropped
                        if (index < module.descriptionList.size
                            && index < module.codeList.size
                            && index < module.statusList.size
                        ) {
                            // The walk runs over codeList, so the limit in effect is the shortest
                            // of the three lists. For example, 3 codes, 2 descriptions and 3
                            // statuses give 2 Code entries. Each element is cast to a nullable
                            // String.
                            Code(
                                module.descriptionList[index] as String?,
                                module.codeList[index] as String?,
                                module.statusList[index] as String?
                            )
                        } else {
                            // The count string passed below is taken from codeList.size before
                            // this filtering, so in that example it reads "3".
                            null
                        }
                    }.filterNotNull(),
                    module.description,
                    module.codeList.size.toString(),
                )
            }
        )
        return scanReport
    }
}
