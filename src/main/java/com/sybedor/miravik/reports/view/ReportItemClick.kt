/*
 * Handles a click on a section header by casting item to SectionHeaderItem and passing its report
 * type to onSelect. A non-header item makes the cast throw.
 */
package com.sybedor.miravik.reports.view

import com.sybedor.miravik.reports.common.ReportType

internal class ReportItemClick(
    private val onSelect: (ReportType) -> Unit,
    private val item: ReportListItem
) : () -> Unit {
    override fun invoke() {
        val sectionItem = item as ReportListItem.SectionHeaderItem
        onSelect(sectionItem.reportType)
    }
}
