/*
 * Turns seven kinds of saved report into one flat list for display, through the single public
 * entry `buildReportItems`. That method builds four sections, each a mutable list that starts with
 * a header. For each expanded section it maps the reports through a per-type row builder and sorts
 * the rows by instant. The row builders share four helpers for timestamp, odometer, VIN and year
 * text, so a change to a helper reaches every row type. Apart from its constructor inputs the
 * class holds no state; `timeZone` is read on each timestamp and the unit preference on each
 * odometer call.
 */
package com.sybedor.miravik.reports.view

import app.prefs.UserSessionPrefs
import com.sybedor.miravik.reports.common.ReportType
import com.sybedor.miravik.reports.model.freeze_frame.FreezeFrameReport
import com.sybedor.miravik.reports.model.livedata.LiveDataReport
import com.sybedor.miravik.reports.model.mil.MilReport
import com.sybedor.miravik.reports.model.mode_six.ModeSixReport
import com.sybedor.miravik.reports.model.repair_report.RepairReport
import com.sybedor.miravik.reports.model.saved_scans.ScanReport
import com.sybedor.miravik.reports.model.smog.SmogReport
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToLong
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Maps report models into the `RowItem`/`SectionHeaderItem`/`NoReportsItem` instances of
 * the reports list: titles with the unknown-vehicle fallback, time-zone conversion of the
 * report date, metric/imperial odometer units and the newest-first sort order.
 */
