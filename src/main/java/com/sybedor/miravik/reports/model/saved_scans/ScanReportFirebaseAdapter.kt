/*
 * Converts a ScanReport into the raw record written to Firebase. The record combines vehicle
 * metadata with a value block of display strings, the modules and a generated PDF file name. The
 * report date, or the current time when it is absent, feeds both date formats. The VIN is kept
 * only if the mapper accepts it, and the odometer unit follows the user's session preference.
 */
package com.sybedor.miravik.reports.model.saved_scans

import app.index.FirebaseReportBuilder
import app.prefs.UserSessionPrefs
import com.sybedor.miravik.reports.model.saved_scans.firebase.RawFirebaseSavedScanMetaData
import com.sybedor.miravik.reports.model.saved_scans.firebase.RawFirebaseSavedScanReport
import com.sybedor.miravik.reports.model.saved_scans.firebase.RawFirebaseSavedScanReportValue
import com.sybedor.miravik.reports.model.saved_scans.firebase.RawFirebaseSavedScanReportValueData
import com.sybedor.miravik.utils.DateUtils
import app.vin.ScanReportMapper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScanReportFirebaseAdapter(
    private val userExperienceRepository: UserSessionPrefs,
    private val vinValidator: ScanReportMapper,
) : FirebaseReportBuilder<ScanReport> {

    override fun buildForFirebase(report: ScanReport): RawFirebaseSavedScanReport {
        val df = SimpleDateFormat("MMM_dd_yyyy_hh-mm-ss-a", Locale.US)
        // A null report date falls back to now, so both formatted strings always carry a time.
        val date = DateUtils.toJavaDate(report.date) ?: Date()

        val reportYear = report.year
        val reportMake = report.make
        val reportModel = report.model
        // A null year, make or model shows up as the literal text null in this label, while the
        // metadata fields below keep real nulls.
        val vehicle = "$reportYear $reportMake $reportModel"
        // This pattern uses underscores and hyphens, so the file name has no spaces or colons.
        val fileName = String.format("Scan-%s.pdf", df.format(date))
        val sdf = SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US)
        // Only a valid VIN is stored
        val vin = if (report.vin != null && vinValidator.isValidVin(report.vin)) report.vin else null

        return RawFirebaseSavedScanReport(
            RawFirebaseSavedScanMetaData(
                engine = null,

                make = report.make,
                model = report.model,

                date = sdf.format(date),
                odometer = report.odometer,
                vin = vin,
                year = report.year,

                isIosLegacy = false
            ),
            RawFirebaseSavedScanReportValue(
                "NzlhZjExYWUtYWMwMi00MmIwLTkxYjAtMTU2Y2RmZWQ2NjQxOjg2MjI3NjQ",

                RawFirebaseSavedScanReportValueData(
                    sdf.format(date),
                    report.modules,
                    report.odometer?.let { if (userExperienceRepository.hasActiveUnits()) "$it km" else "$it mi" },
                    vehicle,
                    vin
                ),

                fileName,
                "scan_enhanced_new_design.docx"
            )
        )
    }
}
