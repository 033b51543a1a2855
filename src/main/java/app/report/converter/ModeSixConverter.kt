/*
 * Converts a legacy ModeSixReport into the newer mode-six model. Each Mode6TestResult in the
 * legacy items is turned, in order, into one ModeSixInfo by addModeSixInfo, which appends to a
 * list shared with toModeSixReport. That list, the VIN-derived vehicle fields and the legacy
 * filename then go into the new report. An empty items list gives a report with no entries.
 */
package app.report.converter

import com.sybedor.miravik.activities.scan.Mode6TestResult
import com.sybedor.miravik.data.parsers.ModeSixJsonParser
import com.sybedor.miravik.reports.legacy.ModeSixReport
import com.sybedor.miravik.reports.model.mode_six.ModeSixInfo
import com.sybedor.miravik.utils.DateUtils
import kotlinx.datetime.Instant as ReportInstant
import conversion.LegacyReportConverter

class ModeSixConverter : LegacyReportConverter() {
    override fun convert(legacyReport: Any, filename: String): Any {
        return toModeSixReport(legacyReport as ModeSixReport, filename)
    }

    fun toModeSixReport(
        legacyReport: ModeSixReport,
        filename: String
    ): com.sybedor.miravik.reports.model.mode_six.ModeSixReport {
        var modeSixInfo: ArrayList<ModeSixInfo> = ArrayList()
        legacyReport.items.forEach {
            addModeSixInfo(modeSixInfo, legacyReport, it)
        }
        // The filename parameter and the legacy report's own filename are passed as two separate
        // arguments.
        return com.sybedor.miravik.reports.model.mode_six.ModeSixReport(
            filename,
            DateUtils.fromJavaDate(legacyReport.getDate()),
            legacyReport.VIN.getYear(),
            legacyReport.VIN.getMake(),
            legacyReport.VIN.getModel(),
            legacyReport.Odometer,
            legacyReport.VIN,
            legacyReport.VIN.vinStringToFirebaseNumeric()?.toLong(),
            legacyReport.filename,
            "mode_six_new_labels.docx",
            modeSixInfo
        )
    }

    /**
     * Every entry gets the report-wide timestampMillis rather than a time of its own. The item's
     * status selects both the icon and the message through ModeSixJsonParser.
     */
    private fun addModeSixInfo(modeSixInfo: ArrayList<ModeSixInfo>, report: ModeSixReport, item: Mode6TestResult) {
        modeSixInfo.add(
            ModeSixInfo(
                ReportInstant.fromEpochMilliseconds(report.timestampMillis),
                ModeSixJsonParser.getModeSixStatusIcon(item.status),
                item.printFormattedDataMax(),
                item.midDescription,
                item.printFormattedDataMin(),
                ModeSixJsonParser.getModeSixStatusMessage(item.status),
                item.formattedTID,
                item.formattedMID,
                item.tidDescription,
                item.printFormattedDataResultWithUnits(),
                item.isCan
            )
        )
    }
}