class ReportListBuilder(
    private val timeZone: TimeZone,
    private val userExperienceRepository: UserSessionPrefs,
) {
    /**
     * Builds the title from year and make only, then appends " - Freeze Frame"; when both are null
     * the prefix is "Unknown Vehicle".
     */
    private fun buildFreezeFrameItem(
        report: FreezeFrameReport,
    ): ReportListItem.RowItem {

        // Lowercases the make and capitalises only its first letter, so "TOYOTA" becomes " Toyota"
        // and "LAND ROVER" becomes " Land rover"; when make is null the text is " null", but it is
        // only used behind `report.make?.let`.
        val titleMake = " " + report.make?.lowercase()?.replaceFirstChar { it.uppercaseChar() }

        // Year 2015 with make "TOYOTA" gives "2015 Toyota"; with no year it gives " Toyota", with
        // its leading space, and only a fully missing year and make leave it empty.
        val titleRow = "${report.year?.toString() ?: ""}${report.make?.let { titleMake } ?: ""}"

        // A report without a date gets Instant.DISTANT_PAST as its sort key and a null timestamp.
        return ReportListItem.RowItem(
            id = report.id,
            title = (if (titleRow.isEmpty()) "Unknown Vehicle" else titleRow) + " - Freeze Frame",
            timeStampText = formatTimestamp(report.date),
            vinText = formatVin(report.vin, report.date == null),
            reportType = ReportType.FREEZE_FRAME,
            instant = report.date ?: Instant.DISTANT_PAST,
            odometerText = formatOdometer(report.odometer?.toLong()),
        )
    }

    /**
     * Unlike the other builders, the title has no report-type suffix and no "Unknown Vehicle"
     * fallback, so a report with no year, make or model gets an empty title.
     */
    private fun buildLiveDataItem(
        report: LiveDataReport
    ): ReportListItem.RowItem {
        val make = report.make
        val model = report.model

        val titleMake = " " + make?.lowercase()?.replaceFirstChar { it.uppercaseChar() }

        // Year 2018, make "HONDA", model "Civic" gives "2018 Honda Civic"; each missing part is
        // simply left out.
        val titleRow = "${formatYear(report.year)}${report.make?.let { titleMake } ?: ""}${report.model?.let { " $model" } ?: ""}"

        // The odometer goes to `formatOdometer` as it is, while most other builders call
        // `toLong()` on it first.
        return ReportListItem.RowItem(
            id = report.id,
            title = titleRow,
            timeStampText = formatTimestamp(report.date),
            vinText = formatVin(report.vin, report.date == null),
            reportType = ReportType.LIVE_DATA,
            instant = report.date ?: Instant.DISTANT_PAST,
            odometerText = formatOdometer(report.odometer),
        )
    }

    /**
     * Same title rule as the freeze-frame row, with the suffix " - MIL Status".
     */
    private fun buildMilItem(
        report: MilReport,
    ): ReportListItem.RowItem {

        val titleMake = " " + report.make?.lowercase()?.replaceFirstChar { it.uppercaseChar() }

        val titleRow = "${report.year?.toString() ?: ""}${report.make?.let { titleMake } ?: ""}"

        return ReportListItem.RowItem(
            id = report.id,
            title = (if (titleRow.isEmpty()) "Unknown Vehicle" else titleRow) + " - MIL Status",
            timeStampText = formatTimestamp(report.date),
            vinText = formatVin(report.vin, report.date == null),
            reportType = ReportType.MIL,
            instant = report.date ?: Instant.DISTANT_PAST,
            odometerText = formatOdometer(report.odometer?.toLong()),
        )
    }

    /**
     * Same title rule as the freeze-frame row, with the suffix " - Mode 6".
     */
    private fun buildModeSixItem(
        report: ModeSixReport,
    ): ReportListItem.RowItem {

        val titleMake = " " + report.make?.lowercase()?.replaceFirstChar { it.uppercaseChar() }

        val titleRow = "${report.year?.toString() ?: ""}${report.make?.let { titleMake } ?: ""}"

        return ReportListItem.RowItem(
            id = report.id,
            title = (if (titleRow.isEmpty()) "Unknown Vehicle" else titleRow) + " - Mode 6",
            timeStampText = formatTimestamp(report.date),
            vinText = formatVin(report.vin, report.date == null),
            reportType = ReportType.MODE_SIX,
            instant = report.date ?: Instant.DISTANT_PAST,
            odometerText = formatOdometer(report.odometer?.toLong()),
        )
    }

    /**
     * Adds model and trouble code to the title, so year 2012, make "FORD", model "Focus" and
     * trouble code X give "2012 Ford Focus - X"; "Unknown Vehicle" is used only when all four are
     * missing.
     */
    private fun buildRepairItem(
        report: RepairReport,
    ): ReportListItem.RowItem {
        val titleMake = " " + report.make?.lowercase()?.replaceFirstChar { it.uppercaseChar() }

        val titleRow = "${formatYear(report.year)}${report.make?.let { titleMake } ?: ""}${report.model?.let { " $it" } ?: ""}${
            report.troubleCode?.let { " - $it" } ?: ""}"

        return ReportListItem.RowItem(
            id = report.id,
            title = if (titleRow.isEmpty()) "Unknown Vehicle" else titleRow,
            timeStampText = formatTimestamp(report.date),
            vinText = formatVin(report.vin, report.date == null),
            reportType = ReportType.REPAIR_REPORT,
            instant = report.date ?: Instant.DISTANT_PAST,
            odometerText = formatOdometer(report.odometer?.toLong()),
        )
    }

    /**
     * Builds the title the same way as live data: year, make and model with no suffix and no
     * fallback.
     */
    private fun buildScanItem(
        report: ScanReport,
    ): ReportListItem.RowItem {

        val titleMake = " " + report.make?.lowercase()?.replaceFirstChar { it.uppercaseChar() }

        val titleRow = "${formatYear(report.year)}${report.make?.let { titleMake } ?: ""}${report.model?.let { " $it" } ?: ""}"

        return ReportListItem.RowItem(
            id = report.id,
            title = titleRow,
            timeStampText = formatTimestamp(report.date),
            vinText = formatVin(report.vin, report.date == null),
            reportType = ReportType.SCANS,
            instant = report.date ?: Instant.DISTANT_PAST,
            odometerText = formatOdometer(report.odometer),
        )
    }

    /**
     * Same title rule as the freeze-frame row, with the suffix " - Smog Check".
     */
    private fun buildSmogItem(
        report: SmogReport,
    ): ReportListItem.RowItem {

        val titleMake = " " + report.make?.lowercase()?.replaceFirstChar { it.uppercaseChar() }

        val titleRow = "${report.year?.toString() ?: ""}${report.make?.let { titleMake } ?: ""}"

        return ReportListItem.RowItem(
            id = report.id,
            title = (if (titleRow.isEmpty()) "Unknown Vehicle" else titleRow) + " - Smog Check",
            timeStampText = formatTimestamp(report.date),
            vinText = formatVin(report.vin, report.date == null),
            reportType = ReportType.SMOG,
            instant = report.date ?: Instant.DISTANT_PAST,
            odometerText = formatOdometer(report.odometer?.toLong()),
        )
    }

    /**
     * Returns null for a dateless report; callers use that same null check on `date` to decide the
     * VIN separator.
     */
    private fun formatTimestamp(date: Instant?): String? = date?.let {
        // Converts the report instant into local date-time fields in the configured time zone
        val helper = it.toLocalDateTime(timeZone)

        // Copies the fields one by one into a java.time value, because `DateTimeFormatter` formats
        // java.time types rather than kotlinx types.
        val createdDate = LocalDateTime.of(helper.year, helper.monthNumber, helper.dayOfMonth,
            helper.hour, helper.minute, helper.second, helper.nanosecond)

        // Month, day and hour are not zero-padded, the year has two digits and the AM/PM marker
        // follows the minutes with no space, so 14:07 prints as "2:07PM" in an English locale.
        val formatter = DateTimeFormatter.ofPattern("M/d/yy h:mma")

        return createdDate.format(formatter)
    }

    /**
     * A zero reading is treated like a missing one and yields null.
     */
    private fun formatOdometer(odometer: Long?): String? = odometer?.takeIf { it != 0L }?.let {
        // The stored value is read as kilometres, so the metric branch prints it unchanged with
        // the default locale's grouping, for example "12,345 km".
        if (userExperienceRepository.hasActiveUnits()) return "${"%,d".format(it)} km" else {
            // Converts to miles and rounds to the nearest whole number: 100000 × 0.621371 =
            // 62137.1, which prints as "62,137 mi".
            val milesTraveled = (it * 0.621371).roundToLong()
            return "${"%,d".format(milesTraveled)} mi"
        }
    }

    /**
     * With a date the VIN text is " - <vin>"; without one it is the bare VIN. A null VIN gives ""
     * in both cases.
     */
    private fun formatVin(vin: String?, isCancelled: Boolean): String =
        vin?.let { if (isCancelled) it else " - $it" } ?: ""

    /**
     * A null year gives "" so that it drops out of the title template.
     */
    private fun formatYear(year: Long?): String =
        year?.let { "$year" } ?: ""

    /**
     * Builds the list of section headers and report rows. Sections come in the order
     * Saved Scans, Saved Live Data, Repair Reports and Other Reports (MIL, freeze frame,
     * mode 6 and smog). Headers are always present; rows appear only under expanded
     * sections, newest first, with a placeholder item when a section has no reports.
     */
    fun buildReportItems(
        showSavedReports: Boolean,
        showSavedLiveData: Boolean,
        showRepairReports: Boolean,
        showOtherReports: Boolean,
        scanReports: List<ScanReport>,
        liveDataReports: List<LiveDataReport>,
        repairReports: List<RepairReport>,
        milReports: List<MilReport>,
        freezeFrameReports: List<FreezeFrameReport>,
        modeSixReports: List<ModeSixReport>,
        smogReports: List<SmogReport>,
    ): List<ReportListItem> {
        // The header goes in first whatever the flag says, so a collapsed section is just its
        // header.
        val scans = mutableListOf<ReportListItem>(
            ReportListItem.SectionHeaderItem(
                text = "Saved Scans",
                isExpanded = showSavedReports,
                reportType = ReportType.SCANS,
            )
        ).apply {
            if (showSavedReports) {
                // A placeholder row stands in for rows only when the section is expanded and has
                // no reports.
                if (scanReports.isEmpty()) {
                    add(ReportListItem.NoReportsItem("No Saved Scans Found"))
                } else {
                    // Rows are sorted by their instant, so dateless reports are placed by the
                    // Instant.DISTANT_PAST fallback.
                    addAll(scanReports.map { buildScanItem(it) }
                        .sortedByDescending { it.instant })
                }
            }
        }

        val liveDataSection = mutableListOf<ReportListItem>(
            ReportListItem.SectionHeaderItem(
                text = "Saved Live Data",
                isExpanded = showSavedLiveData,
                reportType = ReportType.LIVE_DATA,
            )
        ).apply {
            if (showSavedLiveData) {
                if (liveDataReports.isEmpty()) {
                    add(ReportListItem.NoReportsItem("No Live Data Reports Found"))
                } else {
                    // `sortedByDescending` is stable, so reports with equal instants keep the
                    // order they have in the input list.
                    addAll(liveDataReports.map { buildLiveDataItem(it) }
                        .sortedByDescending { it.instant })
                }
            }
        }

        val repairs = mutableListOf<ReportListItem>(
            ReportListItem.SectionHeaderItem(
                text = "Repair Reports",
                isExpanded = showRepairReports,
                reportType = ReportType.REPAIR_REPORT,
            )
        ).apply {
            if (showRepairReports) {
                if (repairReports.isEmpty()) {
                    add(ReportListItem.NoReportsItem("No Repair Reports Found"))
                } else {
                    addAll(repairReports.map { buildRepairItem(it) }
                        .sortedByDescending { it.instant })
                }
            }
        }

        // This header carries `ReportType.FREEZE_FRAME` even though the section holds MIL,
        // freeze-frame, mode 6 and smog rows.
        val other = mutableListOf<ReportListItem>(
            ReportListItem.SectionHeaderItem(
                text = "Other Reports",
                isExpanded = showOtherReports,
                reportType = ReportType.FREEZE_FRAME,
            )
        ).apply {
            if (showOtherReports) {
                // All four types are merged before sorting, so rows of different types are
                // interleaved by date rather than grouped by type.
                val items = milReports.map { buildMilItem(it) } +
                        freezeFrameReports.map { buildFreezeFrameItem(it) } +
                        modeSixReports.map { buildModeSixItem(it) } +
                        smogReports.map { buildSmogItem(it) }
                val sorted = items.sortedByDescending { it.instant }
                // The placeholder shows only when all four input lists are empty.
                if (sorted.isEmpty()) {
                    add(ReportListItem.NoReportsItem("No Other Reports Found"))
                } else {
                    addAll(sorted)
                }
            }
        }

        // Joins the sections in a fixed order into a new list, so the result always holds at least
        // the four headers.
        return scans + liveDataSection + repairs + other
    }

}
