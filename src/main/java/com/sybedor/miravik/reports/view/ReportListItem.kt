package com.sybedor.miravik.reports.view

import kotlinx.datetime.Instant
import com.sybedor.miravik.reports.common.ReportType

/**
 * A single row in the unified reports list: a section header, a report row, or the
 * placeholder shown when an expanded section has no reports.
 */
sealed class ReportListItem {
    data class SectionHeaderItem(
        val text: String,
        val isExpanded: Boolean,
        val reportType: ReportType,
    ): ReportListItem()
    /**
     * instant is the sort key for the newest-first order. timeStampText and odometerText are null
     * when the report has no date, or no odometer or a zero odometer.
     */
    data class RowItem(
        val id: String,
        val title: String,
        val timeStampText: String?,
        val vinText: String,
        val reportType: ReportType,
        val instant: Instant,
        val odometerText: String?,
    ): ReportListItem()
    data class NoReportsItem(val text: String): ReportListItem()
}
