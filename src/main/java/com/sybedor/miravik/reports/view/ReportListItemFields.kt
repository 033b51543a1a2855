package com.sybedor.miravik.reports.view

/** Option of a report row's menu; a plain row tap passes none. */
enum class ReportsMenuOption

/** Answer given in a report dialog. */
enum class DialogResponse

/** Group a list item is shown under: a section's own title, or a row's report type. */
val ReportListItem.header: String
    get() = when (this) {
        is ReportListItem.SectionHeaderItem -> text
        is ReportListItem.RowItem -> reportType.toString()
        is ReportListItem.NoReportsItem -> text
    }

/** Key of a row within its group: the report id for a report row, else its text. */
fun primaryOf(item: ReportListItem): String =
    if (item is ReportListItem.RowItem) item.id else item.header

fun nameOf(item: ReportListItem): String =
    if (item is ReportListItem.RowItem) item.title else item.header

/** Second line of a row: its odometer text (null when the report has none). */
fun sourceOf(item: ReportListItem): String? =
    (item as? ReportListItem.RowItem)?.odometerText

fun vinOf(item: ReportListItem): String =
    (item as? ReportListItem.RowItem)?.vinText ?: ""

/** Date line of a row (null when the report has no date). */
fun dateOf(item: ReportListItem): String? =
    (item as? ReportListItem.RowItem)?.timeStampText
